/*
 * Converts a log filter between its ordinal code, its name and the enum. ALL is the fallback for
 * every unknown input.
 */
package app.reader.settings;

public enum LogFilter {
    ALL,          // すべて
    ERROR,        // エラー
    NORMAL,       // 一般
    SYSTEM;       // システム

    public int getCode() {
        return ordinal();
    }

    public String getName() {
        return name();
    }

    public static LogFilter fromCode(int code) {
        for (LogFilter m : LogFilter.values()) {
            if (code == m.getCode()) {
                return m;
            }
        }
        return LogFilter.ALL;
    }

    /**
     * Only exact, case-sensitive names are recognised, and no digit strings are accepted. For
     * example, "error" or "1" gives ALL.
     */
    public static LogFilter parse(String str) {
        if (str == null || str.isEmpty())
            return LogFilter.ALL;

        for (LogFilter m : LogFilter.values()) {
            if (str.equals(m.getName())) {
                return m;
            }
        }
        return LogFilter.ALL;
    }
}
