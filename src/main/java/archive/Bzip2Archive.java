/*
 * BZIP2 archives opened through SevenZipArchive with the BZIP2 format and type. isAvailable
 * reports false unconditionally, ignoring SDK support.
 */
package archive;

import java.io.InputStream;

import net.sf.sevenzipjbinding.ArchiveFormat;

public class Bzip2Archive extends SevenZipArchive {

    // BZIP2
    public Bzip2Archive(ArchiveExtractor context, boolean verifyId, InputStream stream, String path, boolean allowMultipleImages) throws Exception {
        super(context, verifyId, ArchiveFormat.BZIP2, ArchiveType.BZIP2, stream, path, allowMultipleImages);
    }

    public static boolean isAvailable() {
        return false;
    }
}
