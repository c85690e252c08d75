package defs;

/** What opens the image viewer's option menu from the left touch zone: a button, a long press or a touch. */
public enum ViewOptionTrigger {
    BUTTON,
    LONG_PRESS,
    TOUCH;
}
