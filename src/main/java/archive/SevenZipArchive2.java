/*
 * 7z archives opened through SevenZipArchive with the SEVEN_ZIP format and type; isAvailable
 * defers to SevenZipArchive's SDK support check.
 */
package archive;

import java.io.InputStream;

import net.sf.sevenzipjbinding.ArchiveFormat;

public class SevenZipArchive2 extends SevenZipArchive {

    // 7z
    public SevenZipArchive2(ArchiveExtractor context, boolean verifyId, InputStream stream, String path, boolean allowMultipleImages) throws Exception {
        super(context, verifyId, ArchiveFormat.SEVEN_ZIP, ArchiveType.SEVEN_ZIP, stream, path, allowMultipleImages);
    }

    public static boolean isAvailable() {
        return SevenZipArchive.isSdkSupported();
    }
}
