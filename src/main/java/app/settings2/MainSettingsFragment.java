package app.settings2;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import app.browser.FileBrowserBase;

import com.alvario.easyview.R;
import com.alvario.easyview.dialog.AboutAppDialog;
import com.alvario.easyview.dialog.AboutDialog;

/**
 * The settings screen's first page: one row per settings page. The rows name actOption's
 * layout_*Click handlers in their onClick, so a tap opens that page in the same container. The
 * about row opens the about pages (AboutDialog), the app row the app page (AboutAppDialog: feedback,
 * rating, sharing); the dialogs show on dismiss2, as BaseDialog2 names it.
 */
public class MainSettingsFragment extends BaseFragment {

    public MainSettingsFragment() {
    }

    public MainSettingsFragment(FileBrowserBase.HostCallbacks host) {
        super(host);
        layoutId = R.layout.fragment_settings_main;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.settings_page_about).setOnClickListener(v -> new AboutDialog(getAppCompatActivity()).dismiss2());
        view.findViewById(R.id.settings_page_app_info).setOnClickListener(v -> new AboutAppDialog(getAppCompatActivity(), null).dismiss2());
    }

    @Override
    public int getExtraFlags() {
        return R.string.settings_title;
    }
}
