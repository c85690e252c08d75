/*
 * Gzipped TAR archives handled by GzipReader, tagged ArchiveType.TGZ. isSdkSupported is true only
 * on Android API level 26 (O) or newer.
 */
package archive;

import android.os.Build;

import java.io.InputStream;

public class TarGzArchive extends GzipReader {

    public TarGzArchive(ArchiveExtractor context, boolean verifyId, InputStream stream, String path, boolean allowMultipleImages) throws Exception {
        super(context, verifyId, ArchiveType.TGZ, stream, path, allowMultipleImages);
    }

    public static boolean isSdkSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
