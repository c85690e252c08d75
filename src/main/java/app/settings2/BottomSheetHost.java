/*
 * Adapts a TextSettingsFragment to the speech settings dialog's listener, answering getTtsChecker
 * through the fragment's host at each call.
 */
package app.settings2;

import com.alvario.easyview.dialog.SpeechSettingsDialog;

import app.config.IntentLauncher;

    class BottomSheetHost extends SpeechSettingsDialog.SettingsListener {
        final TextSettingsFragment outer;

        BottomSheetHost(TextSettingsFragment outer) {
            super();
            this.outer = outer;
        }

        @Override
        public IntentLauncher getTtsChecker() {
            return outer.host.getSelectionInfo();
        }
    }
