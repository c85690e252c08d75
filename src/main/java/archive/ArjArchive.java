/*
 * ARJ archives opened through SevenZipArchive with the ARJ format and type; isAvailable defers to
 * SevenZipArchive's SDK support check.
 */
package archive;

import java.io.InputStream;

import net.sf.sevenzipjbinding.ArchiveFormat;

public class ArjArchive extends SevenZipArchive {

    // ARJ
    public ArjArchive(ArchiveExtractor context, boolean verifyId, InputStream stream, String path, boolean allowMultipleImages) throws Exception {
        super(context, verifyId, ArchiveFormat.ARJ, ArchiveType.ARJ, stream, path, allowMultipleImages);
    }

    public static boolean isAvailable() {
        return SevenZipArchive.isSdkSupported();
    }
}
