/*
 * Shows one switch bound to the controller's direct-bookmark setting, plus an OK button. The
 * switch starts from isBookmarkAddDirect, and each click stores the new state with
 * setDirectBookmark and persists it at once. OK saves nothing: it only dismisses the platform
 * dialog and closes this one.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.theme.ThemeStyle;

public class SwitchOptionDialog extends BaseDialog2 {

    private static final ThemeStyle theme = ThemeStyle.DARK;

    // ---------------------------------------------
    // constructor
    // ---------------------------------------------
    public SwitchOptionDialog(AppCompatActivity activity) {
        super(activity, R.layout.dialog_switch_option, 0, theme, true);

        // --- bind and initialize switch ---
        SwitchCompat sw = getDialogView().findViewById(R.id.swOpenBmAdd);
        if (sw != null) {
            sw.setChecked(MyApp.controller.isBookmarkAddDirect());
            // Saved on every click rather than on OK, so closing the dialog any other way still
            // keeps the change.
            sw.setOnClickListener(v -> saveSwitchAndRefresh(sw, activity, v));
        }

        // --- bind OK button which just closes the dialog ---
        setPositiveButton(R.string.ok, this::dismissAndRefresh).createDialog();

        setContentView();
    }


    // ---------------------------------------------
    // helper to save switch state
    // ---------------------------------------------
    private static void saveSwitchAndRefresh(SwitchCompat sw, AppCompatActivity activity, View v) {
        try {
            MyApp.controller.setDirectBookmark(sw.isChecked());
            MyApp.controller.persistSettings(activity);
        } catch (Exception ignored) {

        }
    }

    // ---------------------------------------------
    // helper to close dialog
    // ---------------------------------------------
    private void dismissAndRefresh(DialogInterface di, int which) {
        try {
            // Dismisses the platform dialog first, then runs this dialog's own close.
            di.dismiss();
            close();

        } catch (Exception ignored) {
        }
    }



}
