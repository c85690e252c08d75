/*
 * Screen notch handling mode whose query methods derive their answers from the constant names, so
 * renaming a constant changes what isHidden and isNotched return.
 */
package app.reader.settings;

public enum NotchMode {
    NORMAL,//0

    FULL,//1
    FULL_HIDE,//2

    FULL_NOTCH,//3
    FULL_NOTCH_HIDE,//4
    AUTO,
    ;

    public static NotchMode fromIndex(int index) {
        for (NotchMode item : values()) {
            if (index == item.getIndex()) return item;
        }
        return NORMAL;
    }

    public int getIndex() {
        return this.ordinal();
    }

    /**
     * True for every mode but NORMAL, AUTO included.
     */
    public boolean isEnabled() {
        return this != NORMAL;
    }

    /**
     * Only FULL_HIDE and FULL_NOTCH_HIDE end with "_HIDE".
     */
    public boolean isHidden() {
        return name().endsWith("_HIDE");
    }

    /**
     * Only FULL_NOTCH and FULL_NOTCH_HIDE start with "FULL_NOTCH"; FULL does not.
     */
    public boolean isNotched() {
        return name().startsWith("FULL_NOTCH");
    }

    public static NotchMode fromName(String keyValue) {
        if(keyValue == null || keyValue.isEmpty()) return NORMAL;

        String key = keyValue;

        for (NotchMode item : values()) {
            if (key.equalsIgnoreCase(item.name())) return item;
        }

        // Names were already matched ignoring case; digits "0" to "5" then follow the ordinals, so
        // "5" gives AUTO and any other text gives NORMAL.
        switch (key) {
            default:
            case "0":
                return NORMAL;
            case "1":
                return FULL;
            case "2":
                return FULL_HIDE;
            case "3":
                return FULL_NOTCH;
            case "4":
                return FULL_NOTCH_HIDE;
            case "5":
                return AUTO;
        }
    }
}
