/*
 * Holds three scroll modes converted from ordinal indexes or stored strings, with NONE for
 * anything unmatched.
 */
package app.viewer.option;

public enum ScrollMode {
    NONE,
    SCROLL,
    PAGE;

    public int index() {
        return ordinal();
    }

    public static ScrollMode fromIndex(int index) {
        ScrollMode[] values = ScrollMode.values();

        for (ScrollMode value : values) {
            if (index == value.index()) return value;
        }

        return NONE;
    }
    
    public static ScrollMode parse(String string) {
        if (string == null || string.isEmpty()) return NONE;

        for (ScrollMode value : values()) {
            // Exact-case match only, so "scroll" is unmatched and yields NONE; digits "0" to "2"
            // equal the ordinals.
            if (string.equals(value.name())) return value;
        }

        switch (string) {
        case "0": return NONE;
        case "1": return SCROLL;
        case "2": return PAGE;
        default: return NONE;
        }
    }
}
