/*
 * Declares static delete, load and save operations for a book's bookmark entries, each keyed by a
 * context and the book's path.
 */
package app.viewer;

import android.content.Context;

import java.util.List;

public abstract class BookmarkStore {
    public static void deleteBookmarks(Context context, String bookPath) {
    }

    public static List loadBookmarks(Context context, String bookPath) {
        return null;
    }

    public static void saveBookmarks(Context context, String bookPath, List entries) {
    }
}
