/*
 * RAR archives opened through SevenZipArchive with the RAR format and type. No isAvailable method
 * is declared in this class.
 */
package archive;

import java.io.InputStream;

import net.sf.sevenzipjbinding.ArchiveFormat;

public class RarArchive2 extends SevenZipArchive {

    // RAR
    public RarArchive2(ArchiveExtractor context, boolean verifyId, InputStream stream, String path, boolean allowMultipleImages) throws Exception {
        super(context, verifyId, ArchiveFormat.RAR, ArchiveType.RAR, stream, path, allowMultipleImages);
    }
}
