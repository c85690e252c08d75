package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.dialog.Updater;

public class UpdateDialog extends BottomSheetDialog {
    public UpdateDialog(final AppCompatActivity activity, boolean cancelable, Updater.UpdateListener listener) {
        super(activity, 2131493008, true);
        // refresh runs once now and again on every onShown, so the content is rebuilt each time
        // the sheet appears. Failures in either call are ignored.
        final Updater updater = new Updater(activity, cancelable, contentView, listener);
        this.setupSheet(activity);
        this.setDialogListener(new DialogListener() {
            @Override
            public void onShown() {
                try {
                    updater.refresh(activity);
                } catch (Exception ex) {
                }
            }
        });
        try {
            updater.refresh(activity);
        } catch (Exception ex1) {
        }
    }


}
