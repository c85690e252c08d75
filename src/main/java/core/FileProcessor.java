package core;

import android.content.Context;

import java.io.File;
import java.util.List;

import app.doc.ReaderSession;
import app.text.AttributeMap;
import app.viewer.FileBrowser;

/**
 * The reader's file-side helpers over the open book's session (FileBrowser.getProgressDialog()):
 * its image entries, its link table, and entry names resolved to the files they were unpacked to.
 */
public final class FileProcessor {
    private static final FileProcessor instance = new FileProcessor();

    /** Set while the book's file list is being rebuilt; no entries are added meanwhile. */
    public boolean listLocked = false;

    public static FileProcessor getInstance() {
        return instance;
    }

    private ReaderSession session() {
        return FileBrowser.getProgressDialog();
    }

    /** The link table of the open book: link targets by their ids. */
    public static final class LinkStore {
        private final AttributeMap map;

        LinkStore(AttributeMap map) {
            this.map = map;
        }

        public AttributeMap getMap() {
            return map;
        }
    }

    /** The last page of a text ends the book only when the session stands at its last entry. */
    public boolean isAtEnd(Context context) {
        return session().isAtEnd(context);
    }

    /** Where the open entry stands in its container. */
    public int getFileIndex() {
        return session().currentIndex;
    }

    public List getImageList(Context context) {
        return session().getImageEntries(context);
    }

    public LinkStore getLinkStore() {
        return new LinkStore(session().getStore().getImageMap());
    }

    /** An entry path relative to the open book, as the file it was unpacked to ("" when none). */
    public String resolveRelativePath(Context context, String path) {
        return session().resolveEntryPath(context, path);
    }

    /** The entry a link name points to in the open book ("" when none). */
    public String findLinkedFile(Context context, String name) {
        String path = session().resolvePath(name);
        if (path == null || path.isEmpty()) return "";
        return resolveRelativePath(context, path);
    }

    /** The file an image entry was unpacked to, "" when there is no such file. */
    public String findImageFile(Context context, String image) {
        String path = resolveRelativePath(context, image);
        if (path == null || path.isEmpty() || !new File(path).isFile()) return "";
        return path;
    }

    /** Adds the path to the list once. */
    @SuppressWarnings("unchecked")
    public boolean addToList(Context context, List list, String path) {
        if (list == null || path == null || path.isEmpty() || list.contains(path)) return false;
        return list.add(path);
    }
}
