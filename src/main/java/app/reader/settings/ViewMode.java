/*
 * Three view states, with none of the index or string conversion helpers the other settings enums
 * carry.
 */
package app.reader.settings;

public enum ViewMode {
    NONE,
    LIST,
    VIEW
    ;   // END
}
