package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.config.AppUtils;
import app.reader.settings.AuthMode;
import app.reader.settings.MessageCode;
import app.reader.settings.ShortcutAction;
import app.theme.ThemeStyle;
import app.viewer.BluetoothMediaKeys;
import app.viewer.FeatureGate;
import app.viewer.SystemBarUtils;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

/**
 * Settings dialog.
 * <p>
 * Displays a set of settings including toggle options and press-action
 * pickers, and persists user preferences to the application settings.
 * </p>
 */
public class DisplaySettingsDialog extends BaseDialog2 {

    /** Theme applied to all views in this dialog. */
    private static final ThemeStyle theme = ThemeStyle.DARK;

    /** Optional listener notified when the dialog is interacted with. */
    private final SettingsListener listener;

    /**
     * Convenience constructor that passes true for lightWeight.
     *
     * @param activity the host activity
     * @param listener the callback listener (may be null)
     */
    public DisplaySettingsDialog(AppCompatActivity activity, SettingsListener listener) {
        // Delegates with lightWeight set to true; the primary constructor never reads that flag,
        // so both constructors build the same dialog.
        this(activity, true, listener);
    }

    /**
     * Primary constructor.
     *
     * @param activity    the host activity
     * @param lightWeight unused
     * @param listener    the callback listener (may be null)
     */
    public DisplaySettingsDialog(
            AppCompatActivity activity,
            boolean lightWeight,
            SettingsListener listener) {
        // The layout must be inflated by this super call before any lookup on getRootView()
        // below, since every view here comes from it.
        super(
                activity,
                R.layout.dialog_settings,
                2131297455,
                theme,
                true);

        // Assigned before any handler is attached, so later clicks see the final value; it may
        // stay null, and every use checks for that.
        this.listener = listener;

        // AUTO button
        SwitchCompat autoSwitch = getRootView().findViewById(R.id.autoButton);

        // Each switch is optional in the layout; a missing view is left unwired rather than
        // failing the constructor.
        if (autoSwitch != null) {
            autoSwitch.setChecked(MyApp.settings.isBluetoothEnabled());
            // A click listener is used rather than a checked-change listener, so setting the state
            // programmatically never re-enters a save handler.
            autoSwitch.setOnClickListener(v -> onAutoToggleClick(activity, v));
            // On opening, media-key handling gets the stored value whether it is on or off; the
            // click handler later re-applies it only when switched on.
            BluetoothMediaKeys.handlePermissionResult(activity, MyApp.settings.isBluetoothEnabled());
        }

        // B button
        SwitchCompat bSwitch = getRootView().findViewById(R.id.bButton);

        if (bSwitch != null) {
            bSwitch.setChecked(MyApp.settings.isPlayToggleEnabled());
            // toggleFeature may refuse the change and put the switch back to off.
            bSwitch.setOnClickListener(v -> onFeatureToggleClick(activity, v));
        }

        // Switch A
        SwitchCompat switchA = getRootView().findViewById(R.id.switchA);

        if (switchA != null) {
            switchA.setChecked(MyApp.settings.isBtWait());
            switchA.setOnClickListener(v -> onOptionAClick(activity, v));
        }

        // Switch C
        SwitchCompat switchC = getRootView().findViewById(R.id.switchC);

        if (switchC != null) {
            switchC.setChecked(MyApp.settings.isBtKeep());
            switchC.setOnClickListener(v -> onOptionCClick(activity, v));
        }

        // Switch D
        SwitchCompat switchD = getRootView().findViewById(R.id.switchD);

        if (switchD != null) {
            switchD.setChecked(MyApp.settings.isBtPlayDisabled());
            switchD.setOnClickListener(v -> onOptionDClick(activity, v));
        }

        // Second-press action picker
        AppUtils.setTextFromArray(activity,
                getRootView().findViewById(R.id.pickerTextA2),
                R.array.shortcut_mode_list,
                MyApp.settings.getButtonPrev().getCode());

        // The label text above is set from the stored action code used as a position in
        // shortcut_mode_list; the label and its value text both open the same picker.
        TextView pickerA2 =
                getRootView().findViewById(R.id.pickerA2);
        TextView pickerTextA2 =
                getRootView().findViewById(R.id.pickerTextA2);

        if (pickerA2 != null) {
            pickerA2.setOnClickListener(v -> onSecondPickerClick(activity, v));
        }

        if (pickerTextA2 != null) {
            pickerTextA2.setOnClickListener(v -> onSecondPickerTextClick(activity, v));
        }

        // Third-press action picker
        AppUtils.setTextFromArray(activity,
                getRootView().findViewById(R.id.pickerTextA3),
                R.array.shortcut_mode_list,
                MyApp.settings.getButtonPlayPause().getCode());

        TextView pickerA3 =
                getRootView().findViewById(R.id.pickerA3);
        TextView pickerTextA3 =
                getRootView().findViewById(R.id.pickerTextA3);

        if (pickerA3 != null) {
            pickerA3.setOnClickListener(v -> onThirdPickerClick(activity, v));
        }

        if (pickerTextA3 != null) {
            pickerTextA3.setOnClickListener(v -> onThirdPickerTextClick(activity, v));
        }

        // First-press action picker
        AppUtils.setTextFromArray(activity,
                getRootView().findViewById(R.id.pickerTextA1),
                R.array.shortcut_mode_list,
                MyApp.settings.getButtonNext().getCode());

        TextView pickerA1 =
                getRootView().findViewById(R.id.pickerA1);
        TextView pickerTextA1 =
                getRootView().findViewById(R.id.pickerTextA1);

        if (pickerA1 != null) {
            pickerA1.setOnClickListener(v -> onFirstPickerClick(activity, v));
        }

        if (pickerTextA1 != null) {
            pickerTextA1.setOnClickListener(v -> onFirstPickerTextClick(activity, v));
        }

        // Auth mode picker (code)
        TextView pickerCode =
                getRootView().findViewById(R.id.pickerCode);
        TextView pickerTextCode =
                getRootView().findViewById(R.id.pickerTextCode);

        // The stored auth mode index is used as a position in auth_mode_list, so the list order
        // must follow the AuthMode indices.
        AppUtils.setTextFromArray(activity,
                pickerTextCode,
                R.array.auth_mode_list,
                MyApp.settings.getRemoteControlType().getIndex());

        if (pickerCode != null) {
            pickerCode.setOnClickListener(v -> onCodeClick(activity, v));
        }

        if (pickerTextCode != null) {
            pickerTextCode.setOnClickListener(v -> onCodeTextClick(activity, v));
        }

        // In dark theme, adjust the scroll view colors
        if (MyApp.settings.isDarkTheme(activity)) {
            // Errors are swallowed so that a missing scroll view, or one that is not a ViewGroup,
            // cannot stop the buttons from being set up and the dialog from being shown.
            try {
                AppUtils.setBackgroundColorValue(
                        (ViewGroup) getRootView().findViewById(R.id.scroll_view),
                        -1);
            } catch (Exception e) {
                // Ignore
            }
        }

        // Notify listener when the dialog is dismissed
        setCallback(new ThemedDialog.LifecycleCallback() {
            // onReset is sent from the dismissal callback, separately from onPositiveClicked and
            // onDismissed.
            @Override
            public void onDismissed() {
                // The base behaviour runs first. Listener exceptions are dropped so that dismissal
                // still completes.
                super.onDismissed();
                try {
                    if (DisplaySettingsDialog.this.listener != null)
                        DisplaySettingsDialog.this.listener.onReset();
                } catch (Exception e) {
                    // Ignore
                }
            }
        });

        // Dialog button and cancel handling
        setPositiveButton(2131820763,
                (dialog, which) -> onPositiveClick(dialog, which))
                .setOnCancelListener((dialog) -> onDismissed(dialog))
                .createDialog();
        // Its view is set only after every view, callback and button is wired, so no interaction can come
        // before the setup.
        setContentView();
    }

    // -----------------------------------------------------------------------
    // Inner class — SettingsListener
    // -----------------------------------------------------------------------

    /**
     * Callback interface notified after each action changes a setting.
     * All methods default to no-ops.
     */
    public abstract static class SettingsListener {

        /** Called after the first-press action is changed. */
        public void onFirstPicked() {
        }

        /** Called after the second-press action is changed. */
        public void onSecondPicked() {
        }

        /** Called after the third-press action is changed. */
        public void onThirdPicked() {
        }

        /** Called after the A switch value is changed. */
        public void onOptionAChanged() {
        }

        /** Called after the B button state is changed. */
        public void onFeatureChanged() {
        }

        /** Called after the C switch value is changed. */
        public void onOptionCChanged() {
        }

        /** Called after the D switch value is changed. */
        public void onOptionDChanged() {
        }

        /** Called after the AUTO toggle state is changed. */
        public void onAutoToggleChanged() {
        }

        /** Called when the dialog is cancelled. */
        public void onDismissed(DisplaySettingsDialog dialog) {
        }

        /** Called when the dialog is dismissed. */
        public void onReset() {
        }

        /** Called when the dialog button is clicked. */
        public void onPositiveClicked(DisplaySettingsDialog dialog) {
        }
    }

    // -----------------------------------------------------------------------
    // Private click handlers
    // -----------------------------------------------------------------------

    /** Handles the dialog button click. */
    private void onPositiveClick(DialogInterface dialog, int which) {
        // A failing listener cannot break the button handling of the dialog.
        try {
            if (listener != null) listener.onPositiveClicked(DisplaySettingsDialog.this);
        } catch (Exception e) {
            // Ignore
        }
    }

    /** Handles the dialog cancellation. */
    private void onDismissed(DialogInterface dialog) {
        try {
            if (listener != null) listener.onDismissed(DisplaySettingsDialog.this);
        } catch (Exception e) {
            // Ignore
        }
    }

    /** Handles an AUTO toggle state change. */
    private void onAutoToggleClick(AppCompatActivity activity, View v) {
        saveAutoToggle(activity);
    }

    /** Handles a B button state change. */
    private void onFeatureToggleClick(AppCompatActivity activity, View v) {
        toggleFeature(activity);
    }

    /** Handles a change to switch A. */
    private void onOptionAClick(AppCompatActivity activity, View v) {
        saveOptionA(activity);
    }

    /** Handles a change to switch C. */
    private void onOptionCClick(AppCompatActivity activity, View v) {
        saveOptionC(activity);
    }

    /** Handles a change to switch D. */
    private void onOptionDClick(AppCompatActivity activity, View v) {
        saveOptionD(activity);
    }

    /** Shows the first-press picker when the picker label is clicked. */
    private void onFirstPickerClick(AppCompatActivity activity, View v) {
        showFirstPicker(activity, v);
    }

    /** Shows the first-press picker when the picker text is clicked. */
    private void onFirstPickerTextClick(AppCompatActivity activity, View v) {
        showFirstPicker(activity, v);
    }

    /** Shows the second-press picker when the picker label is clicked. */
    private void onSecondPickerClick(AppCompatActivity activity, View v) {
        showSecondPicker(activity, v);
    }

    /** Shows the second-press picker when the picker text is clicked. */
    private void onSecondPickerTextClick(AppCompatActivity activity, View v) {
        showSecondPicker(activity, v);
    }

    /** Shows the third-press picker when the picker label is clicked. */
    private void onThirdPickerClick(AppCompatActivity activity, View v) {
        showThirdPicker(activity, v);
    }

    /** Shows the third-press picker when the picker text is clicked. */
    private void onThirdPickerTextClick(AppCompatActivity activity, View v) {
        showThirdPicker(activity, v);
    }

    /** Shows the code/auth-mode picker when the picker label is clicked. */
    private void onCodeClick(AppCompatActivity activity, View v) {
        showCodePicker(activity, v);
    }

    /** Shows the code/auth-mode picker when the picker text is clicked. */
    private void onCodeTextClick(AppCompatActivity activity, View v) {
        showCodePicker(activity, v);
    }

    // -----------------------------------------------------------------------
    // Reactive setting handlers
    // -----------------------------------------------------------------------

    /**
     * Saves the B button state, then notifies the listener.
     * Checks feature access before enabling.
     *
     * @param activity the host activity
     */
    private void toggleFeature(AppCompatActivity activity) {
        try {
            // The view is not null-checked; if it is absent, the catch below ends the call with
            // nothing saved and no notification.
            SwitchCompat sw = getRootView().findViewById(R.id.bButton);

            // Turning the feature on requires FeatureGate access. On refusal the switch is turned
            // back off and false is stored, so the switch and the settings agree, and the listener
            // is not told. setChecked does not fire the click listener, so this does not recurse.
            if (sw.isChecked() && !FeatureGate.ensureAccess(getActivity())) {
                sw.setChecked(false);
                MyApp.settings.setPlayButtonToggle(false);
                MyApp.settings.save(activity);
                return;
            }

            // Reached when switching off, or when switching on with access granted.
            boolean enabled = sw.isChecked();
            MyApp.settings.setPlayButtonToggle(enabled);
            MyApp.settings.save(activity);

            if (listener != null) listener.onFeatureChanged();
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Shows a list picker for the first-press action and persists
     * the selection.
     *
     * @param activity the host activity
     * @param v        the anchor view for the popup
     */
    private void showFirstPicker(AppCompatActivity activity, View v) {
        try {
            SystemBarUtils.showListDialog(
                    v,
                    R.array.shortcut_mode_list,
                    -1,
                    new AppUtils.ItemSelectListener() {
                        @Override
                        public boolean onItemSelected(int which) {
                            try {
                                // The picked list position goes to fromCode, and the label is
                                // rebuilt from getCode() as a position, so shortcut_mode_list must
                                // be ordered by ShortcutAction code.
                                MyApp.settings.setNextButtonAction(
                                        ShortcutAction.fromCode(which));
                                // Saved before the label refresh and the listener call, so the
                                // listener sees the persisted value.
                                MyApp.settings.save(activity);

                                // The label is rebuilt from the stored action, not from which, so
                                // it shows whatever fromCode produced.
                                AppUtils.setTextFromArray(activity,
                                        getRootView().findViewById(R.id.pickerTextA1),
                                        R.array.shortcut_mode_list,
                                        MyApp.settings.getButtonNext().getCode());

                                if (listener != null)
                                    listener.onFirstPicked();
                            } catch (Exception e) {
                                // Ignore
                            }

                            // The pick is reported as handled even when saving or notifying
                            // failed.
                            return true;
                        }
                    });
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Shows a list picker for the second-press action and persists
     * the selection.
     *
     * @param activity the host activity
     * @param v        the anchor view for the popup
     */
    private void showSecondPicker(AppCompatActivity activity, View v) {
        try {
            SystemBarUtils.showListDialog(
                    v,
                    R.array.shortcut_mode_list,
                    -1,
                    new AppUtils.ItemSelectListener() {
                        @Override
                        public boolean onItemSelected(int which) {
                            try {
                                // Same rule as the first-press picker: the list position is the
                                // ShortcutAction code.
                                MyApp.settings.setPrevButtonAction(
                                        ShortcutAction.fromCode(which));
                                MyApp.settings.save(activity);

                                AppUtils.setTextFromArray(activity,
                                        getRootView().findViewById(R.id.pickerTextA2),
                                        R.array.shortcut_mode_list,
                                        MyApp.settings.getButtonPrev().getCode());

                                if (listener != null)
                                    listener.onSecondPicked();
                            } catch (Exception e) {
                                // Ignore
                            }
                            // The pick is reported as handled even after a failure inside.
                            return true;
                        }
                    });
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Shows a list picker for the third-press action and persists
     * the selection.
     *
     * @param activity the host activity
     * @param v        the anchor view for the popup
     */
    private void showThirdPicker(AppCompatActivity activity, View v) {
        try {
            SystemBarUtils.showListDialog(
                    v,
                    R.array.shortcut_mode_list,
                    -1,
                    new AppUtils.ItemSelectListener() {
                        @Override
                        public boolean onItemSelected(int which) {
                            try {
                                // Same rule as the first-press picker: the list position is the
                                // ShortcutAction code.
                                MyApp.settings.setImagePlayPauseButton(
                                        ShortcutAction.fromCode(which));
                                MyApp.settings.save(activity);

                                AppUtils.setTextFromArray(activity,
                                        getRootView().findViewById(R.id.pickerTextA3),
                                        R.array.shortcut_mode_list,
                                        MyApp.settings.getButtonPlayPause().getCode());

                                if (listener != null)
                                    listener.onThirdPicked();
                            } catch (Exception e) {
                                // Ignore
                            }
                            return true;
                        }
                    });
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Shows a list picker for the authentication mode and persists
     * the selection. Also sends a configuration-change message.
     *
     * @param activity the host activity
     * @param v        the anchor view for the popup
     */
    private void showCodePicker(AppCompatActivity activity, View v) {
        try {
            SystemBarUtils.showListDialog(
                    v,
                    R.array.auth_mode_list,
                    -1,
                    new AppUtils.ItemSelectListener() {
                        @Override
                        public boolean onItemSelected(int which) {
                            try {
                                // The list position maps through fromIndex, so auth_mode_list
                                // order must follow the AuthMode indices.
                                AuthMode mode = AuthMode.fromIndex(which);
                                MyApp.settings.setRemoteControlType(mode);
                                MyApp.settings.save(activity);

                                TextView txtView =
                                        getRootView().findViewById(R.id.pickerTextCode);
                                AppUtils.setTextFromArray(activity,
                                        txtView,
                                        R.array.auth_mode_list,
                                        MyApp.settings.getRemoteControlType().getIndex());

                                // CODE_BT_CONFIG_CHANGE goes to the configured message target only
                                // after the new mode is saved; this picker notifies no listener.
                                AppUtils.sendFileMessageNow(MyApp.settings.getActiveHandler(),
                                        MessageCode.CODE_BT_CONFIG_CHANGE.getCode());
                            } catch (Exception e) {
                                // Ignore
                            }
                            return true;
                        }
                    });
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Saves the AUTO toggle state; when enabled, also applies it
     * to the media keys handling.
     *
     * @param activity the host activity
     */
    private void saveAutoToggle(AppCompatActivity activity) {
        try {
            SwitchCompat swButton = getRootView().findViewById(R.id.autoButton);

            // The view is not null-checked; if it is missing, the catch skips both saving and
            // notification.
            boolean isChecked = swButton.isChecked();

            // Only switching on re-applies media-key handling, and it does so before the value is
            // stored; switching off only stores false.
            if (isChecked)
                BluetoothMediaKeys.handlePermissionResult(getActivity(), true);

            MyApp.settings.setBtUse(isChecked);
            MyApp.settings.save(activity);

            if (listener != null) listener.onAutoToggleChanged();
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Saves the A switch state and notifies the listener.
     *
     * @param activity the host activity
     */
    private void saveOptionA(AppCompatActivity activity) {
        try {
            SwitchCompat swButton = getRootView().findViewById(R.id.switchA);

            // The view is not null-checked; if it is missing, the catch skips saving and
            // notification.
            boolean isChecked = swButton.isChecked();
            MyApp.settings.setBtWait(isChecked);
            MyApp.settings.save(activity);

            if (listener != null) listener.onOptionAChanged();
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Saves the C switch state and notifies the listener.
     *
     * @param activity the host activity
     */
    private void saveOptionC(AppCompatActivity activity) {
        try {
            SwitchCompat swButton = getRootView().findViewById(R.id.switchC);

            boolean isChecked = swButton.isChecked();
            MyApp.settings.setBtKeep(isChecked);
            MyApp.settings.save(activity);

            if (listener != null) listener.onOptionCChanged();
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Saves the D switch state and notifies the listener.
     *
     * @param activity the host activity
     */
    private void saveOptionD(AppCompatActivity activity) {
        try {
            SwitchCompat swButton = getRootView().findViewById(R.id.switchD);

            boolean isChecked = swButton.isChecked();
            MyApp.settings.setPlayButtonDisable(isChecked);
            MyApp.settings.save(activity);

            if (listener != null) listener.onOptionDChanged();
        } catch (Exception e) {
            // Ignore
        }
    }
}
