package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.theme.ThemeStyle;

/**
 * {@link SwitchOptionsDialog}
 *
 * 	Dialog with two option switches.
 */
public class SwitchOptionsDialog extends BaseDialog2 {

	private final static ThemeStyle DARK_THEME = ThemeStyle.DARK;

	/**
	 * The first option always starts on, while the second is read from app settings.
	 */
	private boolean firstOptionOn = true;
	private boolean secondOptionOn = false;
	private final SwitchOptionsListener listener;

	public SwitchOptionsDialog(final AppCompatActivity activity, SwitchOptionsListener listener) {
		super(activity, R.layout.switch_dialog, 0, DARK_THEME, true);

		// states
		secondOptionOn = MyApp.app.isSaveZipEnabled();  // sync second option flag with global

		// listener for events
		this.listener = listener;
		
		// set event
		final SwitchCompat firstOption = getRootView().findViewById(R.id.switchFirstOption);
		final SwitchCompat secondOption = getRootView().findViewById(R.id.switchSecondOption);

		// update title
		TextView titleText = getRootView().findViewById(R.id.txtDlgTitle);
		String title = titleText.getText().toString();
		title = MyApp.app.localizeText(activity, title);
		titleText.setText(title);

		// update options buttons
		firstOption.setChecked(firstOptionOn);
		secondOption.setChecked(secondOptionOn);

		// Each toggle updates and saves its setting at once, so closing or cancelling afterwards
		// does not undo it.
		firstOption.setOnClickListener((View v) -> onFirstOptionClicked(firstOption, activity, v));
		secondOption.setOnClickListener((View v) -> onSecondOptionClicked(secondOption, activity, v));

		// create dialog
		setTitleRes(R.string.dlg_title_options)  // set dialog title
				.setPositiveButton(R.string.dlg_btn_ok, (DialogInterface dialog, int which) -> onPositiveClicked(dialog, which))
				.setNegativeButton(android.R.string.cancel, (DialogInterface dialog, int which) -> onNegativeClicked(dialog, which))
				.setOnCancelListener((DialogInterface dialog) -> onDismissed(dialog))
				.createDialog();

		// Set only after createDialog has built the dialog.
		setContentView();

	}

	private void onFirstOptionClicked(SwitchCompat firstOption, AppCompatActivity activity, View v) {
		this.firstOptionOn = firstOption.isChecked();

		// update preference
		MyApp.app.setFileConvertAsOption(firstOptionOn);
		// save updated preference
		MyApp.app.saveSettings(activity);
	}

	private void onSecondOptionClicked(SwitchCompat secondOption, AppCompatActivity activity, View v) {
		this.secondOptionOn = secondOption.isChecked();

		// update preference
		MyApp.app.setSaveZip(secondOptionOn);
		// save updated preference
		MyApp.app.saveSettings(activity);
	}

	/**
	 * Reports the last switch states; both settings are already saved by this point.
	 */
	private void onPositiveClicked(DialogInterface dialog, int which) {

		try {
			if (listener != null) { listener.onConfirmed(this, firstOptionOn, secondOptionOn); }
		}
		catch (Exception e) {}
	}

	/**
	 * Cancel and back/outside dismissal both report onClosed, so the listener cannot tell them
	 * apart.
	 */
	private void onNegativeClicked(DialogInterface dialog, int which) {
		try {
			if (listener != null) { listener.onClosed(this); }
		}
		catch (Exception e) {}
	}

	private void onDismissed(DialogInterface dialog) {
		try {
			if (listener != null) { listener.onClosed(this); }
		}
		catch (Exception e) {}
	}

	
	/**
	 * Callback from {@link SwitchOptionsDialog}
	 */
	public static abstract class SwitchOptionsListener {
		
		public SwitchOptionsListener() { }

		/**
		 * Callback on selecting OK button.
		 *
		 * @param first is value for first switch
		 * @param second is value for second switch
		 */
		public abstract void onConfirmed(
				SwitchOptionsDialog dlg, boolean first, boolean second);


		/**
		 * Callback on selecting CLOSE button.
		 */
		public void onClosed(SwitchOptionsDialog dlg) { }
	}

}
