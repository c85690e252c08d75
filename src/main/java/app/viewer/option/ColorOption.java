/*
 * Lists color choices with conversions from ordinal indexes and stored strings, and resolves
 * empty, null, unknown or out-of-range input to BLACK rather than to the first constant.
 */
package app.viewer.option;

public enum ColorOption {
    AUTO,
    AUTO_2,
    AUTO_3,
    AUTO_4,
    BLACK,
    WHITE,
    GRAY,
    SILVER,
    USER;

    public int index() {
        return ordinal();
    }

    public static ColorOption fromIndex(int index) {
        ColorOption[] values = ColorOption.values();
        
        for (ColorOption value : values) {
            if (index == value.index()) return value;
        }
        
        return BLACK;
    }
    
    public static ColorOption parse(String string) {
        if (string == null || string.isEmpty()) return BLACK;

        for (ColorOption value : values()) {
            if (string.equalsIgnoreCase(value.name())) {
                return value;
            }
        }

        // Digit codes do not follow ordinals: "2" gives BLACK while fromIndex(2) gives AUTO_3, and
        // only "0" to "3" are recognised.
        switch (string) {
            case "0": return AUTO;
            case "1": return AUTO_2;
            case "2": return BLACK;
            case "3": return WHITE;
            default: return BLACK;
        }
    }
}
