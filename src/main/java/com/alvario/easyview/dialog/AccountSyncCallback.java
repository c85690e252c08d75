/*
 * Cancel signal that only carries a reference to the picker that created it.
 */
package com.alvario.easyview.dialog;

import app.ftp.CacheManager;

class AccountSyncCallback extends CacheManager.CancelSignal {

    final AccountPickerListener picker;

    AccountSyncCallback(AccountPickerListener p) {
        this.picker = p;
    }

}
