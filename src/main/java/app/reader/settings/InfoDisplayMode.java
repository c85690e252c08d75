/*
 * Converts a stored information-display level into one of five modes, from HIDE to FULL. The code
 * is the ordinal. The fallback is NONE (code 1), not the first constant HIDE.
 */
package app.reader.settings;

public enum InfoDisplayMode {
    HIDE,               // 非表示
    NONE,               // 情報なし
    FILE,               // ファイル情報
    ALL,                // 全情報
    FULL;

    public int getCode() {
        return ordinal();
    }

    public static InfoDisplayMode fromCode(int code) {
        for (InfoDisplayMode m : InfoDisplayMode.values()) {
            if (code == m.getCode()) {
                return m;
            }
        }
        return InfoDisplayMode.NONE;
    }

    /**
     * Names match ignoring case, then digits "0" to "4" are matched in ordinal order. Null, empty
     * or other text, such as "5", gives NONE.
     */
    public static InfoDisplayMode parse(String str) {
        if (str == null || str.isEmpty())
            return InfoDisplayMode.NONE;

        for (InfoDisplayMode m : InfoDisplayMode.values()) {
            if (str.equalsIgnoreCase(m.name())) {
                return m;
            }
        }
        switch (str) {
            case "0":
                return InfoDisplayMode.HIDE;
            case "1":
                return InfoDisplayMode.NONE;
            case "2":
                return InfoDisplayMode.FILE;
            case "3":
                return InfoDisplayMode.ALL;
            case "4":
                return InfoDisplayMode.FULL;
        }
        return InfoDisplayMode.NONE;
    }
}
