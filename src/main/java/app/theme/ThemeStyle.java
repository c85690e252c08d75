package app.theme;

/**
 * The style a dialog or screen is drawn in: one of the colour schemes, AUTO (follow the app
 * theme), DIALOG, and the _FULL forms that also take the whole screen.
 */
public enum ThemeStyle {
    AUTO,
    LIGHT,
    DARK,
    BLACK,
    BLUE,
    SKYBLUE,
    CYAN,
    BROWN,
    KHAKI,
    OLIVE,
    DIALOG,
    AUTO_FULL,
    LIGHT_FULL,
    DARK_FULL,
    BLACK_FULL,
    BLUE_FULL,
    SKYBLUE_FULL,
    CYAN_FULL,
    BROWN_FULL,
    KHAKI_FULL,
    OLIVE_FULL;

    /** LIGHT and LIGHT_FULL. */
    public final boolean light;

    ThemeStyle() {
        light = name().startsWith("LIGHT");
    }

    public int getIndex() {
        return ordinal();
    }

    public boolean isFull() {
        return name().endsWith("_FULL");
    }

    /** A scheme other than the plain light, dark and black ones. */
    public boolean isColored() {
        switch (this) {
            case BLUE: case SKYBLUE: case CYAN: case BROWN: case KHAKI: case OLIVE:
            case BLUE_FULL: case SKYBLUE_FULL: case CYAN_FULL: case BROWN_FULL: case KHAKI_FULL: case OLIVE_FULL:
                return true;
            default:
                return false;
        }
    }
}
