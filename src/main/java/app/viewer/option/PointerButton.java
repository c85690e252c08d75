/*
 * Six pointer buttons, with NONE first; no conversions are defined.
 */
package app.viewer.option;

public enum PointerButton {
    NONE,
    LEFT,
    MIDDLE,
    RIGHT,
    BACK,
    FORWARD;
}
