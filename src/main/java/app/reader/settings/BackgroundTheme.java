/*
 * Converts a stored background theme code or string into AUTO, BLACK or WHITE. The codes are the
 * ordinals 0 to 2, and every unknown input falls back to AUTO.
 */
package app.reader.settings;

public enum BackgroundTheme {
    AUTO,              // 自動
    BLACK,             // Black
    WHITE;             // White

    public int getCode() {
        return ordinal();
    }

    public static BackgroundTheme fromCode(int code) {
        for (BackgroundTheme m : BackgroundTheme.values()) {
            if (code == m.getCode()) {
                return m;
            }
        }
        return BackgroundTheme.AUTO;
    }

    /**
     * Names are compared case-sensitively, so "black" matches no name and no digit, and it returns
     * AUTO. Digits "0" to "2" follow the ordinal order.
     */
    public static BackgroundTheme parse(String str) {
        if (str == null || str.isEmpty())
            return BackgroundTheme.AUTO;

        for (BackgroundTheme m : BackgroundTheme.values()) {
            if (str.equals(m.name())) {
                return m;
            }
        }
        switch (str) {
            case "0":
                return BackgroundTheme.AUTO;
            case "1":
                return BackgroundTheme.BLACK;
            case "2":
                return BackgroundTheme.WHITE;
        }
        return BackgroundTheme.AUTO;
    }
}
