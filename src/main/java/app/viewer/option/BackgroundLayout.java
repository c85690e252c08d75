/*
 * Names the ways a background can be laid out, converting from ordinal indexes and stored strings,
 * with TILE as the fallback for empty, null, unknown or out-of-range input.
 */
package app.viewer.option;

public enum BackgroundLayout {
    TILE,
    STRETCH,
    CENTER,
    TOP,
    BOTTOM;

    public int index() {
        return ordinal();
    }

    public static BackgroundLayout fromIndex(int index) {
        BackgroundLayout[] values = BackgroundLayout.values();

        for (BackgroundLayout value : values) {
            if (index == value.index()) return value;
        }

        return TILE;
    }

    public static BackgroundLayout parse(String string) {
        if (string == null || string.isEmpty()) return TILE;

        for (BackgroundLayout value : values()) {
            if (string.equalsIgnoreCase(value.name())) return value;
        }

        // Digit strings equal the ordinals, so "3" and fromIndex(3) both give TOP.
        switch (string) {
        case "0": return TILE;
        case "1": return STRETCH;
        case "2": return CENTER;
        case "3": return TOP;
        case "4": return BOTTOM;
        default: return TILE;
        }
    }
}
