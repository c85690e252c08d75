package app.settings2;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import app.browser.FileBrowserBase;

import androidx.appcompat.app.AppCompatActivity;

import app.files.FileRecord;
import app.reader.settings.LogFilter;
import app.viewer.MessageDispatcher;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.AboutAppDialog;
import com.alvario.easyview.dialog.AboutDialog;
import com.alvario.easyview.dialog.CloudFileDialog;
import com.alvario.easyview.dialog.CloudSettingsDialog;

/**
 * The settings screen's first page: one row per settings page. The rows name actOption's
 * layout_*Click handlers in their onClick, so a tap opens that page in the same container. The
 * about row opens the about pages (AboutDialog), the app row the app page (AboutAppDialog: feedback,
 * rating, sharing); the dialogs show on show(). The sync row opens the
 * sync settings (CloudSettingsDialog: sync on, its account, Wi-Fi only, messages, modes).
 */
public class MainSettingsFragment extends BaseFragment {

    public MainSettingsFragment() {
        this(null);
    }

    public MainSettingsFragment(FileBrowserBase.HostCallbacks host) {
        super(host);
        layoutId = R.layout.fragment_settings_main;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.settings_page_about).setOnClickListener(v -> new AboutDialog(getAppCompatActivity()).show());
        view.findViewById(R.id.settings_page_app_info).setOnClickListener(v -> new AboutAppDialog(getAppCompatActivity(), null).show());
        view.findViewById(R.id.settings_backup).setOnClickListener(v -> showBackups());
        view.findViewById(R.id.settings_sync).setOnClickListener(v -> new CloudSettingsDialog(getAppCompatActivity(), new CloudSettingsDialog.SettingsHost() { }).show());
    }

    @Override
    public int getTitleRes() {
        return R.string.settings_title;
    }

    /**
     * The backup row opens the list of settings backups (CloudFileDialog): a backup made there is
     * a copy of the settings file; a backup picked there (or downloaded) becomes the settings.
     */
    private void showBackups() {
        final AppCompatActivity activity = getAppCompatActivity();
        new CloudFileDialog(activity, getHandler(), new CloudFileDialog.ResultCallback() {
            @Override
            public boolean onFileSelected(CloudFileDialog dialog, String path) {
                FileRecord record = FileRecord.parse(path);
                String file = record == null ? path : record.getFileName();
                boolean ok = MyApp.settings.loadSettingsFile(activity, file, true, MyApp.settings.getDisplayOptions());
                if (ok) MyApp.settings.save(activity);
                MessageDispatcher.showResource(activity.getApplicationContext(), ok ? LogFilter.SYSTEM : LogFilter.ERROR,
                        ok ? R.string.label_import_ok : R.string.warn_import_failed);
                if (ok && dialog != null) dialog.close();
                return ok;
            }
        }).show();
    }
}
