/*
 * Shows three switches tied to boolean app settings. Each click writes its value to MyApp.settings
 * and saves at once, and the three fields keep a copy of what was written. Closing the dialog any
 * way other than the positive button does not undo toggles that were already saved. The positive
 * button hands the three current values to onConfirmed.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;

import app.theme.ThemeStyle;

public class SettingsDialog4 extends BaseDialog2 {

    private static final ThemeStyle theme = ThemeStyle.DARK;
    /**
     * Copies of the switch states; loaded from settings in the constructor and updated on every
     * click.
     */
    private boolean optionOne;
    private boolean optionTwo;
    private boolean optionThree;
    private final SettingsListener listener;

    public SettingsDialog4(final AppCompatActivity activity, final SettingsListener listener) {
        super(activity, 2131492971, 0, theme, true);
        // These false values are replaced by the saved settings on the next lines.
        this.optionOne = false;
        this.optionTwo = false;
        this.optionThree = false;
        this.optionOne = MyApp.settings.isOptionOneEnabled();
        this.optionTwo = MyApp.settings.isOptionTwoEnabled();
        this.optionThree = MyApp.settings.isOptionThreeEnabled();
        this.listener = listener;
        final SwitchCompat optionOneSwitch = (SwitchCompat) getContentView().findViewById(2131296912);
        final SwitchCompat optionTwoSwitch = (SwitchCompat) getContentView().findViewById(2131296915);
        final SwitchCompat optionThreeSwitch = (SwitchCompat) getContentView().findViewById(2131296911);
        final TextView summaryView = (TextView) getContentView().findViewById(2131298229);
        // The layout's own summary text is passed through formatText and written back.
        summaryView.setText(MyApp.settings.formatText(activity, summaryView.getText().toString()));
        // Switches start from the saved values, so switches and fields agree when the dialog
        // opens.
        optionOneSwitch.setChecked(this.optionOne);
        optionTwoSwitch.setChecked(this.optionTwo);
        optionThreeSwitch.setChecked(this.optionThree);
        final SettingsDialog4 self = this;
        optionOneSwitch.setOnClickListener(view -> self.onOptionOneToggled(optionOneSwitch, activity, view));
        // Enabled like the other two, so the third setting can be changed.
        optionThreeSwitch.setEnabled(true);
        optionThreeSwitch.setOnClickListener(view -> self.onOptionThreeToggled(optionThreeSwitch, activity, view));
        optionTwoSwitch.setOnClickListener(view -> self.onOptionTwoToggled(optionTwoSwitch, activity, view));
        // The positive button reports onConfirmed. Both the button labeled cancel and a cancel
        // report onClosed.
        setTitleRes(2131820955)
                .setPositiveButton(2131820952, (dialog, which) -> self.onPositiveClicked(dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> self.onNegativeClicked(dialog, which))
                .setOnCancelListener(dialog -> self.onCancelled(dialog)).createDialog();
        setContentView();
    }

    /**
     * Writes and saves on every click, so the change persists even if the dialog is cancelled
     * afterwards.
     */
    private void onOptionOneToggled(final SwitchCompat switchView, final AppCompatActivity activity, final View v) {
        this.optionOne = switchView.isChecked();
        MyApp.settings.setOptionOneEnabled(this.optionOne);
        MyApp.settings.save(activity);
    }

    private void onOptionThreeToggled(final SwitchCompat switchView, final AppCompatActivity activity, final View v) {
        this.optionThree = switchView.isChecked();
        MyApp.settings.setOptionThreeEnabled(this.optionThree);
        MyApp.settings.save(activity);
    }

    private void onOptionTwoToggled(final SwitchCompat switchView, final AppCompatActivity activity, final View v) {
        this.optionTwo = switchView.isChecked();
        MyApp.settings.setOptionTwoEnabled(this.optionTwo);
        MyApp.settings.save(activity);
    }

    private void onPositiveClicked(final DialogInterface dialog, final int which) {
        try {
            if (this.listener != null) {
                // Argument order is one, three, two, matching the listener signature. The values
                // come from the fields, not from a fresh read of settings.
                this.listener.onConfirmed(this, this.optionOne, this.optionThree, this.optionTwo);
            }
        } catch (final Exception ex) {}
    }

    private void onNegativeClicked(final DialogInterface dialog, final int which) {
        try {
            if (this.listener != null) {
                this.listener.onClosed(this);
            }
        } catch (final Exception ex) {}
    }

    private void onCancelled(final DialogInterface dialog) {
        try {
            if (this.listener != null) {
                this.listener.onClosed(this);
            }
        } catch (final Exception ex) {}
    }

    /**
     * Only onConfirmed must be implemented; onClosed does nothing by default.
     */
    public abstract static class SettingsListener
    {
        public abstract void onConfirmed(final SettingsDialog4 dialog, final boolean optionOne, final boolean optionThree, final boolean optionTwo);
        public void onClosed(final SettingsDialog4 dialog) {
        }
    }
}
