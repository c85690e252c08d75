/*
 * Holds four hanja modes with ordinal and string conversion, and gives NONE for null, empty,
 * unknown or out-of-range input.
 */
package app.viewer.option;

public enum HanjaMode {
    NONE,
    SPEC,
    HANJA,
    SPEC_HANJA;

    public int index() {
        return ordinal();
    }

    public String key() {
        return name();
    }

    public static HanjaMode fromIndex(int index) {
        HanjaMode[] values = HanjaMode.values();

        for (HanjaMode value : values) {
            if (index == value.index()) return value;
        }

        return NONE;
    }

    public static HanjaMode parse(String string) {
        if (string == null || string.isEmpty()) return NONE;

        for (HanjaMode value : values()) {
            // Names must match exactly, so "hanja" misses here, is not a digit code, and yields
            // NONE.
            if (string.equals(value.key())) return value;
        }

        // Digits equal the ordinals.
        switch (string) {
        case "0": return NONE;
        case "1": return SPEC;
        case "2": return HANJA;
        case "3": return SPEC_HANJA;
        default: return NONE;
        }
    }
}
