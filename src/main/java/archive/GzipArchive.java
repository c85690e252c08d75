/*
 * GZ archives handled by GzipReader, tagged ArchiveType.GZ. isSdkSupported is true only on Android
 * API level 26 (O) or newer.
 */
package archive;

import android.os.Build;

import java.io.InputStream;

public class GzipArchive extends GzipReader {

    public GzipArchive(ArchiveExtractor context, boolean verifyId, InputStream stream, String path, boolean allowMultipleImages) throws Exception {
        super(context, verifyId, ArchiveType.GZ, stream, path, allowMultipleImages);
    }

    public static boolean isSdkSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
