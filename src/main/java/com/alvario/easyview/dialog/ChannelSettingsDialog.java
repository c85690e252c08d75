/*
 * Shows a bottom sheet with five effect channels, each made of a checkbox, a seek bar and off/on
 * buttons. The channels map to the controller's brightness, saturation, contrast, hue and
 * sharpness calls. Every control feeds one apply method per channel. That method checks access
 * through FeatureGate, stores the on/off flag and level on MyApp.controller under the given
 * PageType, re-applies effects to the activity, rebinds the bar and notifies the change listener.
 * The dialog and sheet that were current at construction are hidden while this sheet is shown, and
 * restored on dismiss after the dismiss action has run.
 */
package com.alvario.easyview.dialog;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSeekBar;

import app.reader.settings.PageType;
import app.settings.SettingsPanelBase;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.viewer.FeatureGate;

public class ChannelSettingsDialog extends BottomSheetDialog {
    private final boolean active = true;
    /**
     * PageType key passed to every controller getter and setter, so each flag and level is read
     * and stored for this value.
     */
    private final PageType settings2;
    /**
     * May be null; each apply method checks it before notifying.
     */
    private final SettingsPanelBase.ChangeListener changeListener;

    public ChannelSettingsDialog(final AppCompatActivity activity, PageType settings2, SettingsPanelBase.ChangeListener changeListener, final Runnable dismissAction) {
        super(activity, R.layout.cus_bot_sheet_channel, true);
        this.settings2 = settings2;
        this.changeListener = changeListener;

        setupSheet(activity);

        FeatureGate.hasPaidAccess(activity);

        // Captured at construction, before this sheet is shown, so these are whatever dialog and
        // sheet were current then; either may be null.
        final AlertDialog dialog = ThemedDialog.current();
        final BaseBottomSheet sheet = BaseDialog.getTopDialog();

        // Hide the dialogs underneath while this one is shown, bring them back when it closes
        setDialogListener(new BaseDialog.DialogListener() {
            @Override
            public void onShown() {
                // One try covers both hides, so an exception from the first skips the second, but
                // super.onShown still runs.
                try {
                    if (dialog != null)
                        dialog.hide();
                    if (sheet != null)
                        sheet.hide();
                } catch (Exception ignored) {
                }
                super.onShown();
            }

            @Override
            public void onDismissed() {
                // The dismiss action runs first and in its own try, so a throwing action does not
                // stop the dialogs underneath from being shown again.
                try {
                    if (dismissAction != null)
                        dismissAction.run();
                } catch (Exception ignored) {
                }
                try {
                    if (dialog != null)
                        dialog.show();
                    // The earlier sheet is set up again with the activity before it is shown.
                    if (sheet != null) {
                        sheet.setupBottomSheet(activity);
                        sheet.show();
                    }
                } catch (Exception ignored) {
                }
                super.onDismissed();
            }

        });

        // Each channel block looks up its widgets in the content view, sets the box from the
        // stored flag and binds the bar to the stored level through that channel's mapper.
        final AppCompatCheckBox checkBox1 = (AppCompatCheckBox) getContentView().findViewById(R.id.checkBox1);
        final AppCompatSeekBar seekBar1 = (AppCompatSeekBar) getContentView().findViewById(R.id.seekBar1);
        final TextView offButton1 = (TextView) getContentView().findViewById(R.id.offButton1);
        final TextView onButton1 = (TextView) getContentView().findViewById(R.id.onButton1);

        checkBox1.setChecked(MyApp.controller.isColorBright(settings2));
        // By the time a click listener runs, Android has already toggled the checkbox, so the
        // handler reads the new state.
        checkBox1.setOnClickListener(clicked -> onFirstChannelClicked(checkBox1, activity, seekBar1, clicked));
        offButton1.setOnClickListener(clicked -> setFirstChannelOff(activity, checkBox1, seekBar1, clicked));
        onButton1.setOnClickListener(clicked -> setFirstChannelOn(activity, checkBox1, seekBar1, clicked));
        MyApp.controller.brightnessMapper.bindSeekBar(seekBar1,MyApp.controller.getBrightLevel(settings2));
        seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // isEnabled returns fromUser unchanged, so progress changes made from code stop
                // here and only user drags reach the apply path.
                if (!isEnabled(fromUser))
                    return;
                // Every user step applies at once, so effects follow the drag live. Android also
                // calls onStopTrackingTouch on release, which applies the final position once
                // more.
                onStopTrackingTouch(seekBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Needed because onProgressChanged forwards its argument here directly.
                if (seekBar == null)
                    return;

                // Moving the bar always turns the channel on: the box is forced checked, and the
                // flag is then stored from it as true.
                syncCheckBox(checkBox1, true);
                MyApp.controller.setColorBright(settings2, checkBox1.isChecked());
                int progress = seekBar.getProgress();
                // The integer progress becomes a float through fromProgress, and the apply step
                // turns it back into a level with toLevel. The bar argument is null here, unlike
                // the click paths, which hand their bar over for rebinding.
                applyFirstChannel(activity, checkBox1, null, true, MyApp.controller.brightnessMapper.fromProgress(progress));
            }
        });


        // Same wiring as the first channel, using the controller's saturation flag, level and
        // mapper.
        final AppCompatCheckBox checkBox2 = (AppCompatCheckBox) getContentView().findViewById(R.id.checkBox2);
        final AppCompatSeekBar seekBar2 = (AppCompatSeekBar) getContentView().findViewById(R.id.seekBar2);
        final TextView offButton2 = (TextView) getContentView().findViewById(R.id.offButton2);
        final TextView onButton2 = (TextView) getContentView().findViewById(R.id.onButton2);

        checkBox2.setChecked(MyApp.controller.isSaturationEffect(settings2));
        checkBox2.setOnClickListener(clicked -> onSecondChannelClicked(checkBox2, activity, seekBar2, clicked));
        offButton2.setOnClickListener(clicked -> setSecondChannelOff(activity, checkBox2, seekBar2, clicked));
        onButton2.setOnClickListener(clicked -> setSecondChannelOn(activity, checkBox2, seekBar2, clicked));
        MyApp.controller.saturationMapper.bindSeekBar(seekBar2,MyApp.controller.getEffectSaturationLevel(settings2));
        seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!isEnabled(fromUser))
                    return;
                onStopTrackingTouch(seekBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar == null)
                    return;

                syncCheckBox(checkBox2, true);
                MyApp.controller.setSaturationEffect(settings2, checkBox2.isChecked());
                int progress = seekBar.getProgress();
                applySecondChannel(activity, checkBox2, null, true, MyApp.controller.saturationMapper.fromProgress(progress));
            }
        });

        // Same wiring, using the contrast flag, level and mapper.
        final AppCompatCheckBox checkBox3 = (AppCompatCheckBox) getContentView().findViewById(R.id.checkBox3);
        final AppCompatSeekBar seekBar3 = (AppCompatSeekBar) getContentView().findViewById(R.id.seekBar3);
        final TextView offButton3 = (TextView) getContentView().findViewById(R.id.offButton3);
        final TextView onButton3 = (TextView) getContentView().findViewById(R.id.onButton3);

        checkBox3.setChecked(MyApp.controller.isColorContrast(settings2));
        checkBox3.setOnClickListener(clicked -> onThirdChannelClicked(checkBox3, activity, seekBar3, clicked));
        offButton3.setOnClickListener(clicked -> setThirdChannelOff(activity, checkBox3, seekBar3, clicked));
        onButton3.setOnClickListener(clicked -> setThirdChannelOn(activity, checkBox3, seekBar3, clicked));
        MyApp.controller.contrastMapper.bindSeekBar(seekBar3,MyApp.controller.getContrastLevel(settings2));
        seekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!isEnabled(fromUser))
                    return;
                onStopTrackingTouch(seekBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar == null)
                    return;

                syncCheckBox(checkBox3, true);
                MyApp.controller.setColorContrast(settings2, checkBox3.isChecked());
                int progress = seekBar.getProgress();
                applyThirdChannel(activity, checkBox3, null, true, MyApp.controller.contrastMapper.fromProgress(progress));
            }
        });


        // Same wiring, using the hue flag, level and mapper.
        final AppCompatCheckBox checkBox4 = (AppCompatCheckBox) getContentView().findViewById(R.id.checkBox4);
        final AppCompatSeekBar seekBar4 = (AppCompatSeekBar) getContentView().findViewById(R.id.seekBar4);
        final TextView offButton4 = (TextView) getContentView().findViewById(R.id.offButton4);
        final TextView onButton4 = (TextView) getContentView().findViewById(R.id.onButton4);

        checkBox4.setChecked(MyApp.controller.isHueEffect(settings2));
        checkBox4.setOnClickListener(clicked -> onFourthChannelClicked(checkBox4, activity, seekBar4, clicked));
        offButton4.setOnClickListener(clicked -> setFourthChannelOff(activity, checkBox4, seekBar4, clicked));
        onButton4.setOnClickListener(clicked -> setFourthChannelOn(activity, checkBox4, seekBar4, clicked));
        MyApp.controller.hueMapper.bindSeekBar(seekBar4,MyApp.controller.getHueLevel(settings2));
        seekBar4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!isEnabled(fromUser))
                    return;
                onStopTrackingTouch(seekBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar == null)
                    return;

                syncCheckBox(checkBox4, true);
                MyApp.controller.setHueEffect(settings2, checkBox4.isChecked());
                int progress = seekBar.getProgress();
                applyFourthChannel(activity, checkBox4, null, true, MyApp.controller.hueMapper.fromProgress(progress));
            }
        });

        // Same wiring, using the sharpness flag, level and mapper.
        final AppCompatCheckBox checkBox5 = (AppCompatCheckBox) getContentView().findViewById(R.id.checkBox5);
        final AppCompatSeekBar seekBar5 = (AppCompatSeekBar) getContentView().findViewById(R.id.seekBar5);
        final TextView offButton5 = (TextView) getContentView().findViewById(R.id.offButton5);
        final TextView onButton5 = (TextView) getContentView().findViewById(R.id.onButton5);

        checkBox5.setChecked(MyApp.controller.isSharpEffect(settings2));
        checkBox5.setOnClickListener(clicked -> onFifthChannelClicked(checkBox5, activity, seekBar5, clicked));
        offButton5.setOnClickListener(clicked -> setFifthChannelOff(activity, checkBox5, seekBar5, clicked));
        onButton5.setOnClickListener(clicked -> setFifthChannelOn(activity, checkBox5, seekBar5, clicked));
        MyApp.controller.sharpMapper.bindSeekBar(seekBar5,MyApp.controller.getSharpLevel(settings2));
        seekBar5.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!isEnabled(fromUser))
                    return;
                onStopTrackingTouch(seekBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar == null)
                    return;

                syncCheckBox(checkBox5, true);
                MyApp.controller.setSharpEffect(settings2, checkBox5.isChecked());
                int progress = seekBar.getProgress();
                applyFifthChannel(activity, checkBox5, null, true, MyApp.controller.sharpMapper.fromProgress(progress));
            }
        });

    }

    /**
     * Stores the box's new state, then syncs the box to the flag the controller reports back, so
     * the box shows what was stored. The stored brightness value is passed on, so toggling keeps
     * the current level.
     */
    private void onFirstChannelClicked(AppCompatCheckBox checkBox, AppCompatActivity activity, AppCompatSeekBar seekBar, View clicked) {
        MyApp.controller.setColorBright(settings2, checkBox.isChecked());
        syncCheckBox(checkBox, MyApp.controller.isColorBright(settings2));

        applyFirstChannel(activity, checkBox, seekBar, checkBox.isChecked(), MyApp.controller.getBrightValue(settings2));
    }

    /**
     * Off and On both pass 0f. Because apply stores toLevel of that value, these buttons also set
     * the level to whatever 0f maps to, not only the flag.
     */
    private void setFirstChannelOff(AppCompatActivity activity, AppCompatCheckBox checkBox, AppCompatSeekBar seekBar, View clicked) {
        applyFirstChannel(activity, checkBox, seekBar, false, 0f);
    }

    private void setFirstChannelOn(AppCompatActivity activity, AppCompatCheckBox checkBox, AppCompatSeekBar seekBar, View clicked) {
        applyFirstChannel(activity, checkBox, seekBar, true, 0f);
    }

    /**
     * Same pattern as the first channel, passing the stored saturation value so the level is kept.
     */
    private void onSecondChannelClicked(AppCompatCheckBox checkBox, AppCompatActivity activity, AppCompatSeekBar seekBar, View clicked) {
        MyApp.controller.setSaturationEffect(settings2, checkBox.isChecked());
        syncCheckBox(checkBox, MyApp.controller.isSaturationEffect(settings2));

        applySecondChannel(activity, checkBox, seekBar, checkBox.isChecked(), MyApp.controller.getEffectSaturation(settings2));
    }

    /**
     * This channel's Off and On buttons pass 1.0f rather than 0f.
     */
    private void setSecondChannelOff(AppCompatActivity activity, AppCompatCheckBox checkBox, AppCompatSeekBar seekBar, View clicked) {
        applySecondChannel(activity, checkBox, seekBar, false, 1.0f);
    }

    private void setSecondChannelOn(AppCompatActivity activity, AppCompatCheckBox checkBox, AppCompatSeekBar seekBar, View clicked) {
        applySecondChannel(activity, checkBox, seekBar, true, 1.0f);
    }

    /**
     * Passes the stored contrast float, keeping the level while toggling.
     */
    private void onThirdChannelClicked(AppCompatCheckBox checkBox, AppCompatActivity activity, AppCompatSeekBar seekBar, View clicked) {
        MyApp.controller.setColorContrast(settings2, checkBox.isChecked());
        syncCheckBox(checkBox, MyApp.controller.isColorContrast(settings2));

        applyThirdChannel(activity, checkBox, seekBar, checkBox.isChecked(), MyApp.controller.getContrastFloat(settings2));
    }

    /**
     * Off and On pass 0f, which apply turns into the stored contrast level.
     */
    private void setThirdChannelOff(AppCompatActivity activity, AppCompatCheckBox checkBox, AppCompatSeekBar seekBar, View clicked) {
        applyThirdChannel(activity, checkBox, seekBar, false, 0f);
    }

    private void setThirdChannelOn(AppCompatActivity activity, AppCompatCheckBox checkBox, AppCompatSeekBar seekBar, View clicked) {
        applyThirdChannel(activity, checkBox, seekBar, true, 0f);
    }

    /**
     * Passes the stored hue float, keeping the level while toggling.
     */
    private void onFourthChannelClicked(AppCompatCheckBox checkBox, AppCompatActivity activity, AppCompatSeekBar seekBar, View clicked) {
        MyApp.controller.setHueEffect(settings2, checkBox.isChecked());
        syncCheckBox(checkBox, MyApp.controller.isHueEffect(settings2));

        applyFourthChannel(activity, checkBox, seekBar, checkBox.isChecked(), MyApp.controller.getHueLevelFloat(settings2));
    }

    /**
     * Off and On pass 0f, which apply turns into the stored hue level.
     */
    private void setFourthChannelOff(AppCompatActivity activity, AppCompatCheckBox checkBox, AppCompatSeekBar seekBar, View clicked) {
        applyFourthChannel(activity, checkBox, seekBar, false, 0f);
    }

    private void setFourthChannelOn(AppCompatActivity activity, AppCompatCheckBox checkBox, AppCompatSeekBar seekBar, View clicked) {
        applyFourthChannel(activity, checkBox, seekBar, true, 0f);
    }

    /**
     * Passes the value from getEffectAlpha, keeping the sharpness level while toggling.
     */
    private void onFifthChannelClicked(AppCompatCheckBox checkBox, AppCompatActivity activity, AppCompatSeekBar seekBar, View clicked) {
        MyApp.controller.setSharpEffect(settings2, checkBox.isChecked());
        syncCheckBox(checkBox, MyApp.controller.isSharpEffect(settings2));

        applyFifthChannel(activity, checkBox, seekBar, checkBox.isChecked(), MyApp.controller.getEffectAlpha(settings2));
    }

    /**
     * Off and On pass 0f, which apply turns into the stored sharpness level.
     */
    private void setFifthChannelOff(AppCompatActivity activity, AppCompatCheckBox checkBox, AppCompatSeekBar seekBar, View clicked) {
        applyFifthChannel(activity, checkBox, seekBar, false, 0f);
    }

    private void setFifthChannelOn(AppCompatActivity activity, AppCompatCheckBox checkBox, AppCompatSeekBar seekBar, View clicked) {
        applyFifthChannel(activity, checkBox, seekBar, true, 0f);
    }

    /**
     * Accepts a null box and calls setChecked only when the state actually differs.
     */
    private void syncCheckBox(AppCompatCheckBox checkBox, boolean state) {
        if (checkBox == null)
            return;

        if (checkBox.isChecked() != state)
            checkBox.setChecked(state);
    }

    /**
     * Runs in a fixed order: access check, store the on/off flag and the level, apply the effects, rebind the bar,
     * notify. When access is refused, the box is unchecked and nothing is stored or applied.
     */
    private void applyFirstChannel(AppCompatActivity activity, AppCompatCheckBox checkBox, AppCompatSeekBar seekBar, boolean isOn, float progress) {
        try {
            if (!FeatureGate.ensureAccessNotify(activity)) {
                syncCheckBox(checkBox, false);
                return;
            }

            syncCheckBox(checkBox, isOn);
            MyApp.controller.setColorBright(settings2, isOn);
            // The float is converted with the mapper's toLevel before it is stored.
            MyApp.controller.setColorBrightLevel(settings2, MyApp.controller.brightnessMapper.toLevel(progress));

            // Effects are applied only after both the flag and the level are stored, so they use
            // the new values.
            MyApp.controller.applyEffects(activity);

            // The bar is rebound to the level read back from the controller, not the computed one.
            // Any exception in these steps is swallowed, so stores already made stay in place and
            // the later steps are skipped.
            MyApp.controller.brightnessMapper.bindSeekBar(seekBar, MyApp.controller.getBrightLevel(settings2));
            if (changeListener != null) {
                // The listener gets toLevel(progress) computed again rather than the stored level.
                changeListener.onBrightnessChanged(MyApp.controller.brightnessMapper.toLevel(progress));
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Same order as the first channel: access check, flag, level, apply, rebind, notify. A refused
     * check unchecks the box and stores nothing.
     */
    private void applySecondChannel(AppCompatActivity activity, AppCompatCheckBox checkBox, AppCompatSeekBar seekBar, boolean isOn, float progress) {
        try {
            if (!FeatureGate.ensureAccessNotify(activity)) {
                syncCheckBox(checkBox, false);
                return;
            }

            syncCheckBox(checkBox, isOn);
            MyApp.controller.setSaturationEffect(settings2, isOn);
            MyApp.controller.setSaturationLevel(settings2, MyApp.controller.saturationMapper.toLevel(progress));

            MyApp.controller.applyEffects(activity);

            MyApp.controller.saturationMapper.bindSeekBar(seekBar, MyApp.controller.getEffectSaturationLevel(settings2));
            if (changeListener != null) {
                changeListener.onSaturationChanged(MyApp.controller.saturationMapper.toLevel(progress));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same order as the first channel, using the contrast calls and onContrastChanged.
     */
    private void applyThirdChannel(AppCompatActivity activity, AppCompatCheckBox checkBox, AppCompatSeekBar seekBar, boolean isOn, float progress) {
        try {
            if (!FeatureGate.ensureAccessNotify(activity)) {
                syncCheckBox(checkBox, false);
                return;
            }

            syncCheckBox(checkBox, isOn);
            MyApp.controller.setColorContrast(settings2, isOn);
            MyApp.controller.setColorContrastLevel(settings2, MyApp.controller.contrastMapper.toLevel(progress));

            MyApp.controller.applyEffects(activity);

            MyApp.controller.contrastMapper.bindSeekBar(seekBar, MyApp.controller.getContrastLevel(settings2));
            if (changeListener != null) {
                changeListener.onContrastChanged(MyApp.controller.contrastMapper.toLevel(progress));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same order as the first channel, using the hue calls and onHueChanged.
     */
    private void applyFourthChannel(AppCompatActivity activity, AppCompatCheckBox checkBox, AppCompatSeekBar seekBar, boolean isOn, float progress) {
        try {
            if (!FeatureGate.ensureAccessNotify(activity)) {
                syncCheckBox(checkBox, false);
                return;
            }

            syncCheckBox(checkBox, isOn);
            MyApp.controller.setHueEffect(settings2, isOn);
            MyApp.controller.setHueLevel(settings2, MyApp.controller.hueMapper.toLevel(progress));

            MyApp.controller.applyEffects(activity);

            MyApp.controller.hueMapper.bindSeekBar(seekBar, MyApp.controller.getHueLevel(settings2));
            if (changeListener != null) {
                changeListener.onHueChanged(MyApp.controller.hueMapper.toLevel(progress));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same order as the first channel, using the sharpness calls and onSharpnessChanged.
     */
    private void applyFifthChannel(AppCompatActivity activity, AppCompatCheckBox checkBox, AppCompatSeekBar seekBar, boolean isOn, float progress) {
        try {
            if (!FeatureGate.ensureAccessNotify(activity)) {
                syncCheckBox(checkBox, false);
                return;
            }

            syncCheckBox(checkBox, isOn);
            MyApp.controller.setSharpEffect(settings2, isOn);
            MyApp.controller.setSharpLevel(settings2, MyApp.controller.sharpMapper.toLevel(progress));

            MyApp.controller.applyEffects(activity);

            MyApp.controller.sharpMapper.bindSeekBar(seekBar, MyApp.controller.getSharpLevel(settings2));
            if (changeListener != null) {
                changeListener.onSharpnessChanged(MyApp.controller.sharpMapper.toLevel(progress));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns its argument unchanged; every caller passes the seek bar's fromUser flag.
     */
    private boolean isEnabled(boolean isEnabled) {
        return isEnabled;
    }
}
