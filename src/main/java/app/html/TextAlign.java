package app.html;

/** Alignment of a line or cell; the ordinal is the digit a style marker carries. */
public enum TextAlign {
    NONE, LEFT, CENTER, RIGHT, TOP
}
