package image;

/** The margin colour automatic cropping looks for; ALL is what an unknown name gives. */
public enum AutoCropColor {
    ALL;

    /** Matches a constant's name ignoring case; anything else gives ALL. */
    public static AutoCropColor fromName(String name) {
        if (name != null) {
            for (AutoCropColor v : values()) if (v.name().equalsIgnoreCase(name.trim())) return v;
        }
        return ALL;
    }
}
