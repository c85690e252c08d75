package app.reader.settings;

/**
 * The edition a build names in its cls_edition resource. DEFAULT is the plain free edition and
 * what any other text gives.
 */
public enum AppEdition {
    DEFAULT,
    APP_PRO,
    APP_NO_ADS,
    APP_TEST_GKO,
    APP_TEST_GKO_N;

    /** Matches a constant's name ignoring case; anything else gives DEFAULT. */
    public static AppEdition fromCode(String code) {
        if (code != null) {
            for (AppEdition v : values()) if (v.name().equalsIgnoreCase(code.trim())) return v;
        }
        return DEFAULT;
    }
}
