/*
 * Capitalisation mode read from an ordinal, a constant name or a digit string; input that matches
 * none of these resolves to NONE.
 */
package app.reader.settings;

public enum CapitalMode {
    NONE,
    CAPITAL,
    ;

    public static CapitalMode fromIndex(int index) {
        for (CapitalMode item : values()) {
            if (index == item.getIndex()) return item;
        }
        return NONE;
    }

    public int getIndex() {
        return this.ordinal();
    }

    public static CapitalMode fromName(String keyValue) {
        if(keyValue == null || keyValue.isEmpty()) return NONE;

        String key = keyValue;

        for (CapitalMode item : values()) {
            if (key.equals(item.name())) return item;
        }

        // This runs only after the name match fails: "1" gives CAPITAL, and every other string,
        // "0" included, falls through the shared default to NONE.
        switch (key) {
            default:
            case "0":
                return NONE;
            case "1":
                return CAPITAL;
        }
    }
}
