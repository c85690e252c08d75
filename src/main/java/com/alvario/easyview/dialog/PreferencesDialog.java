/*
 * Shows switches, each bound to one backup flag of a DisplayOptions object, and hands that object
 * to a PreferencesListener. bindSettings stores the options, primes each switch from its field and
 * makes each click write the switch state back into the same object, so the options are edited in
 * place. Two switches are hidden when the app settings' enabled flag is off. Turning the devices
 * switch off also forces device passwords off. The buttons and dismissal then report onConfirmed
 * with the edited options, or onCancelled.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.theme.ThemeStyle;
import app.config.AppUtils;
import app.viewer.DisplayOptions;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

public class PreferencesDialog extends BaseDialog2 {
	public PreferencesDialog(final AppCompatActivity activity, final PreferencesListener selectListener) {
		super(activity, R.layout.dialog_preferences, R.id.list_2, DIALOG_STYLE, true, true);
		this.listener = selectListener;
		// A fresh DisplayOptions(true) is the object edited here, and the listener later receives
		// that same instance.
		this.bindSettings(activity, new DisplayOptions(true), listener);
	}

	private void onFirstToggled(SwitchCompat checkBox, View view) {
		settings.backupApp = checkBox.isChecked();
	}

	private void onSecondToggled(SwitchCompat checkBox, View view) {
		settings.backupText = checkBox.isChecked();
	}
	
	private void onThirdToggled(SwitchCompat checkBox, View view) {
		settings.backupImage = checkBox.isChecked();
	}

	private void onFourthToggled(SwitchCompat checkBox, View view) {
		settings.backupHistory = checkBox.isChecked();
	}

	private void onFifthToggled(SwitchCompat checkBox, View view) {
		settings.backupFavorites = checkBox.isChecked();
	}

	private void onSixthToggled(SwitchCompat checkBox, View view) {
		settings.backupBookmarks = checkBox.isChecked();
	}

	private void onSeventhToggled(SwitchCompat checkBox, View view) {
		settings.backupDictionaries = checkBox.isChecked();
	}

	private void onEighthToggled(SwitchCompat checkBox, View view) {
		settings.backupDevicePasswords = checkBox.isChecked();
	}

	/**
	 * Turning devices off also unchecks the passwords switch and clears backupDevicePasswords.
	 * Turning it on leaves passwords as they were. If checkBox2 is null the whole block is
	 * skipped, so backupDevicePasswords is kept even when devices go off.
	 */
	private void onNinthToggled(SwitchCompat checkBox, SwitchCompat checkBox2, View view) {
		settings.backupDevices = checkBox.isChecked();

		//OFFの場合、関連するスイッチもOFF
		if (!settings.backupDevices && null != checkBox2) {
			checkBox2.setChecked(false);
			settings.backupDevicePasswords = false;
		}
	}

	/**
	 * Passes the options as edited so far to onConfirmed; listener exceptions are swallowed.
	 */
	private void onConfirmClick(final DialogInterface dialog, int id) {
		try {
			if (null != listener) {
				listener.onConfirmed(this, settings);
			}
		} catch(Exception ignored) {
		}
	}

	/**
	 * Wired to the negative button; it reports onCancelled and swallows listener exceptions.
	 */
	private void onOkClick(final DialogInterface dialog, int id) {
		try {
			if (null != listener) {
				listener.onCancelled(this);
			}
		} catch(Exception ignored) {
		}
	}

	/**
	 * Attached as the dismiss listener; listener exceptions are swallowed here too, so dismissal
	 * is not interrupted.
	 */
	private void onDismissed(final DialogInterface dialog) {
		try {
			if (null != listener) {
				listener.onCancelled(this);
			}
		} catch(Exception ignored) {
		}
	}

	private void onCloseClick(final View view) {
		this.close();
	}

	/**
	 * settings is replaced before any switch reads it. Steps run in this order: switches are
	 * primed and wired, then buttons and the dismiss listener are attached and the dialog is
	 * created, then the content view is set. The close button is looked up only after that.
	 */
	public void bindSettings(final AppCompatActivity activity, final DisplayOptions settings2, PreferencesListener callback) {
		this.settings = settings2;

		final SwitchCompat switch0 = getRootView().findViewById(R.id.switch_1_1);
		if (switch0 != null) {
			switch0.setChecked(settings.backupApp);
			switch0.setOnClickListener(v -> onFirstToggled(switch0, v));
		}

		final SwitchCompat switch1 = getRootView().findViewById(R.id.switch_1_2);
		// When isEnabledFlag is false the text and image switches are hidden but still primed and
		// wired, so their fields keep their initial values because the user cannot toggle them.
		if (!MyApp.settings.isEnabledFlag()) {
			AppUtils.hideView(switch1);
		}
		if (switch1 != null) {
			switch1.setChecked(settings.backupText);
			switch1.setOnClickListener(v -> onSecondToggled(switch1, v));
		}

		final SwitchCompat switch2 = getRootView().findViewById(R.id.switch_1_3);
		if (!MyApp.settings.isEnabledFlag()) {
			AppUtils.hideView(switch2);
		}
		if (switch2 != null) {
			switch2.setChecked(settings.backupImage);
			switch2.setOnClickListener(v -> onThirdToggled(switch2, v));
		}

		final SwitchCompat switch3 = getRootView().findViewById(R.id.switch_1_4);
		if (switch3 != null) {
			switch3.setChecked(settings.backupHistory);
			switch3.setOnClickListener(v -> onFourthToggled(switch3, v));
		}

		final SwitchCompat switch4 = getRootView().findViewById(R.id.switch_1_5);
		if (switch4 != null) {
			switch4.setChecked(settings.backupFavorites);
			switch4.setOnClickListener(v -> onFifthToggled(switch4, v));
		}

		final SwitchCompat switch5 = getRootView().findViewById(R.id.switch_1_6);
		if (switch5 != null) {
			switch5.setChecked(settings.backupBookmarks);
			switch5.setOnClickListener(v -> onSixthToggled(switch5, v));
		}

		final SwitchCompat switch6 = getRootView().findViewById(R.id.switch_1_7);
		if (switch6 != null) {
			switch6.setChecked(settings.backupDictionaries);
			switch6.setOnClickListener(v -> onSeventhToggled(switch6, v));
		}

		final SwitchCompat switch7 = getRootView().findViewById(R.id.switch_1_8);
		if (switch7 != null) {
			switch7.setChecked(settings.backupDevicePasswords);
			switch7.setOnClickListener(v -> onEighthToggled(switch7, v));
		}

		final SwitchCompat switch8 = getRootView().findViewById(R.id.switch_1_9);
		if (switch8 != null) {
			switch8.setChecked(settings.backupDevices);
			// switch7 is passed so the devices handler can also turn the passwords switch off on
			// screen.
			switch8.setOnClickListener(v -> onNinthToggled(switch8, switch7, v));
		}

		// The positive button, labelled as set default, delivers settings via onConfirmed. The
		// negative button, labelled cancel, reports onCancelled. The dismiss listener reports
		// onCancelled on every dismissal, whichever button led to it.
		setPositiveButton(R.string.action_set_def, (dialog, id) -> onConfirmClick(dialog, id))
				.setNegativeButton(R.string.action_cancel, (dialog, id) -> onOkClick(dialog, id))
				.setOnDismissListener(dialog -> onDismissed(dialog))
				.createDialog();

		this.setContentView();

		final View close = getRootView().findViewById(R.id.button_close2);
		if (close != null) {
			close.setOnClickListener(v -> onCloseClick(v));
		}
	}

	/**
	 * Only onConfirmed must be implemented, and onCancelled does nothing by default. This dialog
	 * ignores onConfirmed's boolean.
	 */
	public static abstract class PreferencesListener {
		public abstract boolean onConfirmed(final PreferencesDialog dialog, final DisplayOptions options);
		public void onCancelled(final PreferencesDialog dialog) {
		}
	}

	private static final ThemeStyle DIALOG_STYLE = ThemeStyle.DARK;

	/**
	 * Null until bindSettings runs; the toggle handlers and onConfirmClick rely on it having been
	 * set.
	 */
	private DisplayOptions settings = null;
	private final PreferencesListener listener;
}
