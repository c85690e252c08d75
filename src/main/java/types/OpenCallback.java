package types;

import app.reader.settings.ContentType;

/** Hears how a file the reader asked to open turned out: the type it opens as, or why it failed. */
public interface OpenCallback {
    void onError(String message);

    void onOpen(ContentType openedType);
}
