/*
 * Holds a colour scheme as plain fields with dark defaults: most colours as hex strings, some as
 * resource ids or colour ints. StyleCache parses baseTextColor, backColor, linkTextColor and
 * selectedBackColor, using its own fallback when a string does not parse, and copies iconColor and
 * isDark as they are.
 */
package app.config;

/** The colours of the current colour scheme, filled by ThemeUtils' loadXxxColors. */
public class StyleHolder {
    public int primaryColorRes;
    public int menuBackColorRes;
    public int menuTextColorRes;
    public int themeColorRes;

    public String baseTextColor = "#FFFFFF";
    public String backColor = "#000000";
    public String themeColor = "#000000";
    public String themeTextColor = "#FFFFFF";
    public String primaryTextColor = "#FFFFFF";
    public String dataTextColor = "#CCCCCC";
    public String hintTextColor = "#888888";
    public String linkTextColor = "#4F9DFF";
    public String clickedLinkTextColor = "#A070FF";
    public String selectedBackColor = "#333333";
    public String iconColorHex = "#FFFFFF";
    /**
     * StyleCache reads this int, not iconColorHex, so changing the icon colour needs this field
     * set; both defaults are opaque white.
     */
    public int iconColor = 0xFFFFFFFF;
    public boolean isDark = true;

    // the file list's colours
    public String textColor = "#FFFFFF";
    public String backgroundColor = "#000000";
    public String accentColor = "#4F9DFF";
    public String colorHex = "#FFFFFF";
    public String fileTextColor = "#FFFFFF";
    public String folderTextColor = "#FFFFFF";
    public String folderLastColor = "#4F9DFF";
    public String folderOldColor = "#888888";
    public String readLastColor = "#4F9DFF";
    public String readOldColor = "#888888";
    public boolean highlightRead = false;
}
