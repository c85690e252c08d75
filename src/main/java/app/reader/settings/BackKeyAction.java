/*
 * Converts a stored back-key setting into one of six behaviours, either from an integer code or
 * from a string. The code of each constant is its ordinal, so reordering the constants changes
 * what previously saved codes mean. Both lookups fall back to PREV_PATH_CLOSE_CONFIRM when the
 * input is unknown, null or empty.
 */
package app.reader.settings;

public enum BackKeyAction {
    CLOSE_CONFIRM,       // 閉じる(確認あり)
    CLOSE,               // 閉じる
    PREV_PATH,           // 一階層戻る
    CLOSE_DOUBLE_TAB,    // 閉じる(ダブルタップ)
    PREV_PATH_CLOSE,     // 一階層戻る(なければ閉じる)
    PREV_PATH_CLOSE_CONFIRM;    // 一階層戻る(なければ閉じる/確認あり)

    public int getCode() {
        return ordinal();
    }

    /**
     * Scans values() for a matching ordinal. A code outside 0 to 5, such as -1 or 6, returns
     * PREV_PATH_CLOSE_CONFIRM.
     */
    public static BackKeyAction fromCode(int code) {
        for (BackKeyAction m : BackKeyAction.values()) {
            if (code == m.getCode()) {
                return m;
            }
        }
        return BackKeyAction.PREV_PATH_CLOSE_CONFIRM;
    }

    /**
     * Constant names are matched first, ignoring case, so "close" yields CLOSE.
     */
    public static BackKeyAction parse(String str) {
        if (str == null || str.isEmpty())
            return BackKeyAction.PREV_PATH_CLOSE_CONFIRM;

        for (BackKeyAction m : BackKeyAction.values()) {
            if (str.equalsIgnoreCase(m.name())) {
                return m;
            }
        }
        // Digit strings are tried only after no name matched. The table runs from "0" to "7": "4"
        // and "5" both give PREV_PATH_CLOSE, and "6" and "7" both give PREV_PATH_CLOSE_CONFIRM.
        // This differs from the ordinal codes that fromCode uses.
        switch (str) {
            case "0":
                return BackKeyAction.CLOSE_CONFIRM;
            case "1":
                return BackKeyAction.CLOSE;
            case "2":
                return BackKeyAction.PREV_PATH;
            case "3":
                return BackKeyAction.CLOSE_DOUBLE_TAB;
            case "4":
                return BackKeyAction.PREV_PATH_CLOSE;
            case "5":
                return BackKeyAction.PREV_PATH_CLOSE;
            case "6":
                return BackKeyAction.PREV_PATH_CLOSE_CONFIRM;
            case "7":
                return BackKeyAction.PREV_PATH_CLOSE_CONFIRM;
        }
        return BackKeyAction.PREV_PATH_CLOSE_CONFIRM;
    }
}
