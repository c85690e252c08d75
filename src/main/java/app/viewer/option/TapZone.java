/*
 * Screen corner zones for taps, with NONE for no zone.
 */
package app.viewer.option;

/**
 * TapZone enumeration.
 */
public enum TapZone {
    NONE,
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
}
