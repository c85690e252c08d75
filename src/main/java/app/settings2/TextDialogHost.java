/*
 * Listener handed to the text screen's ActionDialog2; getActivity goes through the fragment's host
 * on every call, so no activity is stored here.
 */
package app.settings2;

import app.settings.SettingsPanel;

import androidx.appcompat.app.AppCompatActivity;

class TextDialogHost extends SettingsPanel.SettingsListener {
    final TextSettingsFragment outer;

    TextDialogHost(TextSettingsFragment outer) {
        super();
        this.outer = outer;
    }

    @Override
    public AppCompatActivity getActivity() {
        return outer.host.getActivity();
    }
}
