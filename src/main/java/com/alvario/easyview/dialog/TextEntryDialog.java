/*
 * Asks for a text value for an archive entry and shows the entry's file name and display
 * directory. The entered value is stored in PasswordStore under ReaderSession.pendingText and then
 * passed to the caller's InputCallback. A static activeDialog keeps one dialog registered at a
 * time: a new instance closes the previous one when built and again when shown. Cancel or dismiss
 * clear the stored value and call onClosed; dismissal also turns the viewer flags back on and
 * hides the keyboard.
 */
package com.alvario.easyview.dialog;

import archive.PasswordStore;

import app.files.FileRecord;
import app.files.FileType;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;
import com.alvario.easyview.actViewImage;
import com.alvario.easyview.actViewText;
import com.google.android.material.textfield.TextInputEditText;

import app.doc.ReaderSession;

import app.config.AppUtils;
import app.config.StorageHelper;

import app.theme.ThemeStyle;

public class TextEntryDialog extends BaseDialog2 {

    private static final ThemeStyle theme = ThemeStyle.DARK;
    /**
     * Set in onShown and cleared on dismissal, so a newer dialog can close an older one.
     */
    private static TextEntryDialog activeDialog = null;

    private final InputCallback callback;
    private TextInputEditText inputField = null;

    /**
     * Lets the anonymous lifecycle callback register this dialog, since this inside it refers to
     * the callback.
     */
    private final TextEntryDialog self = this;

    // ---------------------------------------------
    // callback for the entered text
    // ---------------------------------------------
    public static abstract class InputCallback {
        /**
         * Receives the typed text, or an empty string when the field holds no text.
         */
        public abstract void onAccept(String value);

        /**
         * Called on cancel or dismiss; does nothing unless overridden.
         */
        public void onClosed() {
        }
    }

    // ---------------------------------------------
    // constructor
    // ---------------------------------------------
    public TextEntryDialog(AppCompatActivity activity, String uri, String text, InputCallback callback) {
        super(activity, R.layout.dialog_text_entry, 0, theme,
                true, true, false);

        this.callback = callback;

        // --- close existing active dialog ---
        try {
            // Any dialog still registered is closed before this one builds its view.
            if (activeDialog != null) activeDialog.close();
            activeDialog = null;
        } catch (Exception ignored) {
        }

        // --- initialize dialog content ---
        String directory = StorageHelper.toDisplayPath(activity, AppUtils.getParentPath(uri));
        String suffix = AppUtils.getFileName(uri);

        FileRecord outer = FileRecord.parse(uri);
        // The first segment of the parsed uri, or the whole uri when it doesn't parse; onConfirm
        // uses it as the store key when none is pending.
        String name = (outer != null) ? outer.getFirstSegment() : uri;

        FileRecord inner = FileRecord.parse(suffix);
        // When the file name itself parses as a record, it is replaced by the record's joined
        // segments. If that result isn't a valid path, the record is reloaded from the full uri,
        // and both directory and file name are recomputed from its joined form.
        if (inner != null) {
            suffix = inner.joinSegmentsWithFlags("/", true, false, true);

            if (!FileType.isValidPath(suffix)) {
                inner.reload(uri);
                String reload = inner.joinSegmentsWithFlags("/", false, true, true);

                directory = StorageHelper.toDisplayPath(activity, AppUtils.getParentPath(reload));
                suffix = AppUtils.getFileName(reload);
            }
        }

        AppUtils.setText(getDialogView().findViewById(R.id.labelFileName), suffix);
        AppUtils.setText(getDialogView().findViewById(R.id.labelDirectory), directory);

        inputField = getDialogView().findViewById(R.id.tietText);

        // --- bind buttons ---
        setPositiveButton(android.R.string.ok, (dialog, which) -> onConfirm(name, dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancel(dialog, which))
                .setOnCancelListener(this::onDismiss)
                .createDialog();

        setContentView();

        // --- register lifecycle callback ---
        setCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onShown() {
                try {
                    // --- close prior active dialog ---
                    try {
                        // Repeated here because another dialog may have registered between
                        // construction and showing.
                        if (activeDialog != null) activeDialog.close();
                        activeDialog = null;
                    } catch (Exception ignored) {
                    }

                    // --- register self as active dialog ---
                    activeDialog = self;

                    // --- focus and open keyboard ---
                    if (inputField != null) {
                        inputField.setSelected(true);
                        inputField.requestFocus();
                        // The keyboard opens only when focus is granted.
                        if (inputField.requestFocus())
                            AppUtils.showKeyboard(inputField.getContext(), inputField);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onDismissed() {
                try {
                    // --- enable viewer auto features ---
                    actViewText.autoStartEnabled = true;
                    actViewImage.isActivityVisible = true;

                    // --- hide keyboard and unfocus ---
                    if (inputField != null) {
                        inputField.clearFocus();
                        AppUtils.hideKeyboardForView(inputField);
                    }

                    // Cleared so the next dialog doesn't try to close this one.
                    activeDialog = null;
                } catch (Exception ignored) {
                }
            }
        });
    }

    // ---------------------------------------------
    // handle confirm action
    // ---------------------------------------------
    private void onConfirm(String name, DialogInterface dialog, int which) {
        try {
            if (inputField != null && callback != null) {
                String value = "";

                if (inputField.getText() != null)
                    value = inputField.getText().toString();

                // With no key pending, the entry name becomes the key, and a later cancel clears
                // under that same key.
                if (ReaderSession.pendingText.isEmpty())
                    ReaderSession.pendingText = name;

                PasswordStore.storePassword(ReaderSession.pendingText, value);
                callback.onAccept(value);
            }
            // The dialog closes even when there is no field or no callback.
            close();
        } catch (Exception ignored) {
        }
    }

    // ---------------------------------------------
    // handle cancel action
    // ---------------------------------------------
    private void onCancel(DialogInterface dialog, int which) {
        try {
            if (callback != null) {
                // The value stored under the pending key is removed only when a callback was
                // given.
                PasswordStore.clearPassword(ReaderSession.pendingText);
                callback.onClosed();
            }
            close();
        } catch (Exception ignored) {
        }
    }

    // ---------------------------------------------
    // handle dismiss action
    // ---------------------------------------------
    private void onDismiss(DialogInterface dialog) {
        try {
            if (callback != null) {
                // Cancelling with back or an outside tap does the same as the Cancel button.
                PasswordStore.clearPassword(ReaderSession.pendingText);
                callback.onClosed();
            }
            close();
        } catch (Exception ignored) {
        }
    }

}
