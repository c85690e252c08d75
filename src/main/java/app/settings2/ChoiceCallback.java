/*
 * Keeps a reference to the SettingsFragment that opens an OptionsDialog10; it overrides nothing,
 * so the listener adds no behavior.
 */
package app.settings2;

import com.alvario.easyview.dialog.OptionsDialog10;

// ── Callback ──
class ChoiceCallback extends OptionsDialog10.OptionsListener {
    final SettingsFragment fragment;
    ChoiceCallback(SettingsFragment fragment) { this.fragment = fragment; }
}
