/*
 * Page order setting, converted from a stored int or string. Both converters fall back to
 * LEFT_RIGHT for unknown, null or empty input.
 */
package app.viewer.option;

/**
 * 페이지 순서
 */
public enum PageDirection {
    LEFT_RIGHT,      //   좌 --> 우
    RIGHT_LEFT,      //   우 --> 좌
    ;

    public static PageDirection fromValue(int val) {
        for (PageDirection item : PageDirection.values()) {
            if (val == item.getIndex()) {
                return item;
            }
        }
        return LEFT_RIGHT;
    }

    /**
     * Accepts a name in any case, or "0" or "1". Any other text, such as "rtl", yields LEFT_RIGHT.
     */
    public static PageDirection fromName(String name) {
        if (name == null || name.isEmpty()) return LEFT_RIGHT;
        for (PageDirection item : PageDirection.values()) {
            if (name.equalsIgnoreCase(item.name())) return item;
        }
        switch (name) {
            case "0": return LEFT_RIGHT;
            case "1": return RIGHT_LEFT;
            default: break;
        }
        return LEFT_RIGHT;
    }

    public int getIndex () {
        return this.ordinal();
    }
}
