/*
 * Keep-or-reset choice converted from an ordinal, a name or a digit string; every unrecognised
 * input yields KEEP.
 */
package app.reader.settings;

// 0|1, keep|reset
public enum ResetMode {
    KEEP,
    RESET,
    ;

    /**
     * Index 1 gives RESET, while 0 and any other value, such as -1, give KEEP.
     */
    public static ResetMode fromIndex(int index) {
        for (ResetMode item : values()) {
            if (index == item.getIndex()) return item;
        }
        return KEEP;
    }

    public int getIndex() {
        return this.ordinal();
    }

    public static ResetMode fromName(String keyValue) {
        if(keyValue == null || keyValue.isEmpty()) return KEEP;

        String key = keyValue;

        for (ResetMode item : values()) {
            if (key.equals(item.name())) return item;
        }

        // "1" maps to RESET; "0" and any other unmatched text share the default and give KEEP.
        switch (key) {
            default:
            case "0":
                return KEEP;
            case "1":
                return RESET;
        }
    }
}
