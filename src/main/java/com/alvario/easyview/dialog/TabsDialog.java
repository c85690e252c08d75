/*
 * Bottom sheet holding a settings pager and a tab selector with two views, where the settings view
 * starts selected. The same deferred tab selection with -1 is requested at construction and again
 * when the sheet reports it is shown. The pager loads its settings only after the first request.
 */
package com.alvario.easyview.dialog;

import app.settings.SettingsPager;

import androidx.appcompat.app.AppCompatActivity;

import app.viewer.TabSelector;

import com.alvario.easyview.R;

public class TabsDialog extends BottomSheetDialog {
    public TabsDialog(AppCompatActivity activity, boolean useMenu, SettingsPager.Listener callback) {
        super(activity, R.layout.rootview_ad, true);
        final SettingsPager settingsPager = new SettingsPager(activity, useMenu, contentView, callback);
        setupSheet(activity);
        final TabSelector selector = new TabSelector();
        selector.attachTabLayout(contentView.findViewById(R.id.tabLayout));
        selector.addAndSelect(contentView.findViewById(R.id.layoutSettings), true);
        selector.addView(contentView.findViewById(R.id.layoutFrame));
        setDialogListener(new BaseDialog.DialogListener() {
            @Override
            public void onShown() {
                try {
                    selector.selectTabDeferred(activity, -1);
                } catch (Exception e) {}
            }
        });
        // Both calls share one try, so if the selection throws, the pager is not loaded.
        try {
            selector.selectTabDeferred(activity, -1);
            settingsPager.load(activity);
        } catch (Exception e) {}
    }
}
