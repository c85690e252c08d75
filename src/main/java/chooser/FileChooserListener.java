package chooser;

import android.content.DialogInterface;

/**
 * What a file chooser dialog reports. The dialogs and their users name the hooks in several ways;
 * each name leads on to the next, so overriding any one of them takes effect. A confirmed or
 * tapped pick returns true when it was taken (the chooser may then close).
 */
public abstract class FileChooserListener {

    /** The user confirmed the chooser with this path. */
    public boolean onConfirm(DialogInterface dialog, String path) {
        return onFileSelected(dialog, path);
    }

    public boolean onFileSelected(DialogInterface dialog, String path) {
        return onFileClick(dialog, path);
    }

    /** A file was tapped in the list. */
    public boolean onFileClick(DialogInterface dialog, String path) {
        return onSelect(dialog, path);
    }

    public boolean onSelect(DialogInterface dialog, String path) {
        return onSelected(dialog, path);
    }

    public boolean onSelected(DialogInterface dialog, String path) {
        return onChosen(dialog, path);
    }

    public boolean onChosen(DialogInterface dialog, String path) {
        return onFolderSelected(dialog, path);
    }

    public boolean onFolderSelected(DialogInterface dialog, String path) {
        return onItemChosen(dialog, path);
    }

    public boolean onItemChosen(DialogInterface dialog, String path) {
        return onInput(dialog, path);
    }

    public boolean onInput(DialogInterface dialog, String path) {
        return false;
    }

    /** The chooser moved into a folder; true when the owner took it as its pick. */
    public boolean onFolderOpened(DialogInterface dialog, String path) {
        return false;
    }

    public boolean onFileLongClick(DialogInterface dialog, String path) {
        return false;
    }

    /** The chooser closed without a pick. */
    public void onClosed(DialogInterface dialog) {
        onClose(dialog);
    }

    public void onClose(DialogInterface dialog) {
        onCancel(dialog, null);
    }

    /** Cancelled with the path shown then (null when none); true when the owner took it. */
    public boolean onCancel(DialogInterface dialog, String path) {
        onCancel(dialog);
        return false;
    }

    public void onCancel(DialogInterface dialog) {
        onCancelled(dialog);
    }

    public void onCancelled(DialogInterface dialog) {
        onDismissed(dialog);
    }

    public void onDismissed(DialogInterface dialog) {
    }
}
