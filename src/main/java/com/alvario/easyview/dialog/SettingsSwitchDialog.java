/*
 * Shows three switches backed by MyApp.settings for pass protection, fingerprint and always-check,
 * and saves each one as soon as it is clicked. Turning protection on while no pass code is stored
 * does not save directly. It shows a warning whose OK opens the pass screen in NEW state, and the
 * outcome sets both the switch and the setting; closing the warning while the code is still empty
 * turns both off. Separate buttons open the pass screen to set a new code or to delete it.
 * Cancelling the dialog reports onConfirmed to the SettingsCallback.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.viewer.PassCodeManager;
import app.viewer.ThemeUtils;
import app.theme.ThemeStyle;

public class SettingsSwitchDialog extends BaseDialog2 {
    private static final ThemeStyle theme = ThemeStyle.DARK;
    private final SettingsCallback listener;

    // ── Constructor ──────────────────────────────────────────────
    public SettingsSwitchDialog(AppCompatActivity activity, boolean isGlobal, SettingsCallback cb) {
        super (activity, R.layout.dialog_settings_switch, 0, theme, true);
        getDialog().softInputVisible = false;
        listener = cb;

        TextView button = getRootView().findViewById(R.id.settingsswitch_save);
        // The pass screen is opened with a null callback, so the switches are not updated from its
        // outcome.
        if(null!=button) button.setOnClickListener(view->this.onSaveClicked(view));

        button = getRootView().findViewById(R.id.settingsswitch_delete);
        if(null!=button) button.setOnClickListener(view->this.onDeleteClicked(view));

        SwitchCompat sw = getRootView().findViewById(R.id.settings_firstoption_switch);
        if(null!=sw) {
            sw.setChecked(MyApp.settings.isPassProtect());
            sw.setOnClickListener(view->this.onFirstSwitchClicked(sw, activity, view));
        }

        SwitchCompat sw2 = getRootView().findViewById(R.id.settings_secondoption_switch);
        if (sw2 != null) {
            sw2.setChecked(MyApp.settings.isPassFingerPrint());
            sw2.setOnClickListener(view -> this.onSecondSwitchClicked(sw2, activity, view));
        }

        SwitchCompat sw3 = getRootView().findViewById(R.id.settings_thirdoption_switch);
        if (sw3 != null) {
            sw3.setChecked(MyApp.settings.isAppPassCheckAlways());
            sw3.setOnClickListener(view -> SettingsSwitchDialog.onThirdSwitchClicked(sw3, activity, view));
        }

        setPositiveButton(R.string.complete,  (DialogInterface dialog, int which) -> dismissDialog(dialog, which))
        .setOnCancelListener(dialog->this.notifyCallback(dialog))
        .createDialog();
        setContentView();

        setCallback(new ThemedDialog.LifecycleCallback() {
            @Override public void onShown() {
                super.onShown();
            }
        });
    }

    private void deleteSettings() {
        try {
            // Opens the pass screen from the launcher in DEL state; the switches are not touched
            // here.
            PassCodeManager.openPassScreen(getActivity(), MyApp.settings.getLauncher(), PassCodeManager.PassState.DEL);
        } catch (Exception e) {}
    }
    private void saveSettings(PassCodeManager.PassCallback callback) {
        try {
            PassCodeManager.openPassScreenWith(getActivity(), MyApp.settings.getLauncher(), PassCodeManager.PassState.NEW, callback);
        } catch (Exception e) {}
    }

    /**
     * Both outcomes set the switch first and then store its state, so the saved flag matches the
     * pass screen result: on for success, off for failure.
     */
    private void onConfirmSave(SwitchCompat sw, AppCompatActivity activity, DialogInterface dialog, int which) {
        saveSettings(new PassCodeManager.PassCallback() {
            @Override
            public void onSucceeded() {
                sw.setChecked(true);
                MyApp.settings.setPassProtect(sw.isChecked());
                MyApp.settings.save(activity);
            }
            @Override
            public void onFailed() {
                sw.setChecked(false);
                MyApp.settings.setPassProtect(sw.isChecked());
                MyApp.settings.save(activity);
            }
        });
    }

    /**
     * Runs however the warning closes, including after OK; if no code is stored at that moment,
     * the switch and the saved flag are turned off.
     */
    private static void uncheckIfEmpty(AppCompatActivity activity, SwitchCompat sw, DialogInterface dialog) {
        if (MyApp.settings.getPassCode(activity).isEmpty()) {
            sw.setChecked(false);
            MyApp.settings.setPassProtect(sw.isChecked());
            MyApp.settings.save(activity);
        }
    }

    private void onFirstSwitchClicked(SwitchCompat sw, AppCompatActivity activity, View view) {
        // turning the option on without a stored pass asks to set one up first
        if (sw.isChecked() && MyApp.settings.getPassCode(activity).isEmpty()) {
            // The switch has already flipped on at this point, but nothing is saved until the
            // warning or the pass screen settles it.
            androidx.appcompat.app.AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(activity)
                .setTitle(R.string.password_dialog_title)
                .setMessage(R.string.password_setupwarning_message)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onConfirmSave(sw, activity, dialog, which));
            builder.setOnDismissListener(dialog -> uncheckIfEmpty(activity, sw, dialog));
            ThemeUtils.showDialog(activity, builder);
            return;
        }
        // Turning the option off, or on with a code already stored, is saved directly.
        MyApp.settings.setPassProtect(sw.isChecked());
        MyApp.settings.save(activity);
    }

    private void onSecondSwitchClicked(SwitchCompat sw, AppCompatActivity activity, View view) {
        MyApp.settings.setPassFingerPrint(sw.isChecked());
        MyApp.settings.save(activity);
        // Of the three options, only the fingerprint one also calls notifyChanged after saving.
        MyApp.settings.notifyChanged(this.getActivity());
    }

    private static void onThirdSwitchClicked(SwitchCompat sw, AppCompatActivity activity, View v) {
        MyApp.settings.setPassCheckAlways(sw.isChecked());
        MyApp.settings.save(activity);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void notifyCallback(DialogInterface dialog) {
        try {
            // Reached through the cancel listener; the Complete button only dismisses.
            if(listener!=null) listener.onConfirmed();
        } catch (Exception e) {}
    }

    private void onDeleteClicked(View view) {
        deleteSettings();
    }
    private void onSaveClicked(View view) {
        saveSettings(null);
    }

    public static abstract class SettingsCallback {
        public void onConfirmed() {}
    }
}
