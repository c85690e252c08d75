/*
 * Top-or-bottom alignment converted from an ordinal, a name or a boolean-like string; unknown
 * input gives BOTTOM.
 */
package app.reader.settings;

public enum VerticalAlign {
    TOP,
    BOTTOM,
    ;

    public static VerticalAlign fromIndex(int index) {
        for (VerticalAlign item : values()) {
            if (index == item.getIndex()) return item;
        }
        return BOTTOM;
    }

    public int getIndex() {
        return this.ordinal();
    }

    public static VerticalAlign fromName(String keyValue) {
        if(keyValue == null || keyValue.isEmpty()) return BOTTOM;

        String key = keyValue;

        for (VerticalAlign item : values()) {
            if (key.equalsIgnoreCase(item.name())) return item;
        }

        // "0", "false" and "FALSE" select TOP, while "1", "true" and everything else select
        // BOTTOM; names were already matched ignoring case.
        switch (key) {
            case "0":
            case "false":
            case "FALSE":
                return TOP;
            default:
                return BOTTOM;
        }
    }
}
