/*
 * Shows a single switch bound to a stored on/off option, plus a close button; each tap writes and
 * saves the new state at once, so closing needs no save step.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.theme.ThemeStyle;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

public class ToggleDialog extends BaseDialog2 {

    static private final ThemeStyle THEME = ThemeStyle.DARK;

    public ToggleDialog(final AppCompatActivity activity) {
        super(activity, R.layout.dlg_toggle, 0, THEME, true);
        SwitchCompat st = getRootView().findViewById(R.id.switch_show_x);
        if (st != null) {
            st.setChecked(MyApp.prefs.getSwitchOption());
            st.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                onSwitchClick(st, v);
                }
            });
        }
        setPositiveButton(R.string.close, (dialog, which) -> onOkClick(dialog, which)).createDialog();
        setContentView();
    }

    /**
     * The switch has already toggled when the click arrives, so isChecked is the new value.
     */
    private void onSwitchClick(SwitchCompat st, View v) {
        try {
            MyApp.prefs.setSwitchOption(st.isChecked());
            MyApp.prefs.saveSettings(getActivity());
        } catch (Exception ignored) {
        }
    }

    /**
     * Dismisses the dialog, then runs close(); an exception from either is swallowed.
     */
    private void onOkClick(DialogInterface dialog, int which) {
        try {
            dialog.dismiss();
            close();
        } catch (Exception ignored) {
        }
    }
}
