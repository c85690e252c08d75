/*
 * Confirmation choice held as ordinal 0 to 2, or as a name or digit string, and converted back by
 * the two static lookups.
 */
package app.reader.settings;

// 0|1|2, none|confirm|open
public enum ConfirmMode {
    NONE,
    CONFIRM,
    OPEN,
    ;

    public static ConfirmMode fromIndex(int index) {
        for (ConfirmMode item : values()) {
            if (index == item.getIndex()) return item;
        }
        // An index outside 0 to 2 gives CONFIRM here, while fromName falls back to NONE instead.
        return CONFIRM;
    }

    public int getIndex() {
        return this.ordinal();
    }

    public static ConfirmMode fromName(String keyValue) {
        if(keyValue == null || keyValue.isEmpty()) return NONE;

        String key = keyValue;

        for (ConfirmMode item : values()) {
            if (key.equals(item.name())) return item;
        }

        // After the exact name match fails, "1" and "2" select CONFIRM and OPEN, and any other
        // text becomes NONE.
        switch (key) {
            default:
            case "0":
                return NONE;
            case "1":
                return CONFIRM;
            case "2":
                return OPEN;
        }
    }
}
