/*
 * Lists text parsing modes with conversions from ordinal indexes and stored strings, falling back
 * to AUTO.
 */
package app.viewer.option;

public enum TextParseMode {
    AUTO,
    DEFAULT,
    YOMIGANA,
    HTML_TAG,
    HWP,
    USER;

    public int index() {
        return ordinal();
    }

    public static TextParseMode fromIndex(int index) {
        TextParseMode[] values = TextParseMode.values();
        
        for (TextParseMode value : values) {
            if (index == value.index()) return value;
        }
        
        return AUTO;
    }
    
    public static TextParseMode parse(String string) {
        if (string == null || string.isEmpty()) {
            return AUTO;
        }
        
        for (TextParseMode level : values()) {
            if (string.equalsIgnoreCase(level.name())) {
                return level;
            }
        }

        // Digit codes skip YOMIGANA: "2" gives HTML_TAG although its ordinal is 3, and "4" gives
        // USER whose ordinal is 5, so codes and fromIndex disagree from 2 on.
        switch (string) {
        case "0": return AUTO;
        case "1": return DEFAULT;
        case "2": return HTML_TAG;
        case "3": return HWP;
        case "4": return USER;
        default: return AUTO;
        }
    }
}
