/*
 * Keeps a reference to the SettingsFragment that opens an OptionsDialog; it overrides nothing, so
 * the listener adds no behavior.
 */
package app.settings2;

import com.alvario.easyview.dialog.OptionsDialog;

// ── Callback ──
class ListCallback extends OptionsDialog.OptionsListener {
    final SettingsFragment fragment;
    ListCallback(SettingsFragment fragment) { this.fragment = fragment; }
}
