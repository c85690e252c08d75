/*
 * Converts a refresh mode between its ordinal code, its name and the enum. HIGH is the fallback
 * for every unknown input.
 */
package app.reader.settings;

public enum RefreshMode {
    HIGH,
    LOW,
    READER;

    public int getCode() {
        return ordinal();
    }

    public String getName() {
        return name();
    }

    public static RefreshMode fromCode(int code) {
        for (RefreshMode m : RefreshMode.values()) {
            if (code == m.getCode()) {
                return m;
            }
        }
        return RefreshMode.HIGH;
    }

    /**
     * Only exact, case-sensitive names are recognised, with no digit table. For example, "low" or
     * "1" gives HIGH.
     */
    public static RefreshMode parse(String str) {
        if (str == null || str.isEmpty())
            return RefreshMode.HIGH;

        for (RefreshMode m : RefreshMode.values()) {
            if (str.equals(m.getName())) {
                return m;
            }
        }
        return RefreshMode.HIGH;
    }
}
