package app.html;

/** Alignment of a line or cell; the ordinal is the digit a style marker carries. */
public enum TextAlign {
    NONE, LEFT, CENTER, RIGHT, TOP;

    /** The alignment of an ordinal, NONE for one out of range. */
    public static TextAlign fromIndex(int index) {
        TextAlign[] all = values();
        return index >= 0 && index < all.length ? all[index] : NONE;
    }

    /** Matches a constant's name ignoring case; anything else gives NONE. */
    public static TextAlign fromName(String name) {
        if (name != null) {
            for (TextAlign t : values()) if (t.name().equalsIgnoreCase(name.trim())) return t;
        }
        return NONE;
    }
}
