/*
 * Holds page split modes, converts them from ordinal indexes and stored strings, and reports
 * through isEnabled whether splitting is on.
 */
package app.viewer.option;

public enum SplitMode {
    NONE,
    AUTO,
    SPLIT;
    public int index() {
        return ordinal();
    }

    public static SplitMode fromIndex(int index) {
        SplitMode[] values = SplitMode.values();

        for (SplitMode value : values) {
            if (index == value.index()) return value;
        }

        return NONE;
    }

    public static SplitMode parse(String string) {
        // Empty or unknown strings give AUTO, whereas an out-of-range index in fromIndex gives
        // NONE, so the two fallbacks differ.
        if (string == null || string.isEmpty()) return AUTO;

        for (SplitMode value : values()) {
            if (string.equalsIgnoreCase(value.name())) return value;
        }

        switch (string) {
        case "0": return NONE;
        case "1": return AUTO;
        case "2": return SPLIT;
        default: return AUTO;
        }
    }

    /** Pages are split (AUTO or SPLIT). */
    public boolean isEnabled() {
        return this != NONE;
    }
}
