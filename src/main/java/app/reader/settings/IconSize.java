/*
 * Converts a stored icon size into SMALL, NORMAL or LARGE. The code is the ordinal, and unknown
 * input falls back to SMALL.
 */
package app.reader.settings;

public enum IconSize {
    SMALL,              // 小
    NORMAL,             // 中
    LARGE;              // 大

    public int getCode() {
        return ordinal();
    }

    public static IconSize fromCode(int code) {
        for (IconSize m : IconSize.values()) {
            if (code == m.getCode()) {
                return m;
            }
        }
        return IconSize.SMALL;
    }

    /**
     * Names are matched case-sensitively, then digits "0" to "2" in ordinal order. For example,
     * "large" matches nothing and returns SMALL.
     */
    public static IconSize parse(String str) {
        if (str == null || str.isEmpty())
            return IconSize.SMALL;

        for (IconSize m : IconSize.values()) {
            if (str.equals(m.name())) {
                return m;
            }
        }
        switch (str) {
            case "0":
                return IconSize.SMALL;
            case "1":
                return IconSize.NORMAL;
            case "2":
                return IconSize.LARGE;
        }
        return IconSize.SMALL;
    }
}
