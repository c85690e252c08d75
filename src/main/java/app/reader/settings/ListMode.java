/*
 * List display mode converted from an ordinal, a name or a digit string; the two lookups use
 * different fallbacks, which callers must keep in mind.
 */
package app.reader.settings;

public enum ListMode {
    // 0, direct
    DIRECT,

    // 1
    FOLDER_LIST,

    // 2
    SUB_FOLDER_LIST,
    ;

    public static ListMode fromIndex(int index) {
        for (ListMode item : values()) {
            if (index == item.getIndex()) return item;
        }
        // An out-of-range index such as 7 gives SUB_FOLDER_LIST, whereas null, empty or unknown
        // names passed to fromName give DIRECT.
        return SUB_FOLDER_LIST;
    }

    public int getIndex() {
        return this.ordinal();
    }

    public static ListMode fromName(String keyValue) {
        if(keyValue == null || keyValue.isEmpty()) return DIRECT;

        String key = keyValue;

        for (ListMode item : values()) {
            if (key.equals(item.name())) return item;
        }

        switch (key) {
            default:
            case "0":
                return DIRECT;
            case "1":
                return FOLDER_LIST;
            case "2":
                return SUB_FOLDER_LIST;
        }
    }
}
