package app.image;

/**
 * Image decode quality, saved by name under "Image.Quality". Ordered from the smallest decode
 * to the largest, so a higher index asks for more pixels; AUTO lets the decoder pick.
 */
public enum Clock {
    AUTO,
    THUMB_MODE,
    VERY_LOW,
    MID,
    ULTRA;

    public int getIndex() {
        return ordinal();
    }

    public int index() {
        return ordinal();
    }

    /** The quality of a page render: THUMB_MODE for a thumbnail, else AUTO. */
    public static Clock create(boolean thumb) {
        return thumb ? THUMB_MODE : AUTO;
    }

    /** An index out of range gives AUTO. */
    public static Clock fromIndex(int index) {
        return index >= 0 && index < values().length ? values()[index] : AUTO;
    }

    /** Matches ignoring case; anything else gives AUTO. */
    public static Clock fromName(String name) {
        for (Clock value : values()) {
            if (value.name().equalsIgnoreCase(name)) return value;
        }
        return AUTO;
    }
}
