package app.render;

import app.files.FileType;

/** A document a renderer holds open for the session (one at a time); close releases it. */
public class OpenDocument {
    public FileType type;
    private AutoCloseable handle;

    public OpenDocument(FileType type, AutoCloseable handle) {
        this.type = type;
        this.handle = handle;
    }

    public void close() throws Exception {
        AutoCloseable h = handle;
        handle = null;
        if (h != null) {
            h.close();
        }
    }
}
