/*
 * Shows and edits the backup settings: whether backups go to the external SD card, the upload
 * mode, and which saved connection account receives backups. The constructor wires each widget to
 * the controller settings and ends by building the dialog. It then calls loadAccounts, which shows
 * the current backup account and prepares a picker list. Choices made in the picker and the
 * upload-mode list are handled by ServiceChoiceListener and StorageChoiceListener, which save the
 * setting and refresh this dialog. Each widget step sits in its own try block, so a missing view
 * or a failing call skips only that step.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.config.AppUtils;
import app.config.ConnectionProfile;
import app.config.Protocol;
import app.config.StorageHelper;

import app.viewer.FileBrowser;
import app.viewer.SyncManager;

import app.theme.ThemeStyle;

/*
 * AccountDialog - Account backup configuration dialog
 */
public class AccountDialog extends BaseDialog2 {

    /**
     * Every instance is built with the dark theme.
     */
    private static final ThemeStyle theme = ThemeStyle.DARK;
    /**
     * Points to this instance; the dismissal callback uses it to reach the listener and to pass
     * the dialog to it.
     */
    private final AccountDialog self = this;

    /**
     * May be null; it is told about the dialog only when the dialog is dismissed.
     */
    private final DialogCallback listener;

    // =========================================================================
    // CONSTRUCTOR
    // =========================================================================

    public AccountDialog(AppCompatActivity activity, Handler handler, DialogCallback listener) {
        super(activity, R.layout.dlg_account, R.id.relative, theme, true, true);
        this.listener = listener;

        FileBrowser.getSession(activity);
        try {

            boolean hasExtSd = StorageHelper.isExtSdAvailable(activity);

            SwitchCompat t = getRootView().findViewById(R.id.sw_backup);
            if (t != null) {
                // The switch shows on only when the saved option is set and an external SD card is
                // present, so a stale true setting reads as off once the card is gone.
                t.setChecked(MyApp.controller.isBackupToSd() && hasExtSd);
                // Without a card, the switch is disabled so the user cannot turn it on.
                AppUtils.setEnabledSafe(t, hasExtSd);
                // Each tap stores the switch's new state and saves settings at once, without
                // waiting for the dialog to close.
                t.setOnClickListener(v -> AccountDialog.onSyncToggled(t, activity, v));
            }
        } catch (Exception ignore) {
        }

        // Cancel button
        try {
            ImageButton b = getRootView().findViewById(R.id.button_cancel);
            if (b != null) {
                b.setOnClickListener(v -> onCancelClick(v));
            }
        } catch (Exception ignore) {
        }

        // Service name + arrow
        try {
            TextView tf2 = getRootView().findViewById(R.id.tf_choice);
            TextView tp = getRootView().findViewById(R.id.tb_choice);
            // The label shows the entry of the upload-mode string array at the index of the
            // current upload mode, for example entry 1 for a mode whose index is 1.
            AppUtils.setTextFromArray(activity, tp, R.array.backup_upload, MyApp.controller.getConfigBackupUpload().getIndex());

            // The caption and the value label share one listener, so tapping either opens the same
            // upload-mode list.
            View.OnClickListener ls = v -> onStorageClick(activity, tp, v);
            if (tf2 != null) {
                tf2.setOnClickListener(ls);
            }
            if (tp != null) {
                tp.setOnClickListener(ls);
            }
        } catch (Exception ignore) {
        }

        // Load accounts
        loadAccounts();

        // Dialog
        setNeutralButton(R.string.dialog_close, (d, w) -> onDismissButton(d, w))
                .setOnDismissListener(d -> onDialogDismissed(d))
                .createDialog();
        // The builder is set up first with the close button and the dismiss listener and created;
        // the layout is attached afterwards.
        setContentView();
    }

    // =========================================================================
    // CALLBACK
    // =========================================================================

    public static abstract class DialogCallback {
        /**
         * Does nothing by default, so a subclass overrides it only if it needs to react after the
         * dialog is dismissed.
         */
        public void onConfirm(AccountDialog dialog) {
        }
    }

    // =========================================================================
    // EVENT HANDLERS
    // =========================================================================

    private static void onSyncToggled(SwitchCompat t, AppCompatActivity activity, View v) {
        // Reads the switch after the click has toggled it, so the stored value matches what the
        // user now sees.
        MyApp.controller.setBackupToSd(t.isChecked());
        MyApp.controller.saveSettings(activity);
    }

    private void onCancelClick(View v) {
        close();
    }

    /**
     * The label is handed to the listener so it can be rewritten with the new mode once the user
     * picks one.
     */
    private void onStorageClick(AppCompatActivity activity, TextView tb, View v) {
        try {
            AppUtils.showListDialog(v, R.array.backup_upload,
                    new StorageChoiceListener(this, activity, tb));
        } catch (Exception e) {
        }
    }

    /**
     * Dismissing here sets off onDialogDismissed, which reports the dialog to the listener.
     */
    private static void onDismissButton(DialogInterface d, int w) {
        try {
            d.dismiss();
        } catch (Exception ignore) {
        }
    }

    /**
     * Runs on every dismissal, so the listener hears about it whether the close button or any
     * other path dismissed the dialog.
     */
    private void onDialogDismissed(DialogInterface d) {
        try {
            if (self.listener != null) {
                self.listener.onConfirm(self);
            }
        } catch (Exception ignore) {
        }
    }

    // Shows the account picker with an icon for each account's protocol
    private void showServicePicker(java.util.List<String> names, java.util.List<ConnectionProfile> accounts, java.util.List<Integer> icons, View v) {
        try {
            // With no names there is nothing to pick, so no picker opens.
            if (names == null || names.isEmpty()) return;

            // Set provider icons
            for (int i = 0; i < names.size(); i++) {
                // Fills the icons list in place, by position. The same three lists are captured in
                // loadAccounts, so every later opening overwrites the same slots.
                try {
                    ConnectionProfile pr = accounts.get(i);
                    if (pr != null) {
                        Protocol p = pr.getProtocol();
                        int iconRes;
                        if (p == Protocol.GDRIVE) iconRes = R.drawable.logo_gdrive;
                        else if (p == Protocol.DROPBOX) iconRes = R.drawable.logo_cloud;
                        else if (p == Protocol.ONEDRIVE) iconRes = R.drawable.logo_onedrive;
                        else if (p == Protocol.FTP || p == Protocol.SFTP) iconRes = R.drawable.logo_ftp;
                        else if (p == Protocol.WEBDAV) iconRes = R.drawable.logo_webdav;
                        else iconRes = R.drawable.logo_cloud;
                        icons.set(i, iconRes);
                    } else {
                        // The null entry at position 0 is the none choice and gets the check icon
                        // instead of a provider logo.
                        icons.set(i, R.drawable.ic_check_selected);
                    }
                } catch (final Exception e) {
                }
            }

            // ServiceChoiceListener gets the same accounts list, so a picked position maps back to
            // the account shown at that row.
            new ProviderPickerDialog(
                getActivity(), true, names, icons, new ServiceChoiceListener(this, accounts)).show();

        } catch (final Exception e) {
        }
    }

    /**
     * A null account means none: it shows the none text and a close icon, and hides the
     * sync-folder row.
     */
    public void showAccount(ConnectionProfile account) {
        try {
            TextView tr = getRootView().findViewById(R.id.ta_account);
            ImageView img = getRootView().findViewById(R.id.ai);
            String text1 = AppUtils.getStringRes(getActivity(), R.string.list_none);
            if (account != null) {
                text1 = account.getName();
                if (img != null) {
                    Protocol p = account.getProtocol();
                    img.setImageResource(MyApp.controller.getCloudIcon(p));
                    // Only non-cloud protocols use a sync folder, so only those show the row,
                    // filled with the current sync folder setting.
                    if (SyncManager.isNonCloud(p)) {
                        AppUtils.showView(getRootView().findViewById(R.id.fh_sync));

                        EditText syncFolder = getRootView().findViewById(R.id.tf_sync);
                        AppUtils.setEditText(syncFolder, MyApp.controller.getSyncFolder());
                    } else {
                        AppUtils.hideView(getRootView().findViewById(R.id.fh_sync));
                    }
                } else {
                    // If the icon view is missing, the row stays hidden even for a non-cloud
                    // account, because the protocol check sits inside the icon branch.
                    AppUtils.hideView(getRootView().findViewById(R.id.fh_sync));
                }

                AppUtils.showView(img);
            } else {
                if (img != null) {
                    img.setImageResource(R.drawable.ic_ft_close);
                }
                AppUtils.showView(img);
                AppUtils.hideView(getRootView().findViewById(R.id.fh_sync));
            }
            AppUtils.setText(tr, text1);
        } catch (final Exception e) {
        }
    }

    // =========================================================================
    // ACCOUNT LOADING
    // =========================================================================

    public void loadAccounts() {
        try {
            // Looks up the saved backup host among the stored profiles; if no profile matches, the
            // lookup's result is shown as none when it is null.
            ConnectionProfile pr = MyApp.controller.findEntry(MyApp.controller.getConfigBackupHost());
            showAccount(pr);

            java.util.List<ConnectionProfile> accounts = new java.util.ArrayList<>();
            java.util.List<String> names = new java.util.ArrayList<>();
            java.util.List<Integer> icons = new java.util.ArrayList<>();

            // For "none"
            accounts.add(null);
            names.add(AppUtils.getStringRes(getActivity(), R.string.list_none));
            icons.add(0);

            // Sorts a new list, so the controller's own list keeps its order.
            java.util.List<ConnectionProfile> list = new java.util.ArrayList<>(MyApp.controller.getConnectionProfiles());
            ConnectionProfile.sortEntriesByName(list);

            for (ConnectionProfile account : list) {
                Protocol p = account.getProtocol();

                // Accept all cloud and network protocols
                if (p == Protocol.DROPBOX || p == Protocol.GDRIVE ||
                    p == Protocol.ONEDRIVE || p == Protocol.FTP ||
                    p == Protocol.SFTP || p == Protocol.WEBDAV) {

                    accounts.add(account);
                    String text = account.getName();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        // Below Android Q, names carry the protocol's string form in brackets, for
                        // example "[X] Home" for a profile named Home.
                        text = "[" + account.getProtocol() + "] " + text;
                    }
                    names.add(text);
                    icons.add(0);  // Icon determined in showServicePicker()
                }
            }

            TextView tr = getRootView().findViewById(R.id.ta_account);
            TextView tb = getRootView().findViewById(R.id.ai_host);

            // The lambda captures the lists built above; calling loadAccounts again builds new
            // lists and attaches new listeners.
            View.OnClickListener ls = v -> showServicePicker(names, accounts, icons, v);

            if (tr != null) {
                tr.setOnClickListener(ls);
            }
            if (tb != null) {
                tb.setOnClickListener(ls);
            }

        } catch (final Exception ignore) {
        }
    }

}
