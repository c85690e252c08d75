package app.config;

/**
 * Enum representing possible input sources.
 */
public enum InputSource {
    /**
     * Declaration order fixes the ordinal() and compareTo results of these constants.
     */
    NONE,
    FINGER,
    KEYBOARD,
	MOUSE,
    STYLUS,
    OTHER
}
