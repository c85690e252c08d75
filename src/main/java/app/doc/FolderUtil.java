package app.doc;

import android.content.Context;

import java.io.File;

/** The current folder as a node of the reader's tree and its path for display. */
public class FolderUtil {
    /** A node for the folder at path, or null when no folder is there. */
    public static Book findFolder(Context context, String path) {
        if (path == null || path.isEmpty() || !new File(path).isDirectory()) return null;
        Book book = new Book(null);
        book.setTitle(path);
        return book;
    }

    public static String getDisplayPath(Context context, Book book) {
        return book == null ? "" : book.getTitle();
    }
}
