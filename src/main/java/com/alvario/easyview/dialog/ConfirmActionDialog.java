/*
 * Hosts a ViewerSettingsPanel inside a bottom sheet inflated from a layout. The panel is given the
 * sheet's content view and is refreshed once during construction and again each time the sheet is
 * shown.
 */
package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.settings.ViewerSettingsPanel;

public class ConfirmActionDialog extends BottomSheetDialog {

    public ConfirmActionDialog(AppCompatActivity host, boolean flag, ViewerSettingsPanel.SettingsListener listener) {
        super(host, R.layout.show_popup_maintain, true);
        ViewerSettingsPanel panel = new ViewerSettingsPanel(host, flag, contentView, listener);
        setupSheet(host);
        setDialogListener(new BaseDialog.DialogListener() {
            @Override
            public void onShown() {
                try {
                    panel.refresh(host);
                } catch (Exception ignored) {
                }
            }
        });
        // Initial refresh. Any failure is swallowed so that construction still completes.
        try {
            panel.refresh(host);
        } catch (Exception ignored) {
        }
    }
}
