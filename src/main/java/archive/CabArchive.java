/*
 * CAB archives opened through SevenZipArchive with the CAB format and type. isAvailable reports
 * false unconditionally, ignoring SDK support.
 */
package archive;

import java.io.InputStream;

import net.sf.sevenzipjbinding.ArchiveFormat;

public class CabArchive extends SevenZipArchive {

    // CAB
    public CabArchive(ArchiveExtractor context, boolean verifyId, InputStream stream, String path, boolean allowMultipleImages) throws Exception {
        super(context, verifyId, ArchiveFormat.CAB, ArchiveType.CAB, stream, path, allowMultipleImages);
    }

    public static boolean isAvailable() {
        return false;
    }
}
