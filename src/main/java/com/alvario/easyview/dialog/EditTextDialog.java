/*
 * Shows a text-entry dialog prefilled with the trimmed initial text, titled for input when that
 * text is empty and for editing otherwise. OK trims the entry, runs it through
 * TextUtils2.newlineToPipe and reports it to the EditTextCallback: onTextChanged for a new value,
 * onCancelled otherwise. The Cancel button and cancelling the dialog also report onCancelled. A
 * lifecycle callback focuses the field and shows the keyboard when the dialog is shown, and clears
 * focus and hides the keyboard when it is dismissed.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;
import com.google.android.material.textfield.TextInputEditText;

import app.config.AppUtils;
import app.theme.ThemeStyle;
import textutil.TextUtils2;

public class EditTextDialog extends BaseDialog2 {
    private static final ThemeStyle theme = ThemeStyle.DARK;
    private final EditTextCallback callback;
    public String initialText = "";
    /**
     * Holds the last value produced by OK; it is left unchanged when OK returns early.
     */
    public String result = "";
    private TextInputEditText textField = null;
    // ── Constructor ──────────────────────────────────────────────
    public EditTextDialog(AppCompatActivity activity, String text, EditTextCallback cb) {
        super (activity, R.layout.dialog_edittext, 0, theme, true);
        callback = cb;
        // Null becomes empty and surrounding whitespace is dropped, so the title choice and the OK
        // comparison both use the trimmed text.
        initialText = (text == null) ? "" : text;
        initialText = initialText.trim();
        View titleView = getRootView().findViewById(R.id.edittext_title);
        if(initialText.isEmpty()) {
            AppUtils.setTextFromResource (titleView, R.string.edittext_tool_input);
        } else {
            AppUtils.setTextFromResource (titleView, R.string.edittext_tool_edit);
        }
        textField = getRootView().findViewById(R.id.edittext_input);
        if (textField != null) {
            textField.setText(initialText);
            try {
                textField.setSelectAllOnFocus (true);
                textField.setShowSoftInputOnFocus(true);
                textField.requestFocus ();
            } catch (Exception e) {}
        }
        setPositiveButton(android.R.string.ok, this::onOkClicked)
        .setNegativeButton(android.R.string.cancel, this::onCancelClicked)
        .setOnCancelListener(this::onDismissed)
        .createDialog();
        setContentView();

        setCallback(new ThemedDialog.LifecycleCallback() {
            @Override public void onDismissed() {
                try {
                    if (textField != null) {
                        textField.clearFocus ();
                        AppUtils.hideKeyboardForView(textField);
                    }
                } catch (Exception e) {}
            }
            @Override public void onShown() {
                try {
                    if (textField != null) {
                        textField.setSelected (true);
                        textField.requestFocus ();
                        // The keyboard is shown only when the focus request is actually granted.
                        if(textField.requestFocus ()) {
                            AppUtils.showKeyboard (textField.getContext(), textField);
                        }
                    }
                } catch (Exception e) {}
            }
        });
    }

    private void onOkClicked(DialogInterface dialog, int which) {
        try {
            // Without a field or a callback, OK does nothing, not even a cancel report.
            if(null==textField || null==callback) return;
            result = "";
            if (textField.getText() != null) {
                // The comparison comes after trimming, so initial "abc" with the entry "abc  "
                // counts as unchanged and reports onCancelled.
                result = textField.getText().toString().trim ();
                result = TextUtils2.newlineToPipe (result);
            }
            // empty or unchanged input counts as a cancel
            if(result.isEmpty() || result.equals(initialText)) {
                callback.onCancelled(this);
            } else {
                callback.onTextChanged (this, initialText, result);
            }
        } catch (Exception e) {}
    }
    private void onCancelClicked(DialogInterface dialog, int which) {
        try {
            if(null!=callback) callback.onCancelled(this);
        } catch (Exception e) {}
    }
    private void onDismissed(DialogInterface dialog) {
        try {
            if(null!=callback) callback.onCancelled(this);
        } catch (Exception e) {}
    }

    /**
     * Both hooks are no-ops by default, so a caller overrides only what it needs.
     */
    public static abstract class EditTextCallback {
        public void onCancelled  (EditTextDialog dialog) {}
        public void onTextChanged(EditTextDialog dialog, String oldtext, String newText) {}
    }

}
