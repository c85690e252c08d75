/*
 * Styles the reader's on-screen chrome: it tints icons according to the lightness of the reader
 * background, colors the status and navigation bars, places the floating button and a second
 * floating view inside a CoordinatorLayout, and shows single-choice dialogs. Bar colors flow from
 * the public apply methods through resolveBarConfig, which merges the caller's color with the app
 * settings, and then into AppUtils. The two layout methods share margin rules that depend on the
 * chosen corner, the input gesture and whether that corner's tap zone has an action.
 * layoutFloatingButton calls positionFloatingView, and that call reads the button's layout params,
 * so the button is laid out first. Almost every method swallows exceptions, so a failure can leave
 * a view unchanged or only partly updated.
 */
package app.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.config.AppUtils;
import app.config.ArgbColor;
import app.config.ColorUtils;
import app.reader.settings.BackgroundTheme;
import app.viewer.option.ActionCommand;
import app.viewer.option.TapZone;
import app.reader.settings.CornerPosition;
import app.reader.settings.InputGesture;
import app.reader.settings.PageType;
import app.reader.settings.VerticalAlign;
import app.settings.ViewAlphaHelper;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.ezview.BaseEzView;

import java.util.Arrays;
import java.util.List;

public abstract class SystemBarUtils {

    /**
     * Reads the light-reader flag from settings for the icon's context and passes it to
     * applyIconTint. A null view returns early, and any exception from the settings lookup is
     * ignored.
     */
    public static void applyIconTheme(ImageView iconView, boolean isGrey) {
        if (iconView == null) return;

        try {
            applyIconTint(iconView,
                    isGrey,
                    MyApp.settings.isLightReader(iconView.getContext()));
        } catch (Exception ignored) {
        }
    }

    public static void applyIconTint(ImageView iconView,
                                     boolean isGrey,
                                     boolean isLightReader) {
        if (iconView == null) return;

        try {
            // The grey flag takes precedence over the light or dark theme, and the icon is given a
            // fixed cyan tint instead.
            if (isGrey) {
                AppUtils.setImageTint(iconView, Color.CYAN);
            } else {
                AppUtils.applyIconTint(iconView, isLightReader);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Chooses black for a light background and white for a dark one, then tries to pass that color
     * through ArgbColor and ColorUtils at full opacity. If that throws, the plain black or white
     * is kept, so the icon is always tinted.
     */
    public static void applyTintAndAlpha(ImageView iconImage, boolean isLight, float alpha) {
        int tint = isLight ? Color.BLACK : Color.WHITE;

        try {
            int oType = ArgbColor.withAlpha(
                    tint,
                    1.0f);

            tint = ColorUtils.resolveColor(oType);
        } catch (Exception ignored) {
        }

        AppUtils.setImageTint(iconImage, tint);

        // A negative alpha means the configured default is used
        if (alpha < 0f)
            alpha = ViewAlphaHelper.getAlphaFraction();

        AppUtils.setViewAlpha(iconImage, alpha);
    }

    public static void applyIconStyle(BaseEzView ezView, ImageView iconImage) {
        // The -1.0f value makes applyTintAndAlpha fall back to the configured default alpha.
        applyBackColorIcon(ezView, iconImage, -1.0f);
    }

    /**
     * Derives lightness from the view's back color. A light background selects ic_color_light with
     * a black tint, and a dark one selects ic_color_dark with a white tint. The tint and alpha are
     * applied before the background drawable is set.
     */
    public static void applyBackColorIcon(BaseEzView ezView, ImageView iconImage, float alpha) {
        try {
            boolean isLight = ColorUtils.isLightColor(ezView.getBackColorInt());

            int iconResourceId = isLight ? R.drawable.ic_color_light : R.drawable.ic_color_dark;

            applyTintAndAlpha(iconImage, isLight, alpha);

            AppUtils.setBackgroundResTagged(iconImage, iconResourceId);
        } catch (Exception ignored) {
        }
    }

    /**
     * The status bar is applied before the navigation bar. Each bar calls resolveBarConfig on its
     * own, so the settings are read once per bar and the two bars can receive different colors.
     */
    public static void applyBarColorsToWindow(Activity activity,
                                              Window window,
                                              int statusRawColor,
                                              int navigationRawColor,
                                              boolean originalTheme) {
        applyStatusBar(activity, window, statusRawColor, originalTheme);
        applyNavigationBar(activity, window, navigationRawColor, originalTheme);
    }

    public static void applyBarColorToWindow(Activity activity,
                                             Window window,
                                             int rawColor,
                                             boolean originalTheme) {
        // Passes the same raw color for both bars.
        applyBarColorsToWindow(activity, window, rawColor, rawColor, originalTheme);
    }

    public static void applyBarColors(Activity activity,
                                      int statusRawColor,
                                      int navigationRawColor,
                                      boolean originalTheme) {
        // The catch also covers a failing getWindow call, so neither bar may change if the
        // activity is unusable.
        try {
            applyBarColorsToWindow(activity,
                    activity.getWindow(),
                    statusRawColor,
                    navigationRawColor,
                    originalTheme);
        } catch (Exception ignored) {
        }
    }

    public static void applyBarColor(Activity activity, int rawColor, boolean originalTheme) {
        applyBarColors(activity, rawColor, rawColor, originalTheme);
    }

    /**
     * Resolves the final color by precedence. If originalTheme is set or rawColor is 0, the
     * background color from settings is used. Otherwise rawColor is kept, unless forced white bars
     * are on. Example: rawColor 0xFF202020 with forced white gives Color.WHITE and isLight true,
     * but the same call with originalTheme true gives the background color again.
     */
    private static BarConfig resolveBarConfig(Context context, int rawColor, boolean originalTheme) {
        // Falls back to the background color when the original theme is wanted or no color is given
        int color = (originalTheme || rawColor == 0)
                ? MyApp.settings.getBackUseColor(context)
                : rawColor;

        // Built before the try block, so if the settings calls fail, the returned isLight still
        // reflects the color chosen in the first step.
        BarConfig config = new BarConfig(color, ColorUtils.isLightColor(color));

        try {
            if (MyApp.settings.isWhiteBarForced(context))
                color = Color.WHITE;

            // Runs after the forced-white step, so originalTheme overrides forced white bars.
            if (originalTheme || color == 0)
                color = MyApp.settings.getBackUseColor(context);

            config.isLight = ColorUtils.isLightColor(color);
            config.color = color;

            return config;
        } catch (Exception ignored) {
            // When an exception occurs, color 0 is passed on while isLight keeps its earlier
            // value.
            config.color = 0;
            return config;
        }
    }

    private static void applyStatusBar(Activity activity,
                                       Window window,
                                       int rawColor,
                                       boolean originalTheme) {
        // The activity serves as the Context for reading the bar settings.
        BarConfig config = resolveBarConfig(activity, rawColor, originalTheme);

        AppUtils.applyStatusBarColor(activity,
                window,
                config.color,
                config.isLight);
    }

    private static void applyNavigationBar(Activity activity,
                                           Window window,
                                           int rawColor,
                                           boolean originalTheme) {
        BarConfig config = resolveBarConfig(activity, rawColor, originalTheme);

        AppUtils.applyNavigationBarColor(activity,
                window,
                config.color,
                config.isLight);
    }

    public static void layoutFloatingButton(
            BaseEzView ezView,
            PageType mViewMode,
            ImageView floatingIconImageView,
            ImageView ibSettings,
            boolean isRefresh) {

        try {
            // The floating button is laid out and shown only in BUTTON gesture mode. In any other
            // mode it is hidden, and none of its layout params are touched.
            if (MyApp.settings.getInputGesture() == InputGesture.BUTTON) {
                try {
                    // The setting is a percentage, so 80 becomes an alpha of 0.8f.
                    applyBackColorIcon(ezView,
                            floatingIconImageView,
                            MyApp.settings.getFloatingButtonAlpha() * 0.01f);

                    CoordinatorLayout.LayoutParams clp =
                            (CoordinatorLayout.LayoutParams) floatingIconImageView.getLayoutParams();

                    // Acts only as a default, because every corner branch below sets the gravity
                    // again.
                    clp.gravity = Gravity.END | Gravity.TOP;

                    int margin = floatingIconImageView.getResources()
                            .getDimensionPixelSize(R.dimen.margin_top_home);

                    int h_margin = floatingIconImageView.getResources()
                            .getDimensionPixelSize(R.dimen.margin_top_home_h);

                    // These extra offsets stay 0 unless tap zones are shown for this page type, so
                    // a corner tap action adds nothing when the zones are hidden.
                    int cDimens = 0;
                    int hDimens = 0;

                    if (MyApp.settings.isTapZoneShown(mViewMode)) {
                        cDimens = floatingIconImageView
                                .getResources()
                                .getDimensionPixelSize(R.dimen.margin_top_home_c_tap);

                        hDimens = floatingIconImageView
                                .getResources()
                                .getDimensionPixelSize(R.dimen.margin_top_home_h_tap);
                    }

                    CornerPosition corner = MyApp.settings.getFloatingButtonCorner();

                    // Keep the button clear of a tap zone that has an action in its corner
                    if (corner == CornerPosition.TOP_LEFT) {
                        clp.gravity = Gravity.START | Gravity.TOP;
                        if (MyApp.settings.getTapAction(mViewMode, TapZone.TOP_LEFT) != ActionCommand.NONE) {
                            margin += cDimens;
                            h_margin += hDimens;
                        }
                    } else if (corner == CornerPosition.BOTTOM_LEFT) {
                        clp.gravity = Gravity.START | Gravity.BOTTOM;
                        if (MyApp.settings.getTapAction(mViewMode, TapZone.BOTTOM_LEFT) != ActionCommand.NONE) {
                            margin += cDimens;
                            h_margin += hDimens;
                        }
                    } else if (corner == CornerPosition.BOTTOM_RIGHT) {
                        clp.gravity = Gravity.END | Gravity.BOTTOM;
                        if (MyApp.settings.getTapAction(mViewMode, TapZone.BOTTOM_RIGHT) != ActionCommand.NONE) {
                            margin += cDimens;
                            h_margin += hDimens;
                        }
                    } else {
                        clp.gravity = Gravity.END | Gravity.TOP;
                        if (MyApp.settings.getTapAction(mViewMode, TapZone.TOP_RIGHT) != ActionCommand.NONE) {
                            margin += cDimens;
                            h_margin += hDimens;
                        }
                    }

                    // The same offset goes on both opposite sides, so whichever edges the gravity
                    // anchors to receive it.
                    clp.topMargin = margin;
                    clp.bottomMargin = margin;
                    clp.leftMargin = h_margin;
                    clp.rightMargin = h_margin;

                    floatingIconImageView.setLayoutParams(clp);
                } catch (Exception e) {

                }

                AppUtils.toggleGone(floatingIconImageView, isRefresh);
            } else {
                AppUtils.hideView(floatingIconImageView);
            }

            // When the settings button is visible, it is placed again using the floating button as
            // its anchor, because its top-right position can depend on the button's size and
            // margins.
            if (AppUtils.isVisible(ibSettings))
                positionFloatingView(ezView, mViewMode, ibSettings, floatingIconImageView, true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Positions target against anchor. The anchor supplies resources and, in one case, its own
     * height and margins. The target is toggled visible or gone first, and the icon style with the
     * default alpha is applied last.
     */
    public static void positionFloatingView(BaseEzView ezView,
                                            PageType mViewMode,
                                            ImageView target,
                                            ImageView anchor,
                                            boolean visible) {
        try {
            AppUtils.toggleGone(target, visible);

            CoordinatorLayout.LayoutParams clp =
                    (CoordinatorLayout.LayoutParams) target.getLayoutParams();

            boolean b_dFloatingView =
                    MyApp.settings.getFloatingViewAlign() == VerticalAlign.BOTTOM;

            // Bottom alignment uses margin_top_home1 with margin_top_home_h, and skips all corner
            // and tap-zone adjustments.
            if (b_dFloatingView) {
                clp.gravity = Gravity.END | Gravity.BOTTOM;
            } else {
                clp.gravity = Gravity.END | Gravity.TOP;
            }

            int margin = anchor.getResources()
                    .getDimensionPixelSize(R.dimen.margin_top_home1);

            int h_margin = anchor.getResources()
                    .getDimensionPixelSize(R.dimen.margin_top_home_h);

            if (!b_dFloatingView) {
                margin = anchor.getResources()
                        .getDimensionPixelSize(R.dimen.margin_top_home);

                // In button mode, only the TOP_RIGHT corner changes the offsets, because the
                // button shares that corner. Other corners keep margin_top_home and
                // margin_top_home_h.
                if (MyApp.settings.getInputGesture() == InputGesture.BUTTON) {

                    CornerPosition corner = MyApp.settings.getFloatingButtonCorner();

                    // Stack below the floating button when it sits in the same corner
                    if (corner == CornerPosition.TOP_RIGHT) {
                        try {
                            CoordinatorLayout.LayoutParams org =
                                    (CoordinatorLayout.LayoutParams) anchor.getLayoutParams();

                            // A height from the layout params of MATCH_PARENT or WRAP_CONTENT is
                            // negative, so the code falls back to the laid-out height and then to
                            // the measured height, which can be set before layout finishes.
                            int height = org.height;

                            if (height <= 0)
                                height = anchor.getHeight();
                            if (height <= 0)
                                height = anchor.getMeasuredHeight();

                            // Stacks the target below the anchor. Example: a height of 48px, a gap
                            // of 8px and an anchor topMargin of 16px give a topMargin of 72px. The
                            // horizontal margin copies the anchor's left margin so both views line
                            // up.
                            margin = height
                                    + anchor.getResources()
                                    .getDimensionPixelSize(R.dimen.margin_top_1_hva_tap)
                                    + org.topMargin;

                            // If reading the anchor fails, the margins computed so far are kept.
                            h_margin = org.leftMargin;
                        } catch (Exception e) {

                        }
                    }

                } else {
                    // Without the floating button, an action on the top-right tap zone pushes the
                    // view down and inward. Unlike layoutFloatingButton, this adds the offsets
                    // whether or not the tap zones are shown.
                    if (MyApp.settings.getTapAction(mViewMode, TapZone.TOP_RIGHT) != ActionCommand.NONE) {
                        int cDimens = anchor.getResources()
                                .getDimensionPixelSize(R.dimen.margin_top_home_c_tap);

                        int hDimens = anchor.getResources()
                                .getDimensionPixelSize(R.dimen.margin_top_home_h_tap);

                        margin += cDimens;

                        h_margin += hDimens;
                    }
                }
            }

            clp.topMargin = margin;
            clp.bottomMargin = margin;
            clp.leftMargin = h_margin;
            clp.rightMargin = h_margin;

            target.setLayoutParams(clp);

            applyIconStyle(ezView, target);
        } catch (Exception ignored) {
        }
    }

    public static void showListDialog(View anchor,
                                      int stringId,
                                      int curItem,
                                      AppUtils.ItemSelectListener itemSelectListener) {
        // Loads the option strings for the resource id from the anchor's context, then uses the
        // same choice dialog as the other entry points.
        if (anchor == null) return;

        try {
            List<String> options = AppUtils.getStringList(anchor.getContext(), stringId);
            showChoiceDialog(anchor, options, curItem, itemSelectListener);
        } catch (Exception ignored) {
        }
    }

    public static void showChoiceDialog(View anchor,
                                        List<String> optionList,
                                        int curItem,
                                        AppUtils.ItemSelectListener itemSelectListener) {
        if (anchor == null) return;
        // Without a listener, a selection could not be reported, so no dialog is shown.
        if (itemSelectListener == null) return;

        try {
            // The custom list dialog does not receive curItem, so no current selection is marked
            // in it.
            if (MyApp.settings.useCustomListDialog()) {
                AppUtils.showDialogList(anchor, optionList, itemSelectListener);
                return;
            }

            Context context = anchor.getContext();
            // setSingleChoiceItems needs an array, so the list is copied into one in order.
            // Positions therefore match the indices given to the listener.
            String[] colorsArray = new String[optionList.size()];

            for (int i = 0; i < optionList.size(); i++)
                colorsArray[i] = optionList.get(i);

            // The builder comes from ThemeUtils and is shown through it.
            final AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(context);

            builder.setSingleChoiceItems(colorsArray,
                    curItem,
                    (dialog, index) -> dispatchChoice(itemSelectListener, dialog, index));

            ThemeUtils.showDialog(context, builder);
        } catch (Exception ignored) {
        }
    }

    /**
     * Wraps the array as a list and delegates. Any exception during that call is ignored.
     */
    public static void showChoiceDialogFromArray(View anchor,
                                                 String[] colors,
                                                 int currentSelection,
                                                 AppUtils.ItemSelectListener colorSelectListener) {
        if (anchor == null) return;

        try {
            showChoiceDialog(anchor, Arrays.asList(colors), currentSelection, colorSelectListener);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reports the index before closing the dialog, so the listener runs while the dialog is still
     * open.
     */
    private static void dispatchChoice(AppUtils.ItemSelectListener listener,
                                       DialogInterface dialog,
                                       int index) {
        listener.onItemSelected(index);
        dialog.dismiss();
    }

    /**
     * Mutable pair returned by resolveBarConfig. Its fields are updated in place after
     * construction.
     */
    private static class BarConfig {
        int color;
        boolean isLight;

        public BarConfig(int color, boolean isLight) {
            this.color = color;
            this.isLight = isLight;
        }
    }

    /** applyBarColor for a screen whose theme gives the bar style as a number: non-zero keeps the original theme's bars. */
    public static void applyBarColor(Activity activity, int rawColor, int barStyle) {
        applyBarColor(activity, rawColor, barStyle != 0);
    }
}
