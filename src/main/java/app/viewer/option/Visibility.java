/*
 * Converts the two visibility states from ordinal indexes and stored strings, given
 * case-insensitively by name or as "0" or "1", with SHOW for anything else, including out-of-range
 * indexes.
 */
package app.viewer.option;

public enum Visibility {
    SHOW,
    HIDE;

    public int index() {
        return ordinal();
    }

    public static Visibility fromIndex(int index) {
        Visibility[] values = Visibility.values();

        for (Visibility value : values) {
            if (index == value.index()) return value;
        }

        return SHOW;
    }

    public static Visibility parse(String string) {
        if (string == null || string.isEmpty()) return SHOW;

        for (Visibility value : values()) {
            if (string.equalsIgnoreCase(value.name())) return value;
        }

        switch (string) {
        case "0": return SHOW;
        case "1": return HIDE;
        default: return SHOW;
        }
    }
}
