/*
 * Actions a touch can control, with NONE for no action.
 */
package app.viewer.option;

/**
 * TouchAction enumeration.
 */
public enum TouchAction {
    NONE,
    BRIGHT_CONTROL,
    TTS,
    AUTO_SCROLL,
}
