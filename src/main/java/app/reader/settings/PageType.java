/*
 * Page kinds held as plain constants, with no index or name helpers.
 */
package app.reader.settings;

public enum PageType {
    MAIN,
    TEXT,
    IMAGE,
    OPTION,

    NONE,
    NONE_INIT,
    ;
}
