package app.browser;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.dialog.SpinnerDialog;

import app.files.FileRecord;

class FileDialogListener extends SpinnerDialog.Listener {
    final FileBrowserBase browser;
    final FileRecord file;

    FileDialogListener(FileBrowserBase browser, FileRecord file) {
        this.browser = browser;
        this.file = file;
    }

    /**
     * Confirm goes through FileBrowserBase.forwardFavoriteAdd, while select adds directly on the
     * browser. Both use the selected path and whether the record is a file, then close the dialog.
     */
    @Override
    public void onConfirm(SpinnerDialog dialog, String choice) {
        FileBrowserBase.forwardFavoriteAdd(browser, MyApp.prefs.selectedPath, choice, file.isFile());
        dialog.dismiss();
    }

    @Override
    public void onCancel(SpinnerDialog dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onSelect(SpinnerDialog dialog, String name) {
        browser.addFavorite(MyApp.prefs.selectedPath, name, file.isFile());
        dialog.dismiss();
    }
}
