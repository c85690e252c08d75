/*
 * Once the base handler has run, renames the record to the chosen name. It then marks the
 * browser's tab for RELOAD and has the handler post a file list reload 150 ms later. Any failure
 * along the way is ignored.
 */
package app.browser;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.dialog.SpinnerDialog2;

import app.config.AppUtils;
import app.files.FileRecord;
import app.reader.settings.MessageCode;

class RenameDialogListener extends SpinnerDialog2.ChoiceListener {
    final FileBrowserBase browser;
    final FileRecord file;

    RenameDialogListener(FileBrowserBase browser, FileRecord file) {
        this.browser = browser;
        this.file = file;
    }

    @Override
    public void onSelected(SpinnerDialog2 dlg, String name) {
        super.onSelected(dlg, name);

        try {
            MyApp.prefs.getFileManager().renameFile(browser.getActivityContext(), file, name, true);
            browser.notifyTabUpdate(RefreshMode.RELOAD);

            AppUtils.sendFileMessageDelayed(
                browser.getHandler(), MessageCode.WM_FILELIST_RELOAD.getCode(), 150L
            );
        } catch (Exception ex) {
        }
    }
}
