/*
 * Listener for the SettingsDialog2 sheet opened by TextSettingsFragment; it overrides nothing and
 * only keeps the fragment.
 */
package app.settings2;

import com.alvario.easyview.dialog.SettingsDialog2;

    class TextListenerHost extends SettingsDialog2.SettingsListener {
        final TextSettingsFragment outer;

        TextListenerHost(TextSettingsFragment outer) {
            super();
            this.outer = outer;
        }

    }
