package format;

import app.files.FileType;

/**
 * A file's kind as a number the viewers check: 0 for no path, 1 for a kind no viewer reads,
 * 2 and up for the kinds of FileType (its index + 1).
 */
public final class FileTypes {
    private FileTypes() {
    }

    public static int typeOf(String path) {
        if (path == null || path.isEmpty()) return 0;
        FileType type = FileType.fromName(path);
        return type == FileType.NONE ? 1 : type.getIndex() + 1;
    }
}
