package app.image;

/** The strength of automatic margin cropping, levels 1 to 5; NONE crops nothing. */
public enum AutoCrop {
    NONE,
    LEVEL_1,
    LEVEL_2,
    LEVEL_3,
    LEVEL_4,
    LEVEL_5;

    public int getIndex() {
        return ordinal();
    }

    public int getLevel() {
        return ordinal();
    }

    /** An index out of range gives NONE. */
    public static AutoCrop fromIndex(int index) {
        return index >= 0 && index < values().length ? values()[index] : NONE;
    }

    public static AutoCrop fromLevel(int level) {
        return fromIndex(level);
    }

    /** Matches ignoring case; anything else gives NONE. */
    public static AutoCrop fromName(String name) {
        if (name != null) {
            for (AutoCrop t : values()) if (t.name().equalsIgnoreCase(name.trim())) return t;
        }
        return NONE;
    }
}
