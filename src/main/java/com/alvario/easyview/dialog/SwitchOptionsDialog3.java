/*
 * Shows a confirmation dialog with five switches and reports one result: onConfirm on the positive
 * button, onCancelled on the negative button, or onCancelled on a dismiss that followed neither. A
 * click on each switch copies its checked state into a field, and those five fields are what
 * onConfirm receives. setupViews sets the title, wires the switches and buttons, builds the dialog
 * and sets its content view; the constructor calls it after storing the callback.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.theme.ThemeStyle;
import app.config.AppUtils;

public class SwitchOptionsDialog3 extends BaseDialog2 {

	/**
	 * onConfirm gets the five switch states in order; onCancelled is empty unless overridden.
	 */
	public static abstract class ResultCallback {

		public abstract boolean onConfirm(SwitchOptionsDialog3 dialog, boolean isOn1, boolean isOn2, boolean isOn3, boolean isOn4, boolean isOn5);
		public         void    onCancelled(final SwitchOptionsDialog3 dialog) { }
	}

	private static final ThemeStyle THEME = ThemeStyle.DARK;

	/**
	 * All start true and change only when their switch is clicked; the switches' initial checked
	 * state is never read, so an untouched switch reports true.
	 */
	private boolean option1        = true;
	private boolean option2        = true;
	private boolean option3        = true;
	private boolean option4        = true;
	private boolean option5        = true;

	private final ResultCallback callback;

	/**
	 * Set by either button before its callback runs, so the dismiss that follows is not reported
	 * again as a cancel.
	 */
	private boolean resultReported = false;

	public SwitchOptionsDialog3(AppCompatActivity activity, final ResultCallback callback) {

		super(activity  ,
		      R.layout.activity_dialog_yes_no_options_sys3  ,
		      R.id.parmPad ,
		      THEME      ,
		      true       ,
		      true
	    );

		// Store parameters
		this.callback = callback;

		// Initialize layout structure
		this.setupViews(activity);
	}


	//+------------------------------------------------------------
	//|
	//+------------------------------------------------------------

	private void onOption1Toggled  (@NonNull final SwitchCompat btn_sw_On_Off  , View clicked) { this.option1 = btn_sw_On_Off  .isChecked(); }
	private void onOption2Toggled  (@NonNull final SwitchCompat btn_sw_1MSec   , View clicked) { this.option2 = btn_sw_1MSec   .isChecked(); }
	private void onOption3Toggled  (@NonNull final SwitchCompat btn_sw_5MSec   , View clicked) { this.option3 = btn_sw_5MSec   .isChecked(); }
	private void onOption4Toggled  (@NonNull final SwitchCompat btn_sw_10MSec  , View clicked) { this.option4 = btn_sw_10MSec  .isChecked(); }
	private void onOption5Toggled  (@NonNull final SwitchCompat btn_sw_100MSec , View clicked) { this.option5 = btn_sw_100MSec .isChecked(); }

	private void onPositiveClick   (final DialogInterface dialog, int which) {

		try {
			// Set before the callback, so if the callback closes the dialog, the dismiss listener
			// already sees a result.
			this.resultReported = true;
			if(this.callback != null) this.callback.onConfirm(this, this.option1, this.option2, this.option3, this.option4, this.option5);

		} catch(Exception e) {
		}
	}

	private void onNegativeClick   (final DialogInterface dialog, int which) {

		try {
			// Same ordering as the positive button: the flag comes first, so onCancelled is called
			// once, not again on dismiss.
			this.resultReported = true;
			if(this.callback != null) this.callback.onCancelled(this);

		} catch(Exception e) {
		}
	}

	private void onDismissed(final DialogInterface dialog) {

		try {
			// A dismiss without a prior button result is reported as onCancelled, the same as the cancel path.
			if(!this.resultReported && this.callback != null) this.callback.onCancelled(this);
		} catch(Exception e) {
		}
	}

	public void setupViews(AppCompatActivity activity) {

		try {
			// The title text is the EveryReset string; a failure here leaves the title as the
			// layout has it.
			AppUtils.setText(getRootView().findViewById(R.id.dialogTitle), MyApp.instance.getString(activity, R.string.EveryReset));
		} catch(Exception e) {
		}

		final SwitchOptionsDialog3 dialog  = this;

		final SwitchCompat btn_sw_On_Off = getRootView().findViewById(R.id.btn_sw_On_Off);
		// A switch missing from the layout is skipped, and its option keeps its current value.
		if(btn_sw_On_Off != null) btn_sw_On_Off.setOnClickListener(clicked -> dialog.onOption1Toggled(btn_sw_On_Off, clicked));

		final SwitchCompat btn_sw_1MSec = getRootView().findViewById(R.id.btn_sw_1MSec);
		if(btn_sw_1MSec != null) btn_sw_1MSec.setOnClickListener(clicked -> dialog.onOption2Toggled(btn_sw_1MSec, clicked));

		final SwitchCompat btn_sw_5MSec = getRootView().findViewById(R.id.btn_sw_5MSec);
		if(btn_sw_5MSec != null) btn_sw_5MSec.setOnClickListener(clicked -> dialog.onOption3Toggled(btn_sw_5MSec, clicked));

		final SwitchCompat btn_sw_10MSec = getRootView().findViewById(R.id.btn_sw_10MSec);
		if(btn_sw_10MSec != null) btn_sw_10MSec.setOnClickListener(clicked -> dialog.onOption4Toggled(btn_sw_10MSec, clicked));

		final SwitchCompat btn_sw_100MSec = getRootView().findViewById(R.id.btn_sw_100MSec);
		if(btn_sw_100MSec != null) btn_sw_100MSec.setOnClickListener(clicked -> dialog.onOption5Toggled(btn_sw_100MSec, clicked));

		// Both buttons and the dismiss listener are attached before createDialog builds the
		// dialog.
		setPositiveButton    (R.string.okBtnLabel , (obj, which) -> dialog.onPositiveClick(obj, which))
			   	 .setNegativeButton     (R.string.mnuFileExit, (obj, which) -> dialog.onNegativeClick(obj, which))
				 .setOnDismissListener  (obj -> dialog.onDismissed(obj)).createDialog();
		// Built in setupViews, so calling setupViews again rewires the buttons and builds the
		// dialog again.
		this.resultReported = false;
		// The content view is set after the flag is cleared, so a fresh setupViews starts with no
		// result reported.
		setContentView();
	}


} // End of class
