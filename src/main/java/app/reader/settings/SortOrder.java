/*
 * Converts a stored sort order into name or date order, ascending or descending. The code is the
 * ordinal. The fallback is NAME_ASC, and two short legacy-style words are also accepted.
 */
package app.reader.settings;

public enum SortOrder {
    NAME_ASC,           // 名前順（昇順）
    NAME_DESC,          // 名前順（降順）
    DATE_ASC,           // 日付順（昇順）
    DATE_DESC;          // 日付順（降順）

    public int getCode() {
        return ordinal();
    }

    public static SortOrder fromCode(int code) {
        for (SortOrder m : SortOrder.values()) {
            if (code == m.getCode()) {
                return m;
            }
        }
        return SortOrder.NAME_ASC;
    }

    /**
     * Full names match ignoring case. After that, only exact "NAME" and "DATE" are recognised:
     * "NAME" maps to NAME_ASC and "DATE" maps to DATE_DESC. Anything else, including "date", gives
     * NAME_ASC.
     */
    public static SortOrder parse(String str) {
        if (str == null || str.isEmpty())
            return SortOrder.NAME_ASC;

        for (SortOrder m : SortOrder.values()) {
            if (str.equalsIgnoreCase(m.name())) {
                return m;
            }
        }
        if (str.equals("NAME"))
            return SortOrder.NAME_ASC;
        else if (str.equals("DATE"))
            return SortOrder.DATE_DESC;
        else
            return SortOrder.NAME_ASC;
    }
}
