/*
 * Handles a pick in the backup-account picker. It stores the chosen profile's id as the backup
 * host, saves settings, and shows the choice in the account dialog.
 */
package com.alvario.easyview.dialog;

import com.alvario.easyview.MyApp;

import java.util.List;

import app.config.ConnectionProfile;

class ServiceChoiceListener extends IconListDialog.SelectionCallback {

    final AccountDialog dialog;
    /**
     * Must have the same order as the names shown in the picker, with null at position 0.
     */
    final List<ConnectionProfile> accounts;

    ServiceChoiceListener(AccountDialog dialog, List<ConnectionProfile> accounts) {
        super();
        this.dialog = dialog;
        this.accounts = accounts;
    }

    @Override
    public boolean onSelected(int position) {

        try {
            String cloudAccount = "";
            ConnectionProfile account = null;
            // Position 0, or any position outside the list, leaves account null and the host an
            // empty string, so the result is the same as choosing none.
            if (position > 0 && position < accounts.size()) {
                account = accounts.get(position);

                if (account != null)
                    cloudAccount = account.getProfileId();

            }
            MyApp.controller.setBackupHost(cloudAccount);
            MyApp.controller.saveSettings(dialog.getActivity());
            dialog.showAccount(account);

        } catch (final Exception e) {
        }
        // Returns true after every pick, including when saving failed.
        return (true);
    }
}
