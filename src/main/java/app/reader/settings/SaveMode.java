/*
 * Three save modes, converted to and from their ordinal or name, with AUTO as the fallback for any
 * unmatched input.
 */
package app.reader.settings;

public enum SaveMode {
    AUTO,
    MANUAL_SAVE,
    MANUAL_ALL
    ; // END

    public int getIndex() { return ordinal(); }

    public String getLabel() { return name(); }

    public static SaveMode fromIndex(int index) {
        for (SaveMode mode : values()) {
            if (index == mode.getIndex()) return mode;
        }
        return AUTO;
    }

    /**
     * Names match case-sensitively, unlike ImageFitMode, so "auto" finds no name and no digit and
     * ends at AUTO.
     */
    public static SaveMode fromString(String name) {
        if (name == null || name.isEmpty()) return AUTO;
        SaveMode[] values = values();
        for (SaveMode mode : values) {
            if (name.equals(mode.getLabel())) return mode;
        }

        // fall back to a numeric string
        int index = -1;
        // The digit sets an intermediate index, not the ordinal: "0" gives 2, which hits the
        // default and returns AUTO, "1" gives 0 for MANUAL_SAVE and "2" gives 1 for MANUAL_ALL.
        switch (name) {
        case "0" : index = 2; break; // auto
        case "1" : index = 0; break; // manual save
        case "2" : index = 1; break; // manual all
        }
        switch (index) {
        case 0 : return SaveMode.MANUAL_SAVE;
        case 1 : return SaveMode.MANUAL_ALL;
        default: return AUTO;
        }

    }
}
