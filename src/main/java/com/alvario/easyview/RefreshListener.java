/*
 * Marks itself ready in onPrepare, and once a sync ends, successfully or not, lets the base class
 * handle the outcome before refreshing actMain.
 */
package com.alvario.easyview;

import app.viewer.SyncManager;

class RefreshListener extends SyncManager.SyncCallback {
    private final actMain main;

    RefreshListener(actMain main) {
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
        super.onSuccess(param);
        actMain.refresh(main);
    }

    @Override
    public void onFailure(String param) {
        super.onFailure(param);
        actMain.refresh(main);
    }
}
