/*
 * Converts a stored resume setting into NONE, LAST_PAGE or ALWAYS by ordinal code or by string.
 * Unknown input gives NONE.
 */
package app.reader.settings;

public enum ResumeMode {
    NONE,               // なし
    LAST_PAGE,          // 最終ページ
    ALWAYS;             // 常に

    public int getCode() {
        return ordinal();
    }

    public static ResumeMode fromCode(int code) {
        for (ResumeMode m : ResumeMode.values()) {
            if (code == m.getCode()) {
                return m;
            }
        }
        return ResumeMode.NONE;
    }

    /**
     * Names match ignoring case, then digits "0" to "2" are matched in ordinal order. For example,
     * "Always" gives ALWAYS and "3" gives NONE.
     */
    public static ResumeMode parse(String str) {
        if (str == null || str.isEmpty())
            return ResumeMode.NONE;

        for (ResumeMode m : ResumeMode.values()) {
            if (str.equalsIgnoreCase(m.name())) {
                return m;
            }
        }
        switch (str) {
            case "0":
                return ResumeMode.NONE;
            case "1":
                return ResumeMode.LAST_PAGE;
            case "2":
                return ResumeMode.ALWAYS;
        }
        return ResumeMode.NONE;
    }
}
