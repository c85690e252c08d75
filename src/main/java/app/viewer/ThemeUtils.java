/*
 * Loads a colour scheme for the saved or requested theme into one shared StyleHolder and applies
 * it to activities, windows, navigation drawers, dialogs and individual views. applyTheme is the
 * central path: it stores the theme in the ThemeManager setting, reloads it, fills themeColors
 * through applyThemeColors and applyThemeByType and one of the load…Colors methods, then calls
 * Activity.setTheme. Later helpers such as applyNavigationColors, tintTextViews and tintImageViews
 * read themeColors and the isDarkTheme flag, so they only reflect a theme after applyTheme or
 * applyThemeColors has run. Theme switches go through restartWithTheme, which saves the choice,
 * broadcasts recreate messages and recreates the activity. Almost every helper swallows its own
 * exceptions, so a failure leaves views unchanged instead of propagating.
 */
package app.viewer;

import app.dialog.DecodeMode;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.BaseDialog2;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import app.config.ActivityTracker;
import app.config.AppUtils;
import app.config.ColorUtils;
import app.config.StyleHolder;

import app.reader.settings.MessageCode;
import app.reader.settings.PageType;

import app.theme.ThemeInfo;
import app.theme.ThemeStyle;

import app.theme.CacheSize;
import app.theme.ThemeManager;
import app.theme.ThemeSetting;

/**
 * Static holder only: every member is static and the class is abstract, so all state lives in the
 * class itself and is shared by every screen in the process.
 */
public abstract class ThemeUtils {

    private static String currentThemeName = "dark"; // 화면의 현재 테마이름 저장 변수. default: dark

    /**
     * Created lazily by getThemeManager with the first context passed in and reused for the rest
     * of the process. Later calls with other contexts get this same instance.
     */
    private static ThemeManager themeManager;

    private static CacheSize currentTheme = CacheSize.DARK;

    /**
     * The one scheme that applyTheme fills on each call. The navigation, tint and panel helpers
     * read it, so it holds whichever theme was applied last.
     */
    public static final StyleHolder themeColors = new StyleHolder();

    /**
     * Set in applyThemeColors from the scheme's isDark value, which each loader derives from the
     * theme colour. tintTextViews acts only while this is true.
     */
    public static boolean isDarkTheme = false;   // 화면 구성이 다크 테마인지 아닌지 저장 변수. default: false

    /**
     * Chooses the LIGHT dialog style when the light reader is on and DARK otherwise. Any saved
     * colour theme is ignored, and the style is resolved by createDialogBuilderWithMode.
     */
    public static AlertDialog.Builder createThemedDialogBuilder(Context context, boolean isMain) {
        ThemeStyle targetStyle = MyApp.app.isLightReader(context)
                ? ThemeStyle.LIGHT
                : ThemeStyle.DARK;
        return createDialogBuilderWithMode(context, targetStyle, isMain);
    }

    private static void onDialogPositive(DialogInterface dialog, int which) {
    }

    /**
     * Used as the confirm button handler. Any exception from the caller's action is caught here,
     * so it never leaves the click callback.
     */
    private static void runDialogAction(Runnable action, DialogInterface dialog, int which) {
        try {
            action.run();
        } catch (Exception e) {
        }
    }

    private static void onDialogNegative(DialogInterface dialog, int which) {
    }

    /**
     * Not synchronised. It relies on the first caller's context and keeps that manager from then
     * on.
     */
    public static ThemeManager getThemeManager(Context context) {
        if (themeManager == null) {
            themeManager = new ThemeManager(context);
        }
        return themeManager;
    }

    public static String getThemeName() {  // 화면의 현재 테마이름 얻기
        return currentThemeName;
    }

    /**
     * Sends an options-done message to the text viewer, the image viewer and the main screen, one
     * for each that ActivityTracker reports as active. More than one can fire. Main also gets a
     * theme-only change posted with zero delay before its result. One try covers all three, so an
     * exception in an earlier send skips the later ones.
     */
    public static void applyPendingOptions() {
        try {
            if (ActivityTracker.isViewingText()) {
                MyApp.app.sendMessageAlt(MessageCode.WM_OPTION_RESULT_OK.getCode(), new String[0]);
            }

            if (ActivityTracker.isViewingImage()) {
                MyApp.app.sendMessage(MessageCode.WM_OPTION_RESULT_OK.getCode(), new String[0]);
            }

            if (ActivityTracker.isMainActive()) {
                MyApp.app.postAt(MessageCode.WM_OPTION_CHANGE_THEME_ONLY.getCode(), 0L, new String[0]);
                MyApp.app.postNowAt(MessageCode.WM_OPTION_RESULT_OK.getCode(), new String[0]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Both filters share filterViewsBySuffix. A view with id "size_data" is kept here, and one
     * with "title_name" is kept by filterNameViews.
     */
    public static View[] filterDataViews(List<View> views) {
        return filterViewsBySuffix(views, "_data");
    }

    public static View[] filterNameViews(List<View> views) {
        return filterViewsBySuffix(views, "_name");
    }

    /**
     * Reads the stored theme from the manager on every call, so a value just written through
     * getSavedTheme(...).set is visible right away.
     */
    public static CacheSize getCurrentTheme(Context context) {
        return getThemeManager(context).load(context);
    }

    public static CacheSize themeFromName(Activity activity, String name) {
        return CacheSize.fromName(resolveThemeName(activity, name));
    }

    /**
     * A null or empty name falls back to the DARK name before lookup, and the result is passed
     * through CacheSize.validate for this context. The returned name may therefore differ from the
     * one given. For example, passing "" gives back the DARK name, or whatever validate turns it
     * into.
     */
    public static String resolveThemeName(Context context, String name) {
        CacheSize theme = CacheSize.fromName(
                name == null || name.isEmpty()
                        ? CacheSize.DARK.getName()
                        : name
        );
        return CacheSize.validate(context, theme).getName();
    }

    public static boolean isLightReader(Context context) {
        return MyApp.app.isLightReader(context);
    }

    public static boolean isLightReaderView(View view) {
        return MyApp.app.isLightReader(view.getContext());
    }

    /**
     * Compares enum constants by identity against the theme MyApp reports for the activity. If
     * that lookup throws, the result is false, so callers treat the theme as unchanged.
     */
    public static boolean isThemeChanged(Activity activity, CacheSize targetTheme) {
        try {
            CacheSize currentTheme = MyApp.app.getDisplayThemeNamed(activity);
            return targetTheme != currentTheme;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Colours each view by its resource-name suffix. "x_name" gets currentTextColor, "x_data" gets
     * dataTextColor, "x_none" is left alone, and any other name gets currentTextColor. One try
     * wraps the loop, so an exception on one view stops colouring the rest.
     */
    public static void applyColorsByTag(List<View> views, boolean isCap, int currentTextColor, int dataTextColor) {
        try {
            for (View view : views) {
                String resourceName = AppUtils.getResourceName(view);
                if (resourceName.endsWith("_name")) {
                    AppUtils.setTextColorCompat(view, currentTextColor);
                } else if (resourceName.endsWith("_data")) {
                    AppUtils.setTextColorCompat(view, dataTextColor);
                } else if (!resourceName.endsWith("_none")) {
                    AppUtils.setTextColorCompat(view, currentTextColor);
                }
                // A "_dialog_title" view is not "_none", so it has already taken currentTextColor
                // above. When isCap is true it also gets this tagged background.
                if (isCap && resourceName.endsWith("_dialog_title")) {
                    // 대화상자 제목 배경
                    AppUtils.setBackgroundResTagged(view, 2131230941);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fixed black and dark grey text, but applyViewTheme returns at once unless isNightMode is
     * true, so nothing changes in day mode.
     */
    public static void applyDefaultColors(View root, boolean isNightMode) {
        int currentTextColor = Color.BLACK;
        int dataTextColor = Color.DKGRAY;
        applyViewTheme(root, isNightMode, currentTextColor, dataTextColor);
    }

    /**
     * Same night-only guard as applyDefaultColors. Because isCap receives isNightMode, which is
     * always true past the guard, "_dialog_title" views here always get the title background.
     */
    public static void applyDefaultColorsToList(List<View> views, boolean isNightMode) {
        if (!isNightMode) {
            return;
        }
        applyColorsByTag(views, isNightMode, Color.BLACK, Color.DKGRAY);
    }

    /**
     * Colours a NavigationView from themeColors: the background from themeColor, a header image
     * chosen per theme, and item text and icon tints blended from baseTextColor and themeColor. If
     * themeColor fails to parse, the outer catch leaves the drawer untouched.
     */
    public static void applyNavigationColors(Context context, NavigationView navigationView) {
        if (navigationView == null) {
            return;
        }
        try {
            StyleHolder c = ThemeUtils.themeColors;
            String navigationBaseColor = c.baseTextColor;
            String navCurrent = c.themeColor;
            int currentThemeColor = Color.parseColor(navCurrent);
            navigationView.setBackgroundColor(currentThemeColor);

            // The header has its own try, so a missing header view or lookup failure still lets
            // the text and icon colours below be applied.
            try {
                CacheSize theme = MyApp.app.getDisplayThemeNamed(context);
                // The light reader overrides the displayed theme. So with it on, the header is
                // always the light image, and BLACK or any theme not listed keeps the default
                // header drawable.
                if (MyApp.app.isLightReader(context)) {
                    theme = CacheSize.LIGHT;
                }
                int imgResId = R.drawable.imgv_nav_header;
                if (theme == CacheSize.DARK) {
                    imgResId = R.drawable.imgv_nav_header_dark;
                } else if (theme == CacheSize.LIGHT) {
                    imgResId = R.drawable.imgv_nav_header_light;
                } else if (theme == CacheSize.BLUE) {
                    imgResId = R.drawable.imgv_nav_header_blue;
                } else if (theme == CacheSize.SKYBLUE) {
                    imgResId = R.drawable.imgv_nav_header_skyblue;
                } else if (theme == CacheSize.CYAN) {
                    imgResId = R.drawable.imgv_nav_header_cyan;
                } else if (theme == CacheSize.BROWN) {
                    imgResId = R.drawable.imgv_nav_header_brown;
                } else if (theme == CacheSize.KHAKI) {
                    imgResId = R.drawable.imgv_nav_header_khaki;
                } else if (theme == CacheSize.OLIVE) {
                    imgResId = R.drawable.imgv_nav_header_olive;
                }

                navigationView.getHeaderView(0).setBackgroundResource(imgResId);  // 헤더 배경 설정
            } catch (Exception ignore) {
            }

            // The blend weights differ, 0.9 for item text and 0.6 for icons, so text and icons get
            // different mixes of the same two colours.
            int navItemTextColor = Color.parseColor(ColorUtils.blendColors(navigationBaseColor, navCurrent, 0.9f));
            int[] navItemSelectedColorList = {
                    navItemTextColor,
                    navItemTextColor,
                    navItemTextColor,
            };

            // All three state rows map to the same colour, so item text looks the same whether it
            // is enabled, pressed or selected.
            ColorStateList navTextColorList = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_pressed},
                            new int[]{android.R.attr.state_selected}
                    },
                    navItemSelectedColorList
            );
            navigationView.setItemTextColor(navTextColorList);

            int navIconColor = Color.parseColor(ColorUtils.blendColors(navigationBaseColor, navCurrent, 0.6f));
            int[] navIconColorList = {
                    navIconColor,
                    navIconColor,
                    navIconColor,
                    navIconColor,
                    navIconColor
            };

            // Five rows with one colour each, covering enabled and disabled and both checked
            // states. The icon tint therefore stays constant across states.
            ColorStateList navIconTintColorList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_enabled},
                            new int[]{-android.R.attr.state_checked},
                            new int[]{android.R.attr.state_pressed},
                            new int[]{android.R.attr.state_selected},
                    },
                    navIconColorList
            );
            navigationView.setItemIconTintList(navIconTintColorList);
        } catch (Exception ignore) {
        }
    }

    /**
     * Collects root and its descendants with AppUtils.collectAllViews, then applies the suffix
     * rules of applyColorsByTag. isNightMode is passed on as the isCap flag.
     */
    public static void applyColorsRecursive(View root, boolean isNightMode, int currentTextColor, int dataTextColor) {
        try {
            ArrayList<View> views = new ArrayList<>();
            AppUtils.collectAllViews(views, root);
            applyColorsByTag(views, isNightMode, currentTextColor, dataTextColor);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the saved label, maps it to a constant and validates it for this activity before
     * applyTheme. An unknown label is handled by CacheSize.fromName and validate.
     */
    public static void applySavedTheme(Activity activity) {               // 테마 설정
        String savedTheme = MyApp.app.getThemeLabel(activity);
        CacheSize theme = CacheSize.fromName(savedTheme);      // 테마 문자열로부터 Theme 가져오기
        theme = CacheSize.validate(activity, theme);
        applyTheme(activity, theme);                         // 테마 적용
    }

    /**
     * Null activity or null theme returns without changing anything. Because Activity.setTheme
     * only affects views inflated after it, this has to run before the activity sets its layout.
     */
    public static void applyTheme(Activity activity, CacheSize theme) {
        if (activity == null) {
            return;
        }
        if (theme == null) {
            return;
        }

        try {
            // The theme is stored first and then read back through the manager, so finalTheme is
            // what the manager holds after the write and may differ from the argument.
            getSavedTheme(activity).set(theme);
            CacheSize finalTheme = getCurrentTheme(activity);

            // The name only replaces currentThemeName when non-empty, because applyThemeColors
            // returns "" on null input or failure. On failure the previous name stays.
            String themeName = applyThemeColors(activity, themeColors, finalTheme, true);
            if (!themeName.isEmpty()) {
                currentThemeName = themeName;
            }
            MyApp.app.appliedTheme = finalTheme;

            // The light reader or reader mode picks the same style whatever the saved theme is. DARK,
            // CYAN and any constant not listed here fall through to the final default style.
            if (isLightReader(activity) || MyApp.app.isReaderMode(activity)) {
                activity.setTheme(2131886431);
            } else if (finalTheme == CacheSize.BLACK) {
                activity.setTheme(2131886429);
            } else if (finalTheme == CacheSize.BLUE) {
                activity.setTheme(2131886426);
            } else if (finalTheme == CacheSize.SKYBLUE) {
                activity.setTheme(2131886433);
            } else if (finalTheme == CacheSize.BROWN) {
                activity.setTheme(2131886427);
            } else if (finalTheme == CacheSize.KHAKI) {
                activity.setTheme(2131886430);
            } else if (finalTheme == CacheSize.OLIVE) {
                activity.setTheme(2131886432);
            } else {
                activity.setTheme(2131886425);
            }

        } catch (Exception ignore) {
        }
    }

    public static ThemeSetting getSavedTheme(Context context) {
        return getThemeManager(context).getSetting();
    }

    /**
     * Returns the applied theme's name, or "" if any argument is null or an exception occurs.
     * After the scheme is filled it copies isDark into isDarkTheme and three colours into
     * Drawables, so those statics always follow the last successful call.
     */
    public static String applyThemeColors(Activity activity, StyleHolder colors, CacheSize savedTheme, boolean needSetTheme) {
        if (activity == null) {
            return "";
        }
        if (colors == null) {
            return "";
        }
        if (savedTheme == null) {
            return "";
        }
        try {
            CacheSize.validate(activity, savedTheme).getName();
            String result = applyThemeByType(activity, colors, savedTheme, needSetTheme);
            isDarkTheme = colors.isDark;
            Drawables.textColor = colors.textColor;
            Drawables.fontColor = colors.baseTextColor;
            Drawables.accentColor = colors.themeColor;
            return result;

        } catch (Exception ignore) {
        }
        return "";
    }

    public static void applyThemeByName(Activity activity, StyleHolder colors, String themeName, boolean needSetTheme) {
        applyThemeColors(activity, colors, themeFromName(activity, themeName), needSetTheme);
    }

    /**
     * Validates the theme, fills c with the matching loader, aliases the file-list fields, and
     * optionally paints the window background. The returned name is that of the validated theme,
     * not necessarily the requested one.
     */
    public static String applyThemeByType(Activity activity, StyleHolder c, CacheSize theme, boolean needSetTheme) {
        if (activity == null) {
            return "";
        }
        if (c == null) {
            return "";
        }
        if (theme == null) {
            return "";
        }

        try {
            // After validation the switch sees a constant allowed for this activity. LIGHT, and
            // any other constant without its own case, reaches loadDefaultColors.
            theme = CacheSize.validate(activity, theme);
            switch (theme) {
                case BLACK:
                    loadBlackColors(activity, c);
                    break;
                case DARK:
                    loadDarkColors(activity, c);
                    break;
                case BLUE:
                    loadBlueColors(activity, c);
                    break;
                case SKYBLUE:
                    loadSkyBlueColors(activity, c);
                    break;
                case CYAN:
                    loadCyanColors(activity, c);
                    break;
                case BROWN:
                    loadBrownColors(activity, c);
                    break;
                case KHAKI:
                    loadKhakiColors(activity, c);
                    break;
                case OLIVE:
                    loadOliveColors(activity, c);
                    break;
                default:
                    loadDefaultColors(activity, c);
                    break;
            }
            // the file list reads the scheme's text colour as textColor and its file/folder colours
            c.textColor = c.fileTextColor = c.folderTextColor = c.baseTextColor;
            // and its back colour as backgroundColor (the file tab's container and title bar)
            c.backgroundColor = c.backColor;

            // With needSetTheme set, the window background takes themeColorRes, which every loader
            // sets to the same id as primaryColorRes. Without a window this step is skipped and
            // the name is still returned.
            if (needSetTheme) {
                if (activity.getWindow() != null) {
                    activity.getWindow().setBackgroundDrawableResource(c.themeColorRes);
                }
            }
            return theme.getName();
        } catch (Exception ignore) {
        }
        return "";
    }

    /**
     * Used for BLACK. Each loader follows the same pattern: four resource ids, then hex strings
     * read through AppUtils.getColorHex, then iconColor parsed from iconColorHex and isDark
     * computed from themeColor. If a read throws, the fields already written keep their new values
     * and the later ones keep the old ones.
     */
    public static void loadBlackColors(Context context, StyleHolder c) {
        try {
            c.primaryColorRes = 2131100637;
            c.menuBackColorRes = 2131100649;
            c.menuTextColorRes = 2131100650;
            c.themeColorRes = 2131100637;

            // themeColor is read from themeColorRes rather than a literal id, so it always matches
            // the window background resource used in applyThemeByType.
            c.baseTextColor = AppUtils.getColorHex(context, 2131100647);
            c.backColor = AppUtils.getColorHex(context, 2131100648);
            c.themeColor = AppUtils.getColorHex(context, c.themeColorRes);
            c.themeTextColor = AppUtils.getColorHex(context, 2131100640);
            c.primaryTextColor = AppUtils.getColorHex(context, 2131100643);
            c.dataTextColor = AppUtils.getColorHex(context, 2131100641);
            c.hintTextColor = AppUtils.getColorHex(context, 2131100642);
            c.linkTextColor = AppUtils.getColorHex(context, 2131100644);
            c.clickedLinkTextColor = AppUtils.getColorHex(context, 2131100645);
            c.selectedBackColor = AppUtils.getColorHex(context, 2131100646);
            c.iconColorHex = AppUtils.getColorHex(context, 2131100651);
            c.iconColor = Color.parseColor(c.iconColorHex);
            c.isDark = ColorUtils.isDarkColor(c.themeColor);
        } catch (Exception e) {
        }
    }

    /**
     * Loader for DARK, reached through the DARK case. It keeps the same field order as
     * loadBlackColors, so isDark is computed last from the freshly read themeColor.
     */
    public static void loadDarkColors(Context context, StyleHolder c) {
        try {
            c.primaryColorRes = 2131100715;
            c.menuBackColorRes = 2131100728;
            c.menuTextColorRes = 2131100729;
            c.themeColorRes = 2131100715;

            c.baseTextColor = AppUtils.getColorHex(context, 2131100726);
            c.backColor = AppUtils.getColorHex(context, 2131100727);
            c.themeColor = AppUtils.getColorHex(context, c.themeColorRes);
            c.themeTextColor = AppUtils.getColorHex(context, 2131100719);
            c.primaryTextColor = AppUtils.getColorHex(context, 2131100722);
            c.dataTextColor = AppUtils.getColorHex(context, 2131100720);
            c.hintTextColor = AppUtils.getColorHex(context, 2131100721);
            c.linkTextColor = AppUtils.getColorHex(context, 2131100723);
            c.clickedLinkTextColor = AppUtils.getColorHex(context, 2131100724);
            c.selectedBackColor = AppUtils.getColorHex(context, 2131100725);
            c.iconColorHex = AppUtils.getColorHex(context, 2131100730);
            c.iconColor = Color.parseColor(c.iconColorHex);
            c.isDark = ColorUtils.isDarkColor(c.themeColor);
        } catch (Exception e) {
        }
    }

    /**
     * Loader for BLUE. iconColor is parsed here from the hex string, so tintImageViews and
     * tintImageButtons can use it as an int directly.
     */
    public static void loadBlueColors(Context context, StyleHolder c) {
        try {
            c.primaryColorRes = 2131100653;
            c.menuBackColorRes = 2131100666;
            c.menuTextColorRes = 2131100667;
            c.themeColorRes = 2131100653;

            c.baseTextColor = AppUtils.getColorHex(context, 2131100664);
            c.backColor = AppUtils.getColorHex(context, 2131100665);
            c.themeColor = AppUtils.getColorHex(context, c.themeColorRes);
            c.themeTextColor = AppUtils.getColorHex(context, 2131100657);
            c.primaryTextColor = AppUtils.getColorHex(context, 2131100660);
            c.dataTextColor = AppUtils.getColorHex(context, 2131100658);
            c.hintTextColor = AppUtils.getColorHex(context, 2131100659);
            c.linkTextColor = AppUtils.getColorHex(context, 2131100661);
            c.clickedLinkTextColor = AppUtils.getColorHex(context, 2131100662);
            c.selectedBackColor = AppUtils.getColorHex(context, 2131100663);
            c.iconColorHex = AppUtils.getColorHex(context, 2131100668);
            c.iconColor = Color.parseColor(c.iconColorHex);
            c.isDark = ColorUtils.isDarkColor(c.themeColor);
        } catch (Exception e) {
        }
    }

    /**
     * Loader for BROWN. Like the others it leaves textColor, fileTextColor, folderTextColor and
     * backgroundColor alone, because applyThemeByType sets them afterwards from baseTextColor and
     * backColor.
     */
    public static void loadBrownColors(Context context, StyleHolder c) {
        try {
            c.primaryColorRes = 2131100670;
            c.menuBackColorRes = 2131100682;
            c.menuTextColorRes = 2131100683;
            c.themeColorRes = 2131100670;

            c.baseTextColor = AppUtils.getColorHex(context, 2131100680);
            c.backColor = AppUtils.getColorHex(context, 2131100681);
            c.themeColor = AppUtils.getColorHex(context, c.themeColorRes);
            c.themeTextColor = AppUtils.getColorHex(context, 2131100673);
            c.primaryTextColor = AppUtils.getColorHex(context, 2131100676);
            c.dataTextColor = AppUtils.getColorHex(context, 2131100674);
            c.hintTextColor = AppUtils.getColorHex(context, 2131100675);
            c.linkTextColor = AppUtils.getColorHex(context, 2131100677);
            c.clickedLinkTextColor = AppUtils.getColorHex(context, 2131100678);
            c.selectedBackColor = AppUtils.getColorHex(context, 2131100679);
            c.iconColorHex = AppUtils.getColorHex(context, 2131100684);
            c.iconColor = Color.parseColor(c.iconColorHex);
            c.isDark = ColorUtils.isDarkColor(c.themeColor);
        } catch (Exception e) {
        }
    }

    /**
     * Loader for KHAKI, with the same field pattern as the other loaders. It only works when
     * called through applyThemeByType or directly with a caller-owned StyleHolder.
     */
    public static void loadKhakiColors(Context context, StyleHolder c) {
        try {
            c.primaryColorRes = 2131100732;
            c.menuBackColorRes = 2131100752;
            c.menuTextColorRes = 2131100753;
            c.themeColorRes = 2131100732;

            c.baseTextColor = AppUtils.getColorHex(context, 2131100750);
            c.backColor = AppUtils.getColorHex(context, 2131100751);
            c.themeColor = AppUtils.getColorHex(context, c.themeColorRes);
            c.themeTextColor = AppUtils.getColorHex(context, 2131100743);
            c.primaryTextColor = AppUtils.getColorHex(context, 2131100746);
            c.dataTextColor = AppUtils.getColorHex(context, 2131100744);
            c.hintTextColor = AppUtils.getColorHex(context, 2131100745);
            c.linkTextColor = AppUtils.getColorHex(context, 2131100747);
            c.clickedLinkTextColor = AppUtils.getColorHex(context, 2131100748);
            c.selectedBackColor = AppUtils.getColorHex(context, 2131100749);
            c.iconColorHex = AppUtils.getColorHex(context, 2131100755);
            c.iconColor = Color.parseColor(c.iconColorHex);
            c.isDark = ColorUtils.isDarkColor(c.themeColor);
        } catch (Exception e) {
        }
    }

    /**
     * Loader for OLIVE. menuBackColorRes and menuTextColorRes are stored as resource ids, not hex
     * strings, so readers resolve them against their own context.
     */
    public static void loadOliveColors(Context context, StyleHolder c) {
        try {
            c.primaryColorRes = 2131100772;
            c.menuBackColorRes = 2131100788;
            c.menuTextColorRes = 2131100789;
            c.themeColorRes = 2131100772;

            c.baseTextColor = AppUtils.getColorHex(context, 2131100786);
            c.backColor = AppUtils.getColorHex(context, 2131100787);
            c.themeColor = AppUtils.getColorHex(context, c.themeColorRes);
            c.themeTextColor = AppUtils.getColorHex(context, 2131100779);
            c.primaryTextColor = AppUtils.getColorHex(context, 2131100782);
            c.dataTextColor = AppUtils.getColorHex(context, 2131100780);
            c.hintTextColor = AppUtils.getColorHex(context, 2131100781);
            c.linkTextColor = AppUtils.getColorHex(context, 2131100783);
            c.clickedLinkTextColor = AppUtils.getColorHex(context, 2131100784);
            c.selectedBackColor = AppUtils.getColorHex(context, 2131100785);
            c.iconColorHex = AppUtils.getColorHex(context, 2131100790);
            c.iconColor = Color.parseColor(c.iconColorHex);
            c.isDark = ColorUtils.isDarkColor(c.themeColor);
        } catch (Exception e) {
        }
    }

    /**
     * Loader for SKYBLUE, with the same field pattern as the other loaders.
     */
    public static void loadSkyBlueColors(Context context, StyleHolder c) {
        try {
            c.primaryColorRes = 2131100791;
            c.menuBackColorRes = 2131100813;
            c.menuTextColorRes = 2131100814;
            c.themeColorRes = 2131100791;

            c.baseTextColor = AppUtils.getColorHex(context, 2131100811);
            c.backColor = AppUtils.getColorHex(context, 2131100812);
            c.themeColor = AppUtils.getColorHex(context, c.themeColorRes);
            c.themeTextColor = AppUtils.getColorHex(context, 2131100804);
            c.primaryTextColor = AppUtils.getColorHex(context, 2131100807);
            c.dataTextColor = AppUtils.getColorHex(context, 2131100805);
            c.hintTextColor = AppUtils.getColorHex(context, 2131100806);
            c.linkTextColor = AppUtils.getColorHex(context, 2131100808);
            c.clickedLinkTextColor = AppUtils.getColorHex(context, 2131100809);
            c.selectedBackColor = AppUtils.getColorHex(context, 2131100810);
            c.iconColorHex = AppUtils.getColorHex(context, 2131100815);
            c.iconColor = Color.parseColor(c.iconColorHex);
            c.isDark = ColorUtils.isDarkColor(c.themeColor);
        } catch (Exception e) {
        }
    }

    /**
     * Loader for CYAN. applyTheme has no setTheme branch for CYAN, so a CYAN activity uses the
     * final default style while these colours are still loaded.
     */
    public static void loadCyanColors(Context context, StyleHolder c) {
        try {
            c.primaryColorRes = 2131100692;
            c.menuBackColorRes = 2131100712;
            c.menuTextColorRes = 2131100713;
            c.themeColorRes = 2131100692;

            c.baseTextColor = AppUtils.getColorHex(context, 2131100710);
            c.backColor = AppUtils.getColorHex(context, 2131100711);
            c.themeColor = AppUtils.getColorHex(context, c.themeColorRes);
            c.themeTextColor = AppUtils.getColorHex(context, 2131100703);
            c.primaryTextColor = AppUtils.getColorHex(context, 2131100706);
            c.dataTextColor = AppUtils.getColorHex(context, 2131100704);
            c.hintTextColor = AppUtils.getColorHex(context, 2131100705);
            c.linkTextColor = AppUtils.getColorHex(context, 2131100707);
            c.clickedLinkTextColor = AppUtils.getColorHex(context, 2131100708);
            c.selectedBackColor = AppUtils.getColorHex(context, 2131100709);
            c.iconColorHex = AppUtils.getColorHex(context, 2131100714);
            c.iconColor = Color.parseColor(c.iconColorHex);
            c.isDark = ColorUtils.isDarkColor(c.themeColor);
        } catch (Exception e) {
        }
    }

    /**
     * Fallback loader for LIGHT and for any theme without its own switch case.
     */
    public static void loadDefaultColors(Context context, StyleHolder c) {
        try {
            c.primaryColorRes = 2131100756;
            c.menuBackColorRes = 2131100768;
            c.menuTextColorRes = 2131100770;
            c.themeColorRes = 2131100756;

            c.baseTextColor = AppUtils.getColorHex(context, 2131100766);
            c.backColor = AppUtils.getColorHex(context, 2131100767);
            c.themeColor = AppUtils.getColorHex(context, c.themeColorRes);
            c.themeTextColor = AppUtils.getColorHex(context, 2131100759);
            c.primaryTextColor = AppUtils.getColorHex(context, 2131100762);
            c.dataTextColor = AppUtils.getColorHex(context, 2131100760);
            c.hintTextColor = AppUtils.getColorHex(context, 2131100761);
            c.linkTextColor = AppUtils.getColorHex(context, 2131100763);
            c.clickedLinkTextColor = AppUtils.getColorHex(context, 2131100764);
            c.selectedBackColor = AppUtils.getColorHex(context, 2131100765);
            c.iconColorHex = AppUtils.getColorHex(context, 2131100771);
            c.iconColor = Color.parseColor(c.iconColorHex);
            c.isDark = ColorUtils.isDarkColor(c.themeColor);
        } catch (Exception e) {
        }
    }

    /**
     * Overwrites the stored name directly without validation. applyTheme may replace it again on
     * its next successful call.
     */
    public static void setThemeName(String name) {  // 화면의 현재 테마이름 설정
        currentThemeName = name;
    }

    /**
     * Text colour is black only when both night mode and the light reader are on, and white
     * otherwise. Views whose resource name starts with "btn" keep their background but still get
     * the text colour. So "btnOk" only changes text colour, while "title" or a view with no name
     * changes both.
     */
    public static void applyColorsExceptButtons(Context context, boolean isNightMode, int colorResId, View... views) {
        if (context == null) return;
        try {
            int textColor = isNightMode && isLightReader(context) ? Color.BLACK : Color.WHITE;

            for (View view : views) {
                if (view == null) continue;
                String resourceName = AppUtils.getResourceName(view);
                if (resourceName == null || !resourceName.startsWith("btn")) {
                    AppUtils.setBackgroundColorValue(view, colorResId);
                }
                AppUtils.setTextColorCompat(view, textColor);

            }
        } catch (Exception e) {
        }
    }

    /**
     * Casts the context to Activity to find the view. A non-Activity context throws here and the
     * catch leaves everything unchanged. The text colour is decided from the found view's own
     * context.
     */
    public static void applyColorById(Context context, int viewId, int colorResId, boolean isNightMode) {
        if (context == null) return;
        try {
            View view = ((Activity) context).findViewById(viewId);
            if (view == null) return;
            AppUtils.setBackgroundResTagged(view, colorResId);
            int textColor = isLightReaderView(view) && isNightMode ? Color.BLACK : Color.WHITE;
            AppUtils.setTextColorCompat(view, textColor);

        } catch (Exception e) {
        }
    }

    /**
     * Each id goes through applyColorById, which has its own try, so a failure on one id does not
     * stop the rest.
     */
    public static void applyColorByIds(Context context, int colorResId, boolean isNightMode, Integer... viewIds) {
        if (context == null) return;
        for (int viewId : viewIds) {
            applyColorById(context, viewId, colorResId, isNightMode);
        }
    }

    /**
     * Unlike applyColorByIds, the whole loop shares one try, so an exception on one id skips all
     * later ids. The background is set with setBackgroundColorValue rather than the tagged
     * resource setter.
     */
    public static void applyColorsToIds(Context context, boolean isNightMode, int colorResId, Integer... viewIds) {
        if (context == null) return;
        try {
            int textColor = isNightMode && isLightReader(context) ? Color.BLACK : Color.WHITE;
            for (int viewId : viewIds) {
                View view = ((Activity) context).findViewById(viewId);
                if (view == null) continue;
                AppUtils.setBackgroundColorValue(view, colorResId);
                AppUtils.setTextColorCompat(view, textColor);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Single-view form of applyColorById, taking the view directly instead of an id. The text
     * colour follows the view's own context.
     */
    public static void applyColorToView(Context context, View view, int colorResId, boolean isNightMode) {
        if (context == null || view == null) return;
        try {
            AppUtils.setBackgroundResTagged(view, colorResId);
            int textColor = isLightReaderView(view) && isNightMode ? Color.BLACK : Color.WHITE;
            AppUtils.setTextColorCompat(view, textColor);

        } catch (Exception e) {
        }
    }

    /**
     * Skips null entries and delegates each view, so each view gets its own error handling.
     */
    public static void applyColorToEachView(Context context, int colorResId, boolean isNightMode, View... views) {
        if (context == null) return;
        for (View view : views) {
            if (view == null) continue;
            applyColorToView(context, view, colorResId, isNightMode);
        }
    }

    /**
     * Each non-null view goes to applyColorToTarget with the same parent. Each call is guarded
     * separately.
     */
    public static void applyColorsToViews(View parentView, int colorResId, boolean isNightMode, View... views) {
        if (parentView == null) return;
        for (View view : views) {
            if (view == null) continue;
            applyColorToTarget(parentView, view, colorResId, isNightMode);
        }
    }

    /**
     * Looks each id up under parentView rather than an activity, so this works inside dialogs and
     * inflated layouts.
     */
    public static void applyColorsToViewIds(View parentView, int colorResId, boolean isNightMode, Integer... viewIds) {
        if (parentView == null) return;
        for (int viewId : viewIds) {
            applyColorToChild(parentView, viewId, colorResId, isNightMode);
        }
    }

    /**
     * An id that is not found gives null, and applyColorToTarget then returns without changes.
     */
    public static void applyColorToChild(View parentView, int viewId, int colorResId, boolean isNightMode) {
        try {
            View child = parentView.findViewById(viewId);
            applyColorToTarget(parentView, child, colorResId, isNightMode);
        } catch (Exception e) {
        }
    }

    /**
     * Uses the tagged background setter, and black text only when the target's context is in
     * light-reader mode and isNightMode is set.
     */
    public static void applyColorToTarget(View parentView, View targetView, int colorResId, boolean isNightMode) {
        if (parentView == null) return;
        if (targetView == null) return;

        try {
            AppUtils.setBackgroundResTagged(targetView, colorResId);
            int textColor = isLightReaderView(targetView) && isNightMode ? Color.BLACK : Color.WHITE;
            AppUtils.setTextColorCompat(targetView, textColor);
        } catch (Exception e) {
        }
    }

    /**
     * The text colour is computed once from the parent's context and applied to every listed view.
     * One try covers the loop.
     */
    public static void applyColorsToViewList(View parentView, boolean isNightMode, int colorResId, View... views) {
        if (parentView == null) return;
        try {
            int textColor = isNightMode && isLightReaderView(parentView) ? Color.BLACK : Color.WHITE;

            for (View view : views) {
                if (view == null) continue;
                AppUtils.setBackgroundColorValue(view, colorResId);
                AppUtils.setTextColorCompat(view, textColor);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same as applyColorsToViewList but finds the views by id under parentView. Missing ids are
     * skipped.
     */
    public static void applyColorsToChildIds(View parentView, boolean isNightMode, int colorResId, Integer... viewIds) {
        if (parentView == null) return;
        try {
            int textColor = isNightMode && isLightReaderView(parentView) ? Color.BLACK : Color.WHITE;

            for (int viewId : viewIds) {
                View view = parentView.findViewById(viewId);
                if (view == null) continue;
                AppUtils.setBackgroundColorValue(view, colorResId);
                AppUtils.setTextColorCompat(view, textColor);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Two passes in order: suffix colouring over the whole tree, then tintTextViews. In a dark
     * theme the second pass sets every TextView to the theme's base text colour, which replaces
     * the first pass's colours.
     */
    public static void applyViewTheme(View root, boolean isNightMode, int currentTextColor, int dataTextColor) {
        if (!isNightMode) {
            return;
        }      // 야간모드가 아닌 경우 그대로 둔다.

        applyColorsRecursive(root, isNightMode, currentTextColor, dataTextColor);

        try {
            // The cast fails for a root that is not a ViewGroup. The catch keeps the first pass's
            // colours in that case.
            ThemeUtils.tintTextViews(null, (ViewGroup) root);
        } catch (Exception e) {
        }
    }

    public static void restartActivity(Activity activity, PageType page) {
        recreateActivity(activity, page);
    }

    // 액티비티(뷰) 다시그리기
    public static void recreateActivity(Activity activity, PageType page) {
        try {
            // Tracker state is read before any message is sent, so the check below uses the state
            // as it was when the call began.
            boolean isMainActive = ActivityTracker.isMainActive();
            boolean isViewingImageOrText = ActivityTracker.isViewingImage() || ActivityTracker.isViewingText();

            MessageCode recreateReq = MessageCode.WM_RECREATE_REQ;
            MyApp.app.postNowAt(recreateReq.getCode(), new String[0]);
            MyApp.app.sendMessageAlt(recreateReq.getCode(), new String[0]);     // 텍스트 열람창이 열려있다면 다시그리기 해라.
            MyApp.app.sendMessage(recreateReq.getCode(), new String[0]);        // 그림 열람창이 열려있다면 다시그리기 해라.

            if (isMainActive && isViewingImageOrText) {
                MyApp.app.postNowAt(MessageCode.WM_OPTION_CHANGE_THEME.getCode(), new String[0]);
            }
            activity.recreate();

        } catch (Exception e) {
            // Ignored
        }
    }

    /**
     * Colours the view's text from colorResId. A zero id, null context or null view leaves it
     * unchanged. Outside the light reader the resource colour is used as is.
     */
    public static void applyColorResource(Context context, View textView, int colorResId) {
        if (context == null) {
            return;
        }
        if (textView == null) {
            return;
        }
        if (colorResId == 0) return;
        try {
            // The value is upper-cased so the white check below ignores letter case. For the light
            // reader, "#ffffff" becomes "#FFFFFF" and is replaced by opaque black. Any other colour
            // is blended with black at 0.5.
            String colorValue = AppUtils.getColorHex(context, colorResId).toUpperCase();
            if (isLightReader(context)) {      // 밝은 화면이면...
                if (colorValue.equals("#FFFFFFFF") || colorValue.equals("#FFFFFF")) {  // 흰색이면 검정색으로 바꾼다.
                    colorValue = "#FF000000";
                } else {
                    colorValue = ColorUtils.blendColors(colorValue, "#FF000000", 0.5f); // 검정색과 섞는다.
                }
            }
            AppUtils.setTextColorCompat(textView, Color.parseColor(colorValue));
        } catch (Exception e) {
        }
    }

    /**
     * Despite the name, each view gets its text colour through applyColorResource, which also
     * skips null views. A zero id returns before the loop.
     */
    public static void setBackgroundColors(Context context, int colorResId, View... views) {
        if (context == null) {
            return;
        }
        if (colorResId == 0) {
            return;
        }
        for (View view : views) {
            applyColorResource(context, view, colorResId);
        }
    }

    /**
     * Every ImageView in the tree, including ImageButtons since ImageButton extends ImageView, is
     * tinted with themeColors.iconColor from the last loaded scheme.
     */
    public static void tintImageViews(Context context, View rootView) {
        if (context == null) {
            return;
        }
        if (rootView == null) {
            return;
        }
        try {
            List<View> allViews = AppUtils.getAllChildViews(rootView);
            for (View view : allViews) {
                if (view instanceof ImageView) {
                    ImageView imageView = (ImageView) view;
                    AppUtils.setIconTint(imageView, themeColors.iconColor);
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Narrower than tintImageViews: only ImageButton instances get the icon tint.
     */
    public static void tintImageButtons(Context context, View rootView) {
        if (context == null) {
            return;
        }
        if (rootView == null) {
            return;
        }
        try {
            List<View> allViews = AppUtils.getAllChildViews(rootView);
            for (View view : allViews) {
                if (view instanceof ImageButton) {
                    ImageButton imageButton = (ImageButton) view;
                    AppUtils.setIconTint(imageButton, themeColors.iconColor);
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Parses themeColors.themeColor on each call. If the value does not parse, the background is
     * left as it was.
     */
    public static void setGroupBackground(ViewGroup group) {
        try {
            AppUtils.setBackgroundColorValue(group, Color.parseColor(themeColors.themeColor));
        } catch (Exception ignore) {
        }
    }

    /**
     * Acts only while isDarkTheme is true. It paints the group with themeColor, then every
     * TextView, including subclasses such as Button and EditText, gets baseTextColor.
     */
    public static void tintTextViews(AppCompatActivity context, ViewGroup group) {
        try {
            if (isDarkTheme) {
                setGroupBackground(group);
                List<View> allViews = AppUtils.getAllChildViews(group);
                int textColor = Color.parseColor(themeColors.baseTextColor);
                for (View view : allViews) {
                    if (view instanceof TextView) {
                        AppUtils.setTextColorCompat(view, textColor);
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Each '|' in content becomes a line break, so "Saved|Done" shows on two lines. A null content
     * throws in replace and no dialog is shown. The OK button only closes the dialog.
     */
    public static void showMessageDialog(Context context, String title, String content) {
        try {
            String msg = content.replace('|', '\n');
            showDialog(context, createDialogBuilder(context).setTitle(title).setMessage(msg).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) (dialog, which) -> {
                onDialogPositive(dialog, which);
            }));
        } catch (Exception e) {
        }
    }

    /**
     * Resolves both string resources and then defers to showConfirmDialogWithTitle. Nothing is
     * shown without a context and an action.
     */
    public static void showConfirmDialog(Context context, int titleResId, int messageResId, Runnable onConfirm) {
        if (context != null && onConfirm != null) {
            try {
                String title = AppUtils.getStringRes(context, titleResId);
                String msg = AppUtils.getStringRes(context, messageResId);
                showConfirmDialogWithTitle(context, title, msg, onConfirm);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * The title is set only when non-empty, and '|' in content becomes a line break. The positive
     * button runs onConfirm through runDialogAction. The negative button does nothing beyond the
     * dialog's default dismissal.
     */
    public static void showConfirmDialogWithTitle(Context context, String title, String content, Runnable onConfirm) {
        if (context == null || onConfirm == null) {
            return;
        }
        try {
            String msg = content.replace('|', '\n');
            AlertDialog.Builder builder = createDialogBuilder(context);
            if (title != null && !title.isEmpty()) {
                builder = builder.setTitle(title);
            }
            showDialog(context, builder.setMessage(msg).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(2131820720, (DialogInterface.OnClickListener) (dialog, which) -> {
                runDialogAction(onConfirm, dialog, which);
            }).setNegativeButton(2131820715, (DialogInterface.OnClickListener) (dialog, which) -> {
                onDialogNegative(dialog, which);
            }));
        } catch (Exception ignore) {
        }
    }

    /**
     * Keeps the views whose resource names end with suffix, in input order. For example, "a_data",
     * "b_name", "c_data" with "_data" gives an array of the first and third. Any exception
     * discards the partial result and returns an empty array.
     */
    public static View[] filterViewsBySuffix(List<View> views, String suffix) {
        try {
            List<View> filteredList = new ArrayList<>();
            for (int i = 0; i < views.size(); i++) {
                if (AppUtils.getResourceName(views.get(i)).endsWith(suffix)) {
                    filteredList.add(views.get(i));
                }
            }
            View[] filteredArray = new View[filteredList.size()];
            for (int i = 0; i < filteredList.size(); i++) {
                filteredArray[i] = filteredList.get(i);
            }
            return filteredArray;
        } catch (Exception e) {
        }
        return new View[]{};
    }

    /**
     * Zero width and height are passed to DecodeMode.createDialog with a fixed colour resource.
     * Returns the shown dialog, or null if creation or show failed.
     */
    public static AlertDialog showDialog(Context context, AlertDialog.Builder builder) {
        return showDialogSafe(builder, 0, 0, 2131100542);
    }

    /**
     * A null from DecodeMode.createDialog and any exception both give null, so callers must check
     * the result.
     */
    private static AlertDialog showDialogSafe(AlertDialog.Builder builder, int width, int height, int colorResId) {
        try {
            AlertDialog dialog = DecodeMode.createDialog(builder, width, height, colorResId);
            if (dialog == null) {
                return null;
            }
            dialog.show();
            return dialog;
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Always uses the isMain variant. The style is still chosen by the light-reader check in
     * createThemedDialogBuilder.
     */
    public static AlertDialog.Builder createDialogBuilder(Context context) {
        return createThemedDialogBuilder(context, true);
    }

    /**
     * BaseDialog2.resolveStyle maps the style and the isMain flag to a ThemeInfo. Only its
     * themeResId is used, as the builder's theme.
     */
    public static AlertDialog.Builder createDialogBuilderWithMode(Context context, ThemeStyle themeStyle, boolean isMain) {
        ThemeInfo themeInfo = BaseDialog2.resolveStyle(context, themeStyle, isMain);
        return new AlertDialog.Builder(context, themeInfo.themeResId);
    }

    public static void onThemeChanged(Activity activity) {
    }

    /**
     * Restarts with MyApp's display theme, ignoring whatever theme is shown now.
     */
    public static void restartWithDefaultTheme(Activity activity, PageType page) {
        try {
            restartWithTheme(activity, page, MyApp.app.getDisplayTheme());
        } catch (Exception e) {
        }
    }

    /**
     * Flips between the light theme and the display theme. If the shown theme is the light theme,
     * the display theme is used. Otherwise the light theme is used, even when the display theme is
     * current.
     */
    public static void toggleTheme(Activity activity, PageType page) {
        try {
            CacheSize theme = MyApp.app.getDisplayThemeNamed(activity);
            CacheSize altTheme = MyApp.app.getLightTheme();
            restartWithTheme(activity, page, (theme == altTheme)
                    ? MyApp.app.getDisplayTheme()
                    : altTheme);
        } catch (Exception e) {
        }
    }

    public static void restartWithTheme(Activity activity, PageType page, CacheSize theme) {
        try {
            // The theme is stored under its constant name(), not getName(). It is stored and
            // saved before recreation so the new activity picks it up. A null theme throws
            // here and nothing changes.
            MyApp.app.setTheme(theme.name());
            MyApp.app.saveSettings(activity);
            recreateActivity(activity, page);

        } catch (Exception e) {
        }
    }

    /**
     * Restarts with MyApp's light theme through restartWithTheme, which stores and saves it before
     * recreating.
     */
    public static void restartWithAltTheme(Activity activity, PageType page) {
        try {
            restartWithTheme(activity, page, MyApp.app.getLightTheme());
        } catch (Exception e) {
        }
    }

    /** The colours (#AARRGGBB text) of the theme applied last, for views drawn by hand. */
    public static class Drawables {
        /**
         * Seeded from themeColors when Drawables is first used. applyThemeColors then overwrites
         * all three after each successful load, so readers see the last applied scheme.
         */
        public static String textColor = themeColors.textColor;
        public static String fontColor = themeColors.baseTextColor;
        public static String accentColor = themeColors.themeColor;
    }

    // The names other screens call the theme helpers by.

    public static boolean isDarkTheme(Activity activity) {
        // The activity argument is not consulted. The result is the static flag from the last
        // applyThemeColors call.
        return isDarkTheme;
    }

    /**
     * Boxes the int ids into an Integer array so applyColorByIds can handle each id with its own
     * error guard.
     */
    public static void applyColorsById(Context context, int colorResId, boolean isNightMode, int... viewIds) {
        Integer[] ids = new Integer[viewIds.length];
        for (int i = 0; i < viewIds.length; i++) ids[i] = viewIds[i];
        applyColorByIds(context, colorResId, isNightMode, ids);
    }

    public static void applyNavigationTheme(Context context, NavigationView navigationView) {
        applyNavigationColors(context, navigationView);
    }

    /**
     * Delegates through restartWithAltTheme to the light theme, which is saved before recreation.
     */
    public static void setLightTheme(Activity activity, PageType page) {
        restartWithAltTheme(activity, page);
    }

    /**
     * Delegates to restartWithDefaultTheme, which uses MyApp's display theme.
     */
    public static void setDarkTheme(Activity activity, PageType page) {
        restartWithDefaultTheme(activity, page);
    }

    /** A panel's views take the theme's text colours. */
    public static void applyPanelTheme(Activity activity, ViewGroup panel) {
        // The light-reader flag is passed as the night-mode flag, so the panel is recoloured only
        // when the light reader is on. textColor equals baseTextColor after applyThemeByType, and
        // a colour that fails to parse skips the whole call.
        try {
            applyViewTheme(panel, isLightReader(activity), Color.parseColor(themeColors.textColor), Color.parseColor(themeColors.dataTextColor));
        } catch (Exception ignored) {
        }
    }

    /** The status bar takes the theme's background colour. */
    public static void applyStatusBar(Activity activity) {
        // The colour comes from the settings' back colour, and the light-or-dark flag is computed
        // from that same colour. No try wraps these calls, so a failure propagates to the caller.
        int color = MyApp.settings.getBackUseColor(activity);
        AppUtils.applyStatusBarColor(activity, null, color, app.config.ColorUtils.isLightColor(color));
    }

    public static void applyNavigationBar(Activity activity) {
        int color = MyApp.settings.getBackUseColor(activity);
        AppUtils.applyNavigationBarColor(activity, null, color, app.config.ColorUtils.isLightColor(color));
    }

    /**
     * Entry point for screens that are starting up. It runs the saved-theme path, which includes
     * Activity.setTheme.
     */
    public static void initTheme(Activity activity) {
        applySavedTheme(activity);
    }

    /** The texts of the group take the theme's text colour. */
    public static void applyTheme(Activity activity, ViewGroup group) {
        // Overload of applyTheme that only tints text. It needs an AppCompatActivity and a
        // non-null group, and otherwise does nothing.
        if (activity instanceof AppCompatActivity && group != null) tintTextViews((AppCompatActivity) activity, group);
    }

}
