/*
 * ISO images opened through SevenZipArchive with the ISO format and type; isAvailable defers to
 * SevenZipArchive's SDK support check.
 */
package archive;

import java.io.InputStream;

import net.sf.sevenzipjbinding.ArchiveFormat;

public class IsoArchive extends SevenZipArchive {

    // ISO
    public IsoArchive(ArchiveExtractor context, boolean verifyId, InputStream stream, String path, boolean allowMultipleImages) throws Exception {
        super(context, verifyId, ArchiveFormat.ISO, ArchiveType.ISO, stream, path, allowMultipleImages);
    }

    public static boolean isAvailable() {
        return SevenZipArchive.isSdkSupported();
    }
}
