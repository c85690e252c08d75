/*
 * Holds vertical alignment choices with conversions from ordinal indexes and stored strings
 * matched case-insensitively by name, with DEFAULT for empty, null, unknown or out-of-range input.
 */
package app.viewer.option;

public enum VerticalAlign {
    DEFAULT,
    TOP,
    MID,
    BOTTOM;
    
    public int index() {
        return ordinal();
    }

    public static VerticalAlign fromIndex(int index) {
        VerticalAlign[] values = VerticalAlign.values();

        for (VerticalAlign value : values) {
            if (index == value.index()) return value;
        }

        return DEFAULT;
    }

    public static VerticalAlign parse(String string) {
        if (string == null || string.isEmpty()) return DEFAULT;

        for (VerticalAlign value : values()) {
            if (string.equalsIgnoreCase(value.name())) return value;
        }

        // Digits equal the ordinals, so "2" and fromIndex(2) both give MID.
        switch (string) {
        case "0": return DEFAULT;
        case "1": return TOP;
        case "2": return MID;
        case "3": return BOTTOM;
        default: return DEFAULT;
        }
    }
}
