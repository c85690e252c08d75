package core;

import app.doc.Book;
import app.viewer.FileBrowser;

/** The folder (container node) of the book open in the reader's session. */
public final class FolderManager {
    private static final FolderManager instance = new FolderManager();

    public static FolderManager getInstance() {
        return instance;
    }

    public Book getCurrentFolder() {
        return FileBrowser.getProgressDialog().getContainerNode();
    }
}
