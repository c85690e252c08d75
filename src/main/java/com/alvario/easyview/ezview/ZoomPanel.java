/*
 * Static helpers that show and hide an input panel for typing a page number or a zoom value over
 * the viewer. showPanel reveals the input group in place of the content group, picks page or zoom
 * mode, and installs listeners. These call ZoomPanelListener when Enter brings an in-range value
 * or when the fit switch is toggled. hidePanel restores the seek bars and content group, hides the
 * keyboard and updates the vertical and two-pane panels. The captured input type, the zoom-fit
 * mode and the visibility flag are static, so every panel in the process shares them.
 */
package com.alvario.easyview.ezview;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.Locale;

import app.config.AppUtils;

public abstract class ZoomPanel {
    /**
     * Holds -1 until showPanel first captures the edit field's own input type; showPageInput
     * restores that type after zoom mode has switched the field to decimal entry.
     */
    public static int defaultInputType = -1;
    /**
     * True while the field edits the zoom value, false while it edits a page. It is taken from
     * MyApp, except that it is forced false when no zoom factor is given.
     */
    public static boolean zoomFit = false;
    /**
     * Set by showPanel, cleared by hidePanel and resetPanelState, and read through isPanelVisible.
     */
    private static boolean panelVisible = false;

    /**
     * Shows currentPage in the field, selected so typing replaces it, with totalPages centred as
     * the suffix; any lookup or cast failure is ignored.
     */
    private static void showPageInput(Context context, ViewGroup panelRoot, int currentPage, int totalPages) {
        try {
            EditText inputView = panelRoot.findViewById(R.id.editValue);
            inputView.setInputType(defaultInputType);
            AppUtils.setText(inputView, String.valueOf(currentPage));
            inputView.selectAll();
            TextView suffixView = panelRoot.findViewById(R.id.textSuffix);
            AppUtils.setText(suffixView, String.valueOf(totalPages));
            suffixView.setGravity(Gravity.CENTER);
        } catch (Exception e) {
        }
    }

    /**
     * Zoom mode uses decimal number entry, shows the value with two decimals (1.5 shows as 1.50),
     * and puts a "%" suffix aligned to the start.
     */
    private static void showZoomInput(Context context, ViewGroup panelRoot, float zoomValue) {
        try {
            EditText inputView = panelRoot.findViewById(R.id.editValue);
            inputView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            AppUtils.setText(inputView, String.format(Locale.getDefault(), "%.2f", Float.valueOf(zoomValue)));
            inputView.selectAll();
            TextView suffixView = panelRoot.findViewById(R.id.textSuffix);
            AppUtils.setText(suffixView, "%");
            suffixView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        } catch (Exception e) {
        }
    }

    /**
     * Hides the panel and returns true only when the input group was visible beforehand and the
     * panel root is still visible afterwards; a null root or an exception gives false.
     */
    public static boolean closePanel(Activity activity, ViewGroup panelRoot) {
        if (panelRoot == null) {
            return false;
        }
        try {
            ViewGroup inputGroup = panelRoot.findViewById(R.id.groupZoomInput);
            boolean wasVisible = AppUtils.isVisible(inputGroup);
            hidePanel(activity, panelRoot);
            if (!AppUtils.isVisible(panelRoot)) {
                return false;
            }
            return wasVisible;
        } catch (Exception e) {
            return false;
        }
    }

    private static ViewGroup findContentGroup(ViewGroup panelRoot) {
        if (panelRoot == null) {
            return null;
        }
        return (ViewGroup) panelRoot.findViewById(R.id.groupContent);
    }

    /**
     * updateSeekBars runs first and also reshows the content group, before the input group and
     * keyboard are hidden. Focus is cleared and the flag reset even when panelRoot is null or a
     * step throws.
     */
    public static void hidePanel(Activity activity, ViewGroup panelRoot) {
        if (panelRoot != null) {
            try {
                ViewGroup inputGroup = panelRoot.findViewById(R.id.groupZoomInput);
                updateSeekBars(panelRoot);
                AppUtils.hideTargetView(inputGroup);
                AppUtils.hideKeyboardForView(panelRoot.findViewById(R.id.editValue));
                View headerView = panelRoot.findViewById(R.id.panelVertical);
                View twoPaneView = panelRoot.findViewById(R.id.panelTwoPane);
                MyApp.instance.updateVerticalPanel(activity, null, headerView, true);
                MyApp.instance.updateTwoPanePanel(activity, null, twoPaneView, false);
            } catch (Exception e) {
            }
        }
        AppUtils.clearCurrentFocus(activity);
        panelVisible = false;
    }

    private static void hideContentGroup(ViewGroup panelRoot) {
        if (panelRoot == null) {
            return;
        }
        try {
            AppUtils.hideTargetView(findContentGroup(panelRoot));
        } catch (Exception e) {
        }
    }

    public static boolean isPanelVisible() {
        return panelVisible;
    }

    /**
     * The switch state is stored in MyApp and read back, so zoomFit follows whatever MyApp keeps.
     * The field is redrawn in the new mode before the listener is told.
     */
    private static void onFitSwitchClicked(SwitchCompat fitSwitch, Activity activity, ViewGroup panelRoot, float zoomFactor, int currentPage, int totalPages, ZoomPanelListener listener, View view) {
        try {
            MyApp.instance.setZoomFit(fitSwitch.isChecked());
            zoomFit = MyApp.instance.isZoomFit();
            showInputFor(activity, panelRoot, zoomFactor, currentPage, totalPages, zoomFit);
            if (listener != null) {
                listener.onFitChanged(zoomFit);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handles only Enter, and only when a listener is present. Zoom mode accepts 0 to 100
     * inclusive. Page mode subtracts 1, so with 10 pages typing 5 selects index 4, while 0 or 11
     * is refused. A refused or unparsable value returns false, leaving the panel open and the key
     * unconsumed.
     */
    private static boolean onInputKeyPressed(ZoomPanelListener listener, float zoomFactor, EditText inputView, Activity activity, ViewGroup panelRoot, int totalPages, int currentPage, View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER && listener != null) {
            try {
                if (zoomFit) {
                    float zoomValue = Float.parseFloat(inputView.getText().toString());
                    if (zoomValue >= 0.0f && zoomValue <= 100.0f) {
                        hidePanel(activity, panelRoot);
                        listener.onZoomChanged(zoomValue);
                        return true;
                    }
                } else {
                    int value = Integer.parseInt(inputView.getText().toString()) - 1;
                    if (value >= 0 && value < totalPages) {
                        hidePanel(activity, panelRoot);
                        listener.onPageSelected(value);
                        return true;
                    }
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    public static void resetPanelState() {
        panelVisible = false;
    }

    /**
     * Arguments are forwarded by position: the fourth reaches showPageInput as its current page
     * and the fifth as its total, matching the order the callers use.
     */
    private static void showInputFor(Context context, ViewGroup panelRoot, float zoomFactor, int totalPages, int currentPage, boolean fitMode) {
        if (fitMode) {
            showZoomInput(context, panelRoot, zoomFactor);
        } else {
            showPageInput(context, panelRoot, totalPages, currentPage);
        }
    }

    /**
     * With isPageMode false, this only hides the panel. A negative zoomFactor means there is no
     * zoom entry: the fit switch is hidden and page mode is forced. The listeners capture
     * zoomFactor and both page values as given here, so a later change needs another showPanel
     * call.
     */
    public static void showPanel(Activity activity, ViewGroup panelRoot, float zoomFactor, int currentPage, int totalPages, boolean isPageMode, ZoomPanelListener listener) {
        try {
            if (!isPageMode) {
                hidePanel(activity, panelRoot);
                return;
            }
            panelVisible = true;
            ViewGroup inputGroup = panelRoot.findViewById(R.id.groupZoomInput);
            hideContentGroup(panelRoot);
            AppUtils.showTargetView(inputGroup);
            inputGroup.requestFocus();
            EditText inputView = inputGroup.findViewById(R.id.editValue);
            // Captured once, on the first show, before zoom mode can change the type.
            if (defaultInputType < 0 && inputView != null) {
                defaultInputType = inputView.getInputType();
            }
            if (zoomFactor < 0.0f) {
                SwitchCompat fitSwitch = inputGroup.findViewById(R.id.switchZoomFit);
                AppUtils.hideTargetView(fitSwitch);
                zoomFit = false;
                showInputFor(activity, inputGroup, zoomFactor, currentPage, totalPages, false);
            } else {
                zoomFit = MyApp.instance.isZoomFit();
                showInputFor(activity, inputGroup, zoomFactor, currentPage, totalPages, zoomFit);
                SwitchCompat fitSwitch2 = inputGroup.findViewById(R.id.switchZoomFit);
                if (fitSwitch2 != null) {
                    fitSwitch2.setChecked(MyApp.instance.isZoomFit());
                    fitSwitch2.setOnClickListener((View view) -> onFitSwitchClicked(fitSwitch2, activity, inputGroup, zoomFactor, currentPage, totalPages, listener, view));
                }
            }
            // Focus, selection and the soft keyboard go to the field so a value can be typed
            // straight away.
            if (inputView != null) {
                inputView.setSelectAllOnFocus(true);
                inputView.setShowSoftInputOnFocus(true);
                inputView.setOnKeyListener((View view, int keyCode, KeyEvent event) -> onInputKeyPressed(listener, zoomFactor, inputView, activity, panelRoot, totalPages, currentPage, view, keyCode, event));
                inputView.requestFocus();
                inputView.selectAll();
                AppUtils.showKeyboard(activity, inputView);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Phone layouts show the page seek bar and hide the zoom bar; other layouts show the zoom bar
     * and pass the page bar to toggleInvisible. The content group is shown afterwards in both
     * cases.
     */
    public static void updateSeekBars(ViewGroup panelRoot) {
        if (panelRoot == null) {
            return;
        }
        try {
            AppCompatSeekBar pageSeekBar = panelRoot.findViewById(R.id.seekPage);
            AppCompatSeekBar zoomSeekBar = panelRoot.findViewById(R.id.seekZoom);
            if (AppUtils.isPhoneLayout(panelRoot.getContext())) {
                AppUtils.hideTargetView(zoomSeekBar);
                AppUtils.showTargetView(pageSeekBar);
            } else {
                AppUtils.showTargetView(zoomSeekBar);
                AppUtils.toggleInvisible(pageSeekBar, false);
            }
            AppUtils.showTargetView(findContentGroup(panelRoot));
        } catch (Exception e) {
        }
    }

    /**
     * onFitChanged receives the new fit mode, onPageSelected a zero-based page index, and
     * onZoomChanged the typed value between 0 and 100.
     */
    public interface ZoomPanelListener {
        void onFitChanged(boolean z);

        void onPageSelected(int i);

        void onZoomChanged(float f);
    }
}
