/*
 * Edits two stored settings, the word-wrap type chosen with three radio buttons and the
 * apply-to-ebook flag set by a checkbox. Both start from the stored values. A change to a
 * different value is saved at once and reported through OptionListener.onChanged with both current
 * values. A radio button's position in radioIds is passed to SelectionUnit.fromValue.
 */
package com.alvario.easyview.dialog;

import app.config.AppUtils;
import app.viewer.option.SelectionUnit;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.theme.ThemeStyle;

public class OptionsDialog7 extends BaseDialog2 {
    private static final ThemeStyle theme = ThemeStyle.DARK;
    private final OptionListener listener;

    private SelectionUnit selectedTheme;
    private boolean boxChecked;
    private boolean changed = false;

    public OptionsDialog7(AppCompatActivity activity, OptionListener listener) {
        super(activity, R.layout.layout_theme_options_dialog, R.id.dialog_rootView, theme, true);
        // Set before build(), which creates the dialog from this flag.
        getDialog().fullScreen = false;
        this.listener = listener;

        RadioGroup rg = getRootView().findViewById(R.id.rdbtn_group);
        selectedTheme = MyApp.settings.getWordWrapType();
        boxChecked = MyApp.settings.isApplyToEbook();

        // For example, a stored index of 2 starts with rdbtn_C checked.
        final int[] radioIds = {R.id.rdbtn_A, R.id.rdbtn_B, R.id.rdbtn_C};
        for (int i=0; i < radioIds.length; i++) {
            try {
                RadioButton radioButton = getRootView().findViewById(radioIds[i]);
                if (radioButton != null) {
                    if (i == selectedTheme.getIndex()) {
                        radioButton.setChecked(true);
                    }
                }
            } catch (Exception e) {
            }
        }
        // The listener is attached after the initial check, so setting the starting button does
        // not call onRadioChanged.
        rg.setOnCheckedChangeListener((group, checkedId) -> onRadioChanged(radioIds, activity, group, checkedId));
        CheckBox checkBox = getRootView().findViewById(R.id.chkbox_apply_to_ebook);
        if (checkBox != null) {
            AppUtils.setCheckedSafe(checkBox, boxChecked);
            checkBox.setOnClickListener(v -> onBoxClicked(checkBox, activity, v));
        }
        build();
    }

    /**
     * Closes the dialog and ignores any failure from close.
     */
    private void dismissDialog(boolean changed) {
        try {
            close();
        } catch (Exception e) {}
    }
    private void onDismissed(DialogInterface dialog) {
        dismissDialog(changed);
    }
    /**
     * Finds the index of the checked button; picking the current value saves and reports nothing.
     */
    private void onRadioChanged(int[] radioIds, AppCompatActivity activity, RadioGroup group, int radioId) {
        try {
            for (int i = 0; i < radioIds.length; i++) {
                if (radioId == radioIds[i]) {
                    SelectionUnit newUnit = SelectionUnit.fromValue(i);
                    if (newUnit != selectedTheme) {
                        changed = true;
                        selectedTheme = newUnit;
                        MyApp.settings.setWordWrapType(selectedTheme);
                        MyApp.settings.saveSettings(activity);
                        listener.onChanged(this, selectedTheme, boxChecked);
                    }
                    break;
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * Compared with the last known value, so a click that leaves the state unchanged saves
     * nothing.
     */
    private void onBoxClicked(CheckBox checkBox, AppCompatActivity activity, View v) {
        try {
            boolean checked = checkBox.isChecked();
            if (checked != boxChecked) {
                changed = true;
                boxChecked = checked;
                MyApp.settings.setApplyToEbook(boxChecked);
                MyApp.settings.saveSettings(activity);
                listener.onChanged(this, selectedTheme, boxChecked);
            }
        } catch (Exception e) {
        }
    }
    /**
     * The dismiss listener is set before the dialog is built and the content view is set last.
     * this is returned even if a step throws.
     */
    public OptionsDialog7 build() {
        try {
            this.setDismissListener(this::onDismissed);
            this.buildDialog();
            this.setContentView();
        } catch (Exception e) {
        }
        return this;
    }

    public static abstract class OptionListener {
        public abstract void onChanged(OptionsDialog7 dialog, SelectionUnit newTheme, boolean boxChecked);
    }
}
