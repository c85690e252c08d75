/*
 * Converts a stored tab-close behaviour into CLOSE, CONFIRM or DOUBLE_TAB by ordinal code or by
 * string. Unknown input gives CLOSE.
 */
package app.reader.settings;

public enum TabCloseMode {
    CLOSE,          // 閉じる
    CONFIRM,        // 確認あり
    DOUBLE_TAB;     // ダブルタップで閉じる

    public int getCode() {
        return ordinal();
    }

    public static TabCloseMode fromCode(int code) {
        for (TabCloseMode m : TabCloseMode.values()) {
            if (code == m.getCode()) {
                return m;
            }
        }
        return TabCloseMode.CLOSE;
    }

    /**
     * Names match ignoring case, so "confirm" gives CONFIRM. Then digits "0" to "2" are matched in
     * ordinal order, and any other text gives CLOSE.
     */
    public static TabCloseMode parse(String str) {
        if (str == null || str.isEmpty())
            return TabCloseMode.CLOSE;

        for (TabCloseMode m : TabCloseMode.values()) {
            if (str.equalsIgnoreCase(m.name())) {
                return m;
            }
        }
        switch (str) {
            case "0":
                return TabCloseMode.CLOSE;
            case "1":
                return TabCloseMode.CONFIRM;
            case "2":
                return TabCloseMode.DOUBLE_TAB;
        }
        return TabCloseMode.CLOSE;
    }
}
