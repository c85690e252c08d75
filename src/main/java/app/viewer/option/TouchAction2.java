/*
 * Lists assignable actions, from page moves and TTS to wheel scrolling, converted from ordinal
 * indexes and stored strings with NONE as the fallback.
 */
package app.viewer.option;

public enum TouchAction2 {
    NONE,
    PAGE_PREV,
    PAGE_NEXT,
    TTS_PLAY_PAUSE,
    AUTO_SCROLL,
    VIEW_OPTION,
    VIEW_CLOSE,

    WHEEL_PAGE,
    WHEEL_PAGE_HALF,
    WHEEL_LINE_3,
    WHEEL_LINE_5,
    ;

    public int index() {
        return ordinal();
    }

    public static TouchAction2 fromIndex(int index) {
        TouchAction2[] values = TouchAction2.values();

        for (TouchAction2 value : values) {
            if (index == value.index()) return value;
        }

        return NONE;
    }

    public static TouchAction2 parse(String string) {
        if (string == null || string.isEmpty()) return NONE;

        for (TouchAction2 value : values()) {
            if (string.equalsIgnoreCase(value.name())) return value;
        }

        // Digit codes cover only "0" to "6", matching the ordinals of NONE through VIEW_CLOSE;
        // WHEEL_ constants parse only by name, so "7" gives NONE while fromIndex(7) gives
        // WHEEL_PAGE.
        switch (string) {
        case "0": return NONE;
        case "1": return PAGE_PREV;
        case "2": return PAGE_NEXT;
        case "3": return TTS_PLAY_PAUSE;
        case "4": return AUTO_SCROLL;
        case "5": return VIEW_OPTION;
        case "6": return VIEW_CLOSE;
        default: return NONE;
        }
    }
}
