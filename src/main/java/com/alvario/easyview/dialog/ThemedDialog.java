/*
 * Wraps an AppCompat AlertDialog around an inflated layout, choosing its theme resources,
 * background colors, width, gravity, soft-input mode and an optional banner ad slot from app
 * settings. The expected order is create (inflate and resolve theme), optional setters, build
 * (make the builder), builder setters, then show. show wires the show and dismiss listeners, so
 * onShow styles the window and loads ads and onDismiss undoes keyboard, list and ad state. Static
 * openDialogs and openCount are shared by every instance: show pushes each dialog to the front,
 * and dismissAll or onDismiss take it out again.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.google.android.gms.ads.AdView;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.config.AppUtils;
import app.config.StyleHolder;

import app.viewer.option.ViewMode;

import download.ThreadUtil;

import app.theme.CacheSize;

import app.theme.ThemeInfo;
import app.theme.ThemeStyle;

import app.viewer.BannerAdManager;
import app.viewer.MessageDispatcher;
import app.viewer.SystemBarUtils;
import app.viewer.ThemeUtils;

public class ThemedDialog {

    /**
     * Shared stack of shown dialogs, newest at index 0: pushOpenDialog inserts at the front and
     * current() reads index 0.
     */
    protected static final List openDialogs = new ArrayList();

    /**
     * Raised once per create() call and lowered in onDismiss, where it is clamped so it never goes
     * below zero.
     */
    public static int openCount = 0;
    protected final ViewMode dialogType = ViewMode.DIALOG;
    /**
     * Passed to applyThemeColors on every setTheme so ThemeUtils can fill in the theme's colors.
     */
    protected final StyleHolder styleHolder = new StyleHolder();
    /**
     * Also serves as the applyPreference flag for theme resolution and gates applyStatusBar, so it
     * must be set before setTheme runs in create.
     */
    protected boolean tintStatusBar = false;
    private ViewGroup rootView;
    private AlertDialog dialog;
    private AlertDialog.Builder builder;
    private ViewGroup adContainer;
    protected boolean fullScreen = false;
    protected boolean transparentBackground = false;
    protected boolean softInputVisible = false;
    protected boolean built = false;
    /**
     * Replaced by the resolved concrete style after setTheme, so AUTO or DIALOG never stays here.
     */
    protected ThemeStyle theme = ThemeStyle.DARK;

    protected ThemeInfo themeInfo = null;
    private ThemedDialog.LifecycleCallback lifecycleCallback = null;
    private int adViewId = 0;
    private BannerAdManager bannerAdManager = null;
    /**
     * When true, setDismissOnFocusLoss installs a focus listener on the root view that dismisses
     * the dialog.
     */
    private boolean dismissOnFocusLoss = true;
    private boolean cancelable = true;
    /**
     * Controls both halves of the stack bookkeeping: show pushes the dialog only when true, and
     * onDismiss removes it only when true.
     */
    private boolean removeOnDismiss = true;
    private boolean wrapContent = true;
    /**
     * Auto-dismiss is scheduled in onShow only when this is non-null and autoDismissDelay is above
     * zero.
     */
    private Timer dismissTimer = null;
    private long autoDismissDelay = 0L;
    private int reserved = 0;
    private int gravity = Gravity.CENTER;
    private DialogInterface.OnDismissListener onDismissListener = null;

    private AppCompatActivity activity;

    /**
     * Lazily makes one BannerAdManager and reuses it for later shows, then attaches the container
     * found by adViewId and starts it; any failure leaves the dialog without ads.
     */
    private void initAds(Context context) {
        try {
            if (this.bannerAdManager == null) {
                this.bannerAdManager = new BannerAdManager(context);
            }

            // Ads are treated as hidden if either the hide setting or the ad-free state is on.
            boolean adsHidden = MyApp.settings.isAdHidden() || MyApp.settings.isAdFree(context);
            // Destroys the manager's current ads when the user is ad-free, unless the manager
            // already reports it skips ads.
            if (!this.bannerAdManager.shouldSkipAds() && MyApp.settings.isAdFree(context)) {
                this.bannerAdManager.destroy();
            }

            this.bannerAdManager.setAdsHidden(adsHidden);
            this.adContainer = (ViewGroup) this.rootView.findViewById(this.adViewId);
            this.bannerAdManager.addContainer(this.adContainer);
            this.bannerAdManager.init(context);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reports whether any shown dialog is still on the shared stack; returns false if the check
     * throws.
     */
    public static boolean hasOpenDialogs() {
        try {
            return !openDialogs.isEmpty();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Runs on every focus change of the root view, whichever way hasFocus goes, and dismisses
     * through dismissDialog so the keyboard is hidden first.
     */
    private void onFocusChanged(View view, boolean hasFocus) {
        try {
            if (!this.dismissOnFocusLoss) {
                return;
            }

            if (this.getDialog() != null) {
                dismissDialog();
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Styles the window after it appears. The decor view is hidden, then width, gravity and the
     * onShown callback run, and it is shown again before ads load and auto-dismiss is scheduled.
     * Each step has its own catch, so one failure does not stop the later steps.
     */
    private void onShow(DialogInterface dialogInterface) {
        try {
            ActionBar actionBar = this.getActivity().getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } catch (Exception ignored) {
        }

        try {
            Window window = this.dialog.getWindow();

            if (window != null) {
                try {
                    // Clearing both flags lets the window take focus and the input method; the
                    // stored soft-input mode is then reapplied.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    this.setSoftInputVisible(this.softInputVisible);
                } catch (Exception ignored) {
                }
            }

            {
                // Plain themes get a solid decor color picked per color family; full or
                // transparent themes instead go through applyBackgroundTo, which paints white.
                if (!this.isFullTheme() && !this.isTransparent()) {
                    try {
                        // Starting value, used for the black family and for any style not matched
                        // below, such as DARK or LIGHT.
                        int color = AppUtils.getColor(this.getContext(), 2131099705);
                        ThemeStyle style = this.themeInfo.style;
                        if (style == ThemeStyle.BLACK || style == ThemeStyle.BLACK_FULL) {
                            color = AppUtils.getColor(this.getContext(), 2131099705);
                        } else if (style == ThemeStyle.BLUE || style == ThemeStyle.BLUE_FULL) {
                            color = AppUtils.getColor(this.getContext(), 2131100653);
                        } else if (style == ThemeStyle.SKYBLUE || style == ThemeStyle.SKYBLUE_FULL) {
                            color = AppUtils.getColor(this.getContext(), 2131100791);
                        } else if (style == ThemeStyle.CYAN || style == ThemeStyle.CYAN_FULL) {
                            color = AppUtils.getColor(this.getContext(), 2131100692);
                        } else if (style == ThemeStyle.BROWN || style == ThemeStyle.BROWN_FULL) {
                            color = AppUtils.getColor(this.getContext(), 2131100670);
                        } else if (style == ThemeStyle.KHAKI || style == ThemeStyle.KHAKI_FULL) {
                            color = AppUtils.getColor(this.getContext(), 2131100732);
                        } else if (style == ThemeStyle.OLIVE || style == ThemeStyle.OLIVE_FULL) {
                            color = AppUtils.getColor(this.getContext(), 2131100772);
                        }

                        if (window != null) {
                            window.getDecorView().setBackgroundColor(color);
                        }

                        // Re-tints the text views under the root view after the background
                        // changes.
                        ThemeUtils.tintTextViews(null, this.getRootView());
                    } catch (Exception ignored) {
                    }
                } else {
                    try {
                        this.applyBackgroundTo(this.getActivity(), this.rootView);
                    } catch (Exception ignored) {
                    }
                }

                // The result tells applyBarColorToWindow whether the system UI flags took effect.
                boolean systemUiApplied = WindowUtils.applySystemUiFlags(window);
                this.hideDecorView();

                try {
                    SystemBarUtils.applyBarColorToWindow(this.getActivity(), window, MyApp.settings.getBarColor(this.getContext()), systemUiApplied);
                } catch (Exception ignored) {
                }

                // Must run after the window exists, since applyWidth reads the dialog's window and
                // display frame.
                this.applyWidth();
                if (window != null) {
                    try {
                        window.setGravity(this.gravity);
                        WindowManager.LayoutParams params = window.getAttributes();
                        params.gravity = this.gravity;
                        window.setAttributes(params);
                    } catch (Exception ignored) {
                    }
                }

                // The callback runs while the decor view is still hidden, so any layout changes it
                // makes appear together with the width and gravity.
                if (this.lifecycleCallback != null) {
                    this.lifecycleCallback.onShown();
                }

                this.showDecorView();

                try {
                    // Ads load only when setAdViewId left a positive id and that id resolves to a
                    // view in the inflated layout.
                    if (this.adViewId > 0) {
                        this.adContainer = (ViewGroup) this.rootView.findViewById(this.adViewId);
                        if (this.adContainer != null) {
                            this.initAds(this.rootView.getContext());
                            this.refreshAds();
                        }
                    }
                } catch (Exception ignored) {
                }

                // The task runs on the Timer's own thread and calls dismissDialog from there.
                if (this.autoDismissDelay > 0L && this.dismissTimer != null) {
                    this.dismissTimer.schedule(new ThemedDialog.DismissTask(this), this.autoDismissDelay);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs once per dismissal via the listener set in show; the finally block drops the activity
     * reference even when an early return or exception cuts the work short.
     */
    private void onDismiss(DialogInterface dialogInterface) {
        try {
            // The clamp keeps the counter at zero if more dismissals arrive than create calls, for
            // example a dialog shown and dismissed twice.
            --openCount;
            if (openCount < 0) {
                openCount = 0;
            }

            this.hideSoftKeyboard(this.getActivity());
            MessageDispatcher.resetLooperIfChanged(this.dialogType);

            try {
                // Once the activity is destroyed, the list removal, the ad release and both
                // callbacks are skipped; while it is only finishing, just the callbacks below are.
                // The finally block still clears the activity.
                if (this.getActivity() != null && this.getActivity().isDestroyed()) {
                    return;
                }
            } catch (Exception ignored) {
            }

            // Removes just this dialog's entry; after dismissAll the stack is already empty and
            // this returns false.
            if (this.removeOnDismiss) {
                removeOpenDialog(this.dialog);
            }

            this.onDismissPrepared();
            this.releaseAds();

            // Stack removal and ad release have already run by this point; only the external
            // listener and lifecycle callback are skipped for a finishing activity.
            if (this.getActivity() != null && this.getActivity().isFinishing()) {
                return;
            }

            if (this.onDismissListener != null) {
                this.onDismissListener.onDismiss(this.getDialog());
            }

            if (this.lifecycleCallback != null) {
                this.lifecycleCallback.onDismissed();
            }
        } catch (Exception ignored) {
        } finally {
            // Later getActivity calls on this instance return null until setActivity is called
            // again.
            this.activity = null;
        }
    }

    /**
     * Removes the first matching entry by equals and returns true, or false when the stack is
     * empty, the dialog is absent or an exception occurs.
     */
    public static boolean removeOpenDialog(AlertDialog obj) {
        try {
            if (openDialogs.size() <= 0) {
                return false;
            }

            int idx = openDialogs.indexOf(obj);
            if (idx >= 0) {
                openDialogs.remove(idx);
                return true;
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    private ThemedDialog(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * For a full or transparent theme, paints white on the activity's decor view, or on the given
     * view when activity is null, and then applies the full-theme default colors. Example: (full
     * false, transparent true) paints white and calls applyDefaultColors(view, true); (false,
     * false) only calls applyDefaultColors(view, false).
     */
    public static void applyBackground(AppCompatActivity activity, View view, boolean isFullTheme, boolean isTransparent) {
        if (isTransparent || isFullTheme) {
            try {
                if (activity != null) {
                    activity.getWindow().getDecorView().setBackgroundColor(Color.parseColor("#FFFFFF"));
                } else {
                    AppUtils.setBackgroundColorValue(view, Color.parseColor("#FFFFFF"));
                }
            } catch (Exception ignored) {
            }

            // Forces the full-theme flag so the default colors below match the white background.
            isFullTheme = true;
        }

        ThemeUtils.applyDefaultColors(view, isFullTheme || isTransparent);
    }

    public static void applyBackgroundToGroup(AppCompatActivity activity, ViewGroup group, boolean isFullTheme, boolean isTransparent) {
        applyBackground(activity, group, isFullTheme, isTransparent);
    }

    public static void applyThemeInfo(AppCompatActivity activity, ViewGroup group, ThemeInfo themeInfo) {
        try {
            applyBackgroundToGroup(activity, group, themeInfo.fullTheme, themeInfo.transparent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Inserts at index 0 so current() returns the most recently shown dialog; each call adds
     * another entry even for a dialog already listed.
     */
    public static void pushOpenDialog(AlertDialog dialog) {
        try {
            openDialogs.add(0, dialog);
        } catch (Exception ignored) {
        }
    }

    public static ThemedDialog createWithLayout(AppCompatActivity activity, int layoutResId, boolean tintStatusBar) {
        return create(activity, layoutResId, tintStatusBar);
    }

    /**
     * Copies the stack and clears it before dismissing, so the removeOpenDialog calls made from
     * each onDismiss find nothing. Each dismiss failure is caught so the loop still reaches the
     * remaining dialogs, newest first.
     */
    public static void dismissAll() {
        try {
            // Copy taken before clear so the loop is not affected by changes to the shared stack
            // during dismissal.
            List<AlertDialog> dialogs = new ArrayList(openDialogs);
            openDialogs.clear();

            while (true) {
                if (!dialogs.isEmpty()) {
                    try {
                        dialogs.get(0).dismiss();
                    } catch (Exception ignored) {
                    }

                    dialogs.remove(0);
                    if (dialogs.size() > 0) {
                        continue;
                    }
                }

                return;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Counts the dialog as open at creation, before show or build. Order matters: onInit and
     * onCreated run before inflation, and setTheme needs tintStatusBar already set because it
     * passes it as applyPreference.
     */
    public static ThemedDialog create(AppCompatActivity activity, int layoutResId, boolean tintStatusBar) {
        ThemedDialog dialog = new ThemedDialog(activity);

        ++openCount;
        dialog.onInit(activity);
        dialog.tintStatusBar = tintStatusBar;
        dialog.onCreated();
        // Inflated with a null parent, so the layout root gets no parent layout params until
        // setContent hands it to the dialog.
        dialog.rootView = (ViewGroup) LayoutInflater.from(activity).inflate(layoutResId, (ViewGroup) null);
        // Resolves the default DARK theme through settings, which fills themeInfo that build later
        // needs.
        dialog.setTheme(dialog.theme);

        return dialog;
    }

    /**
     * Maps a requested style to a concrete one in three steps: AUTO variants follow the current
     * app theme, the preference step may replace it with the saved theme name, and full or
     * transparent settings force a light variant. Any exception returns the last value reached.
     */
    public static ThemeStyle resolveTheme(Context context, ThemeStyle theme, boolean applyPreference) {
        ThemeStyle style = theme;
        try {
            // Current theme sizes other than DARK, LIGHT, BLACK and BLUE fall back to DARK, or to
            // DARK_FULL in the AUTO_FULL branch.
            if (theme == ThemeStyle.AUTO) {
                CacheSize size = CacheSize.fromTheme(context, ThemeUtils.getCurrentTheme(context));
                if (size == CacheSize.DARK) {
                    style = ThemeStyle.DARK;
                } else if (size == CacheSize.LIGHT) {
                    style = ThemeStyle.LIGHT;
                } else if (size == CacheSize.BLACK) {
                    style = ThemeStyle.BLACK;
                } else if (size == CacheSize.BLUE) {
                    style = ThemeStyle.BLUE;
                } else {
                    style = ThemeStyle.DARK;
                }
            } else if (theme == ThemeStyle.AUTO_FULL) {
                CacheSize size = CacheSize.fromTheme(context, ThemeUtils.getCurrentTheme(context));
                if (size == CacheSize.DARK) {
                    style = ThemeStyle.DARK_FULL;
                } else if (size == CacheSize.LIGHT) {
                    style = ThemeStyle.LIGHT_FULL;
                } else if (size == CacheSize.BLACK) {
                    style = ThemeStyle.BLACK_FULL;
                } else if (size == CacheSize.BLUE) {
                    style = ThemeStyle.BLUE_FULL;
                } else {
                    style = ThemeStyle.DARK_FULL;
                }
            }

            // Example: saved name "timed_1" becomes "TIMED_1", is replaced by "DARK", and with a
            // BLUE_FULL style becomes DARK_FULL.
            if (applyPreference) {
                String name = MyApp.settings.getThemeName(context).toUpperCase();
                if (name.startsWith("SYSTEM")
                        || name.startsWith("TIMED")
                        || name.startsWith("USER")) {
                    // Names starting with SYSTEM, TIMED or USER have no matching enum constant of
                    // their own here, so they use DARK.
                    name = "DARK";
                }

                // Keeps the full-screen variant the earlier steps chose, so a _FULL style stays
                // _FULL after the name swap.
                if (style.name().contains("_FULL")) {
                    name = name + "_FULL";
                }

                // A saved name with no matching constant throws, and the catch returns the style
                // as it stood before this line.
                style = ThemeStyle.valueOf(name);
            }

            // Java precedence reads this as (applyPreference && dialog full theme) || transparent,
            // so the transparent setting forces a light style even when applyPreference is false.
            if (applyPreference && MyApp.settings.isDialogFullTheme(context) || MyApp.settings.isTransparentTheme(context)) {
                if (!style.name().startsWith("TRANSPARENT")) {
                    if (style.name().contains("_FULL")) {
                        style = ThemeStyle.LIGHT_FULL;
                    } else {
                        style = ThemeStyle.LIGHT;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return style;
    }

    /**
     * Builds a ThemeInfo holding dialog theme and alert style resource ids, a color-family name,
     * and full-screen, full-theme and transparent flags. Example: CYAN_FULL with the transparent
     * setting on ends as LIGHT_FULL with the light resources and name "light", while fullScreen
     * stays true from the CYAN_FULL branch.
     */
    public static ThemeInfo resolveThemeInfo(Context context, ThemeStyle theme, boolean applyPreference) {
        ThemeInfo info = new ThemeInfo();

        try {
            info.transparentBackground = false;
            ThemeStyle resolved = theme;
            // DIALOG has no resource entry below, so it is resolved like AUTO.
            if (theme == ThemeStyle.DIALOG) {
                resolved = ThemeStyle.AUTO;
            }

            resolved = resolveTheme(context, resolved, applyPreference);
            // AUTO can survive when resolveTheme fails early; light is used then.
            if (resolved == ThemeStyle.AUTO) {
                resolved = ThemeStyle.LIGHT;
            } else if (resolved == ThemeStyle.AUTO_FULL) {
                resolved = ThemeStyle.LIGHT_FULL;
            }

            // dialog theme and alert style resources per theme
            if (resolved == ThemeStyle.BLACK) {
                // Styles matched by none of these branches keep whatever values a new ThemeInfo
                // holds for these fields.
                info.dialogTheme = 2131886443;
                info.alertStyle = 2131886472;
                info.name = "black";
            } else if (resolved == ThemeStyle.DARK) {
                info.dialogTheme = 2131886451;
                info.alertStyle = 2131886472;
                info.name = "dark";
            } else if (resolved == ThemeStyle.LIGHT) {
                info.dialogTheme = 2131886456;
                info.alertStyle = 2131886474;
                info.name = "light";
            } else if (resolved == ThemeStyle.BLUE) {
                info.dialogTheme = 2131886445;
                info.alertStyle = 2131886469;
                info.name = "blue";
            } else if (resolved == ThemeStyle.SKYBLUE) {
                info.dialogTheme = 2131886460;
                info.alertStyle = 2131886476;
                info.name = "skyblue";
            } else if (resolved == ThemeStyle.CYAN) {
                info.dialogTheme = 2131886449;
                info.alertStyle = 2131886471;
                info.name = "cyan";
            } else if (resolved == ThemeStyle.BROWN) {
                info.dialogTheme = 2131886447;
                info.alertStyle = 2131886470;
                info.name = "brown";
            } else if (resolved == ThemeStyle.KHAKI) {
                info.dialogTheme = 2131886454;
                info.alertStyle = 2131886473;
                info.name = "khaki";
            } else if (resolved == ThemeStyle.OLIVE) {
                info.dialogTheme = 2131886458;
                info.alertStyle = 2131886475;
                info.name = "olive";
            } else if (resolved == ThemeStyle.BLACK_FULL) {
                info.dialogTheme = 2131886444;
                info.alertStyle = 2131886472;
                info.name = "black";
                info.fullScreen = true;
            } else if (resolved == ThemeStyle.DARK_FULL) {
                info.dialogTheme = 2131886452;
                info.alertStyle = 2131886472;
                info.name = "dark";
                info.fullScreen = true;
            } else if (resolved == ThemeStyle.BLUE_FULL) {
                info.dialogTheme = 2131886446;
                info.alertStyle = 2131886469;
                info.name = "blue";
                info.fullScreen = true;
            } else if (resolved == ThemeStyle.SKYBLUE_FULL) {
                info.dialogTheme = 2131886461;
                info.alertStyle = 2131886476;
                info.name = "skyblue";
                info.fullScreen = true;
            } else if (resolved == ThemeStyle.CYAN_FULL) {
                info.dialogTheme = 2131886450;
                info.alertStyle = 2131886471;
                info.name = "cyan";
                info.fullScreen = true;
            } else if (resolved == ThemeStyle.BROWN_FULL) {
                info.dialogTheme = 2131886448;
                info.alertStyle = 2131886470;
                info.name = "brown";
                info.fullScreen = true;
            } else if (resolved == ThemeStyle.KHAKI_FULL) {
                info.dialogTheme = 2131886455;
                info.alertStyle = 2131886473;
                info.name = "khaki";
                info.fullScreen = true;
            } else if (resolved == ThemeStyle.OLIVE_FULL) {
                info.dialogTheme = 2131886459;
                info.alertStyle = 2131886475;
                info.name = "olive";
                info.fullScreen = true;
            } else if (resolved == ThemeStyle.LIGHT_FULL) {
                info.dialogTheme = 2131886457;
                info.alertStyle = 2131886474;
                info.name = "light";
                info.fullScreen = true;
            }

            // Recorded before the full-theme override, which may replace it with a light style
            // below.
            info.style = resolved;
            // With applyPreference the dialog-specific setting wins over the per-style setting.
            boolean isFullTheme = MyApp.settings.isFullTheme(context, resolved);
            if (applyPreference) {
                isFullTheme = MyApp.settings.isDialogFullTheme(context);
            }

            info.fullTheme = isFullTheme;
            info.transparent = MyApp.settings.isTransparentTheme(context);
            // The transparent setting implies full theme, so both info.fullTheme and the local
            // flag are set.
            if (info.transparent) {
                info.fullTheme = true;
                isFullTheme = true;
            }

            // Full themes always use the light resources and name, picking the _FULL or plain
            // light variant from the resolved style.
            if (isFullTheme) {
                info.name = "light";
                if (resolved.name().endsWith("_FULL")) {
                    info.style = ThemeStyle.LIGHT_FULL;
                    info.dialogTheme = 2131886457;
                    info.alertStyle = 2131886474;
                } else {
                    info.style = ThemeStyle.LIGHT;
                    info.dialogTheme = 2131886456;
                    info.alertStyle = 2131886474;
                }
            }
        } catch (Exception ignored) {
        }

        return info;
    }

    /**
     * Returns the newest dialog on the shared stack, or null when it is empty.
     */
    public static AlertDialog current() {
        try {
            if (!openDialogs.isEmpty()) {
                return (AlertDialog) openDialogs.get(0);
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Resolves the theme and then hands its color family, looked up by name, to ThemeUtils to fill
     * the style holder; a color failure still returns the resolved info.
     */
    public static ThemeInfo applyThemeColors(AppCompatActivity activity, StyleHolder style, ThemeStyle theme, boolean tintStatusBar) {
        ThemeInfo themeInfo = resolveThemeInfo(activity, theme, tintStatusBar);
        try {
            CacheSize cacheSize = CacheSize.fromName(themeInfo.name);
            ThemeUtils.applyThemeColors(activity, style, cacheSize, false);
        } catch (Exception ignored) {
        }

        return themeInfo;
    }

    /**
     * Hides the layout's default ad view and shows the view with adViewId only when that id is
     * positive; must run after inflation.
     */
    public ThemedDialog applyWindowInsets() {
        AppUtils.hideView(this.rootView.findViewById(R.id.admobView));
        AppUtils.toggleGone(this.rootView.findViewById(this.adViewId), this.adViewId > 0);
        return this;
    }

    public void hideKeyboard() {
        this.hideSoftKeyboard(this.getActivity());
    }

    public boolean isTransparent() {
        return this.themeInfo == null ? false : this.themeInfo.transparent;
    }

    /**
     * Transparent counts as full theme even if fullTheme was not set.
     */
    public boolean isFullTheme() {
        return this.themeInfo == null
                ? false
                : (this.themeInfo.fullTheme || this.themeInfo.transparent);
    }

    /**
     * Hook called from onDismiss before ads are released; it does nothing here.
     */
    public void onDismissPrepared() {
    }

    public void onCreated() {
    }

    public ThemedDialog setRemoveOnDismiss(boolean flag) {
        this.removeOnDismiss = flag;
        return this;
    }

    /**
     * Settings can zero the id, so a blocked, disabled or ad-free state leaves no ad slot and
     * onShow skips ad loading.
     */
    public ThemedDialog setAdViewId(int adViewId) {
        this.adViewId = adViewId;
        if (MyApp.settings.isAdBlocked() || !MyApp.settings.isAdEnabled() || MyApp.settings.isAdFree(this.getContext())) {
            this.adViewId = 0;
        }

        return this.applyWindowInsets();
    }

    public ThemedDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /**
     * Stores the resolved style, not the requested one, so a later getter never sees AUTO;
     * fullScreen is reset first so it cannot keep a value from an earlier theme.
     */
    public ThemedDialog setTheme(ThemeStyle theme) {
        this.fullScreen = false;
        this.theme = theme;
        ThemeInfo themeInfo = applyThemeColors(this.getActivity(), this.styleHolder, this.theme, this.tintStatusBar);
        this.themeInfo = themeInfo;
        this.theme = themeInfo.style;
        this.fullScreen = themeInfo.fullScreen;
        this.transparentBackground = themeInfo.transparentBackground;
        return this;
    }

    /**
     * Like the other builder setters, this only takes effect after build, since before that the
     * builder is null and the exception is swallowed.
     */
    public ThemedDialog setTitle(int resId) {
        try {
            this.getBuilder().setTitle(resId);
        } catch (Exception ignored) {
        }

        return this;
    }

    /**
     * Needs the root view, so it can only be called after create.
     */
    public ThemedDialog setDismissOnFocusLoss(boolean flag) {
        this.dismissOnFocusLoss = flag;
        if (this.dismissOnFocusLoss) {
            this.rootView.setOnFocusChangeListener((view, hasFocus) -> {
                this.onFocusChanged(view, hasFocus);
            });
        } else {
            this.rootView.setOnFocusChangeListener(null);
        }

        return this;
    }

    /**
     * Stores the gravity for onShow and applies it now if the dialog exists; with no dialog the
     * call throws and only the stored value remains.
     */
    public ThemedDialog setGravity(int gravity) {
        this.gravity = gravity;

        try {
            // Wrap-content windows just get the gravity; otherwise the dim is reset first and the
            // window-level gravity is set.
            if (this.wrapContent) {
                WindowUtils.setGravity(this.getDialog().getWindow(), this.gravity);
            } else {
                WindowUtils.resetDim(this.getDialog().getWindow());
                WindowUtils.setWindowGravity(this.getDialog().getWindow(), this.gravity);
            }
        } catch (Exception ignored) {
        }

        return this;
    }

    public ThemedDialog setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
        try {
            this.getBuilder().setNegativeButton(resId, listener);
        } catch (Exception ignored) {
        }

        return this;
    }

    public ThemedDialog setNeutralButton(int resId, DialogInterface.OnClickListener listener) {
        try {
            this.getBuilder().setNeutralButton(resId, listener);
        } catch (Exception ignored) {
        }

        return this;
    }

    public ThemedDialog setOnCancelListener(DialogInterface.OnCancelListener listener) {
        try {
            this.getBuilder().setOnCancelListener(listener);
        } catch (Exception ignored) {
        }

        return this;
    }

    /**
     * Kept here rather than on the builder because show installs its own dismiss listener, and
     * onDismiss forwards to this one.
     */
    public ThemedDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
        try {
            this.onDismissListener = listener;
        } catch (Exception ignored) {
        }

        return this;
    }

    public ThemedDialog setOnKeyListener(DialogInterface.OnKeyListener listener) {
        try {
            this.getBuilder().setOnKeyListener(listener);
        } catch (Exception ignored) {
        }

        return this;
    }

    public void setLifecycleCallback(ThemedDialog.LifecycleCallback callback) {
        this.lifecycleCallback = callback;
    }

    public ThemedDialog setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
        try {
            this.getBuilder().setPositiveButton(resId, listener);
        } catch (Exception ignored) {
        }

        return this;
    }

    public void onInit(AppCompatActivity activity) {
    }

    /**
     * Applies the theme's color family to the activity only when tintStatusBar is on; requires
     * themeInfo from setTheme.
     */
    public void applyStatusBar(AppCompatActivity activity) {
        try {
            if (this.tintStatusBar) {
                CacheSize cacheSize = CacheSize.fromName(this.themeInfo.name);
                ThemeUtils.applyTheme(activity, cacheSize);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Each null check returns quietly, so it is a no-op before the dialog window exists.
     */
    public void hideDecorView() {
        try {
            if (this.dialog == null) {
                return;
            }

            Window window = this.dialog.getWindow();
            if (window == null) {
                return;
            }

            if (window.getDecorView() == null) {
                return;
            }

            AppUtils.hideView(window.getDecorView());
        } catch (Exception ignored) {
        }
    }

    public void applyBackgroundTo(AppCompatActivity activity, ViewGroup group) {
        applyBackgroundToGroup(activity, group, this.isFullTheme(), this.isTransparent());
    }

    /**
     * First hides the keyboard of the dialog's focused view, then asks every EditText or
     * TextInputEditText under the root view to hide it too.
     */
    public void hideSoftKeyboard(Context context) {
        try {
            // On a thread where checkMainThread(false) fails, such as the auto-dismiss Timer, the
            // first pass is skipped but the second pass still runs.
            if (!ThreadUtil.checkMainThread(false)) {
                return;
            }

            AppUtils.clearCurrentFocus(this.getActivity());
            if (this.getDialog().getCurrentFocus() != null) {
                InputMethodManager imm =
                        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(this.getDialog().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception ignored) {
        }

        // This pass covers fields that are not the dialog's current focus.
        try {
            ArrayList views = new ArrayList();
            AppUtils.collectAllViews(views, this.rootView);

            for (Object obj : views) {
                if (obj instanceof EditText || obj instanceof TextInputEditText) {
                    AppUtils.hideKeyboardForView((View) obj);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public ThemedDialog setWrapContent(boolean flag) {
        this.wrapContent = flag;
        return this;
    }

    public void showDecorView() {
        try {
            if (this.dialog == null) {
                return;
            }

            Window window = this.dialog.getWindow();
            if (window == null) {
                return;
            }

            if (window.getDecorView() == null) {
                return;
            }

            AppUtils.showView(window.getDecorView());
        } catch (Exception ignored) {
        }
    }

    public void setContent() {
        try {
            this.getDialog().setView(this.rootView);
        } catch (Exception ignored) {
        }
    }

    /**
     * ALWAYS_VISIBLE raises the keyboard when the window gets focus; HIDDEN keeps it down.
     */
    public void setSoftInputVisible(boolean flag) {
        if (this.dialog == null) {
            return;
        }

        try {
            if (!ThreadUtil.checkMainThread(false)) {
                return;
            }

            Window window = this.dialog.getWindow();
            if (window == null) {
                return;
            }

            if (flag) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                return;
            }

            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing until build has run. The dialog is created at most once, so calling show again
     * reuses it, pushes it onto the stack again and reinstalls the listeners.
     */
    public void show() {
        try {
            if (!this.built) {
                return;
            }

            // If createDialog already made the dialog, this block and setContent are skipped.
            if (this.dialog == null) {
                this.dialog = this.getBuilder().create();
                this.setContent();
            }

            if (this.removeOnDismiss) {
                pushOpenDialog(this.dialog);
            }

            this.setSoftInputVisible(this.softInputVisible);
            this.dialog.setCancelable(this.cancelable);
            // Applied before show so the window already has the gravity when it appears; onShow
            // sets it again on the attributes.
            this.setGravity(this.gravity);
            // These listeners replace any set on the builder, which is why setOnDismissListener
            // keeps its listener in a field.
            this.dialog.setOnShowListener(dialogInterface -> this.onShow(dialogInterface));
            this.dialog.setOnDismissListener(dialogInterface -> this.onDismiss(dialogInterface));
            this.dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Sizes the ad container to the decor width, then replaces its children with a new ad view
     * followed by the admobTitle image if the layout had one.
     */
    public void refreshAds() {
        try {
            if (this.getDialog() == null) {
                return;
            }

            if (this.bannerAdManager == null) {
                return;
            }

            if (this.adContainer == null) {
                return;
            }

            try {
                Window window = this.getDialog().getWindow();
                if (window != null) {
                    this.adContainer.getLayoutParams().width = window.getDecorView().getWidth();
                }
            } catch (Exception ignored) {
            }

            ImageView imageView = (ImageView) this.adContainer.findViewById(R.id.admobTitle);
            AdView adView = this.bannerAdManager.createAdView(this.adContainer);
            // The title image was looked up first so it survives this clear and is added back
            // after the ad.
            this.adContainer.removeAllViews();
            this.adContainer.addView(adView);
            if (imageView != null) this.adContainer.addView(imageView);
            this.bannerAdManager.onContainerAttached(this.adContainer);
        } catch (Exception ignored) {
        }
    }

    /**
     * Requires themeInfo from create; paints the root view, makes the builder with the theme's
     * dialog style, tints the status bar and registers the dialog with MessageDispatcher. Builder
     * setters called before this have no effect.
     */
    public ThemedDialog build() {
        applyThemeInfo(this.getActivity(), this.rootView, this.themeInfo);

        try {
            this.builder = new AlertDialog.Builder(this.getActivity(), this.themeInfo.dialogTheme);
        } catch (Exception ignored) {
        }

        try {
            this.applyStatusBar(this.getActivity());
        } catch (Exception ignored) {
        }

        // Set even if the builder failed, in which case show's create call throws and is
        // swallowed.
        this.built = true;

        try {
            this.rootView.setSoundEffectsEnabled(false);
        } catch (Exception ignored) {
        }

        // Resets with NONE before init with the dialog type; onDismiss later resets with the
        // dialog type.
        MessageDispatcher.resetLooperIfChanged(ViewMode.NONE);
        MessageDispatcher.init(this.getActivity(), this.dialogType);

        return this;
    }

    /**
     * Full-screen themes set the root's minimum width to the window's visible display frame width;
     * other themes use a fixed dimension resource.
     */
    public void applyWidth() {
        try {
            if (this.fullScreen) {
                Window window = this.dialog.getWindow();
                if (window != null) {
                    Rect outFrame = new Rect();
                    window.getDecorView().getWindowVisibleDisplayFrame(outFrame);
                    this.rootView.setMinimumWidth(outFrame.width());
                }

                AppUtils.applySystemBarState(this.getActivity(), this.rootView);
            } else if (this.dialog.getWindow() != null) {
                int width = AppUtils.getDimensionPixel(this.getActivity(), 2131166185);
                this.rootView.setMinimumWidth(width);
            }
        } catch (Exception ignored) {
        }
    }

    public void releaseAds() {
        try {
            if (this.getDialog() == null) {
                return;
            }

            if (this.adContainer == null) {
                return;
            }

            if (this.bannerAdManager == null) {
                return;
            }

            this.bannerAdManager.showNextContainer(this.rootView.getContext());
        } catch (Exception ignored) {
        }
    }

    /**
     * Creates the dialog without attaching the root view; show then sees a non-null dialog and
     * does not call setContent.
     */
    public ThemedDialog createDialog() {
        try {
            this.dialog = this.getBuilder().create();
        } catch (Exception ignored) {
        }

        return this;
    }

    /**
     * Hides the keyboard before dismissing so the focused field is still attached; the dismiss
     * then triggers onDismiss through the listener set in show.
     */
    public void dismissDialog() {
        try {
            this.hideSoftKeyboard(this.getActivity());
            if (this.dialog != null) {
                this.dialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses the inflated root view's context, so it fails before create has inflated the layout.
     */
    public Context getContext() {
        return this.rootView.getContext();
    }

    public AlertDialog getDialog() {
        return this.dialog;
    }

    public AlertDialog.Builder getBuilder() {
        return this.builder;
    }

    public ThemedDialog.LifecycleCallback getLifecycleCallback() {
        return this.lifecycleCallback;
    }

    public AppCompatActivity getActivity() {
        return this.activity;
    }

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    public ViewGroup getRootView() {
        return this.rootView;
    }

    /**
     * Timer task that holds its dialog and dismisses it when the auto-dismiss delay expires.
     */
    private static class DismissTask extends TimerTask {

        final ThemedDialog owner;

        DismissTask(ThemedDialog owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            // Runs off the main thread, so the keyboard step inside dismissDialog may be partly
            // skipped.
            this.owner.dismissDialog();
        }
    }

    /**
     * Both methods are empty by default, so a subclass overrides only the events it needs; onShown
     * runs during onShow, onDismissed at the end of onDismiss.
     */
    public abstract static class LifecycleCallback {

        public void onDismissed() {
        }

        public void onShown() {
        }
    }
}
