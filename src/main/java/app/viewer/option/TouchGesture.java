package app.viewer.option;

/**
 * TouchGesture enumeration for touch action.
 */
public enum TouchGesture {
    /**
     * There is no NONE constant here; SINGLE_TAP has ordinal 0.
     */
    SINGLE_TAP,
    DOUBLE_TAP,
    LONG_PRESS,
    FINGER_2,
    FINGER_3,
}
