package com.alvario.easyview.dialog;

import app.files.FileRecord;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.config.AppUtils;
import app.theme.ThemeStyle;

import com.alvario.easyview.R;

/**
 * Name input dialog.
 * <p>
 * Displays a text field pre-filled with the current file or folder name
 * and invokes a {@link RenameListener} to notify the host activity of
 * rename results or dialog closure.
 * </p>
 */
public class NameInputDialog extends BaseDialog2 {

    /** Theme applied to all views in this dialog. */
    private static final ThemeStyle theme = ThemeStyle.DARK;

    /** Current full path of the file or folder being renamed. */
    public String currentPath = "";

    /** Original name, without extension when the extension is hidden. */
    public String originalName = "";

    /** Extracted file extension. */
    public String extension = "";

    /** Extension request flag passed to the constructor. */
    public boolean requestExtension = false;

    /** Whether the entry is a file. */
    public boolean extensionHidden = false;

    /** Text input field on the dialog. */
    private EditText nameInput = null;

    /** Listener notified when a rename completes or the dialog closes. */
    private final RenameListener listener;

    /**
     * Creates and displays the dialog, hiding the extension of files.
     *
     * @param activity the host activity
     * @param path     the full file or folder path
     * @param listener the callback listener (may be null)
     */
    public NameInputDialog(
            AppCompatActivity activity,
            String path,
            RenameListener listener) {
        // Passing false means the extension of a file is removed from the editable name.
        this(activity, path, false, listener);
    }

    /**
     * Creates and displays the dialog applying the given parameters.
     *
     * @param activity          the host activity
     * @param path              the full file or folder path
     * @param dontHideExtension when true, do not hide the extension of
     *                          files in the name field
     * @param listener          the callback listener (may be null)
     */
    public NameInputDialog(
            AppCompatActivity activity,
            String path,
            boolean dontHideExtension,
            RenameListener listener) {
        super(
                activity,
                R.layout.dialog_input,
                0,
                theme,
                true);

        // Cancelling is turned off and the view resizes with the keyboard, both set before the
        // view is filled and shown.
        getDialog().setCancelable(false);
        getDialog().softInputVisible = true;

        this.listener = listener;
        this.requestExtension = dontHideExtension;

        // Parse the file path
        FileRecord info = FileRecord.parse(path);
        // When parsing gives null, the path, name and extension stay empty, and the field starts
        // blank.
        if (info != null) {
            boolean isFile = info.isFile();
            // Records whether the entry is a file, regardless of requestExtension; the extension
            // is only removed when requestExtension is also false.
            extensionHidden = isFile;

            currentPath = AppUtils.trimTrailingSlash(info.getFirstSegment());
            originalName = AppUtils.getFileName(currentPath);

            // Hide extension if it is a file and we are not requested to show it
            if (extensionHidden && !requestExtension) {
                // The base name goes into the field, and extension keeps what getExtension
                // returns. OK appends it again to both the old and the new path, so the user never
                // edits it.
                extension = AppUtils.getExtension(originalName);
                originalName = AppUtils.getNameWithoutExtension(originalName);
            }
        }

        // Cache the text input field reference
        nameInput = (EditText) getRootView().findViewById(R.id.editor);

        // Populate the input field
        if (nameInput != null) {
            nameInput.setText(originalName);
            try {
                nameInput.requestFocus();
            } catch (Exception e) {
                // Ignore
            }
        }

        // Set OK and Cancel buttons
        setPositiveButton(android.R.string.ok,
                (dialog, which) -> onOkClick(path, dialog, which))
                .setNegativeButton(android.R.string.cancel,
                        (dialog, which) -> onCancelClick(dialog, which))
                .setOnCancelListener((dialog) -> onDismiss(dialog))
                .createDialog();
        setContentView();

        // Configure input focus and selection when the dialog is shown
        setCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onShown() {
                try {
                    if (nameInput != null) {
                        getRootView().setFocusable(true);
                        getDialog().getDialog().getWindow().setLocalFocus(true, true);

                        nameInput.setSelectAllOnFocus(true);
                        nameInput.requestFocus();

                        // If a file's extension is shown, select only the base name part
                        if (extensionHidden &&
                                NameInputDialog.this.requestExtension) {
                            // With the extension left in the field, only the part before the last
                            // dot is selected: "notes.txt" selects 0..5, "notes". With no dot, the
                            // selection is left as focus set it.
                            int dotPos = originalName.lastIndexOf(".");
                            if (dotPos >= 0)
                                nameInput.setSelection(0, dotPos);
                        } else {
                            nameInput.selectAll();
                        }
                    }
                } catch (Exception e) {
                    // Ignore
                }
            }

            @Override
            public void onDismissed() {
                try {
                    // The keyboard is hidden on every dismissal so it does not stay open after the
                    // dialog closes.
                    AppUtils.hideKeyboardForView(nameInput);
                } catch (Exception e) {
                    // Ignore
                }
            }
        });
    }

    // -----------------------------------------------------------------------
    // Inner class — RenameListener
    // -----------------------------------------------------------------------

    /**
     * Callback interface for receiving rename events from this dialog.
     * All methods must be implemented by the caller.
     */
    public abstract static class RenameListener {

        /**
         * Called when the rename is confirmed with a non-empty name.
         *
         * @param dialog   the dialog that triggered the rename
         * @param origPath the full path of the original file or folder
         * @param newPath  the full path of the renamed file or folder
         */
        public abstract void onRenamed(NameInputDialog dialog,
                                       String origPath, String newPath);

        /**
         * Called when the dialog is closed without rename or after OK
         * when no rename is made.
         *
         * @param dialog the dialog that was closed
         */
        public void onClosed(NameInputDialog dialog) {
            onCancel(dialog);
        }

        /** onClosed under the name some users override. */
        public void onCancel(NameInputDialog dialog) {}
    }

    // -----------------------------------------------------------------------
    // Getters
    // -----------------------------------------------------------------------

    /**
     * Returns the current text from the input field.
     *
     * @return the user-entered name, or the original name as fallback
     */
    public String getInputText() {
        // Falls back to originalName when the editor is missing or reading it fails. The result is
        // trimmed, so input of only spaces becomes empty.
        String inputText = originalName;

        try {
            EditText editBox =
                    getRootView().findViewById(R.id.editor);

            if (editBox != null) {
                inputText = editBox.getText().toString().trim();
            }
        } catch (Exception e) {
            // Ignore
        }

        return inputText;
    }

    // -----------------------------------------------------------------------
    // Private click handlers
    // -----------------------------------------------------------------------

    /**
     * Handles the OK click. If a new name was entered, invokes
     * onRenamed(); otherwise invokes onClosed().
     *
     * @param path   the original full path
     * @param dialog the dialog interface
     * @param which  the button identifier
     */
    private void onOkClick(String path, DialogInterface dialog, int which) {
        try {
            if (listener != null) {
                // withTrailingSlash makes sure parentPath ends with a separator, so names can be
                // appended directly.
                String parentPath =
                        AppUtils.withTrailingSlash(
                                AppUtils.getParentPath(currentPath));

                String origPath = originalName;
                String newPath = getInputText();

                // Empty input, including input of only spaces, reports onClosed instead of
                // onRenamed.
                if (newPath == null || newPath.isEmpty() ||
                        newPath.equals(originalName)) {
                    listener.onClosed(
                            NameInputDialog.this);
                } else {
                    // Both paths are built as parent + name + extension. With parent "/d/", "old"
                    // becomes "/d/old" + extension and "new" becomes "/d/new" + extension.
                    listener.onRenamed(
                            NameInputDialog.this,
                            parentPath + origPath + extension,
                            parentPath + newPath + extension);
                }
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Handles the Cancel click by closing the dialog.
     *
     * @param dialog the dialog interface
     * @param which  the button identifier
     */
    private void onCancelClick(DialogInterface dialog, int which) {
        // Cancel and back-cancellation both report onClosed, so the listener cannot tell them
        // apart.
        try {
            if (listener != null)
                listener.onClosed(NameInputDialog.this);
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Handles dialog cancellation without button press.
     *
     * @param dialog the dialog interface
     */
    private void onDismiss(DialogInterface dialog) {
        try {
            if (listener != null)
                listener.onClosed(NameInputDialog.this);
        } catch (Exception e) {
            // Ignore
        }
    }
}
