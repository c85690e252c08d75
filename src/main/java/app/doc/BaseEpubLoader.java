package app.doc;

import android.content.Context;

import app.text.DataBuffer;
import app.text.TextBuffer;

/** What the book loaders share: finding the book a node belongs to and reading its entries. */
public abstract class BaseEpubLoader {

    /** The EPUB that holds node (node itself when it is one), else the node it hangs under. */
    public static Book getParentBook(Context context, Book node) {
        if (node == null) {
            return null;
        }
        ReaderSession session = node.session();
        Book epub = session != null ? session.findEpub(node) : null;
        return epub != null ? epub : node.getParentBook();
    }

    /** Reads an entry of the book's archive as text into out; false when it cannot be read. */
    public static boolean readEntry(Context context, Book book, TextBuffer out, String entryName) {
        if (book == null || out == null) {
            return false;
        }
        DataBuffer data = new DataBuffer();
        if (!book.archive().extractEntryTo(data, entryName) || data.length() <= 0) {
            return false;
        }
        out.setBytesLength(data.data, data.length());
        return true;
    }

    /** The cache file an entry referred to from a page (rawPath) is extracted to. */
    public static String resolvePath(Context context, Book book, String rawPath, String imageDir, boolean includeExtension) {
        Book epub = getParentBook(context, book);
        String entry = EpubLoader.resolveEntryPath(context, epub, rawPath);
        return EpubLoader.cachePathForEntry(context, epub, entry, imageDir, includeExtension);
    }

    /**
     * Where the cover picture of a book is kept in the cache (named by the book's path, entry and
     * size); the file tab shows it when it is there, else the book's own thumbnail.
     */
    public static String getCoverPath(android.app.Activity activity, String bookPath, String entry, long size) {
        String key = app.config.AppUtils.hashString(bookPath + "|" + (entry == null ? "" : entry) + "|" + size);
        return new java.io.File(new java.io.File(activity.getCacheDir(), "covers"), key + ".jpg").getPath();
    }

    /**
     * The file name in the folder basePath (its name matched ignoring case) of at least minSize
     * bytes, "" when there is none.
     */
    public static String findFile(Context context, String basePath, String name, long minSize) {
        if (basePath == null || name == null || name.isEmpty()) return "";
        java.io.File dir = new java.io.File(app.config.StorageHelper.resolvePath(context, basePath));
        java.io.File exact = new java.io.File(dir, name);
        if (exact.isFile() && exact.length() >= minSize) return exact.getPath();
        java.io.File[] files = dir.listFiles();
        if (files != null) {
            for (java.io.File f : files) {
                if (f.isFile() && f.getName().equalsIgnoreCase(name) && f.length() >= minSize) return f.getPath();
            }
        }
        return "";
    }
}
