/*
 * Bottom sheet that hosts a SettingsPanel2 built on its content view. The panel is refreshed once
 * at construction and again each time the sheet is shown, and any exception from a refresh is
 * ignored.
 */
package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.settings.SettingsPanel2;

public class TaskDialog extends BottomSheetDialog {
    public TaskDialog(final AppCompatActivity activity, boolean useStatusBarStyle, SettingsPanel2.Listener listener) {
        super(activity, R.layout.cus_bot_sheet_task, true);

        // The panel is built on contentView before setupSheet runs and before the listener is set.
        final SettingsPanel2 panel = new SettingsPanel2(activity, useStatusBarStyle, contentView, listener);

        setupSheet(activity);
        setDialogListener(new BaseDialog.DialogListener() {

            @Override
            public void onShown() {
                try {
                    panel.refresh(activity);
                } catch (Exception ignored) {
                }
            }

        });

        try {
            panel.refresh(activity);
        } catch (Exception ignored) {
        }

    }
}
