/*
 * Applies a pick from the account list that CloudSettingsDialog shows. After a pro-access check it
 * maps the picked row to a ConnectionProfile and stores that profile's id as the sync host. It
 * then saves the folder and settings, refreshes the dialog's account display, and starts loading
 * that account's path through the dialog's handler. Row 0, a null entry or an out-of-range row all
 * mean no account and store an empty host.
 */
package com.alvario.easyview.dialog;

import com.alvario.easyview.MyApp;

import java.util.List;

import app.config.ConnectionProfile;

import app.viewer.FeatureGate;
import app.viewer.FileBrowser;
import app.viewer.SyncManager;

class AccountPickerListener extends IconListDialog.SelectionCallback {

    final CloudSettingsDialog owner;
    /**
     * Same order as the dialog's name list; entry 0 is the null no-account row.
     */
    final List accounts;

    AccountPickerListener(CloudSettingsDialog owner, List accounts) {
        this.owner = owner;
        this.accounts = accounts;
    }

    @Override
    public boolean onSelected(int index) {
        try {

            if (!FeatureGate.ensureProAccess(owner.getActivity()))
                return false;

            ConnectionProfile profile = null;
            String sel = "";
            // Index 0 is skipped on purpose, so picking the no-account row leaves profile null and
            // sel empty.
            if (index > 0 && index < accounts.size()) {
                profile = (ConnectionProfile) accounts.get(index);
                if (profile != null) {
                    sel = profile.getProfileId();
                }
            }

            // The cache is cleared only when the host changes; re-picking the current account
            // keeps it.
            if (!sel.equals(MyApp.controller.getSyncHost())) {
                SyncManager.clearCache(owner.getActivity());
            }

            MyApp.controller.setSyncHost(sel);
            owner.saveSelectedAccount();
            MyApp.controller.persistSettings(owner.getActivity());
            owner.updateAccountView(profile);
            FileBrowser.getCache().loadPath(owner.getActivity(), owner.handler, new AccountSyncCallback(this), sel, true);
        } catch (Exception ignored) {
        }

        // Returned even when a step above throws and the exception is swallowed.
        return true;
    }

}
