/*
 * Handles the end of a sync the same way whether it succeeded or failed, by carrying out the
 * controller's auto-save-after setting. NONE does nothing, CLOSE_APP asks actMain to exit, and
 * CLOSE_FILE sends WM_VIEW_CLOSE_DIRECT through both of the controller's send paths. onPrepare
 * raises the inherited ready flag, and only an exit or close action lowers it again.
 */
package com.alvario.easyview;

import app.reader.settings.ExitAction;
import app.reader.settings.MessageCode;
import app.viewer.SyncManager;

class ExitActionListener extends SyncManager.SyncCallback {
    private final actMain main;

    ExitActionListener(actMain main) {
        super();
        this.main = main;
    }

    @Override
    public void onPrepare() {
        super.onPrepare();
        ready = true;
    }

    @Override
    public void onSuccess(String param) {
        // Success is routed into onFailure so that both outcomes run the same exit logic.
        onFailure(param);
    }

    @Override
    public void onFailure(String param) {
        super.onFailure(param);

        try {
            ExitAction operation = MyApp.controller.getAutoSaveAfter();

            // Returning here skips the reset below, so with NONE ready stays true.
            if (operation == ExitAction.NONE) return;
            if (operation == ExitAction.CLOSE_APP) {
                actMain.sendMessage(main, MessageCode.WM_APP_EXIT);
            } else if (operation == ExitAction.CLOSE_FILE) {
                MyApp.controller.sendMessage(MessageCode.WM_VIEW_CLOSE_DIRECT.getCode());
                MyApp.controller.sendMessageAlt(MessageCode.WM_VIEW_CLOSE_DIRECT.getCode());
            }
            ready = false;
        } catch (Exception ignored) {}
    }
}
