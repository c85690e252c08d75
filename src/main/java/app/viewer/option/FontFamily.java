/*
 * Names font family choices and parses stored values given as a constant name in any letter case
 * or as a digit code, with SYSTEM as the fallback.
 */
package app.viewer.option;

public enum FontFamily {
    SYSTEM,
    SERIF,
    SANS_SERIF,
    MONOSPACE,
    FONT_1,
    FONT_2,
    FONT_3,
    FONT_USER;

    public String key() {
        return name();
    }

    public static FontFamily parse(String string) {
        if (string == null || string.isEmpty()) return SYSTEM;

        for (FontFamily value : values()) {
            if (string.equalsIgnoreCase(value.key())) return value;
        }

        // Codes skip constants: "3" gives FONT_USER, not MONOSPACE.
        switch (string) {
        case "0": return SYSTEM;
        case "1": return FONT_1;
        case "2": return FONT_2;
        case "3": return FONT_USER;
        default: return SYSTEM;
        }
    }
}
