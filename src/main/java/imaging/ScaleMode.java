package imaging;

/** How a decoded image is scaled to the view. */
public enum ScaleMode {
    NONE,
    FIT_WIDTH,
    FIT_HEIGHT,
    FIT_BOTH;

    /** By name in any case; anything else gives FIT_BOTH. */
    public static ScaleMode fromName(String name) {
        if (name != null) {
            for (ScaleMode v : values()) if (v.name().equalsIgnoreCase(name.trim())) return v;
        }
        return FIT_BOTH;
    }
}
