/*
 * Pause-mark setting, read back from an ordinal or a name, with COMMA as the fallback.
 */
package app.viewer.option;

/**
 * pause mark
 */
public enum PauseMark {
    COMMA,
    PERIOD,
    PARAGRAPH,
    ;

    public static PauseMark fromValue(int val) {
        for (PauseMark item : PauseMark.values()) {
            if (val == item.getIndex()) {
                return item;
            }
        }
        return COMMA;
    }

    /**
     * Only exact-case names match, and there is no numeric-string table, so "period" and "1" both
     * give COMMA.
     */
    public static PauseMark fromName(String name) {
        if (name == null || name.isEmpty()) return COMMA;
        for (PauseMark item : PauseMark.values()) {
            if (name.equals(item.getName())) return item;
        }
        return COMMA;
    }

    public int getIndex () {
        return this.ordinal();
    }

    public String getName() {
        return this.name();
    }

}
