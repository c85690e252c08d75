/*
 * Scroll step setting, converted from a stored ordinal or string; anything unrecognised becomes
 * NONE.
 */
package app.viewer.option;

/**
 * Scroll unit
 */
public enum ScrollUnit {
    NONE,
    PIXEL,
    LINE,           // 줄단위
    PAGE,           // 페이지

    BLIND_LINE,

    ;


    public static ScrollUnit fromValue(int val) {
        for (ScrollUnit item : ScrollUnit.values()) {
            if (val == item.getIndex()) {
                return item;
            }
        }
        return NONE;
    }

    public static ScrollUnit fromName(String name) {
        if (name == null || name.isEmpty()) return NONE;
        for (ScrollUnit item : ScrollUnit.values()) {
            if (name.equalsIgnoreCase(item.name())) return item;
        }
        // The numeric strings equal the ordinals, so fromName("4") and fromValue(4) both give
        // BLIND_LINE. The constant order must stay in step with this table.
        switch (name) {
            case "0": return NONE;
            case "1": return PIXEL;
            case "2": return LINE;
            case "3": return PAGE;
            case "4": return BLIND_LINE;
            default: break;
        }
        return NONE;
    }

    public int getIndex () {
        return this.ordinal();
    }

}
