/*
 * RAR5 archives opened through SevenZipArchive with the RAR5 format but tagged ArchiveType.RAR;
 * isAvailable defers to SDK support.
 */
package archive;

import java.io.InputStream;

import net.sf.sevenzipjbinding.ArchiveFormat;

public class Rar5Archive extends SevenZipArchive {

    // RAR5
    public Rar5Archive(ArchiveExtractor context, boolean verifyId, InputStream stream, String path, boolean allowMultipleImages) throws Exception {
        super(context, verifyId, ArchiveFormat.RAR5, ArchiveType.RAR, stream, path, allowMultipleImages);
    }

    public static boolean isAvailable() {
        return SevenZipArchive.isSdkSupported();
    }
}
