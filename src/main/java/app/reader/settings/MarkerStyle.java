/*
 * Marker style converted from an ordinal index, an exact constant name or a digit string, with
 * NONE as the fallback in every lookup.
 */
package app.reader.settings;

public enum MarkerStyle {
    NONE,
    BRACKET,
    ICON
    ;

    public static MarkerStyle fromIndex(int index) {
        for (MarkerStyle item : values()) {
            if (index == item.getIndex()) return item;
        }
        return NONE;
    }

    public int getIndex() {
        return this.ordinal();
    }

    public static MarkerStyle fromName(String keyValue) {
        if(keyValue == null || keyValue.isEmpty()) return NONE;

        String key = keyValue;

        for (MarkerStyle item : values()) {
            if (key.equals(item.name())) return item;
        }

        // Digits follow the ordinals: "1" gives BRACKET, "2" gives ICON, and "0" or any other text
        // gives NONE.
        switch (key) {
            default:
            case "0":
                return NONE;
            case "1":
                return BRACKET;
            case "2":
                return ICON;
        }
    }
}
