package option;

/** Which end of a text selection a handle marks. */
public enum CursorGravity {
    LEFT,
    RIGHT
}
