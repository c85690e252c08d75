package app.image;

/** Which edges of a page the automatic crop works on; ALL is what an unknown name gives. */
public enum CropMode {
    ALL;

    /** Matches a constant's name ignoring case; anything else gives ALL. */
    public static CropMode fromName(String name) {
        if (name != null) {
            for (CropMode v : values()) if (v.name().equalsIgnoreCase(name.trim())) return v;
        }
        return ALL;
    }
}
