/*
 * Shows three switches tied to the controller's file-highlight settings. Each click writes the
 * switch state to the controller and applies it at once, so the close button has nothing to
 * commit. The listener's onClosed is called on dismissal.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.theme.ThemeStyle;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

public class OptionsDialog10 extends BaseDialog2 {

	private static final ThemeStyle THEME = ThemeStyle.DARK;

	public static abstract class OptionsListener {

		public boolean onClosed(OptionsDialog10 dialog) {
			return false;
		}

	}

	private final OptionsListener listener;

	public OptionsDialog10(final AppCompatActivity activity, final OptionsListener listener) {
		super(activity, R.layout.dialog_viewer_fileoptions, 0, THEME, true);
		getDialog().softInputVisible = false;

		this.listener = listener;

		bindSwitches(activity);

		setPositiveButton(R.string.button_close, (dialog, which) -> onPositiveClick(dialog, which))
				.createDialog();

		setCallback(new ThemedDialog.LifecycleCallback() {
			@Override
			public void onDismissed() {
				try {
					// The listener's return value is ignored, and super.onDismissed runs even if
					// the listener throws.
					if (listener != null) listener.onClosed(OptionsDialog10.this);
				} catch (Exception e) {
				}
				super.onDismissed();
			}
		});
		setContentView();
	}


	private static void onPositiveClick(DialogInterface dialog, int which) {
	}


	/**
	 * Each switch is set from the controller before its listener is attached; click listeners fire
	 * only on user clicks, not on setChecked.
	 */
	public void bindSwitches(final AppCompatActivity activity) {
		try {

			final SwitchCompat _switch = getRootView().findViewById(R.id.viewer10_swt_highlight_ext);
			if (_switch != null) {
				_switch.setChecked(MyApp.controller.isHighlightFile());
				_switch.setOnClickListener(view -> onFirstToggle(_switch, activity, view));
			}

			final SwitchCompat _switch2 = getRootView().findViewById(R.id.viewer10_swt_highlight_old);
			if (_switch2 != null) {
				_switch2.setChecked(MyApp.controller.isHighlightOld());
				_switch2.setOnClickListener(view -> onSecondToggle(_switch2, activity, view));
			}

			final SwitchCompat _switch3 = getRootView().findViewById(R.id.viewer10_swt_highlight_done);
			if (_switch3 != null) {
				_switch3.setChecked(MyApp.controller.isHighlightDone());
				_switch3.setOnClickListener(view -> onThirdToggle(_switch3, activity, view));
			}

		} catch (Exception e) {
		}
	}


	/**
	 * A switch toggles before its click listener runs, so isChecked gives the new state; the
	 * setter runs before applyChanges so the applied settings include it.
	 */
	private static void onFirstToggle(SwitchCompat _switch, AppCompatActivity activity, View view) {
		MyApp.controller.setFileHighlight(_switch.isChecked());
		MyApp.controller.applyChanges(activity);
	}


	private static void onSecondToggle(SwitchCompat _switch2, AppCompatActivity activity, View view) {
		MyApp.controller.setFileHighlightOld(_switch2.isChecked());
		MyApp.controller.applyChanges(activity);
	}


	private static void onThirdToggle(SwitchCompat _switch3, AppCompatActivity activity, View view) {
		MyApp.controller.setFileHighlightDone(_switch3.isChecked());
		MyApp.controller.applyChanges(activity);
	}


}
