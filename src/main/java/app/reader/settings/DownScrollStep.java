/*
 * Scroll step setting in which each constant maps to a line count through getDownCount; both
 * lookups fall back to ALL, whose count is 0.
 */
package app.reader.settings;

public enum DownScrollStep {
    ALL,
    DOWN_3,
    DOWN_5,
    DOWN_10,
    DOWN_20,
    ;

    public static DownScrollStep fromIndex(int index) {
        for (DownScrollStep item : values()) {
            if (index == item.getIndex()) return item;
        }
        return ALL;
    }

    public int getIndex() {
        return this.ordinal();
    }

    public static DownScrollStep fromName(String keyValue) {
        if(keyValue == null || keyValue.isEmpty()) return ALL;

        for (DownScrollStep item : values()) {
            if (keyValue.equalsIgnoreCase(item.name())) return item;
        }
        
        return ALL;
    }

    /**
     * The count is fixed for each constant rather than parsed from its name, so DOWN_10 gives 10
     * through its own case.
     */
    public int getDownCount() {
        switch (this) {
            // default shares ALL's branch, so every path returns and the method compiles without a
            // trailing return.
            default:
            case ALL:
                return 0;
            case DOWN_3:
                return 3;
            case DOWN_5:
                return 5;
            case DOWN_10:
                return 10;
            case DOWN_20:
                return 20;
        }
    }
}
