package app.settings2;

import app.browser.FileBrowserBase;

import com.alvario.easyview.R;

/**
 * The settings screen's first page: one row per settings page. The rows name actOption's
 * layout_*Click handlers in their onClick, so a tap opens that page in the same container.
 */
public class MainSettingsFragment extends BaseFragment {

    public MainSettingsFragment() {
    }

    public MainSettingsFragment(FileBrowserBase.HostCallbacks host) {
        super(host);
        layoutId = R.layout.fragment_settings_main;
    }

    @Override
    public int getExtraFlags() {
        return R.string.settings_title;
    }
}
