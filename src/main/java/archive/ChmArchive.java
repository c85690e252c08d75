/*
 * CHM archives opened through SevenZipArchive with the CHM format and type; isAvailable defers to
 * SevenZipArchive's SDK support check.
 */
package archive;

import java.io.InputStream;

import net.sf.sevenzipjbinding.ArchiveFormat;

public class ChmArchive extends SevenZipArchive {

    // CHM
    public ChmArchive(ArchiveExtractor context, boolean verifyId, InputStream stream, String path, boolean allowMultipleImages) throws Exception {
        super(context, verifyId, ArchiveFormat.CHM, ArchiveType.CHM, stream, path, allowMultipleImages);
    }

    public static boolean isAvailable() {
        return SevenZipArchive.isSdkSupported();
    }
}
