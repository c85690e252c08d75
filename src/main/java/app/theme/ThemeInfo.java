/*
 * Public fields hold the settings a screen or dialog is drawn with, with defaults of the dark
 * scheme, resource ids of 0, no full screen or transparency, and a cancelable dialog; isColored
 * asks the style.
 */
package app.theme;

/** What a screen or dialog is drawn with, resolved from a ThemeStyle. */
public class ThemeInfo {
    public ThemeStyle style = ThemeStyle.DARK;
    public String name = "dark";
    public String colorKey = "dark";
    public int dialogThemeRes = 0;
    public int dialogTheme = 0;
    public int appThemeRes = 0;
    public int themeResId = 0;
    public int alertStyle = 0;
    public boolean fullScreen = false;
    public boolean fullTheme = false;
    public boolean transparent = false;
    public boolean transparentBackground = false;
    public boolean whiteMode = false;
    public boolean useWhiteBackground = false;
    public boolean lightStatusBar = false;
    public int barStyle = 0;
    public int barColor = 0;
    public boolean lightMode = false;
    public boolean cancelable = true;

    public boolean isColored() {
        // A null style gives false instead of throwing, so a caller that cleared style still gets
        // an answer.
        return style != null && style.isColored();
    }
}
