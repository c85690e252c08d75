/*
 * Shows a full-screen translucent overlay with a TEzLineView drawn from the saved vertical and
 * horizontal touch ratios and centers. Tapping the line view or the close button closes the
 * overlay. The info button opens a LineSettingsDialog and, when that dialog is dismissed, reloads
 * the four values into the line view; the checkbox saves whether the touch area is shown. When
 * shown, the window is undimmed, filled, drawn at 0.7 alpha and sized to the activity's visible
 * frame, and the optional onShown runnable runs last.
 */
package com.alvario.easyview.dialog;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;

import app.theme.ThemeStyle;
import app.config.AppUtils;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.ezlib.component.TEzLineView;

public class LineSettingDialog extends BaseDialog2 {

    public LineSettingDialog(final AppCompatActivity activity, final Runnable onShown) {
        super(activity, R.layout.dlg_linesettings, 0, ThemeStyle.DARK_FULL, true, false);
        View v;
        v = getRootView().findViewById(R.id.file_manager_close);
        if (v != null) {
            AppUtils.setTooltipFromResource(v, R.string.close);
            v.setOnClickListener(new View.OnClickListener() { public void onClick(View vv) { onCloseClick(vv); } });
        }
        final TEzLineView lineView = getRootView().findViewById(R.id.settinglist_scrollset_infobox);
        if (lineView != null) {
            lineView.setOnClickListener(new View.OnClickListener() { public void onClick(View vv) { onLineClick(vv); } });
            lineView.setLineColor(AppUtils.getColor(activity, R.color.linesettings_line_color));
            // The four values are loaded here, again in onShown, and again after the nested
            // settings dialog closes, so the view reflects any change made in between.
            lineView.setVert_Ratio(MyApp.prefs.getTouchVertRatio());
            lineView.setVert_Center(MyApp.prefs.getTouchVertCenter());
            lineView.setHorz_Ratio(MyApp.prefs.getTouchHorzRatio());
            lineView.setHorz_Center(MyApp.prefs.getTouchHorzCenter());
        }
        v = getRootView().findViewById(R.id.infobox);
        if (v != null) {
            AppUtils.setTooltipFromResource(v, R.string.ezview_linesettings_icon_title);
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View vv) {
                    try {
                        LineSettingsDialog cfd = new LineSettingsDialog(activity, new LineSettingsDialog.DismissListener() {
                            @Override
                            public void onDismissed(LineSettingsDialog d) {
                                // Base handling runs first, then the view is refreshed from
                                // preferences the nested dialog may have changed.
                                super.onDismissed(d);
                                try {
                                    if (lineView != null) {
                                        lineView.setVert_Ratio(MyApp.prefs.getTouchVertRatio());
                                        lineView.setVert_Center(MyApp.prefs.getTouchVertCenter());
                                        lineView.setHorz_Ratio(MyApp.prefs.getTouchHorzRatio());
                                        lineView.setHorz_Center(MyApp.prefs.getTouchHorzCenter());
                                    }
                                } catch (Exception ignored) { }
                            }
                        });
                        cfd.show();
                    } catch (Exception ignored) { }
                } });
        }
        AppCompatCheckBox chk = getRootView().findViewById(R.id.pref_header_colorface);
        if (chk != null) {
            chk.setChecked(MyApp.prefs.isTouchAreaShow());
            AppUtils.setTooltipFromResource(chk, R.string.ezview_linesettings_showguidetext);
            chk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vv) {
                    onCheckChanged(chk, activity, vv);
                }
            });
        }
        buildDialog();
        getDialog().setLifecycleCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onDismissed() {
                super.onDismissed();
            }
            @Override
            public void onShown() {
                super.onShown();
                try {
                    Window w = getAlertDialog().getWindow();
                    // Dim 0 and fill gravity make the overlay cover the screen without darkening
                    // it; alpha 0.7 lets the content underneath show through.
                    WindowUtils.applyDimAndGravity(w, 0.0f, Gravity.FILL);
                    w.getDecorView().setAlpha(0.7f);
                    Rect rect = new Rect();
                    // Sizes come from the activity's window, not the dialog's; a 1080 by 2000
                    // frame sets both the root and the line view to at least 1080 by 2000.
                    Window window = activity.getWindow();
                    View dv = window.getDecorView();
                    dv.getWindowVisibleDisplayFrame(rect);
                    getRootView().setMinimumWidth(rect.width());
                    getRootView().setMinimumHeight(rect.height());
                    if (lineView != null) {
                        lineView.setMinimumWidth(rect.width());
                        lineView.setMinimumHeight(rect.height());
                        lineView.setVert_Ratio(MyApp.prefs.getTouchVertRatio());
                        lineView.setVert_Center(MyApp.prefs.getTouchVertCenter());
                        lineView.setHorz_Ratio(MyApp.prefs.getTouchHorzRatio());
                        lineView.setHorz_Center(MyApp.prefs.getTouchHorzCenter());
                    }
                    // Any exception in the earlier steps skips this call.
                    if (onShown != null) {
                        onShown.run();
                    }
                } catch (Exception ignored) { }
            }
        });
        setContentView();
    }

    /**
     * Tapping anywhere on the line view closes the overlay.
     */
    private void onLineClick(View v) {
        close();
    }

    /**
     * The checkbox has already toggled when its click listener runs, so isChecked is the new
     * state, and it is saved at once.
     */
    private static void onCheckChanged(AppCompatCheckBox chk, AppCompatActivity activity, View v) {
        try {
            MyApp.prefs.setTouchAreaShow(chk.isChecked());
            MyApp.prefs.saveSettings(activity);
        } catch (Exception ignored) { }
    }

    private void onCloseClick(View v) {
        close();
    }

}
