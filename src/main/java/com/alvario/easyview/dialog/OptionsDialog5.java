/*
 * Edits a FileFilter through a text field and five checkboxes. The dialog works on its own draft
 * instance filled from lastOption, so every edit goes to the draft until it is saved. Checkbox
 * clicks set the draft flags at once, while the text is read from the field only at save time;
 * saving hands the draft to OptionsCallback.onSave and closes. The close button closes without a
 * report, the clear button empties the text and calls onReset, and Cancel or cancelling the dialog
 * calls onCancelled.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import opds.FileFilter;
import app.theme.ThemeStyle;

public class OptionsDialog5 extends BaseDialog2 {
    private static final ThemeStyle theme = ThemeStyle.DARK;
    private final OptionsCallback callback;
    /**
     * onSave receives this same object on every save, not a fresh copy.
     */
    private final FileFilter draft = new FileFilter();

    // ── Constructor ──────────────────────────────────────────────
    public OptionsDialog5(AppCompatActivity activity, FileFilter lastOption, OptionsCallback callback) {
        super (activity, R.layout.dialog_options, R.id.options_title, theme, true);
        getDialog().softInputVisible = false;
        this.callback = callback;
        draft.copyFrom(lastOption);
        View button = getRootView().findViewById(R.id.options_close);
        if(null!=button) {
            button.setOnClickListener(view->this.onCloseClick(view));
        }
        EditText textField = getRootView().findViewById(R.id.options_text);
        if (textField != null) {
            textField.setText(draft.text);
            // All the text is selected, so typing replaces the previous filter text.
            textField.selectAll();
            textField.requestFocus ();
            textField.setShowSoftInputOnFocus(true);
        }
        button = getRootView().findViewById(R.id.options_clear);
        if(null!=button) {
            // textField is captured here; if the layout lacks it, the clear button does nothing.
            button.setOnClickListener(view->this.clearInput(textField, view));
        }

        CheckBox box = getRootView().findViewById(R.id.options_checkbox_b);
        if(null!=box) {
            box.setChecked(draft.matchTitle);
            // onClick runs after the box has toggled, so isChecked gives the new state.
            box.setOnClickListener(view->this.onFlagBChanged(box, view));
        }
        CheckBox boxC = getRootView().findViewById(R.id.options_checkbox_c);
        if(null!=boxC) {
            boxC.setChecked(draft.matchSubtitle);
            boxC.setOnClickListener(view->this.onFlagCChanged(boxC, view));
        }
        CheckBox boxD = getRootView().findViewById(R.id.options_checkbox_d);
        if(null!=boxD) {
            boxD.setChecked(draft.matchExtra);
            boxD.setOnClickListener(view->this.onFlagDChanged(boxD, view));
        }
        CheckBox boxE = getRootView().findViewById(R.id.options_checkbox_e);
        if(null!=boxE) {
            boxE.setChecked(draft.matchSummary);
            boxE.setOnClickListener(view->this.onFlagEChanged(boxE, view));
        }
        CheckBox boxF = getRootView().findViewById(R.id.options_checkbox_f);
        if(null!=boxF) {
            boxF.setChecked(draft.invert);
            boxF.setOnClickListener(view->this.onFlagFChanged(boxF, view));
        }
        button = getRootView().findViewById(R.id.options_discard_btn);
        if(null!=button) {
            // The discard and help buttons both end in saveSettings, so each one stores the draft
            // and closes.
            button.setOnClickListener(view->this.onSaveClicked(view));
        }
        button = getRootView().findViewById(R.id.options_help_btn);
        if(null!=button) {
            button.setOnClickListener(view->this.onDiscardClicked(view));
        }
        // Cancelling the dialog reports onCancelled, the same as the Cancel button.
        setCancelListener(dialog->this.onDismissCancel(dialog))
        .setPositiveButton(android.R.string.ok, (dialog, which)->this.onConfirmed(dialog, which))
        .setNegativeButton(android.R.string.cancel, (dialog, which)->this.onCancelClicked(dialog, which))
        .createDialog();
        setContentView();
        setCallback(new ThemedDialog.LifecycleCallback() {
            @Override public void onShown() {
                super.onShown();
            }
        });
    }

    /**
     * Closes whether or not a callback is set.
     */
    private void saveSettings(boolean isClose) {
        try {
            draft.text = readInputText();
            if(callback!=null) callback.onSave(draft);
            this.close();
        } catch(Exception e) {}
    }

    private void clearInput(EditText textField, View view) {
        if (textField != null) {
            try {
                textField.setText("");
                draft.text = "";
                // The field and the draft text are cleared before onReset, so both are empty when
                // the callback runs; the checkbox flags are kept.
                callback.onReset();
            } catch (Exception e) {
            }
        }
    }

    private void onConfirmed(DialogInterface dialog, int which) {
        saveSettings(false);
    }
    private void onCancelClicked(DialogInterface dialog, int which) {
        try {
            callback.onCancelled();
        } catch (Exception e) {}
    }

    private void onFlagBChanged(CheckBox box, View view) {
        draft.matchTitle = box.isChecked();
    }
    private void onFlagCChanged(CheckBox box, View view) {
        draft.matchSubtitle = box.isChecked();
    }
    private void onFlagDChanged(CheckBox box, View view) {
        draft.matchExtra = box.isChecked();
    }
    private void onFlagEChanged(CheckBox box, View view) {
        draft.matchSummary = box.isChecked();
    }
    private void onFlagFChanged(CheckBox box, View view) {
        draft.invert = box.isChecked();
    }
    private void onSaveClicked(View view) {
        saveSettings(true);
    }
    private void onDiscardClicked(View view) {
        saveSettings(false);
    }
    private void onDismissCancel(DialogInterface dialog) {
        try {
            if(null!=callback) callback.onCancelled();
        } catch (Exception e) {}
    }

    private void onCloseClick(View view) {
        try {
            close();
        } catch (Exception e) {}
    }

    /**
     * Trims the field into draft.text and returns it, e.g. "  foo " becomes "foo". Without the
     * field, the previous draft text is returned; on an exception "" is returned and the draft is
     * unchanged.
     */
    public String readInputText() {
        try {
            EditText textField = getRootView().findViewById(R.id.options_text);
            if(textField!=null) {
                draft.text = textField.getText().toString().trim();
            }
            return draft.text;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The defaults ignore every event and return false.
     */
    public static abstract class OptionsCallback {
        public boolean onReset  () { return false; }
        public boolean onSave   (FileFilter options) { return false; }
        public void onCancelled() {}
    }

}
