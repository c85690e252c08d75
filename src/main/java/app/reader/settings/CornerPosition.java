/*
 * Converts a stored corner setting into one of four positions. The code is the ordinal, and the
 * default for unknown, null or empty input is TOP_RIGHT, which is code 2.
 */
package app.reader.settings;

public enum CornerPosition {
    TOP_LEFT,       // 左上
    BOTTOM_LEFT,    // 左下
    TOP_RIGHT,      // 右上
    BOTTOM_RIGHT;   // 右下

    public int getCode() {
        return ordinal();
    }

    public static CornerPosition fromCode(int code) {
        for (CornerPosition m : CornerPosition.values()) {
            if (code == m.getCode()) {
                return m;
            }
        }
        return CornerPosition.TOP_RIGHT;
    }

    /**
     * Names are matched case-sensitively, then digits "0" to "3" are matched in ordinal order.
     * Anything else, such as "top_left" or "4", gives TOP_RIGHT.
     */
    public static CornerPosition parse(String str) {
        if (str == null || str.isEmpty())
            return CornerPosition.TOP_RIGHT;

        for (CornerPosition m : CornerPosition.values()) {
            if (str.equals(m.name())) {
                return m;
            }
        }
        switch (str) {
            case "0":
                return CornerPosition.TOP_LEFT;
            case "1":
                return CornerPosition.BOTTOM_LEFT;
            case "2":
                return CornerPosition.TOP_RIGHT;
            case "3":
                return CornerPosition.BOTTOM_RIGHT;
        }
        return CornerPosition.TOP_RIGHT;
    }
}
