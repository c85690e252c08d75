/*
 * Shows viewer settings in a bottom sheet with tabs over a ViewerSettingsPanel2. A TabSelector
 * ties the TabLayout to the form and scroller views and selects the form at setup. Both the
 * constructor and each show call selectTabDeferred with -1. The constructor then applies the
 * panel's visibility rules.
 */
package com.alvario.easyview.dialog;

import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;
import com.google.android.material.tabs.TabLayout;

import app.viewer.TabSelector;
import app.settings.ViewerSettingsPanel2;

public class TabbedSettingsDialog extends BottomSheetDialog {
    public TabbedSettingsDialog(AppCompatActivity activity, boolean fromRecord, ViewerSettingsPanel2.SettingsListener listener) {
        super(activity, R.layout.zz_settings_viewer2, true);

        ViewerSettingsPanel2 panel = new ViewerSettingsPanel2(activity, fromRecord, contentView, listener);
        setupSheet(activity);

        TabSelector tabSelector = new TabSelector();
        tabSelector.attachTabLayout((TabLayout) contentView.findViewById(R.id.zz_settings_viewer_tabs));
        // The form is added with selection on, and the scroller is added after it without being
        // selected.
        tabSelector.addAndSelect((ViewGroup) contentView.findViewById(R.id.zz_settings_viewer_scrollform), true);
        tabSelector.addView((ViewGroup) contentView.findViewById(R.id.zz_settings_viewer_scroller));

        setDialogListener(new BaseDialog.DialogListener() {
            @Override
            public void onShown() {
                try {
                    tabSelector.selectTabDeferred(activity, -1);
                } catch (Exception ignored) {
                }
            }
        });

        // Both calls share one try, so if the deferred tab selection throws, the visibility rules
        // are never applied.
        try {
            tabSelector.selectTabDeferred(activity, -1);
            panel.applyVisibility(activity);
        } catch (Exception ignored) {
        }
    }
}
