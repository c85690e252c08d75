/*
 * Shows a dark-themed dialog with three checkboxes and OK and Cancel buttons. OK passes the three
 * checked states to the callback, and Cancel calls its onCancel. The states are kept in static
 * fields that each click updates, so they carry over to later instances, and a new dialog opens
 * with the boxes as last left, even if that dialog was cancelled.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.theme.ThemeStyle;

public class OptionsDialog4 extends BaseDialog2 {
    /**
     * Used without a null check on both OK and Cancel.
     */
    private final OptionsCallback callback;

    /**
     * Static, so every instance uses the same theme.
     */
    private static final ThemeStyle theme = ThemeStyle.DARK;
    /**
     * Static and shared by all instances, updated on every click whether or not the dialog is
     * later confirmed.
     */
    private static boolean option1Checked = false;
    private static boolean option2Checked = false;
    private static boolean option3Checked = false;

    /**
     * Subclasses must implement onConfirm; onCancel does nothing unless overridden.
     */
    public abstract static class OptionsCallback {
        public abstract boolean onConfirm(boolean option1, boolean option2, boolean option3);
        public void onCancel() {}
    }

    public OptionsDialog4(
            AppCompatActivity activity,
            OptionsCallback callback
    ) {
        super(activity, R.layout.cus_bot_sheet_dialog0, 0, theme, true);
        getDialog().softInputVisible = false;

        this.callback = callback;

        CheckBox option1Box = getRootView().findViewById(R.id.option1);
        CheckBox option2Box = getRootView().findViewById(R.id.option2);
        CheckBox option3Box = getRootView().findViewById(R.id.option3);

        // A box missing from the layout is skipped, and its static value stays unchanged but is
        // still passed on OK.
        if (option1Box != null) {
            option1Box.setChecked(option1Checked);
            option1Box.setOnClickListener(v -> onOption1Clicked(option1Box, v));
        }
        if (option2Box != null) {
            option2Box.setChecked(option2Checked);
            option2Box.setOnClickListener(v -> onOption2Clicked(option2Box, v));
        }
        if (option3Box != null) {
            option3Box.setChecked(option3Checked);
            option3Box.setOnClickListener(v -> onOption3Clicked(option3Box, v));
        }
        setPositiveButton(android.R.string.ok, this::onOkClicked)
                .setNegativeButton(android.R.string.cancel, this::onCancelClicked)
                .createDialog();

        setContentView();
        getDialog().setLifecycleCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onShown() {
                super.onShown();
            }

        });

    }


    /**
     * Reads the box after Android has toggled it, so the stored value is the new state.
     */
    private static void onOption1Clicked(CheckBox checkBox, View v) {
        option1Checked = checkBox.isChecked();
    }
    private static void onOption2Clicked(CheckBox checkBox, View v) {
        option2Checked = checkBox.isChecked();
    }
    private static void onOption3Clicked(CheckBox checkBox, View v) {
        option3Checked = checkBox.isChecked();
    }

    /**
     * Sends the static values, which are the last clicked states from any instance.
     */
    private void onOkClicked(DialogInterface dialog, int which) {
        callback.onConfirm(option1Checked, option2Checked, option3Checked);
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        callback.onCancel();
    }
}
