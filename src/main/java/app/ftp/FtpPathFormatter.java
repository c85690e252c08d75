package app.ftp;

import android.net.Uri;

/** How a chosen file (a WebDAV certificate) is named in the connection form: its file name. */
public abstract class FtpPathFormatter {

    public static String formatPath(String path) {
        if (path == null || path.isEmpty()) return "";
        String name = path;
        if (name.contains("://")) {
            // A content or file URI: its last path segment, decoded (a document id may hold "primary:dir/x.crt").
            String segment = Uri.parse(name).getLastPathSegment();
            if (segment != null) name = segment;
        }
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf(':'));
        return slash >= 0 ? name.substring(slash + 1) : name;
    }
}
