package app.config;

/** The direction a drag or pinch runs in: none yet, up/down, or left/right. */
public enum Axis {
    NONE,
    VERT,
    HORZ
}
