package layout;

/**
 * Writing direction of the text view: AUTO follows the book, HORZ is horizontal lines, VERT_RTL
 * vertical lines read right to left, VERT_LTR vertical lines read left to right.
 */
public enum LayoutMode {
    AUTO,
    HORZ,
    VERT_RTL,
    VERT_LTR,
    ;

    public static LayoutMode fromValue(int index) {
        for (LayoutMode item : values()) {
            if (index == item.getIndex()) return item;
        }
        return AUTO;
    }

    public int getIndex() {
        return this.ordinal();
    }

    public static LayoutMode fromName(String name) {
        if (name == null || name.isEmpty()) return AUTO;
        for (LayoutMode item : values()) {
            if (name.equalsIgnoreCase(item.name())) return item;
        }
        return AUTO;
    }
}
