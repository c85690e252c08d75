/*
 * Takes the paths an FTP browser reports and, on the UI thread, lets the user choose one to open
 * through actMain.selectItem with the protocol given at construction. A one-entry list is passed
 * to selectItem at once. All errors are swallowed, so a failed choice leaves the screen unchanged.
 */
package com.alvario.easyview;

import java.util.List;

import app.config.AppUtils;
import app.config.Protocol;
import app.ftp.FtpBrowser;
import app.viewer.SystemBarUtils;

import download.ThreadUtil;

class ChoiceListener implements FtpBrowser.PathListener {
    private final actMain main;
    private final Protocol protocol;

    public ChoiceListener(actMain main, Protocol protocol) {
        this.main = main;
        this.protocol = protocol;
    }

    @Override
    public void onPathsFound(List<String> paths) {
        // The choice dialog touches views, so the work is posted to main's UI thread through
        // ThreadUtil.runOnUi.
        ThreadUtil.runOnUi(main, () -> showChoices(paths, protocol));
    }

    private void showChoices(List list, final Protocol protocol) {
        try {
            if (list.size() == 1) actMain.selectItem(main, protocol, (String) list.get(0));

            // The dialog starts with index 0 highlighted. The listener maps the picked index back
            // into list, ignores any failure from selectItem and returns true either way.
            SystemBarUtils.showChoiceDialog(main.getCurrentFocus(), list, 0, new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int index) {
                    try {
                        actMain.selectItem(main, protocol, (String) list.get(index));
                    } catch (Exception ignored) {}
                    return true;
                }
            });
        } catch (Exception ignored) {}
    }
}
