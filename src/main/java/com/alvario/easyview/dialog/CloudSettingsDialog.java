/*
 * Shows and edits the cloud-sync settings held by MyApp.controller: three switches, three list
 * pickers and an account picker, each writing its choice to the controller and persisting at once.
 * The pickers hand the selection to SyncModeListener, UploadModeListener, DownloadModeListener and
 * AccountPickerListener, and the account listener calls back into saveSelectedAccount and
 * updateAccountView. The static visible flag, set by the show/dismiss listener, lets
 * handleActivityResult forward results only while a dialog is open. A main-thread handler routes
 * sync messages to device login, MessageDispatcher or the controller. On dismiss the typed sync
 * folder is saved.
 */
package com.alvario.easyview.dialog;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;

import app.config.AppUtils;
import app.config.ConnectionProfile;
import app.config.Protocol;
import app.config.ToastHelper;

import app.viewer.FeatureGate;
import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;
import app.viewer.SyncManager;

import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;

import app.theme.ThemeStyle;

public class CloudSettingsDialog extends BaseDialog {

    private static final ThemeStyle THEME = ThemeStyle.DARK;

    // ---------------------------------------------
    // field
    // ---------------------------------------------
    private final SettingsHost host;
    /**
     * Created by initHandler in the constructor; AccountPickerListener passes it to loadPath so
     * loading results come back through handleMessage.
     */
    public Handler handler = null;
    /**
     * Static, so shared by all instances; true between onShown and onDismissed and read by
     * handleActivityResult.
     */
    public static boolean visible = false;

    // ---------------------------------------------
    // host type
    // ---------------------------------------------
    public static abstract class SettingsHost {
    }

    // ---------------------------------------------
    // constructor
    // ---------------------------------------------
    public CloudSettingsDialog(AppCompatActivity c, SettingsHost h) {
        super(c, R.layout.dialog_cloud_info, 0, THEME, true, true);

        this.host = h;

        // --- bind back button ---
        ImageButton ib = contentView.findViewById(R.id.btnBack);
        if (ib != null)
            ib.setOnClickListener(this::onBackClick);

        // --- bind text view that shows a message ---
        TextView tv = getContentView().findViewById(R.id.tvClose);
        if (tv != null)
            tv.setOnClickListener(this::onCloseButtonClick);

        // The handler is created here, before setupViews binds the account picker that later
        // passes it on.
        initHandler();
        setupViews();

        // Content goes to the window only after every view has been bound and filled from the
        // controller.
        setContentViewToWindow();

        setDialogListener(new DialogListener() {
            @Override
            public void onDismissed() {
                // Clearing the flag stops handleActivityResult forwarding; refresh then stores the
                // typed sync folder, so closing the dialog keeps what was entered.
                visible = false;
                refresh();
                super.onDismissed();
            }

            @Override
            public void onShown() {
                CloudSettingsDialog.visible = true;
                super.onShown();
            }
        });
    }

    // ---------------------------------------------
    // click handlers (private)
    // ---------------------------------------------
    private void onCloseButtonClick(View v) {
        AppUtils.showMessage(getActivity(), 2131822798);
    }

    // ---------------------------------------------
    // message handler (private)
    // ---------------------------------------------
    private boolean handleMessageAction(MessageCode msg) {
        try {
            // Only codes whose enum name starts with MSG_ are handled; any other code returns
            // false, marking it as not consumed.
            if (!msg.getName().startsWith("MSG_")) return false;

            switch (msg) {
                case MSG_WAIT_WORK -> {
                    MessageDispatcher.showResourceMessage(getActivity(), LogFilter.SYSTEM, R.string.just_wait, true);
                    return true;
                }
                case MSG_WAIT_CONNECT -> {
                    MessageDispatcher.showResource(getActivity(), LogFilter.SYSTEM, R.string.try_connect_wait);
                    return true;
                }
                case MSG_CONNECT_OK -> {
                    return true;
                }
                case MSG_HIDE -> {
                    ToastHelper.dismiss();
                    return true;
                }
                // Any other MSG_ code is shown by the controller, which then checks the window;
                // this path falls through to return true.
                default -> {
                    MyApp.controller.showMessageNow(getActivity(), msg);
                    MyApp.controller.checkWindow(getActivity());
                }
            }

            return true;
        } catch (Exception ignore) {
        }

        // Reached only when an exception is thrown above.
        return false;
    }

    // ---------------------------------------------
    // initialize handler (private)
    // ---------------------------------------------
    private void initHandler() {
        // Bound to the main looper, so handleMessage runs on the UI thread and can touch views
        // whichever thread posts the message.
        handler = new Handler(Looper.getMainLooper(), this::handleMessage);
    }

    // ---------------------------------------------
    // handle message (private)
    // ---------------------------------------------
    private boolean handleMessage(Message m) {
        try {
            // Works on a copy rather than on the Message the Looper recycles after dispatch.
            Message msg = new Message();
            msg.copyFrom(m);

            MessageCode code = MessageCode.fromCode(msg.what);

            switch (code) {
                case MSG_DEVICE_LOGIN_REQ -> {
                    FileBrowser.getCache().requestDeviceLogin(getActivity());
                    return true;
                }
                // These two codes are consumed without any action.
                case WM_PASS_CHECK_OK, ACTIVITY_RESULT_OK -> {
                    return true;
                }
            }

            // Codes not handled above go to MessageDispatcher first; handleMessageAction tries
            // them only if it declines.
            if (MessageDispatcher.dispatchMessageCode(getActivity(), msg, code))
                return true;

            return handleMessageAction(code);
        } catch (Exception ignored) {
        }

        return false;
    }

    // ---------------------------------------------
    // click handlers (private)
    // ---------------------------------------------
    private void onBackClick(View view) {
        try {
            dismissDialog();
        } catch (Exception ignored) {
        }
    }

    /**
     * The first switch turns sync on or off, is stored through setSyncEnabled and is read back by
     * isSyncUse.
     */
    private void onWifiOnlyToggled(SwitchCompat sw, View view) {
        // Without pro access the switch is forced back off and nothing is stored.
        if (!FeatureGate.ensureProAccess(getActivity())) {
            sw.setChecked(false);
            return;
        }

        MyApp.controller.setSyncEnabled(sw.isChecked());
        MyApp.controller.persistSettings(getActivity());
    }

    /**
     * The second switch holds the Wi-Fi-only sync flag and is saved at once with no pro check.
     */
    private void onSecondSwitchToggled(SwitchCompat sw, View view) {
        MyApp.controller.setSyncWifiOnly(sw.isChecked());
        MyApp.controller.persistSettings(getActivity());
    }

    /**
     * The third switch holds the flag that hides sync messages and is saved at once with no pro
     * check.
     */
    private void onThirdSwitchToggled(SwitchCompat sw, View view) {
        MyApp.controller.setSyncMsgHide(sw.isChecked());
        MyApp.controller.persistSettings(getActivity());
    }

    private void showSyncModePicker(TextView tvInfo, View view) {
        try {
            // The list comes from R.array.autosave_type; SyncModeListener stores the pick and
            // rewrites tvInfo.
            AppUtils.showListDialog(tvInfo, R.array.autosave_type, new SyncModeListener(this, tvInfo));
        } catch (Exception ignored) {
        }
    }

    /**
     * names, accounts and iconResIds are the parallel lists built once in setupViews, so row i of
     * each describes the same entry; row 0 is the no-account entry with a null profile.
     */
    private void showAccountPicker(List<String> names, List<Object> accounts, List<Integer> iconResIds, View view) {
        try {
            // An empty name list opens nothing, not even the no-account row.
            if (names == null || names.isEmpty())
                return;

            // Icons replace the 0 placeholders each time the picker opens; a failure on one row
            // leaves that row's icon as it was and moves on to the next.
            for (int i = 0; i < names.size(); i++) {
                try {
                    ConnectionProfile cp = (ConnectionProfile) accounts.get(i);

                    if (cp != null) {
                        int iconResId;

                        Protocol p = cp.getProtocol();

                        // Any protocol not listed below falls back to the dlg_ic_db icon.
                        if (p == Protocol.GDRIVE)
                            iconResId = R.drawable.dlg_ic_gd;
                        else if (p == Protocol.DROPBOX)
                            iconResId = R.drawable.dlg_ic_db;
                        else if (p == Protocol.ONEDRIVE)
                            iconResId = R.drawable.dlg_ic_od;
                        else if (p == Protocol.FTP || p == Protocol.SFTP)
                            iconResId = R.drawable.dlg_ic_ftp;
                        else if (p == Protocol.WEBDAV)
                            iconResId = R.drawable.dlg_ic_dav;
                        else
                            iconResId = R.drawable.dlg_ic_db;

                        iconResIds.set(i, iconResId);
                    } else {
                        // The null no-account row gets an icon given only by a numeric resource
                        // id.
                        iconResIds.set(i, 2131231050);
                    }
                } catch (Exception ignored) {
                }
            }

            // The listener keeps accounts so that a picked row index maps back to its profile.
            new ProviderPickerDialog(getActivity(), true, names, iconResIds, new AccountPickerListener(this, accounts)).show();
        } catch (Exception ignored) {
        }
    }

    private void showUploadModePicker(TextView tvInfo, View view) {
        try {
            AppUtils.showListDialog(tvInfo, R.array.autosave_interval, new UploadModeListener(this, tvInfo));
        } catch (Exception ignored) {
        }
    }

    private void showDownloadModePicker(TextView tvInfo, View view) {
        try {
            AppUtils.showListDialog(tvInfo, R.array.autosave_after, new DownloadModeListener(this, tvInfo));
        } catch (Exception ignored) {
        }
    }

    public static boolean handleActivityResult(AppCompatActivity activity, int requestCode, int resultCode, Intent data) {
        // Results are forwarded only while a CloudSettingsDialog is showing; otherwise false is
        // returned and nothing is touched.
        if (!visible) return false;

        try {
            return FileBrowser.getCache().onActivityResult(activity, requestCode, resultCode, data);
        } catch (Exception ignored) {
        }

        return false;
    }

    public void refresh() {
        try {
            // --- save selected account settings ---
            saveSelectedAccount();
        } catch (Exception ignored) {
        }
    }

    /**
     * Called on dismiss and after each account pick. The folder typed in editSyncFolder is kept
     * only when the current sync host resolves to a server profile; a missing or non-server
     * profile stores an empty folder. Settings are persisted in either case unless an exception is
     * thrown first.
     */
    public void saveSelectedAccount() {
        try {
            // --- store the sync folder for the selected account ---
            ConnectionProfile profile = MyApp.controller.resolveEntry(getActivity(), MyApp.controller.getSyncHost());
            if (profile != null) {
                if (SyncManager.isServerProfile(profile)) {
                    String syncFolder = AppUtils.getTextValue((EditText) getContentView().findViewById(R.id.editSyncFolder));
                    MyApp.controller.setSyncFolder(syncFolder);
                } else {
                    MyApp.controller.setSyncFolder("");
                }
            } else {
                MyApp.controller.setSyncFolder("");
            }

            MyApp.controller.persistSettings(getActivity());
        } catch (Exception ignored) {
        }
    }

    /**
     * With no profile, the label keeps a default string resource and the image shows a fixed icon.
     * With a profile, its name and its protocol's cloud icon are shown. The sync-folder layer
     * appears only for a non-cloud protocol and only when the selector image exists; its edit box
     * is then filled from the saved folder.
     */
    public void updateAccountView(ConnectionProfile profile) {
        try {
            // --- show the selected account ---
            TextView tvAccountInfo = getContentView().findViewById(R.id.tvAccountDisp);
            ImageView ivImageSelector = getContentView().findViewById(R.id.ivCloudSelector);

            String info = AppUtils.getStringRes(getActivity(), 2131821908);

            if (profile != null) {
                info = profile.getName();

                if (ivImageSelector != null) {
                    Protocol p = profile.getProtocol();
                    int iconResId = MyApp.controller.getCloudIcon(p);
                    ivImageSelector.setImageResource(iconResId);

                    if (SyncManager.isNonCloud(p)) {
                        AppUtils.showView(getContentView().findViewById(R.id.layerSyncSettings));
                        EditText etSyncFolder = getContentView().findViewById(R.id.editSyncFolder);
                        AppUtils.setEditText(etSyncFolder, MyApp.controller.getSyncFolder());
                    } else {
                        AppUtils.hideView(getContentView().findViewById(R.id.layerSyncSettings));
                    }
                } else {
                    AppUtils.hideView(getContentView().findViewById(R.id.layerSyncSettings));
                }

                AppUtils.showView(ivImageSelector);
            } else {
                if (ivImageSelector != null) {
                    ivImageSelector.setImageResource(2131231049);
                }

                AppUtils.showView(ivImageSelector);
                AppUtils.hideView(getContentView().findViewById(R.id.layerSyncSettings));
            }

            AppUtils.setText(tvAccountInfo, info);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads each stored value from the controller into the views and binds the click listeners;
     * the label and the value view of each picker open the same list.
     */
    public void setupViews() {
        try {
            SwitchCompat sw1 = getContentView().findViewById(R.id.sw1);
            if (sw1 != null) {
                sw1.setChecked(MyApp.controller.isSyncUse());
                sw1.setOnClickListener(v -> onWifiOnlyToggled(sw1, v));
            }

            SwitchCompat sw2 = getContentView().findViewById(R.id.sw2);
            if (sw2 != null) {
                sw2.setChecked(MyApp.controller.isSyncWifi());
                sw2.setOnClickListener(v -> onSecondSwitchToggled(sw2, v));
            }

            SwitchCompat sw3 = getContentView().findViewById(R.id.sw3);
            if (sw3 != null) {
                sw3.setChecked(MyApp.controller.isSyncMsgHidden());
                sw3.setOnClickListener(v -> onThirdSwitchToggled(sw3, v));
            }

            // --- Auto-Sync Mode picker binding ---
            TextView labelSyncMode = getContentView().findViewById(R.id.labelSyncMode);
            TextView tvSyncModeValue = getContentView().findViewById(R.id.tvSyncMode);
            View.OnClickListener syncModeListener = view -> showSyncModePicker(tvSyncModeValue, view);
            if (labelSyncMode != null) labelSyncMode.setOnClickListener(syncModeListener);
            if (tvSyncModeValue != null) tvSyncModeValue.setOnClickListener(syncModeListener);
            // The stored mode's index picks the entry from the same array the picker shows.
            AppUtils.setTextFromArray(getActivity(), tvSyncModeValue, R.array.autosave_type, MyApp.controller.getSyncType().getIndex());

            // --- Account for sync picker binding ---
            updateAccountView(MyApp.controller.findEntry(MyApp.controller.getSyncHost()));

            ArrayList<String> names = new ArrayList<>();
            ArrayList<Object> accounts = new ArrayList<>();
            ArrayList<Integer> iconResIds = new ArrayList<>();

            // Row 0 is the no-account choice: a null profile, the default name and icon 0 until
            // showAccountPicker fills it.
            accounts.add(null);
            names.add(AppUtils.getStringRes(getActivity(), 2131821908));
            iconResIds.add(0);

            // Iterates a copy of the controller's profile list.
            List<ConnectionProfile> cps = new ArrayList<>(MyApp.controller.getConnectionProfiles());
            for (ConnectionProfile cp : cps) {
                // Only profiles whose isVerifySsl is true and whose protocol is one of the six
                // sync protocols are offered.
                if (!cp.isVerifySsl()) continue;

                Protocol p = cp.getProtocol();
                if (p == Protocol.DROPBOX || p == Protocol.GDRIVE || p == Protocol.ONEDRIVE || p == Protocol.FTP || p == Protocol.SFTP || p == Protocol.WEBDAV) {
                    accounts.add(cp);
                    String name = cp.getName();
                    // Below Android Q the protocol is prefixed; for example, a profile named N
                    // with protocol P shows as "[P] N".
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) name = "[" + cp.getProtocol() + "] " + name;
                    names.add(name);
                    // The placeholder keeps all three lists the same length, so showAccountPicker
                    // can call set(i) on every row.
                    iconResIds.add(0);
                }
            }

            TextView tvAccountInfo = getContentView().findViewById(R.id.tvAccountDisp);
            TextView labelAccount = getContentView().findViewById(R.id.labelAccount);
            // The lists are captured now, so profiles added while the dialog is open don't appear
            // in the picker.
            View.OnClickListener accountPickerListener = view -> showAccountPicker(names, accounts, iconResIds, view);
            if (tvAccountInfo != null) tvAccountInfo.setOnClickListener(accountPickerListener);
            if (labelAccount != null) labelAccount.setOnClickListener(accountPickerListener);

            // --- Upload Mode picker binding ---
            TextView labelUploadMode = getContentView().findViewById(R.id.labelUploadMode);
            TextView tvUploadModeValue = getContentView().findViewById(R.id.tvUploadMode);
            View.OnClickListener uploadModeListener = view -> showUploadModePicker(tvUploadModeValue, view);
            if (labelUploadMode != null) labelUploadMode.setOnClickListener(uploadModeListener);
            if (tvUploadModeValue != null) tvUploadModeValue.setOnClickListener(uploadModeListener);
            // Shows the stored upload interval by its index in R.array.autosave_interval.
            AppUtils.setTextFromArray(getActivity(), tvUploadModeValue, R.array.autosave_interval, MyApp.controller.getSyncAutoSave().getIndex());

            // --- Download Mode picker binding ---
            TextView labelDownloadMode = getContentView().findViewById(R.id.labelDownloadMode);
            TextView tvDownloadModeValue = getContentView().findViewById(R.id.tvDownloadMode);
            View.OnClickListener downloadModeListener = view -> showDownloadModePicker(tvDownloadModeValue, view);
            if (labelDownloadMode != null) labelDownloadMode.setOnClickListener(downloadModeListener);
            if (tvDownloadModeValue != null) tvDownloadModeValue.setOnClickListener(downloadModeListener);
            // Shows the stored after-save action by its index in R.array.autosave_after.
            AppUtils.setTextFromArray(getActivity(), tvDownloadModeValue, R.array.autosave_after, MyApp.controller.getAutoSaveAfter().getIndex());
        } catch (Exception ignored) {
        }
    }

}
