/*
 * Converts a stored render speed into NORMAL, FAST or FASTEST. The code is the ordinal, and
 * unknown input gives NORMAL.
 */
package app.reader.settings;

public enum RenderSpeed {
    NORMAL,             // 通常
    FAST,               // 高速
    FASTEST;            // 超高速

    public int getCode() {
        return ordinal();
    }

    public static RenderSpeed fromCode(int code) {
        for (RenderSpeed m : RenderSpeed.values()) {
            if (code == m.getCode()) {
                return m;
            }
        }
        return RenderSpeed.NORMAL;
    }

    /**
     * Names match ignoring case, so "fastest" gives FASTEST. Then digits "0" to "2" are matched in
     * ordinal order, and anything else gives NORMAL.
     */
    public static RenderSpeed parse(String str) {
        if (str == null || str.isEmpty())
            return RenderSpeed.NORMAL;

        for (RenderSpeed m : RenderSpeed.values()) {
            if (str.equalsIgnoreCase(m.name())) {
                return m;
            }
        }
        switch (str) {
            case "0":
                return RenderSpeed.NORMAL;
            case "1":
                return RenderSpeed.FAST;
            case "2":
                return RenderSpeed.FASTEST;
        }
        return RenderSpeed.NORMAL;
    }
}
