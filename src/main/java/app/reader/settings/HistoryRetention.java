/*
 * Converts a stored history-retention choice into one of ten periods, from KEEP through MONTH_6.
 * The code is the ordinal. The two lookups use different fallbacks: fromCode gives AUTO, while
 * parse gives KEEP.
 */
package app.reader.settings;

public enum HistoryRetention {
    KEEP,
    AUTO,              // 自動
    DAY,               // １日
    DAY_3,             // ３日
    WEEK,              // １週間
    WEEK_2,            // ２週間
    MONTH,             // １ケ月
    MONTH_2,           // ２ケ月
    MONTH_3,           // ３ケ月
    MONTH_6;           // ６ケ月

    public int getCode() {
        return ordinal();
    }

    /**
     * A code outside 0 to 9, such as 10, returns AUTO (ordinal 1), not KEEP.
     */
    public static HistoryRetention fromCode(int code) {
        for (HistoryRetention m : HistoryRetention.values()) {
            if (code == m.getCode()) {
                return m;
            }
        }
        return HistoryRetention.AUTO;
    }

    /**
     * Null, empty or unrecognised text gives KEEP (ordinal 0). Names must match exactly in case,
     * then digits "0" to "9" are matched in ordinal order. For example, "3" gives DAY_3 and "10"
     * gives KEEP.
     */
    public static HistoryRetention parse(String str) {
        if (str == null || str.isEmpty())
            return HistoryRetention.KEEP;

        for (HistoryRetention m : HistoryRetention.values()) {
            if (str.equals(m.name())) {
                return m;
            }
        }
        switch (str) {
            case "0":
                return HistoryRetention.KEEP;
            case "1":
                return HistoryRetention.AUTO;
            case "2":
                return HistoryRetention.DAY;
            case "3":
                return HistoryRetention.DAY_3;
            case "4":
                return HistoryRetention.WEEK;
            case "5":
                return HistoryRetention.WEEK_2;
            case "6":
                return HistoryRetention.MONTH;
            case "7":
                return HistoryRetention.MONTH_2;
            case "8":
                return HistoryRetention.MONTH_3;
            case "9":
                return HistoryRetention.MONTH_6;
        }
        return HistoryRetention.KEEP;
    }
}
