/*
 * TAR archives opened through SevenZipArchive with the TAR format and type; isAvailable defers to
 * SevenZipArchive's SDK support check.
 */
package archive;

import java.io.InputStream;

import net.sf.sevenzipjbinding.ArchiveFormat;

public class TarArchive extends SevenZipArchive {

    // TAR
    public TarArchive(ArchiveExtractor context, boolean verifyId, InputStream stream, String path, boolean allowMultipleImages) throws Exception {
        super(context, verifyId, ArchiveFormat.TAR, ArchiveType.TAR, stream, path, allowMultipleImages);
    }

    public static boolean isAvailable() {
        return SevenZipArchive.isSdkSupported();
    }
}
