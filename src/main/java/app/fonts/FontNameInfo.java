package app.fonts;

/** The names a font file gives itself: its family name and, where it has one, its Korean name. */
public class FontNameInfo {
    private final String familyName;
    private final String localizedName;

    public FontNameInfo(String familyName, String localizedName) {
        this.familyName = familyName;
        this.localizedName = localizedName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getLocalizedName() {
        return localizedName;
    }
}
