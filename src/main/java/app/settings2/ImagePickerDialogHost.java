/*
 * Listener for the display settings dialog opened from ImageSettingsFragment; it overrides nothing
 * and only keeps the fragment.
 */
package app.settings2;

import com.alvario.easyview.dialog.DisplaySettingsDialog;

    class ImagePickerDialogHost extends DisplaySettingsDialog.SettingsListener {
        final ImageSettingsFragment outer;

        ImagePickerDialogHost(ImageSettingsFragment outer) {
            super();
            this.outer = outer;
        }
    }
