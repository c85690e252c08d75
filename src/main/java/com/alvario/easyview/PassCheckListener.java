/*
 * Treats every end of a sync, success included, as a cancelled password check. It sets
 * SyncManager.nextSyncTime to zero, shows the cancelled toast and posts WM_PASS_CHECK_ERROR to
 * actMain 300 ms later.
 */
package com.alvario.easyview;

import app.reader.settings.MessageCode;
import app.viewer.SyncManager;

class PassCheckListener extends SyncManager.SyncCallback {
    private final actMain main;

    PassCheckListener(actMain main) {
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
        // Success deliberately takes the same cancel path as failure.
        onFailure(param);
    }

    @Override
    public void onFailure(String param) {
        super.onFailure(param);

        try {
            SyncManager.nextSyncTime = 0;
            SyncManager.showToast(main.getApplicationContext(), R.string.msg_operation_cancelled, true);
            actMain.postDelayedMessage(main, MessageCode.WM_PASS_CHECK_ERROR, 300);
        } catch (Exception ignored) {}
    }
}
