/*
 * Detail level converted from an ordinal index or a name matched without regard to case,
 * defaulting to NONE for out-of-range or unknown input.
 */
package app.reader.settings;

public enum DetailLevel {
    NONE,
    SIMPLE,
    DETAIL,
    ;

    public static DetailLevel fromIndex(int index) {
        for (DetailLevel item : values()) {
            if (index == item.getIndex()) return item;
        }
        return NONE;
    }

    public int getIndex() {
        return this.ordinal();
    }

    public static DetailLevel fromName(String keyValue) {
        if(keyValue == null || keyValue.isEmpty()) return NONE;

        for (DetailLevel item : values()) {
            // Case is ignored, so "simple" and "Simple" both give SIMPLE.
            if (keyValue.equalsIgnoreCase(item.name())) return item;
        }
        
        return NONE;
    }
}
