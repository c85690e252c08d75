/*
 * Converts opacity levels between enum constants, integer percentages, ordinal indexes and stored
 * strings, with ALPHA_100 as the fallback for empty, null, unknown or out-of-range input.
 */
package app.viewer.option;

public enum AlphaLevel {
    ALPHA_100,
    ALPHA_70,
    ALPHA_50,
    ALPHA_30,
    ALPHA_20,
    ALPHA_10;

    /**
     * The default arm falls into ALPHA_100, so any constant without its own case reports 100.
     */
    public int percent() {
        switch (this) {
        case ALPHA_10: return 10;
        case ALPHA_20: return 20;
        case ALPHA_30: return 30;
        case ALPHA_50: return 50;
        case ALPHA_70: return 70;
        default:
        case ALPHA_100: return 100;
        }
    }

    public int index() {
        return ordinal();
    }

    /**
     * Index order runs opposite to percent: fromIndex(0) gives ALPHA_100 and fromIndex(2) gives
     * ALPHA_50.
     */
    public static AlphaLevel fromIndex(int index) {
        AlphaLevel[] values = AlphaLevel.values();

        for (AlphaLevel value : values) {
            if (index == value.index()) return value;
        }

        return ALPHA_100;
    }

    public static AlphaLevel parse(String string) {
        if (string == null || string.isEmpty()) {
            return ALPHA_100;
        }
        
        for (AlphaLevel level : values()) {
            if (string.equalsIgnoreCase(level.name())) {
                return level;
            }
        }

        // Digit strings are percentages, not indexes: "30" gives ALPHA_30, but "3" matches nothing
        // and gives ALPHA_100.
        switch (string) {
        case "10": return ALPHA_10;
        case "20": return ALPHA_20;
        case "30": return ALPHA_30;
        case "50": return ALPHA_50;
        case "70": return ALPHA_70;
        case "100": return ALPHA_100;
        default: return ALPHA_100;
        }
    }
}
