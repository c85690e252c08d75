/*
 * Represents a text size from SMALL to XXLARGE. It converts by ordinal code or by string and also
 * reports the smallest and largest settings and a pixel size. The fallback for unknown input is
 * NORMAL (code 1). The smallest and largest lookups scan the codes, so their results follow the
 * declaration order.
 */
package app.reader.settings;

public enum TextSize {
    SMALL,              // 小
    NORMAL,             // 中
    LARGE,              // 大
    XLARGE,             // 特大
    XXLARGE;            // 超特大

    public int getCode() {
        return ordinal();
    }

    public static TextSize fromCode(int code) {
        for (TextSize m : TextSize.values()) {
            if (code == m.getCode()) {
                return m;
            }
        }
        return TextSize.NORMAL;
    }

    /**
     * Names match ignoring case, then digits "0" to "4" are matched in ordinal order. Text such as
     * "5" or "huge" gives NORMAL.
     */
    public static TextSize parse(String str) {
        if (str == null || str.isEmpty())
            return TextSize.NORMAL;

        for (TextSize m : TextSize.values()) {
            if (str.equalsIgnoreCase(m.name())) {
                return m;
            }

        }
        switch (str) {
            case "0":
                return TextSize.SMALL;
            case "1":
                return TextSize.NORMAL;
            case "2":
                return TextSize.LARGE;
            case "3":
                return TextSize.XLARGE;
            case "4":
                return TextSize.XXLARGE;
        }
        return TextSize.NORMAL;
    }

    /**
     * Starts from the first constant's code and keeps the highest. Because codes are ordinals, the
     * result is values().length - 1, which is 4 with five constants.
     */
    public static int getMaxCode() {
        int max = TextSize.values()[0].getCode();
        for (TextSize tb : TextSize.values()) {
            if (max < tb.getCode()) {
                max = tb.getCode();
            }
        }
        return max;
    }

    /**
     * Turns the highest code back into a constant through fromCode. With the current constants
     * this is XXLARGE.
     */
    public static TextSize getLargest() {
        return fromCode(getMaxCode());
    }

    /**
     * Keeps the lowest code. With ordinal codes this is always 0, the first declared constant.
     */
    public static int getMinCode() {
        int min = TextSize.values()[0].getCode();
        for (TextSize tb : TextSize.values()) {
            if (min > tb.getCode()) {
                min = tb.getCode();
            }
        }
        return min;
    }

    /**
     * Resolves code 0 through fromCode, which gives SMALL.
     */
    public static TextSize getSmallest() {
        return fromCode(getMinCode());
    }

    /** The text size of a list row in pixels at this setting: 36, 48, 60, 72 or 84. */
    public int getPixelSize() {
        // Each step up adds 12 pixels, so LARGE (ordinal 2) gives 36 + 24 = 60. A sixth constant
        // added at the end would give 96.
        return 36 + 12 * ordinal();
    }
}
