package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.settings.SettingsPage2;

public class ActionDialog extends BottomSheetDialog {
    public ActionDialog(AppCompatActivity activity, boolean hasPorpagation, SettingsPage2.SettingsListener listener) {
        super(activity, R.layout.dialog_settings, true);
        mode = 20;
        SettingsPage2 page = new SettingsPage2(activity, hasPorpagation, contentView, listener);
        setupSheet(activity);
        // The page is shown once right away and again each time the sheet reports onShown.
        // Failures in either call are ignored.
        setDialogListener(new BaseDialog.DialogListener() {
            @Override public void onShown() {
                try {
                    page.show(activity);
                } catch (Exception e) { }
            }
        });
        try {
            page.show(activity);
        } catch (Exception e) { }
    }
}
