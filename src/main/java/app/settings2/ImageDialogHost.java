/*
 * Listener handed to the image screen's editor dialog; getActivity is resolved through the
 * fragment's host on every call, so no activity is stored here.
 */
package app.settings2;

import app.settings.SettingsPage;

import androidx.appcompat.app.AppCompatActivity;

class ImageDialogHost extends SettingsPage.SettingsListener {
    final ImageSettingsFragment outer;

    ImageDialogHost(ImageSettingsFragment outer) {
        super();
        this.outer = outer;
    }

    @Override
    public AppCompatActivity getActivity() {
        return outer.host.getActivity();
    }
}
