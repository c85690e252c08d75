/*
 * Holds the three exit page modes and converts them from ordinal indexes and stored strings,
 * falling back to CLOSE for empty, null, unknown or out-of-range input.
 */
package app.viewer.option;

public enum ExitPageMode {
    CLOSE,
    PAGE_LAST,
    PAGE_LAST_FIRST;

    public int index() {
        return ordinal();
    }

    public static ExitPageMode fromIndex(int index) {
        ExitPageMode[] values = ExitPageMode.values();
        
        for (ExitPageMode value : values) {
            if (index == value.index()) return value;
        }
        
        return CLOSE;
    }
    
    public static ExitPageMode parse(String string) {
        if (string == null || string.isEmpty()) {
            return CLOSE;
        }
        
        for (ExitPageMode level : values()) {
            if (string.equalsIgnoreCase(level.name())) {
                return level;
            }
        }

        // Digit strings equal the ordinals, so "2" and fromIndex(2) both give PAGE_LAST_FIRST.
        switch (string) {
        case "0": return CLOSE;
        case "1": return PAGE_LAST;
        case "2": return PAGE_LAST_FIRST;
        default: return CLOSE;
        }
    }
}
