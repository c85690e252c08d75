/*
 * Keeps a reference to the SettingsFragment that opens a SettingsDialog3; it overrides nothing, so
 * the callback adds no behavior.
 */
package app.settings2;

import com.alvario.easyview.dialog.SettingsDialog3;

// ── Callback ──
class OptionCallback extends SettingsDialog3.SettingsCallback {
    final SettingsFragment fragment;
    OptionCallback(SettingsFragment fragment) { this.fragment = fragment; }
}
