/*
 * Shows a full-screen, non-cancelable panel over the activity that is tinted for light or dark
 * mode and keeps the screen on. The constructor takes the theme from config, tints the icons,
 * wires the close and theme buttons and builds the dialog. On each show the panel is sized to the
 * visible display frame, tint and theme are applied again, the caller's callback runs and a Timer
 * starts renewing keep-screen-on and the activity timestamp. Dismissal reports to the callback and
 * stops the timer.
 */
package com.alvario.easyview.dialog;

import app.settings.ViewAlphaHelper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.theme.ThemeStyle;
import app.viewer.FeatureGate;
import app.viewer.SystemBarUtils;
import download.ThreadUtil;
import app.config.AppUtils;

public class ThemeDialog4 extends BaseDialog2 {
    
    private static final ThemeStyle THEME = ThemeStyle.DARK_FULL;
    
    private int color;
    private final View contentView;

    private Theme theme = Theme.GRAY;
    private String backgroundColor = "#FF000000";
    /**
     * Non-null only between a show and the next dismissal.
     */
    private Timer refreshTimer = null;
    
    /**
     * Color.parseColor runs before showWithColor's try block, so a malformed string throws to the
     * caller.
     */
    public static void showWithColorHex(final AppCompatActivity activity, final String color, final ThemeCallback callback){
        showWithColor(activity, Color.parseColor(color), callback);
    }

    public static void showWithColor(final AppCompatActivity activity, final int color, final ThemeCallback callback){
        // When FeatureGate refuses access, nothing is built or shown.
        if (!FeatureGate.ensureAccess(activity)) return;
        try{
            ThemeDialog4 alert = new ThemeDialog4(activity, color, callback);
            alert.show();
        }
        catch (Exception ignored){}
    }
    
    public ThemeDialog4(final AppCompatActivity activity, final int color, final ThemeCallback callback)
    {
        super(activity, R.layout.vw_screen, 0, THEME, true,false);
        this.color = color;

        contentView =  getRootView().findViewById(R.id.main_layout);

        if (MyApp.config.isDarkTheme()) theme = Theme.BLACK;
        else theme = Theme.GRAY;


        // resolveDecorView falls back to the root view if the window's decor cannot be reached, so
        // the tint is applied again in onShown.
        applyTint(activity, color);
        AppUtils.setKeepScreenOn(activity, contentView, true, false);
        AppUtils.setKeepScreenOn(activity, getRootView(), true, false);
        MyApp.config.touchLastActivity();

        // set localization
        View closeButton = getRootView().findViewById(R.id.screen_btn_close);
        if (closeButton != null){
            AppUtils.setTooltipFromResource(closeButton, R.string.app_close_advance_view);
            closeButton.setOnClickListener(this::onCloseClick);
        }

        View themeButton = getRootView().findViewById(R.id.screen_btn_theme);
        if (themeButton != null){
            AppUtils.setTooltipFromResource(themeButton, R.string.app_adv_theme);
            themeButton.setOnClickListener(v-> { showThemePicker(activity, v);});
        }

        this.buildDialog();
        // Wrap content is turned off and cancel is disabled; the close button is wired to close().
        this.getDialog().setWrapContent(false).setCancelable(false);

        this.getDialog().setLifecycleCallback(new ThemedDialog.LifecycleCallback() {

            @Override
            public void onShown()
            {
                super.onShown();

                try{
                    Rect displayRectangle = new Rect();
                    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

                    // The minimum size is set to the activity's visible frame, so the unwrapped
                    // panel covers that area.
                    getRootView().setMinimumWidth(displayRectangle.width());
                    getRootView().setMinimumHeight(displayRectangle.height());

                    applyTint(activity, color);
                    applyTheme(theme);
                }
                catch (Exception ignored){}

                try{if (callback != null) callback.onShown(); } catch (Exception ignored){}

                // start refresh
                scheduleRefresh(activity);
            }

            @Override
            public void onDismissed(){
                super.onDismissed();
                try{if (callback != null) callback.onDismissed(); } catch (Exception ignored){}
                cancelRefresh();
            }
        });

        this.setContentView();
    }

    /**
     * Picks the background value and icon drawable from isLightMode, then gives every ImageView
     * leaf of the decor that drawable and an alpha. The alpha starts as ViewAlphaHelper's fraction
     * raised to at least 0.7. It then becomes 0.40 in dark mode with BLACK and 1 in light mode.
     * Example: a fraction of 0.5 gives 0.7 for GRAY in dark mode and 0.40 for BLACK.
     */
    private void applyTint(Context context, int backColor){
        try{
            // set default background color
            backgroundColor = "#FF000000";

            // whether the dialog uses the light theme
            boolean lightMode = isLightMode();
            int iconId = R.drawable.vw_screen_close;

            // set background color and choose appropriate icons
            if (lightMode) {
                backgroundColor = "#FFFFFFFF";
                iconId = R.drawable.vw_screen_close_white;
            }

            // background of the decor
            View decorView = resolveDecorView();
            AppUtils.setBackgroundColorValue(decorView, Color.parseColor(backgroundColor));



            // icons get the chosen drawable and alpha
            List<View> items = new ArrayList<>();
            // The cast throws if the resolved view is not a ViewGroup; the catch then leaves only
            // the background changed.
            AppUtils.collectLeafViews((ViewGroup) decorView, items);
            float alphaLevel = ViewAlphaHelper.getAlphaFraction();
            if (alphaLevel < .7f){
                alphaLevel = .7f;
            }

            if (!lightMode && theme == Theme.BLACK){
                alphaLevel = .40f;
            }
            else if (lightMode){
                alphaLevel = 1f;
            }

            for (View item : items){

                if (item instanceof ImageView) {

                    AppUtils.setBackgroundResTagged(item, iconId);
                    SystemBarUtils.applyTintAndAlpha((ImageView) item, lightMode, alphaLevel);

                }

            }
        }
        catch (Exception ignored){}
    }


    /**
     * Returns early when no timer exists and clears the field after cancelling, so repeated calls
     * do nothing.
     */
    private void cancelRefresh(){
        if (refreshTimer == null) return;
        try{
            refreshTimer.cancel();

        }
        catch (Exception ignored){}
        refreshTimer = null;
    }

    /**
     * The Timer first fires after 5 s, then every 10 s, on its own thread. Each tick posts to the
     * UI thread to renew keep-screen-on on both views and update the last-activity time.
     */
    private void scheduleRefresh(final AppCompatActivity activity){
        // start background screen refresh
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            final private void refreshViews(AppCompatActivity activity){
                try{
                    AppUtils.setKeepScreenOn(activity, ThemeDialog4.this.contentView, true, false);
                    AppUtils.setKeepScreenOn(activity, ThemeDialog4.this.getRootView(), true,false);
                    MyApp.config.touchLastActivity();
                }
                catch (Exception ignored){}
            }

            @Override
            public void run() {

                try {
                    ThreadUtil.runOnUi(activity, () -> this.refreshViews(activity));
                }
                catch (Exception ignored){}
            }

        }, 5000, 10000);
    }

    /**
     * Returns the decor view of the alert dialog's window, or the root view if getting it throws.
     */
    private View resolveDecorView(){
        try{
            View decorView = getAlertDialog().getWindow().getDecorView();
            return decorView;
        }
        catch (Exception ignored) {}

        return getRootView();
    }

    private void showThemePicker(AppCompatActivity activity, View v){
        try {
            SystemBarUtils.showListDialog(v, R.array.theme_names_ui, -1, new ThemeChoiceListener(this, activity));
        } catch (Exception ignored){}
    }


    /**
     * The value is the ordinal, so the order of the constants fixes the list indexes: 0 is GRAY, 1
     * is BLACK, and any other index maps to GRAY.
     */
    enum Theme {
        GRAY, BLACK;

        public int getValue() {
            return this.ordinal();
        }

        public static Theme fromValue(int value) {
            for (Theme style : Theme.values()) {
                if (value == style.getValue()) {
                    return style;
                }
            }
            return GRAY;
        }
    }

    /**
     * Clears the window's dim-behind and sets the decor alpha to 1 for BLACK and 0.7 otherwise. It
     * returns early when there is no window or decor view.
     */
    void applyTheme(Theme style) {
        try{
            final Window window = getAlertDialog().getWindow();
            if (window == null) return;

            final View decorView = resolveDecorView();
            if (decorView == null) return;

            // remove default dimmed background
            WindowUtils.clearDimBehind(window);

            decorView.setAlpha(style == Theme.BLACK ? 1f : 0.7f);
        }
        catch (Exception ignored) {}
    }

    /**
     * The dialog wraps each call in a try, so exceptions from these methods are swallowed.
     */
    public abstract static class ThemeCallback{
        public abstract void onDismissed();
        public abstract void onShown();
    }

    private void onCloseClick(View view){
        close();
    }

}
