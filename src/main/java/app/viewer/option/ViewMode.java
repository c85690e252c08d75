/*
 * Viewing modes, with AUTO first and NONE last by ordinal.
 */
package app.viewer.option;

/**
 * 보기 type
 */
public enum ViewMode {
    AUTO,
    TEXT,
    IMAGE,
    MAIN,
    SYNC,
    DIALOG,
    NONE
}
