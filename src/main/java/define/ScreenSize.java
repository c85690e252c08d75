package define;

/** How large an image inside a text page is drawn. */
public enum ScreenSize {
    SMALL,
    NORMAL,
    LARGE,
    FIT_WIDTH;

    /** By name in any case; anything else gives NORMAL. */
    public static ScreenSize fromName(String name) {
        if (name != null) {
            for (ScreenSize v : values()) if (v.name().equalsIgnoreCase(name.trim())) return v;
        }
        return NORMAL;
    }
}
