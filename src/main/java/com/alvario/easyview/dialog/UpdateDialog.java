/*
 * Shows a BackgroundPanel inside a bottom sheet built from a fixed layout, and refreshes the panel
 * once during construction and again each time the sheet is shown; any refresh error is ignored.
 */
package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import settings.BackgroundPanel;

public class UpdateDialog extends BottomSheetDialog {
    public UpdateDialog(final AppCompatActivity activity, boolean cancelable, BackgroundPanel.ChangeListener listener) {
        super(activity, 2131493008, true);
        // The panel receives contentView as the superclass constructor left it at this point.
        final BackgroundPanel updater = new BackgroundPanel(activity, cancelable, contentView, listener);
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
