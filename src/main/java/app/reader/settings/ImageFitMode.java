/*
 * Three image fit choices, read back from an ordinal or from a stored string; anything
 * unrecognised falls back to FIT_CENTER.
 */
package app.reader.settings;

public enum ImageFitMode {
    FIT_CENTER,
    CENTER_CROP,
    AUTO_CROP
    ; // END

    public int getIndex() { return ordinal(); }

    public static ImageFitMode fromIndex(int index) {
        for (ImageFitMode mode : values()) {
            if (index == mode.getIndex()) return mode;
        }
        return FIT_CENTER;
    }

    /**
     * Names match ignoring case, so "auto_crop" gives AUTO_CROP; failing that, the digits "0" to
     * "2" map to the constant at that ordinal, and other text such as "3" or " 1" gives
     * FIT_CENTER.
     */
    public static ImageFitMode fromString(String name) {
        if (name == null || name.isEmpty()) return FIT_CENTER;
        for (ImageFitMode mode : values()) {
            if (name.equalsIgnoreCase(mode.name())) return mode;
        }
        // fall back to a numeric string
        int index = -1;
        switch (name) {
        case "0" : index = 0; break; // FIT_CENTER
        case "1" : index = 1; break; // CENTER_CROP
        case "2" : index = 2; break; // AUTO_CROP
        }
        switch (index) {
        case 0 : return FIT_CENTER;
        case 1 : return CENTER_CROP;
        case 2 : return AUTO_CROP;
        default: return FIT_CENTER;
        }
    }
}
