/*
 * Keeps a reference to the SettingsFragment that opens an OptionsDialog8; it overrides nothing, so
 * the listener adds no behavior.
 */
package app.settings2;

import com.alvario.easyview.dialog.OptionsDialog8;

// ── Callback ──
class PickerCallback extends OptionsDialog8.OptionsListener {
    final SettingsFragment fragment;
    PickerCallback(SettingsFragment fragment) { this.fragment = fragment; }
}
