/*
 * Lists gesture event kinds, with NONE for no event.
 */
package app.viewer.option;

public enum GestureEvent {
    NONE,
    DOWN,
    SHOW_PRESS,
    LONG_PRESS,
    SINGLE_TAP_CONFIRMED,
    SINGLE_TAP_UP,
    SCROLL,
    FLING,
    DOUBLE_TAP,
    DOUBLE_TAP_EVENT,
    SWIPE,
    BRIGHT_CONTROL,
    ;
}
