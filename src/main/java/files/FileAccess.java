package files;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/** Turns a stored path into what an image loader opens: a content Uri or a file. */
public final class FileAccess {
    private FileAccess() {
    }

    /** A content:// or file:// path as a Uri; else the file (absolute, or under the app's files when relative and allowed). */
    public static Object resolve(Context context, String path, boolean allowRelative) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        if (path.startsWith("content:") || path.startsWith("file:")) {
            return Uri.parse(path);
        }
        File file = new File(path);
        if (!file.isAbsolute() && allowRelative && context != null) {
            file = new File(context.getFilesDir(), path);
        }
        return file;
    }
}
