package com.alvario.easyview.dialog;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Asks for a name in a folder (a new file or folder there): the folder is the title, OK hands the
 * trimmed name on, cancel only closes.
 */
public class InputDialog {

    /** What the owner does with the name. */
    public abstract static class InputListener {
        public abstract void onConfirm(InputDialog dialog, String name);

        public void onCancel(InputDialog dialog) {
        }
    }

    private final AppCompatActivity activity;
    private final String path;
    private final InputListener listener;
    private AlertDialog dialog;
    private EditText input;

    public InputDialog(AppCompatActivity activity, String path, InputListener listener) {
        this.activity = activity;
        this.path = path == null ? "" : path;
        this.listener = listener;
    }

    public String getPath() {
        return path;
    }

    /** The name field, for the owner to preset a name. */
    public EditText getInput() {
        return input;
    }

    public void show() {
        input = new EditText(activity);
        input.setSingleLine(true);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(path)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, w) -> confirm())
                .setNegativeButton(android.R.string.cancel, (d, w) -> cancel())
                .setOnCancelListener(d -> cancel())
                .create();
        dialog.show();
    }

    private void confirm() {
        String name = input.getText() == null ? "" : input.getText().toString().trim();
        if (name.isEmpty()) {
            cancel();
            return;
        }
        if (listener != null) listener.onConfirm(this, name);
    }

    private void cancel() {
        if (listener != null) listener.onCancel(this);
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }
}
