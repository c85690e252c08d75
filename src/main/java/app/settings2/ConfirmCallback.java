/*
 * Keeps a reference to the SettingsFragment that opens a SettingsDialog; it overrides nothing, so
 * the callback adds no behavior.
 */
package app.settings2;

import com.alvario.easyview.dialog.SettingsDialog;

// ── Callback ──
class ConfirmCallback extends SettingsDialog.SettingsCallback {
    final SettingsFragment fragment;
    ConfirmCallback(SettingsFragment fragment) { this.fragment = fragment; }
}
