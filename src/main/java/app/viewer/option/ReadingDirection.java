/*
 * Holds reading direction choices with conversions from ordinal indexes and stored strings,
 * defaulting to NONE.
 */
package app.viewer.option;

public enum ReadingDirection {
    NONE,
    VIEW_DIRECTION,
    LEFT_RIGHT,
    RIGHT_LEFT;
    
    public int index() {
        return ordinal();
    }

    /**
     * Indexes outside 0 to 3 give NONE.
     */
    public static ReadingDirection fromIndex(int index) {
        ReadingDirection[] values = ReadingDirection.values();

        for (ReadingDirection value : values) {
            if (index == value.index()) return value;
        }

        return NONE;
    }
    
    public static ReadingDirection parse(String string) {
        if (string == null || string.isEmpty()) return NONE;

        for (ReadingDirection value : values()) {
            // Name matching is case-sensitive, so "left_right" misses here and, not being a digit
            // code, returns NONE.
            if (string.equals(value.name())) return value;
        }

        // Digits equal the ordinals.
        switch (string) {
        case "0": return NONE;
        case "1": return VIEW_DIRECTION;
        case "2": return LEFT_RIGHT;
        case "3": return RIGHT_LEFT;
        default: return NONE;
        }
    }
}
