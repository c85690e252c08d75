/*
 * Full-screen dialog that tunes four touch-zone values (horizontal and vertical centre and ratio)
 * against a line preview. Each seek bar maps its progress to a value in steps of ten, saves it to
 * the settings at once and updates the preview. loadValues does the reverse mapping to position
 * the bars from stored values, and the reset link restores the defaults and reloads. When shown,
 * the dialog is stretched to the visible display frame; on dismissal the settings are saved once
 * more before the DismissListener is told.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;

import app.config.AppUtils;
import app.theme.ThemeStyle;
import app.viewer.ThemeUtils;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.ezlib.component.TEzLineView;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;

public class LineSettingsDialog extends BaseDialog2 {

    /**
     * Optional hook; the default does nothing.
     */
    public static abstract class DismissListener {
        public void onDismissed(LineSettingsDialog dialog) {
            // Do nothing
        }
    }
    private static final ThemeStyle theme = ThemeStyle.AUTO_FULL;

    private final TEzLineView lineView;
    private final AppCompatSeekBar horzCenterBar;
    private final AppCompatSeekBar horzRatioBar;
    private final VerticalSeekBar vertCenterBar;
    private final VerticalSeekBar vertRatioBar;
    private final DismissListener listener;
    public LineSettingsDialog(AppCompatActivity activity, DismissListener listener) {
        super(activity, R.layout.dialog_line_settings, R.id.dialogMainLayout, theme, true, false);
        this.listener = listener;
        lineView        = getRootView().findViewById(R.id.lineView);
        horzCenterBar   = getRootView().findViewById(R.id.horzCenterBar);
        horzRatioBar    = getRootView().findViewById(R.id.horzRatioBar);
        vertCenterBar   = getRootView().findViewById(R.id.vertCenterBar);
        vertRatioBar    = getRootView().findViewById(R.id.vertRatioBar);

        ViewGroup dialogRootLayout = getRootView().findViewById(R.id.dialogRootLayout);
        // The root background comes from the colour string in the current theme colours.
        int selectedColor = Color.parseColor(ThemeUtils.themeColors.backgroundColor);
        AppUtils.setBackgroundColorValue(dialogRootLayout, selectedColor);

        // horzCenterBar Event handler
        horzCenterBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar slider, int progress, boolean fromUser) {
                // Only user drags are handled; setProgress calls from loadValues also arrive here,
                // with fromUser false, so reloading does not save again or redraw twice.
                if (fromUser) {
                    // Progress p becomes (p + 1) * 10, so progress 0 gives 10 and progress 2 gives
                    // 30; this mapping never yields 0.
                    int value = (progress + 1) * 10;
                    MyApp.settings.setTouchSizeCenter(value);
                    // Saved on every change, so a single drag writes the settings once per
                    // progress step.
                    MyApp.settings.save(activity);
                    getLineView().setHorz_Center(value);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar slider) {}
            @Override
            public void onStopTrackingTouch(SeekBar slider) {}
        });

        // horzRatioBar Event handler
        horzRatioBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar slider, int progress, boolean fromUser) {
                if (fromUser) {
                    // Same (p + 1) * 10 mapping as the centre bar; progress 4 gives the default
                    // ratio of 50.
                    int value = (progress + 1) * 10;
                    MyApp.settings.setTouchSizeHorzRatio(value);
                    MyApp.settings.save(activity);
                    getLineView().setHorz_Ratio(value);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar slider) {}
            @Override
            public void onStopTrackingTouch(SeekBar slider) {}
        });

        // vertCenterBar Event handler
        vertCenterBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar slider, int progress, boolean fromUser) {
                if (fromUser) {
                    // The vertical bars use the same mapping and save at once; progress 2 gives
                    // the default centre of 30.
                    int value = (progress + 1) * 10;
                    MyApp.settings.setTouchSizeVertCenter(value);
                    MyApp.settings.save(activity);
                    getLineView().setVert_Center(value);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar slider) {}
            @Override
            public void onStopTrackingTouch(SeekBar slider) {}
        });

        // vertRatioBar Event handler
        vertRatioBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar slider, int progress, boolean fromUser) {
                if (fromUser) {
                    int value = (progress + 1) * 10;
                    MyApp.settings.setTouchSizeVertRatio(value);
                    MyApp.settings.save(activity);
                    getLineView().setVert_Ratio(value);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar slider) {}
            @Override
            public void onStopTrackingTouch(SeekBar slider) {}
        });

        // Runs after the listeners are attached, so its setProgress calls reach them with fromUser
        // false and cause no saves.
        loadValues(activity);

        // Close button
        ImageButton closeButton = getRootView().findViewById(R.id.btn_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(v -> onCloseClick(v));
        }
        View reset = getRootView().findViewById(R.id.resetTextView);
        if (reset != null) {
            reset.setOnClickListener(v -> resetDefaults(activity, v));
        }

        // The dialog is built and its content set before getAlertDialog is used below for the show
        // listener.
        buildDialog();
        setContentView();

        // This listener only handles the light-theme background; the size stretch happens in the
        // callback's onShown.
        getAlertDialog().setOnShowListener(di -> onDialogShown(activity, di));

        setCallback(new ThemedDialog.LifecycleCallback() {

            // Saves again on dismissal, although each drag already saved, then notifies the
            // listener before the base dismissal logic runs.
            @Override
            public void onDismissed() {
                try {
                    MyApp.settings.save(activity);
                    if (getListener() != null)
                        getListener().onDismissed(LineSettingsDialog.this);
                } catch (Exception e) {}
                super.onDismissed();
            }

            @Override
            public void onShown() {
                // Sets the minimum size of the root and content layouts to the window's visible
                // display frame, so the dialog covers the usable screen whatever its layout asks
                // for.
                try {
                    Window window = getAlertDialog().getWindow();
                    if (window != null) {
                        Rect mainRect = new Rect();
                        window.getDecorView().getWindowVisibleDisplayFrame(mainRect);
                        getRootView().setMinimumWidth(mainRect.width());
                        getRootView().setMinimumHeight(mainRect.height());
                        ViewGroup dialogContentLayout = getRootView().findViewById(R.id.dialogContentLayout);
                        if (dialogContentLayout != null) {
                            dialogContentLayout.setMinimumWidth(mainRect.width());
                            dialogContentLayout.setMinimumHeight(mainRect.height());
                        }


                    }
                } catch (Exception e) {}
            }
        });

    }

    private TEzLineView getLineView() {
        return lineView;
    }

    private DismissListener getListener() {
        return listener;
    }

    /**
     * Defaults are 30 for both centres and 50 for both ratios; loadValues then moves the bars to
     * progress 2 and 4 and redraws the preview.
     */
    private void resetDefaults(AppCompatActivity activity, View v) {
        try {
            MyApp.settings.setTouchSizeCenter(30); MyApp.settings.setTouchSizeHorzRatio(50);
            MyApp.settings.setTouchSizeVertCenter(30); MyApp.settings.setTouchSizeVertRatio(50);
            MyApp.settings.save(activity);
            loadValues(activity);
        } catch (Exception e) {}
    }

    /**
     * Only in the light theme: the dialog background is applied to the root of the window's decor
     * view once the dialog is shown.
     */
    private void onDialogShown(AppCompatActivity activity, DialogInterface di) {
        if (MyApp.settings.isLightTheme(activity)) {
            try {
                Window window = getAlertDialog().getWindow();
                ViewGroup rootView = (ViewGroup) window.getDecorView().getRootView();
                applyBackgroundTo(activity, rootView);
            } catch (Exception e) {}
        }
    }

    /**
     * Pushes the stored values to the preview, then inverts the bar mapping as value / 10 - 1,
     * clamped to 0..max. For example, 50 gives 4 and 5 gives -1, which clamps to 0. A value that
     * is not a multiple of ten lands on the step below it: 35 gives progress 2, which maps back to
     * 30.
     */
    private void loadValues(Context context) {
        try {
            getLineView().setHorz_Center(MyApp.settings.getTouchHorzCenter());
            getLineView().setHorz_Ratio(MyApp.settings.getTouchHorzRatio());
            getLineView().setVert_Center(MyApp.settings.getTouchVertCenter());
            getLineView().setVert_Ratio(MyApp.settings.getTouchVertRatio());

            //  Update horzCenterBar
            int first = (MyApp.settings.getTouchHorzCenter() / 10) - 1;
            if (first < 0) first = 0;
            if (first > horzCenterBar.getMax()) first =  horzCenterBar.getMax();
            horzCenterBar.setProgress(first);

            //  Update horzRatioBar
            int second = (MyApp.settings.getTouchHorzRatio() / 10) - 1;
            if (second < 0) second = 0;
            if (second > horzRatioBar.getMax()) second =  horzRatioBar.getMax();
            horzRatioBar.setProgress(second);

            //  Update vertCenterBar
            int third = (MyApp.settings.getTouchVertCenter() / 10) - 1;
            if (third < 0) third = 0;
            if (third > vertCenterBar.getMax()) third =  vertCenterBar.getMax();
            vertCenterBar.setProgress(third);

            //  Update vertRatioBar
            int fourth = (MyApp.settings.getTouchVertRatio() / 10) - 1;
            if (fourth < 0) fourth = 0;
            if (fourth > vertRatioBar.getMax()) fourth =  vertRatioBar.getMax();
            vertRatioBar.setProgress(fourth);

        } catch (Exception e) {}
    }

    private void onCloseClick(View view) {
        close();
    }
}
