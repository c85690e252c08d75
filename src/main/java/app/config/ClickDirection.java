package app.config;

/**
 * Which button or side a click comes from: the mouse buttons of a pointer, or the back and
 * forward keys.
 */
public enum ClickDirection {
    NONE,
    LEFT,
    RIGHT,
    MIDDLE,
    FORWARD,
    BACK
}
