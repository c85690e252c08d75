/*
 * Handles a pick in the upload-mode list of the account dialog. It turns the picked position into
 * an UploadMode and stores it through setBackupUploadAuto, then saves settings. It refreshes the
 * dialog's label from the stored setting.
 */
package com.alvario.easyview.dialog;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.config.AppUtils;
import app.reader.settings.UploadMode;

class StorageChoiceListener extends AppUtils.ListChoiceListener {

    final AccountDialog dialog;
    final AppCompatActivity activity;
    final TextView tb;

    StorageChoiceListener(AccountDialog dialog, AppCompatActivity activity, TextView tb) {
        super();
        this.dialog = dialog;
        this.activity = activity;
        this.tb = tb;
    }

    @Override
    public boolean onItemSelected(int position) {
        try {
            // The list position is used directly as the mode index, so the row order in the string
            // array must match the UploadMode indexes.
            UploadMode uploadMode = UploadMode.fromIndex(position);
            MyApp.controller.setBackupUploadAuto(uploadMode);
            MyApp.controller.saveSettings(dialog.getActivity());

            // The label is read back from the stored configuration, not from the position, so it
            // shows whatever mode the controller kept.
            AppUtils.setTextFromArray(activity, tb, R.array.backup_upload,
                MyApp.controller.getConfigBackupUpload().getIndex());

        } catch (final Exception e) {
        }
        return false;
    }
}
