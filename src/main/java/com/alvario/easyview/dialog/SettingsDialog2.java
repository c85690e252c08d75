/*
 * Presents a settings dialog that loads current values from the shared MyApp.settings into
 * switches and summary rows, and writes each change back and saves it as soon as the user acts,
 * not on confirm. A switch click goes to a save method that copies the checked state into
 * settings, saves it, and in most cases notifies the listener. A row or summary click opens a list
 * picker. The chosen position is mapped to a setting value, saved and redrawn in the summary, then
 * reported to the listener or, for the remote-control picker, to the active handler. Errors in any
 * handler are caught and dropped.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.viewer.BluetoothMediaKeys;
import app.viewer.FeatureGate;
import app.viewer.SystemBarUtils;

import app.reader.settings.AuthMode;
import app.reader.settings.MessageCode;
import app.reader.settings.ShortcutAction;

import textutil.TextUtils2;
import app.theme.ThemeStyle;
import app.config.AppUtils;

public class SettingsDialog2 extends BaseDialog2 {
    /**
     * May be null; every call site checks it before use.
     */
    private final SettingsListener listener;
    private static final ThemeStyle THEME = ThemeStyle.DARK;

    public SettingsDialog2(final AppCompatActivity activity, SettingsListener listener) {
        // Defaults to a cancelable dialog.
        this(activity, true, listener);
    }

    public SettingsDialog2(final AppCompatActivity activity, boolean cancelable, SettingsListener listener) {
        super(activity, 2131493037, 2131297455, THEME, true);
        getDialog().setCancelable(cancelable);
        this.listener = listener;
        // Each switch block is skipped when its view is absent from the layout; the same variable
        // is reused for the next lookup.
        CompoundButton switchObj = (SwitchCompat) this.getRootView().findViewById(R.id.swAutoBluetooth);
        if (switchObj != null) {
            switchObj.setChecked(MyApp.settings.isBluetoothEnabled());
            switchObj.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsDialog2.this.onSwitch951Click(activity, v);
                }
            });
            // Runs once at construction with the stored enabled state, and only when this switch
            // exists in the layout.
            BluetoothMediaKeys.handlePermissionResult(activity, MyApp.settings.isBluetoothEnabled());
        }
        switchObj = ((SwitchCompat) this.getRootView().findViewById(R.id.swWatchClock));
        if (switchObj != null) {
            // The initial state comes from isPlayToggleEnabled, while saveSwitch947 writes it back
            // with setPlayButtonToggle.
            switchObj.setChecked(MyApp.settings.isPlayToggleEnabled());
            switchObj.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsDialog2.this.onSwitch947Click(activity, v);
                }
            });
        }
        switchObj = ((SwitchCompat) this.getRootView().findViewById(R.id.swMonitorOrientation));
        if (switchObj != null) {
            // Each remaining switch is loaded from one getter and saved by the matching saveSwitch
            // method: isBtWait with 944, isBtDetect with 945, isBtKeep with 950, isBtPlayDisabled
            // with 948 and isResumeButtonDisabled with 949.
            switchObj.setChecked(MyApp.settings.isBtWait());
            switchObj.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsDialog2.this.onSwitch944Click(activity, v);
                }
            });
        }
        switchObj = ((SwitchCompat) this.getRootView().findViewById(R.id.swAutoOrientation));
        if (switchObj != null) {
            switchObj.setChecked(MyApp.settings.isBtDetect());
            switchObj.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsDialog2.this.onSwitch945Click(activity, v);
                }
            });
        }
        switchObj = ((SwitchCompat) this.getRootView().findViewById(R.id.swContinuousAutoFocus));
        if (switchObj != null) {
            switchObj.setChecked(MyApp.settings.isBtKeep());
            switchObj.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsDialog2.this.onSwitch950Click(activity, v);
                }
            });
        }
        switchObj = ((SwitchCompat) this.getRootView().findViewById(R.id.swZoomAnimation));
        if (switchObj != null) {
            switchObj.setChecked(MyApp.settings.isBtPlayDisabled());
            switchObj.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsDialog2.this.onSwitch948Click(activity, v);
                }
            });
        }
        switchObj = ((SwitchCompat) this.getRootView().findViewById(R.id.swFullscreenAnimation));
        if (switchObj != null) {
            switchObj.setChecked(MyApp.settings.isResumeButtonDisabled());
            switchObj.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsDialog2.this.onSwitch949Click(activity, v);
                }
            });
        }

        TextView rowL7 = this.getRootView().findViewById(R.id.rowL7);
        TextView valL7 = this.getRootView().findViewById(R.id.valL7);
        // The three action rows L7, M7 and J7 share one string array, and each shows the entry
        // found at its stored action's code, so that code is used as a position in the array.
        AppUtils.setTextFromArray(activity, valL7, 2130903048, MyApp.settings.getNextButtonMode().getCode());
        if (rowL7 != null) {
            rowL7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsDialog2.this.onL7RowClick(activity, v);
                }
            });
        }
        // The row and its value view both open the same picker, so either can be tapped.
        if (valL7 != null) {
            valL7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsDialog2.this.onL7SummaryClick(activity, v);
                }
            });
        }
        TextView rowM7 = this.getRootView().findViewById(R.id.rowM7);
        TextView valM7 = this.getRootView().findViewById(R.id.valM7);
        AppUtils.setTextFromArray(activity, valM7, 2130903048, MyApp.settings.getTextPrevButton().getCode());
        if (rowM7 != null) {
            rowM7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsDialog2.this.onM7RowClick(activity, v);
                }
            });
        }
        if (valM7 != null) {
            valM7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsDialog2.this.onM7SummaryClick(activity, v);
                }
            });
        }
        TextView rowJ7 = this.getRootView().findViewById(R.id.rowJ7);
        TextView valJ7 = this.getRootView().findViewById(R.id.valJ7);
        AppUtils.setTextFromArray(activity, valJ7, 2130903048, MyApp.settings.getTextPlayPauseButton().getCode());
        if (rowJ7 != null) {
            rowJ7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsDialog2.this.onJ7RowClick(activity, v);
                }
            });
        }
        if (valJ7 != null) {
            valJ7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsDialog2.this.onJ7SummaryClick(activity, v);
                }
            });
        }
        TextView rowCount = this.getRootView().findViewById(R.id.rowCount);
        TextView valCount = this.getRootView().findViewById(R.id.valCount);
        // The count summary uses setCountText, not an array lookup, because a stored value of 0 or
        // less is shown in a separate form.
        this.setCountText(activity, valCount, MyApp.settings.getPageLineCount());
        if (rowCount != null) {
            rowCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsDialog2.this.onCountRowClick(activity, v);
                }
            });
        }
        if (valCount != null) {
            valCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsDialog2.this.onCountSummaryClick(activity, v);
                }
            });
        }
        TextView rowBt = this.getRootView().findViewById(R.id.rowBt);
        TextView valBt = this.getRootView().findViewById(R.id.valBt);
        // The remote-control type uses a separate array and is shown by getIndex; this is the same
        // position that the picker later passes to AuthMode.fromIndex.
        AppUtils.setTextFromArray(activity, valBt, 2130903049, MyApp.settings.getRemoteControlType().getIndex());
        if (rowBt != null) {
            rowBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsDialog2.this.onBtRowClick(activity, v);
                }
            });
        }
        if (valBt != null) {
            valBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsDialog2.this.onBtSummaryClick(activity, v);
                }
            });
        }
        // Only in light theme is the wrapper background forced to white; if that fails, the
        // layout's own background stays.
        if (MyApp.settings.isLightTheme(activity)) {
            try {
                AppUtils.setBackgroundColorValue((ViewGroup) this.getRootView().findViewById(R.id.main_Wrapper), Color.WHITE);
            } catch (Exception ex) {
            }
        }
        // On dismissal the superclass handling runs first and then the listener's onShown is
        // called, and any exception from the listener is dropped.
        this.setCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onDismissed() {
                super.onDismissed();
                try {
                    if (SettingsDialog2.this.listener != null) {
                        SettingsDialog2.this.listener.onShown();
                    }
                } catch (Exception ex) {
                }
            }
        });
        // The positive button maps to listener.onConfirm and cancellation to listener.onDismiss.
        // Every control has already saved its own change, so neither path saves anything.
        this.setPositiveButton(2131820763, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingsDialog2.this.onDialogPositive(dialog, which);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                SettingsDialog2.this.onDialogDismiss(dialog);
            }
        }).createDialog();
        this.setContentView();
    }

    // =====================================================================
    // Switches
    // =====================================================================

    private void onSwitch944Click(AppCompatActivity activity, View v) {
        this.saveSwitch944(activity);
    }

    /**
     * The switch has toggled itself before its click listener fires, so isChecked is the new
     * value. A missing view throws inside the try, and then nothing is stored or reported.
     */
    private void saveSwitch944(AppCompatActivity activity) {
        try {
            CompoundButton switchObj = (SwitchCompat) (this.getRootView().findViewById(R.id.swMonitorOrientation));
            MyApp.settings.setBtWait(switchObj.isChecked());
            MyApp.settings.save(activity);
            if (this.listener != null) {
                this.listener.onSwitch944Changed();
            }
        } catch (Exception ex) {
        }
    }

    private void onSwitch945Click(AppCompatActivity activity, View v) {
        this.saveSwitch945(activity);
    }

    /**
     * Unlike the other switches, this one notifies no listener. After saving, it passes the new
     * stored value to BluetoothMediaKeys.ensureConnectPermission.
     */
    private void saveSwitch945(AppCompatActivity activity) {
        try {
            CompoundButton switchObj = (SwitchCompat) (this.getRootView().findViewById(R.id.swAutoOrientation));
            MyApp.settings.setBtDetect(switchObj.isChecked());
            MyApp.settings.save(activity);
            BluetoothMediaKeys.ensureConnectPermission(activity, MyApp.settings.isBtDetect());
        } catch (Exception ex) {
        }
    }

    private void onSwitch947Click(AppCompatActivity activity, View v) {
        this.saveSwitch947(activity);
    }

    private void saveSwitch947(AppCompatActivity activity) {
        try {
            SwitchCompat switchObj = (SwitchCompat) (this.getRootView().findViewById(R.id.swWatchClock));
            // Turning the switch on needs FeatureGate.ensureAccess to return true. If it returns
            // false, the switch is unchecked, false is stored and saved, and the method returns
            // before the listener is told. Turning it off skips the check.
            if (switchObj.isChecked() && !FeatureGate.ensureAccess(getActivity())) {
                switchObj.setChecked(false);
                MyApp.settings.setPlayButtonToggle(false);
                MyApp.settings.save(activity);
                return;
            }
            MyApp.settings.setPlayButtonToggle(switchObj.isChecked());
            MyApp.settings.save(activity);
            if (this.listener != null) {
                this.listener.onSwitch947Changed();
            }
        } catch (Exception ex) {
        }
    }

    private void onSwitch948Click(AppCompatActivity activity, View v) {
        this.saveSwitch948(activity);
    }

    /**
     * Stores the new checked state through setPlayButtonDisable, saves, then reports
     * onSwitch948Changed.
     */
    private void saveSwitch948(AppCompatActivity activity) {
        try {
            CompoundButton switchObj = (SwitchCompat) (this.getRootView().findViewById(R.id.swZoomAnimation));
            MyApp.settings.setPlayButtonDisable(switchObj.isChecked());
            MyApp.settings.save(activity);
            if (this.listener != null) {
                this.listener.onSwitch948Changed();
            }
        } catch (Exception ex) {
        }
    }

    private void onSwitch949Click(AppCompatActivity activity, View v) {
        this.saveSwitch949(activity);
    }

    /**
     * Stores the new checked state through setResumeButtonDisable, saves, then reports
     * onSwitch949Changed.
     */
    private void saveSwitch949(AppCompatActivity activity) {
        try {
            CompoundButton switchObj = (SwitchCompat) (this.getRootView().findViewById(R.id.swFullscreenAnimation));
            MyApp.settings.setResumeButtonDisable(switchObj.isChecked());
            MyApp.settings.save(activity);
            if (this.listener != null) {
                this.listener.onSwitch949Changed();
            }
        } catch (Exception ex) {
        }
    }

    private void onSwitch950Click(AppCompatActivity activity, View v) {
        this.saveSwitch950(activity);
    }

    /**
     * Stores the new checked state through setBtKeep, saves, then reports onSwitch950Changed.
     */
    private void saveSwitch950(AppCompatActivity activity) {
        try {
            CompoundButton switchObj = (SwitchCompat) (this.getRootView().findViewById(R.id.swContinuousAutoFocus));
            MyApp.settings.setBtKeep(switchObj.isChecked());
            MyApp.settings.save(activity);
            if (this.listener != null) {
                this.listener.onSwitch950Changed();
            }
        } catch (Exception ex) {
        }
    }

    private void onSwitch951Click(AppCompatActivity activity, View v) {
        this.saveSwitch951(activity);
    }

    private void saveSwitch951(AppCompatActivity activity) {
        try {
            CompoundButton switchObj = (SwitchCompat) (this.getRootView().findViewById(R.id.swAutoBluetooth));
            // handlePermissionResult is called only when switching on, and before the value is
            // stored; switching off just stores false. The value is written with setBtUse, while
            // the constructor reads the initial state from isBluetoothEnabled.
            if (switchObj.isChecked()) {
                BluetoothMediaKeys.handlePermissionResult(activity, true);
            }
            MyApp.settings.setBtUse(switchObj.isChecked());
            MyApp.settings.save(activity);
            if (this.listener != null) {
                this.listener.onSwitch951Changed();
            }
        } catch (Exception ex) {
        }
    }

    // =====================================================================
    // Action pickers
    // =====================================================================

    private void onL7RowClick(AppCompatActivity activity, View v) {
        // Row and summary clicks pass their own view, which becomes the anchor given to
        // showListDialog.
        this.showPickerL7(activity, v);
    }

    private void onL7SummaryClick(AppCompatActivity activity, View v) {
        this.showPickerL7(activity, v);
    }

    private void onM7RowClick(AppCompatActivity activity, View v) {
        this.showPickerM7(activity, v);
    }

    private void onM7SummaryClick(AppCompatActivity activity, View v) {
        this.showPickerM7(activity, v);
    }

    private void onJ7RowClick(AppCompatActivity activity, View v) {
        this.showPickerJ7(activity, v);
    }

    private void onJ7SummaryClick(AppCompatActivity activity, View v) {
        this.showPickerJ7(activity, v);
    }

    // =====================================================================
    // Count picker
    // =====================================================================

    private void onCountRowClick(AppCompatActivity activity, View v) {
        // Both count views share one picker, so the count is set the same way from either.
        this.showCountPicker(activity, v);
    }

    private void onCountSummaryClick(AppCompatActivity activity, View v) {
        this.showCountPicker(activity, v);
    }

    /**
     * Builds the value, a space and one label; a value of 0 or less shows as 1 with a second label
     * instead. For example, 5 shows as 5 with the first label, while 0 and -2 both show as 1 with
     * the second.
     */
    private void setCountText(AppCompatActivity activity, TextView tv, int value) {
        try {
            String countStr = value + " " + AppUtils.getStringRes(activity, 2131822759);
            if (value <= 0) {
                countStr = "1 " + AppUtils.getStringRes(activity, 2131822748);
            }
            AppUtils.setText(tv, countStr);
        } catch (Exception ex) {
        }
    }

    private void showCountPicker(AppCompatActivity activity, View v) {
        final AppCompatActivity finalActivity = activity;
        try {
            SystemBarUtils.showListDialog(v, 2130903047, -1, new AppUtils.ItemSelectListener() {

                @Override
                public boolean onItemSelected(int position) {
                    // Position 0 always gives a count of 0. Any other position parses the array
                    // entry at that position after TextUtils2.digitsOnly, and falls back to 0 when
                    // parsing throws, for example on an empty string or a number too large for an
                    // int.
                    int count = 0;
                    if (position > 0) {
                        try {
                            count = Integer.parseInt(TextUtils2.digitsOnly(AppUtils.getStringAt(finalActivity, 2130903047, position)));
                        } catch (Exception ex) {
                            count = 0;
                        }
                    }
                    try {
                        // A stored 0 is then shown through setCountText in its 1-with-second-label
                        // form, so choosing the first entry shows 1 while 0 is saved.
                        MyApp.settings.setPageLineCount(count);
                        MyApp.settings.save(finalActivity);
                        // The summary is looked up again here rather than taken from the
                        // constructor, because the listener is created in a separate method.
                        TextView targetValue = (TextView) SettingsDialog2.this.getRootView().findViewById(R.id.valCount);
                        SettingsDialog2.this.setCountText(finalActivity, targetValue, count);
                    } catch (Exception ex) {
                    }
                    // Returns true on every path, even when saving or redrawing failed.
                    return true;
                }
            });
        } catch (Exception ex) {
        }
    }


    // =====================================================================
    // Bluetooth config picker
    // =====================================================================

    private void onBtRowClick(AppCompatActivity activity, View v) {
        this.showBtConfigPicker(activity, v);
    }

    private void onBtSummaryClick(AppCompatActivity activity, View v) {
        this.showBtConfigPicker(activity, v);
    }

    // =====================================================================
    // Picker: M7 action
    // =====================================================================

    private void showPickerM7(final AppCompatActivity activity, View v) {
        try {
            SystemBarUtils.showListDialog(v, 2130903048, -1, new AppUtils.ItemSelectListener() {

                @Override
                public boolean onItemSelected(int position) {
                    try {
                        // The position is converted with ShortcutAction.fromCode, and the summary
                        // is redrawn from the stored action's getCode, so it shows what was
                        // actually stored rather than the raw position.
                        MyApp.settings.setTextPrevButton(ShortcutAction.fromCode(position));
                        MyApp.settings.save(activity);
                        AppUtils.setTextFromArray(activity, SettingsDialog2.this.getRootView().findViewById(R.id.valM7), 2130903048, MyApp.settings.getTextPrevButton().getCode());
                        if (SettingsDialog2.this.listener != null) {
                            // M7 changes are reported as onStatusChanged.
                            SettingsDialog2.this.listener.onStatusChanged();
                        }
                    } catch (Exception ex) {
                    }
                    return true;
                }
            });
        } catch (Exception ex) {
        }
    }

    // =====================================================================
    // Dialog buttons
    // =====================================================================

    private void onDialogDismiss(DialogInterface dialog) {
        try {
            if (this.listener != null) {
                // Reached on cancellation; it only forwards to the listener.
                this.listener.onDismiss(this);
            }
        } catch (Exception ex) {
        }
    }

    private void onDialogPositive(DialogInterface dialog, int which) {
        try {
            if (this.listener != null) {
                // Reached from the positive button; it only forwards to the listener, since every
                // change was already saved.
                this.listener.onConfirm(this);
            }
        } catch (Exception ex) {
        }
    }

    // =====================================================================
    // Picker: L7 action
    // =====================================================================

    private void showPickerL7(final AppCompatActivity activity, View v) {
        try {
            SystemBarUtils.showListDialog(v, 2130903048, -1, new AppUtils.ItemSelectListener() {

                @Override
                public boolean onItemSelected(int position) {
                    try {
                        // Same mapping as M7: fromCode on the way in and getCode for the redrawn
                        // summary.
                        MyApp.settings.setNextButtonMode(ShortcutAction.fromCode(position));
                        MyApp.settings.save(activity);
                        AppUtils.setTextFromArray(activity, SettingsDialog2.this.getRootView().findViewById(R.id.valL7), 2130903048, MyApp.settings.getNextButtonMode().getCode());
                        if (SettingsDialog2.this.listener != null) {
                            // L7 changes are reported as onSeriesChanged.
                            SettingsDialog2.this.listener.onSeriesChanged();
                        }
                    } catch (Exception ex) {
                    }
                    return true;
                }
            });
        } catch (Exception ex) {
        }
    }

    // =====================================================================
    // Picker: Bluetooth config
    // =====================================================================

    private void showBtConfigPicker(final AppCompatActivity activity, View v) {
        try {
            SystemBarUtils.showListDialog(v, 2130903049, -1, new AppUtils.ItemSelectListener() {

                @Override
                public boolean onItemSelected(int position) {
                    try {
                        // The position maps through AuthMode.fromIndex. No listener is called;
                        // instead, after saving, CODE_BT_CONFIG_CHANGE is sent at once to the
                        // handler returned by settings.getActiveHandler.
                        AuthMode authMode = AuthMode.fromIndex(position);
                        MyApp.settings.setRemoteControlType(authMode);
                        MyApp.settings.save(activity);
                        TextView summary = (TextView) SettingsDialog2.this.getRootView().findViewById(R.id.valBt);
                        // The summary is redrawn from the stored type's index, so it matches
                        // whatever fromIndex produced.
                        AppUtils.setTextFromArray(activity, summary, 2130903049, MyApp.settings.getRemoteControlType().getIndex());
                        AppUtils.sendFileMessageNow(MyApp.settings.getActiveHandler(), MessageCode.CODE_BT_CONFIG_CHANGE.getCode());
                    } catch (Exception ex) {
                    }
                    return true;
                }
            });
        } catch (Exception ex) {
        }
    }

    // =====================================================================
    // Picker: J7 action
    // =====================================================================

    private void showPickerJ7(final AppCompatActivity activity, View v) {
        try {
            SystemBarUtils.showListDialog(v, 2130903048, -1, new AppUtils.ItemSelectListener() {

                @Override
                public boolean onItemSelected(int position) {
                    try {
                        // Same fromCode and getCode round trip as the other action pickers.
                        MyApp.settings.setTextPlayPauseButton(ShortcutAction.fromCode(position));
                        MyApp.settings.save(activity);
                        AppUtils.setTextFromArray(activity, SettingsDialog2.this.getRootView().findViewById(R.id.valJ7), 2130903048, MyApp.settings.getTextPlayPauseButton().getCode());
                        if (SettingsDialog2.this.listener != null) {
                            // J7 changes are reported as onReset.
                            SettingsDialog2.this.listener.onReset();
                        }
                    } catch (Exception ex) {
                    }
                    return true;
                }
            });
        } catch (Exception ex) {
        }
    }

    // =====================================================================
    // SettingsListener
    // =====================================================================

    public abstract static class SettingsListener {
        /**
         * Every callback in this class has an empty default, so an implementation overrides only
         * the events it needs.
         */
        public void onSwitch944Changed() {
        }

        public void onSwitch947Changed() {
        }

        public void onSwitch948Changed() {
        }

        public void onSwitch949Changed() {
        }

        public void onSwitch950Changed() {
        }

        public void onSwitch951Changed() {
        }

        public void onSeriesChanged() {
        }

        public void onStatusChanged() {
        }

        public void onReset() {
        }

        /**
         * Called from the dismiss callback after super.onDismissed, not when the dialog appears.
         */
        public void onShown() {
        }

        /**
         * Called only from the positive button.
         */
        public void onConfirm(SettingsDialog2 dialog) {
        }

        /**
         * Called only from the cancel listener.
         */
        public void onDismiss(SettingsDialog2 dialog) {
        }
    }
}
