/*
 * Shows a settings panel in a bottom sheet: the constructor builds a SettingsPanel over the
 * sheet's contentView and sets up the sheet. The panel is refreshed once at construction and again
 * on each show. On dismissal the listener, if one was given, gets onTouchModeChanged, and any
 * exception it throws is swallowed.
 */
package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.theme.ThemeStyle;
import app.settings.SettingsPanel;

public class ActionDialog2 extends BottomSheetDialog {
    private static final ThemeStyle theme4 = ThemeStyle.DARK_FULL;

    public ActionDialog2(AppCompatActivity activity, boolean fromRecord, SettingsPanel.SettingsListener listener) {
        super(activity, theme4, R.layout.zz_settings_action, true);

        SettingsPanel panel = new SettingsPanel(activity, fromRecord, contentView, listener);
        setupSheet(activity);

        setDialogListener(new BaseDialog.DialogListener() {
            @Override
            public void onShown() {
                try {
                    panel.refresh(activity);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onDismissed() {
                try {
                    if (listener != null)
                        listener.onTouchModeChanged();
                } catch (Exception ignored) {
                }
            }
        });

        // The panel is refreshed right away so it holds current values before the first onShown,
        // and a failure here doesn't abort construction.
        try {
            panel.refresh(activity);
        } catch (Exception ignored) {
        }
    }
}
