/*
 * Builds a form for one remote connection profile, filled either from an existing profile (when
 * its id is non-empty) or from a new profile given protocol defaults. The constructor fills the
 * fields, shows or hides rows per protocol, and wires each button; nothing is copied back from the
 * views until Save. On Save, readConnection rebuilds a fresh profile from the views and hands it
 * to SaveListener.onSave, whose boolean decides whether the dialog closes. The edt_certfile field
 * is shared by the certificate picker, the clear button and updateCertificateViews, and it is
 * stored as the profile's passphrase.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.config.AppUtils;
import app.config.ConnectionProfile;
import app.config.Protocol;
import app.ftp.FtpBrowser;
import app.ftp.FtpPathFormatter;
import app.reader.settings.LogFilter;
import app.viewer.MessageDispatcher;
import app.viewer.SystemBarUtils;

import download.ThreadUtil;

import app.files.FileExtensions;
import app.files.FileRecord;

import chooser.DialogHost;
import chooser.FileChooserListener;
import app.theme.ThemeStyle;

import java.util.List;

/**
 * Dialog for creating or editing a remote server connection.
 * Configures the form for FTP, SFTP, SMB, WebDAV and OneDrive,
 * displays credentials fields, allows certificate file picking for WebDAV HTTPS,
 * and saves profiles through a listener callback.
 */
public class ConnectionEditDialog extends BaseDialog2 {
    /**
     * Fixed theme handed to BaseDialog2 for every instance of this dialog.
     */
    private static final ThemeStyle THEME = ThemeStyle.DARK;

    /**
     * Set to readConnection's result on Save, which is null when the form fails validation;
     * onTestClicked does nothing while it is null.
     */
    private ConnectionProfile connection = null;
    /**
     * The caller's protocol, not the profile's own, drives the default port, the visible rows and
     * the protocol of the profile built on Save.
     */
    private Protocol protocol;
    /**
     * May be null; Save then closes without reading the form, and no close notification is sent.
     */
    private final SaveListener listener;

    /**
     * con may be null or carry an empty profile id to create a new entry; otherwise its fields
     * fill the form and its id is kept in the current_ftp_id view, so Save keeps the same id.
     */
    public ConnectionEditDialog(AppCompatActivity activity, ConnectionProfile con, Protocol protocol, SaveListener l) {
        super(activity, R.layout.dialog_connection_edit, 0, THEME, true, false);

        this.listener=l;
        this.connection = con;
        this.protocol = protocol;

        // Resolve protocol label and title text
        ConnectionProfile tmpProfile = new ConnectionProfile();
        // This throwaway profile only supplies the display name for the protocol, so connection is
        // not touched before the mode is decided.
        tmpProfile.setProtocol(protocol);

        // Create-mode title is the protocol name followed by the information text; edit mode
        // replaces it below.
        String strTitle= tmpProfile.getProtocolName() + " " + AppUtils.getStringRes(activity, R.string.TEXT_INFORMATION_BUTTON);
        String strId="";

        // Determine edit vs. create mode
        if(this.connection !=null &&  !this.connection.getProfileId().isEmpty()) {
            // Edit mode appends the edit text, a colon and the profile name to the protocol name.
            strTitle = tmpProfile.getProtocolName() + " " + AppUtils.getStringRes(activity, R.string.TEXT_EDIT_CONNECTION) + ": " + connection.getName();
            // Edit mode: show existing profile details
            strId = this.connection.getProfileId();
        } else {
            // A caller profile with an empty id is reused rather than replaced, so its other
            // fields still prefill the form.
            if(this.connection==null) {
                this.connection = new ConnectionProfile();
            }
            this.connection.setProtocol(this.protocol);

            // Set default port per protocol
            if(this.protocol == Protocol.SFTP) {
                // Only SFTP (22), SMB (0) and WebDAV (80) get a default port; FTP and OneDrive
                // keep whatever port the profile already holds.
                this.connection.setPort(22);
            } else if(this.protocol == Protocol.SMB) {
                this.connection.setPort(0);
            } else if(this.protocol == Protocol.WEBDAV) {
                this.connection.setPort(80);
            }
        }

        // Reset UI visibility
        AppUtils.hideView(getRootView().findViewById(R.id.id_certificates));
        // Both groups start hidden; the branches below reopen id_credentials for FTP/SFTP, SMB and
        // WebDAV, and id_certificates only for WebDAV, so OneDrive shows neither.
        AppUtils.hideView(getRootView().findViewById(R.id.id_credentials));

        // Populate form fields
        AppUtils.setText((TextView) getRootView().findViewById(R.id.current_ftp_id), strId);
        AppUtils.setText((TextView) getRootView().findViewById(R.id.ftp_name), connection.getName());
        // The host field shows getHostWithPort, and readConnection writes that text back through
        // setHost unchanged.
        AppUtils.setText((TextView) getRootView().findViewById(R.id.ftp_host), connection.getHostWithPort());
        AppUtils.setText((TextView) getRootView().findViewById(R.id.ftp_port), String.valueOf(connection.getPort()));
        AppUtils.setText((TextView) getRootView().findViewById(R.id.ftp_cloud_account), connection.getCloudAccount());
        AppUtils.setText((TextView) getRootView().findViewById(R.id.ftp_cloud_user), connection.getAccountUser());
        AppUtils.setText((TextView) getRootView().findViewById(R.id.ftp_edit), connection.getRemoteDir());
        AppUtils.setCheckedSafe((CheckBox) getRootView().findViewById(R.id.ftp_use_ssh_key), connection.isUseKeyAuth());
        // The spinner position is used as the encoding code; readConnection stores the selected
        // position back the same way.
        AppUtils.setSpinnerSelection((AppCompatSpinner) getRootView().findViewById(R.id.id_language), connection.getEncodingCode());
        AppUtils.setCheckedSafe((CheckBox) getRootView().findViewById(R.id.ftp_auto_login), connection.isAutoLogin());
        AppUtils.setCheckedSafe((CheckBox) getRootView().findViewById(R.id.ftp_passive_mode), connection.isPassiveMode());
        AppUtils.setCheckedSafe((CheckBox) getRootView().findViewById(R.id.ftp_https_mode), connection.isUseHttps());
        // The certificate path field is filled from the profile's passphrase and written back to
        // it by readConnection.
        AppUtils.setText((TextView) getRootView().findViewById(R.id.edt_certfile), connection.getPassphrase());


        // Configure UI per protocol type
        if(this.protocol == Protocol.FTP || this.protocol == Protocol.SFTP) {
            // FTP and SFTP show every credential row including auto login, and this is the only
            // branch that explicitly enables the encoding spinner.
            AppUtils.showView(getRootView().findViewById(R.id.ftp_cloud_layout));
            AppUtils.showView(getRootView().findViewById(R.id.empty_row));
            AppUtils.showView(getRootView().findViewById(R.id.passphrase));
            AppUtils.showView(getRootView().findViewById(R.id.ftp_use_ssh_key));
            AppUtils.showView(getRootView().findViewById(R.id.ftp_passive_mode));
            AppUtils.showView(getRootView().findViewById(R.id.id_credentials));
            AppUtils.showView(getRootView().findViewById(R.id.ftp_auto_login_layout));
            AppUtils.setTextFromResource((TextView)getRootView().findViewById(R.id.ftp_passphrase_label), R.string.TEXT_WEBDAV_CERT);
            AppUtils.setTextFromResource((TextView)getRootView().findViewById(R.id.TITLE_USER), R.string.TEXT_REMOTE_FOLDER);
            AppUtils.showView(getRootView().findViewById(R.id.ftp_auto_login));
            AppUtils.setEnabledSafe(getRootView().findViewById(R.id.id_language), true);
        }
        else if(this.protocol == Protocol.SMB) {
            // SMB reuses the same rows with other labels: the passphrase field is labelled
            // workgroup and the path field share name; passive mode and auto login are hidden.
            AppUtils.showView(getRootView().findViewById(R.id.ftp_cloud_layout));
            AppUtils.showView(getRootView().findViewById(R.id.empty_row));
            AppUtils.showView(getRootView().findViewById(R.id.passphrase));
            AppUtils.showView(getRootView().findViewById(R.id.ftp_use_ssh_key));
            AppUtils.hideView(getRootView().findViewById(R.id.ftp_passive_mode));
            AppUtils.showView(getRootView().findViewById(R.id.id_credentials));
            AppUtils.hideView(getRootView().findViewById(R.id.ftp_auto_login_layout));
            AppUtils.setTextFromResource((TextView)getRootView().findViewById(R.id.ftp_passphrase_label), R.string.TEXT_SMB_WORKGROUP);
            AppUtils.setTextFromResource((TextView)getRootView().findViewById(R.id.TITLE_USER), R.string.TEXT_SHARE_NAME);
        } else if(this.protocol == Protocol.WEBDAV) {
            AppUtils.showView(getRootView().findViewById(R.id.ftp_cloud_layout));
            AppUtils.showView(getRootView().findViewById(R.id.empty_row));
            AppUtils.showView(getRootView().findViewById(R.id.passphrase));
            AppUtils.showView(getRootView().findViewById(R.id.id_certificates));
            AppUtils.showView(getRootView().findViewById(R.id.ftp_use_ssh_key));
            AppUtils.showView(getRootView().findViewById(R.id.ftp_passive_mode));
            AppUtils.showView(getRootView().findViewById(R.id.id_credentials));
            AppUtils.hideView(getRootView().findViewById(R.id.ftp_auto_login_layout));
            AppUtils.setTextFromResource((TextView)getRootView().findViewById(R.id.ftp_passphrase_label), R.string.TEXT_WEBDAV_CERT);
            AppUtils.setTextFromResource((TextView)getRootView().findViewById(R.id.TITLE_USER), R.string.TEXT_REMOTE_FOLDER);
            // Only the WebDAV branch runs this at construction, choosing which certificate buttons
            // show from the HTTPS box and the current path.
            updateCertificateViews();
        } else if(this.protocol == Protocol.ONEDRIVE) {
            // OneDrive hides the account, key, passive and auto-login rows; the credentials group
            // stays hidden from the earlier reset.
            AppUtils.hideView(getRootView().findViewById(R.id.ftp_cloud_layout));
            AppUtils.hideView(getRootView().findViewById(R.id.empty_row));
            AppUtils.hideView(getRootView().findViewById(R.id.passphrase));
            AppUtils.hideView(getRootView().findViewById(R.id.ftp_use_ssh_key));
            AppUtils.hideView(getRootView().findViewById(R.id.ftp_passive_mode));
            AppUtils.hideView(getRootView().findViewById(R.id.ftp_auto_login_layout));
            AppUtils.setTextFromResource((TextView)getRootView().findViewById(R.id.ftp_passphrase_label), R.string.TEXT_WEBDAV_CERT);
            AppUtils.setTextFromResource((TextView)getRootView().findViewById(R.id.TITLE_USER), R.string.TEXT_REMOTE_FOLDER);
            // The host is forced to a fixed value and shown in the host field, overriding what the
            // profile held; readConnection rejects an empty host.
            connection.setHost("onedrive");
            AppUtils.setText((TextView) getRootView().findViewById(R.id.ftp_host), connection.getHost());
        }

        // Wire button click listeners
        View btnCancel = (Button)getRootView().findViewById(R.id.btn_cancel);
        // Each view is wired only if the layout has it, so missing views are skipped silently.
        if(btnCancel!=null) {
            btnCancel.setOnClickListener(v -> onCloseClick(v));
        }
        View btnSave = (Button)getRootView().findViewById(R.id.btn_add);
        if(btnSave!=null) {
            btnSave.setOnClickListener(v -> onSaveClicked(activity, v));
        }

        View txtHelp = (TextView)getRootView().findViewById(R.id.txt_help);
        if(txtHelp!=null) {
            txtHelp.setOnClickListener(v -> onHelpClicked(v));
        }

        View btnAction = getRootView().findViewById(R.id.id_action);
        if(btnAction!=null) {
            // The browse button's visibility is driven by whether the protocol is SMB.
            AppUtils.toggleGone(btnAction, this.protocol == Protocol.SMB);
            btnAction.setOnClickListener(v -> onBrowseClicked(activity, btnAction, v));
        }

        View chkHttps = (CheckBox) getRootView().findViewById(R.id.ftp_https_mode);
        if(chkHttps!=null) {
            // Toggling HTTPS refreshes the certificate buttons; turning it off, or toggling it
            // under any protocol but WebDAV, also erases the edt_certfile text.
            chkHttps.setOnClickListener(v -> onHttpsToggled(v));
        }

        // Certificate button: opens a file chooser to pick the certificate file
        View btnTest = (Button) getRootView().findViewById(R.id.btn_test);
        if(btnTest!=null) {
            btnTest.setOnClickListener(v -> onTestClicked(activity, v));
        }
        // Clear certificate button removes the selected certificate file
        View btnClearCert = (Button) getRootView().findViewById(R.id.btn_clear_cert);
        if(btnClearCert!=null) {
            btnClearCert.setOnClickListener(v -> onClearCertClicked(v));
        }

        AppUtils.setText((TextView) getRootView().findViewById(R.id.txt_ftp_dialog_title), strTitle);

        // Apply line backgrounds when that style is enabled
        if(MyApp.settings.isGrayDialogStyle(activity)) {
            // Gray style draws line backgrounds on the content container and on the two bottom
            // buttons.
            AppUtils.setBackgroundResTagged((ViewGroup) getRootView().findViewById(R.id.ftp_edit_container), R.drawable.dialog_content_lines);
            AppUtils.setBackgroundResTagged(btnCancel, R.drawable.dialog_content_lines);
            AppUtils.setBackgroundResTagged(btnSave, R.drawable.dialog_content_lines);
        }

        // The cancel listener is set before createDialog builds the dialog; it routes to
        // onDismissed, which reports onClosed to the listener.
        this.setCancelListener(dialog -> onDismissed(dialog)).createDialog();

        setContentView();

        // Close button dismisses the dialog
        View btnClose = (ImageButton) getRootView().findViewById(R.id.okButton);
        if(btnClose!=null) {
            btnClose.setOnClickListener(v -> onCloseClicked(v));
        }
    }

    // -----------------------------------------------------------------------
    // UI logic
    // -----------------------------------------------------------------------

    /** Read all form fields from the dialog view and construct a ConnectionProfile. */
    private ConnectionProfile readConnection(AppCompatActivity activity) {
        // Returns null, leaving the dialog open, when any view is missing, a required field is
        // empty, the name is rejected or anything throws; only name rejections show a message.
        try {
            ConnectionProfile con = new ConnectionProfile();
            // A fresh profile is built, so profile fields that have no view on the form keep their
            // defaults rather than the values in connection.
            con.setProtocol(this.protocol);
            TextView id = getRootView().findViewById(R.id.current_ftp_id);
            if (id == null)
                return null;
            con.setProfileId(id.getText().toString());
            // An empty id or "0" marks a new entry and gets a fresh timestamp id; any other id is
            // kept as is.
            if(con.getProfileId().isEmpty() || con.getProfileId().equals("0"))
                con.setProfileId(ConnectionProfile.timestamp());

            EditText txt_name = getRootView().findViewById(R.id.ftp_name);
            if (txt_name == null || txt_name.getText().toString().isEmpty())
                return null;

            con.setName(txt_name.getText().toString());
            // validate if name is a folder - contains "/"
            String text = txt_name.getText().toString();
            // Names that start with "/" or "#" or contain "/" anywhere are rejected, e.g. "#Work"
            // or "My/Box".
            if (text.startsWith("/") || text.startsWith("#") || text.contains("/")) {
                MessageDispatcher.showResource(activity.getApplicationContext(), LogFilter.ERROR, R.string.msg_enter_cloud_server_name);
                return null;
            }
            // Any slash already failed above, so this only adds the trailing "#" case, e.g.
            // "Work#"; an empty last char is skipped.
            String lastChar = AppUtils.getLastChar(text);
            if (!lastChar.isEmpty() && (lastChar.equals("/") || lastChar.equals("#"))) {
                MessageDispatcher.showResource(activity.getApplicationContext(), LogFilter.ERROR, R.string.msg_enter_cloud_server_name);
                return null;
            }

            EditText txt_port = getRootView().findViewById(R.id.ftp_port);
            if (txt_port == null)
                return null;
            // The port text is passed raw; setPortText handles its conversion.
            con.setPortText(txt_port.getText().toString());

            EditText txt_path = getRootView().findViewById(R.id.ftp_edit);
            if (txt_path == null)
                return null;
            con.setRemoteDir(txt_path.getText().toString());

            CheckBox chk_key = getRootView().findViewById(R.id.ftp_use_ssh_key);
            if (chk_key == null)
                return null;
            con.setUseKeyAuth(chk_key.isChecked());

            CheckBox chk_pasv = getRootView().findViewById(R.id.ftp_passive_mode);
            if (chk_pasv == null)
                return null;
            con.setPassiveMode(chk_pasv.isChecked());

            CheckBox chk_https = getRootView().findViewById(R.id.ftp_https_mode);
            if (chk_https == null)
                return null;
            con.setUseHttps(chk_https.isChecked());

            TextView txt_pass = getRootView().findViewById(R.id.edt_certfile);
            if (txt_pass == null)
                return null;

            con.setPassphrase(txt_pass.getText().toString());

            EditText txt_cloud_account = getRootView().findViewById(R.id.ftp_cloud_account);
            if (txt_cloud_account == null)
                return null;
            // Account and user are required only while passive mode is unchecked; with it checked,
            // both may be empty.
            if (!con.isPassiveMode() && txt_cloud_account.getText().toString().isEmpty())
                return null;
            con.setCloudAccount(txt_cloud_account.getText().toString());

            EditText txt_cloud_user = getRootView().findViewById(R.id.ftp_cloud_user);
            if (txt_cloud_user == null)
                return null;
            if (!con.isPassiveMode() && txt_cloud_user.getText().toString().isEmpty())
                return null;
            con.setAccountUser(txt_cloud_user.getText().toString());

            AppCompatSpinner spinner = getRootView().findViewById(R.id.id_language);
            if (spinner == null)
                return null;
            // The stored encoding is the spinner's selected position.
            con.setEncodingCode(spinner.getSelectedItemPosition());

            CheckBox chk_login = getRootView().findViewById(R.id.ftp_auto_login);
            if (chk_login == null)
                return null;
            con.setAutoLogin(chk_login.isChecked());

            EditText txt_host = getRootView().findViewById(R.id.ftp_host);
            // The host is checked last, so an empty host is caught only after every other field
            // has passed.
            if (txt_host == null || txt_host.getText().toString().isEmpty())
                return null;
            con.setHost(txt_host.getText().toString());

            return con;
        } catch (Exception e) {
            return null;
        }
    }

    /** Read form, invoke the save listener, and close the dialog. */
    private void onSaveClicked(AppCompatActivity activity, View v) {
        // Without a listener the form is not read and the dialog just closes. A null profile or
        // onSave returning false returns early and keeps the dialog open; an exception from either
        // is swallowed and still closes it.
        try {
            if(listener!=null) {
                connection = readConnection(activity);
                if(connection==null)
                    return;
                if(!listener.onSave(this, connection))
                    return;
            }
        } catch(Exception e) {}
        close();
    }

    /** Open the server address notes page. */
    private static void onHelpClicked(View v) {
        try {
            // The link text comes from a string resource; any failure opening it is ignored.
            String s = AppUtils.getStringRes(v.getContext(), R.string.string_url_cloud_address_note);
            AppUtils.openUrl(v.getContext(), s);
        } catch(Exception e) {}
    }

    /** Open the FTP server browser and let the user select a path for the host field. */
    private void onBrowseClicked(AppCompatActivity activity, View btnAction, View v) {
        try {
            // browse runs with the dialog's protocol; results arrive in onPathsFound, which hands
            // them to the UI thread before any view is touched.
            FtpBrowser.browse(activity, protocol, new FtpBrowser.PathListener() {
                @Override
                public void onPathsFound(List<String> list) {
                    ThreadUtil.runOnUi(activity, () -> showPathChoices(list, btnAction));
                }

                private void showPathChoices(List<String> list, View btnAction) {
                    try {
                        EditText txtHost = getRootView().findViewById(R.id.ftp_host);
                        // A single path is written straight into the host field; any other count,
                        // including zero, opens a choice list anchored on the browse button.
                        if(list.size()==1) {
                            AppUtils.setText(txtHost, list.get(0));
                        } else {
                            SystemBarUtils.showChoiceDialog(btnAction, list, 0, new AppUtils.ItemSelectListener() {
                                @Override
                                public boolean onItemSelected(int pos) {
                                    try {
                                        // The picked entry replaces the host text; the true return
                                        // value closes the choice list.
                                        AppUtils.setText(txtHost, list.get(pos));
                                    } catch (Exception e) {}
                                    return true;
                                }
                            });
                        }
                    } catch(Exception e) {}
                }
            });
        } catch(Exception e) {}
    }

    /** Called when the HTTPS checkbox is toggled; refreshes certificate UI visibility. */
    private void onHttpsToggled(View v) {
        updateCertificateViews();
    }

    /** Let the user pick a certificate file and show it in the form. */
    private void onTestClicked(AppCompatActivity activity, View v) {
        // Does nothing while connection is null, which is the case after a Save whose form failed
        // validation.
        if(this.connection == null)
            return;
        // Open the file chooser to select a certificate file
        new InputDialog2(activity, DialogHost.ffCertFile, this.connection.getPassphrase(), false, new FileChooserListener() {
            @Override
            public boolean onFileSelected(DialogInterface dlg, String fileName) {
                if(fileName==null)
                    return false;
                try {
                    FileRecord rec = FileRecord.parse(fileName);
                    if(rec==null)
                        return false;
                    // Only names whose first segment has a certificate extension are accepted; a
                    // null name, an unparsable one or any other extension returns false and leaves
                    // the field unchanged.
                    if(!AppUtils.matchesExtension(rec.getFirstSegment(), FileExtensions.getCertExtensions())) {
                        return false;
                    }
                    TextView txt = getRootView().findViewById(R.id.edt_certfile);
                    // Writes the first segment, then refreshes so the clear button and the
                    // formatted file name appear.
                    AppUtils.setText(txt, rec.getFirstSegment());
                    updateCertificateViews();
                    return true;
                } catch(Exception e) {}
                return false;
            }
            @Override
            public boolean onConfirm(DialogInterface dlg, String path) {
                try {
                    // Confirm reuses the same checks and dismisses the chooser only when they
                    // pass.
                    if(!onFileSelected(dlg, path))
                        return false;
                } catch(Exception e) {
                    return false;
                }
                try {
                    dlg.dismiss();
                } catch(Exception e) {}
                return true;
            }
        }).showDialog();
    }

    private void onClearCertClicked(View v) {
        // Clearing the text and refreshing shows the pick button again when HTTPS WebDAV is
        // active.
        TextView txt = getRootView().findViewById(R.id.edt_certfile);
        AppUtils.setText(txt, "");
        updateCertificateViews();
    }

    /** Notify the listener when the dialog is dismissed. */
    private void onDismissed(DialogInterface dlg) {
        // Runs when the dialog is cancelled; errors from the listener are swallowed.
        try {
            if(this.listener!=null) {
                this.listener.onClosed(this);
            }
        } catch(Exception e) {}
    }

    /** Cancel button: notify the listener and close. */
    private void onCloseClick(View v) {
        // The cancel button reports onClosed itself before close, independent of the cancel
        // listener.
        try {
            if(this.listener!=null) {
                this.listener.onClosed(this);
            }
        } catch(Exception e) {}
        close();
    }

    /** Close button: close the dialog. */
    private void onCloseClicked(View v) {
        // Closes without notifying the listener directly; errors from close are ignored.
        try {
            close();
        } catch(Exception e) {}
    }

    /** Show or hide certificate action buttons based on HTTPS toggle and cert file presence. */
    private void updateCertificateViews() {
        // Any missing view throws here and the exception is swallowed, leaving the buttons as they
        // were.
        try {
            TextView txt = getRootView().findViewById(R.id.edt_certfile);
            String sCertFile = txt.getText().toString();
            CheckBox chk = getRootView().findViewById(R.id.ftp_https_mode);
            boolean bIsHttps = chk.isChecked();
            // WebDAV with HTTPS checked and an empty path shows only the pick button; with a path,
            // pick hides, the clear button and btn_pro show, and txt_cert_name gets the path
            // formatted by FtpPathFormatter.
            if(bIsHttps && this.protocol == Protocol.WEBDAV) {
                if(sCertFile==null || sCertFile.isEmpty()) {
                    AppUtils.toggleGone(getRootView().findViewById(R.id.btn_test), true);
                    AppUtils.toggleGone(getRootView().findViewById(R.id.btn_clear_cert), false);
                    AppUtils.toggleGone(getRootView().findViewById(R.id.btn_pro), false);
                    return;
                }
                AppUtils.toggleGone(getRootView().findViewById(R.id.btn_test), false);
                AppUtils.toggleGone(getRootView().findViewById(R.id.btn_clear_cert), true);
                AppUtils.toggleGone(getRootView().findViewById(R.id.btn_pro), true);
                String sCertFileName = FtpPathFormatter.formatPath(sCertFile);
                AppUtils.setText(getRootView().findViewById(R.id.txt_cert_name), sCertFileName);
            } else {
                // HTTPS off or not WebDAV: hide certificate controls and clear the file
                AppUtils.toggleGone(getRootView().findViewById(R.id.btn_test), false);
                AppUtils.toggleGone(getRootView().findViewById(R.id.btn_clear_cert), false);
                AppUtils.toggleGone(getRootView().findViewById(R.id.btn_pro), false);
                // Because of this, unchecking HTTPS discards a picked certificate, and Save then
                // stores an empty passphrase.
                AppUtils.setText(txt, "");
            }
        } catch(Exception e) {}
    }

    /**
     * onSave returns true to let the dialog close and false to keep it open; onClosed is optional
     * and empty by default.
     */
    public abstract static class SaveListener {
        public abstract boolean onSave(ConnectionEditDialog con, ConnectionProfile profile);
        public void onClosed(ConnectionEditDialog con) {}
    }

}
