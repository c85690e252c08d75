/*
 * Picks between two name sources, converting from ordinal indexes and from stored strings given as
 * a case-insensitive name or "0" or "1", with NAME for anything else.
 */
package app.viewer.option;

public enum NameSource {
    NAME,
    SYSTEM;

    public int index() {
        return ordinal();
    }

    public static NameSource fromIndex(int index) {
        NameSource[] values = NameSource.values();

        for (NameSource value : values) {
            if (index == value.index()) return value;
        }

        return NAME;
    }

    public static NameSource parse(String string) {
        if (string == null || string.isEmpty()) return NAME;

        for (NameSource value : values()) {
            if (string.equalsIgnoreCase(value.name())) return value;
        }

        switch (string) {
        case "0": return NAME;
        case "1": return SYSTEM;
        default: return NAME;
        }
    }
}
