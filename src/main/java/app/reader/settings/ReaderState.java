package app.reader.settings;

/**
 * What a viewer does after the user confirms at the end of a book or on closing.
 */
public enum ReaderState {
    NONE,
    VIEW_EXIT,
    APP_EXIT,
    OPEN_NEXT,
    OPEN_LAST,
    OPEN_TEXT_SELECT,
    DELETE_OPEN_NEXT,
}
