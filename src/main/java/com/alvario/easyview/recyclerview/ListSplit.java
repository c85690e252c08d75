package com.alvario.easyview.recyclerview;

/** A setting value; DEFAULT is what an unknown name or index gives. */
public enum ListSplit {
    DEFAULT;

    public int getIndex() {
        return ordinal();
    }

    public int getCode() {
        return ordinal();
    }

    /** Matches a constant's name ignoring case; anything else gives DEFAULT. */
    public static ListSplit fromName(String name) {
        if (name != null) {
            for (ListSplit v : values()) if (v.name().equalsIgnoreCase(name.trim())) return v;
        }
        return DEFAULT;
    }
}
