/*
 * Search matching mode, restored from an ordinal or a case-insensitive name; any other input gives
 * EXACT.
 */
package app.viewer.option;

/**
 * 검색 모드
 */
public enum SearchMode {
    EXACT,  // 정확히 일치
    FAST,   // 빠르게 유사
    ;


    /**
     * Example: 1 gives FAST, while 2 or -1 gives EXACT. fromName has no numeric table, so "1" also
     * gives EXACT.
     */
    public static SearchMode fromValue(int val) {
        for (SearchMode mode : SearchMode.values()) {
            if (val == mode.getIndex()) {
                return mode;
            }
        }
        return SearchMode.EXACT;
    }

    public static SearchMode fromName(String name) {
        if (name == null || name.isEmpty()) return EXACT;
        for (SearchMode mode : SearchMode.values()) {
            if (name.equalsIgnoreCase(mode.name())) {
                return mode;
            }
        }
        return SearchMode.EXACT;
    }

    public int getIndex () {
        return this.ordinal();
    }
}
