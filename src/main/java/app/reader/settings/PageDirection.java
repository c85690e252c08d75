/*
 * Page turning direction held as an ordinal or a name, with AUTO as the fallback for both lookups;
 * the min and max helpers report the valid index range.
 */
package app.reader.settings;

public enum PageDirection {
    AUTO, // 0
    VERT, // 1
    HORZ, // 2
    VERT_REVERSE, // 3
    HORZ_REVERSE, // 4
    AUTO_APP, // 5
    ;

    public static PageDirection fromIndex(int index) {
        for (PageDirection item : values()) {
            if (index == item.getIndex()) return item;
        }
        return AUTO;
    }

    public int getIndex() {
        return this.ordinal();
    }

    public static PageDirection fromName(String keyValue) {
        if(keyValue == null || keyValue.isEmpty()) return AUTO;

        String key = keyValue;

        for (PageDirection item : values()) {
            if (key.equals(item.name())) return item;
        }

        // After an exact name match fails, digits "1" to "5" select the constant with that ordinal
        // and every other string returns AUTO.
        switch (key) {
            default:
            case "0":
                return AUTO;

            case "1":
                return VERT;
            case "2":
                return HORZ;

            case "3":
                return VERT_REVERSE;

            case "4":
                return HORZ_REVERSE;

            case "5":
                return AUTO_APP;
        }
    }

    /**
     * Scans every ordinal rather than using values().length - 1, so with six constants it returns
     * 5; it needs at least one constant because it starts from values()[0].
     */
    public static int getMaxIndex() {
        int max = PageDirection.values()[0].getIndex();

        for (PageDirection item : values()) {
            if(max < item.getIndex()) {
                max = item.getIndex();
            }
        }

        return max;
    }

    /**
     * Starts from the first constant's ordinal, so the result is 0 for this enum.
     */
    public static int getMinIndex() {
        int min = PageDirection.values()[0].getIndex();

        for (PageDirection item : values()) {
            if(min > item.getIndex()) {
                min = item.getIndex();
            }
        }

        return min;
    }
}
