/*
 * LZH archives opened through SevenZipArchive with the LZH format and type; isAvailable defers to
 * SevenZipArchive's SDK support check.
 */
package archive;

import java.io.InputStream;

import net.sf.sevenzipjbinding.ArchiveFormat;

public class LzhArchive extends SevenZipArchive {

    // LZH
    public LzhArchive(ArchiveExtractor context, boolean verifyId, InputStream stream, String path, boolean allowMultipleImages) throws Exception {
        super(context, verifyId, ArchiveFormat.LZH, ArchiveType.LZH, stream, path, allowMultipleImages);
    }

    public static boolean isAvailable() {
        return SevenZipArchive.isSdkSupported();
    }
}
