package app.reader.settings;

/**
 * Converts a stored history scope into TAB, MENU or ALL by ordinal code or by string. Both lookups
 * default to ALL when nothing matches.
 */
public enum HistoryScope {
    TAB,               // タブ
    MENU,              // メニュー
    ALL;               // すべて

    public int getCode() {
        return ordinal();
    }

    public static HistoryScope fromCode(int code) {
        for (HistoryScope m : HistoryScope.values()) {
            if (code == m.getCode()) {
                return m;
            }
        }
        return HistoryScope.ALL;
    }

    /**
     * Names match ignoring case, so "menu" gives MENU. Then digits "0" to "2" are matched in
     * ordinal order, and any other text gives ALL.
     */
    public static HistoryScope parse(String str) {
        if (str == null || str.isEmpty())
            return HistoryScope.ALL;

        for (HistoryScope m : HistoryScope.values()) {
            if (str.equalsIgnoreCase(m.name())) {
                return m;
            }
        }
        switch (str) {
            case "0":
                return HistoryScope.TAB;
            case "1":
                return HistoryScope.MENU;
            case "2":
                return HistoryScope.ALL;
        }
        return HistoryScope.ALL;
    }
}
