/*
 * Asks for a required text line, a second answer line and a checkbox, and passes all three to the
 * listener when submit is pressed. The dialog is made non-cancelable before anything else, so it
 * is closed from its own buttons. The keyboard is hidden for both fields on dismissal and again on
 * submit. An empty first field skips the listener.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import app.theme.ThemeStyle;
import app.config.AppUtils;

import com.alvario.easyview.R;

/**
 * input line text, with checkbox
 */

public class InputDialog3 extends BaseDialog2 {

	private static final ThemeStyle THEME = ThemeStyle.DARK;

	public static abstract class InputListener {

		/**
		 * The boolean it returns is not read by the dialog.
		 */
		public boolean onSubmit(InputDialog3 dialog, String inputText, String inputAnswer, boolean isChecked) {
			return false;
		}

	}

	private final EditText editText;
	private final EditText answerText;
	private final InputListener listener;

	public InputDialog3(final AppCompatActivity activity, String inputText, final InputListener listener) {
		super(activity, R.layout.dialog_viewer_inputline, 2131297455, THEME, true, false);
		getDialog().setCancelable(false);

		this.listener = listener;

		// input text-lines
		editText = getRootView().findViewById(R.id.viewer_inp_newdirname);
		answerText = getRootView().findViewById(R.id.viewer_inp_newdirname2);

		// set initial text
		AppUtils.setText(editText, inputText);
		// The answer field always starts blank, whatever initial text is given for the first
		// field.
		AppUtils.setText(answerText, "");

		// close button
		final ImageButton closeBtn = getRootView().findViewById(R.id.viewer_btn_close);
		if (closeBtn != null)
			closeBtn.setOnClickListener(view -> onCloseClick(view));

		// checkbox
		final CheckBox checkBox = getRootView().findViewById(R.id.viewer_chk_newdirname);

		// -------------------------------------------------------
		setCallback(new ThemedDialog.LifecycleCallback() {
			@Override
			public void onDismissed() {
				try {
					AppUtils.hideKeyboardForView(editText);
					AppUtils.hideKeyboardForView(answerText);
				} catch (Exception e) {
				}
				super.onDismissed();
			}
		});

		// create dialogs
		setPositiveButton(R.string.button_submit, (dialog, which) -> onConfirmClick(checkBox, dialog, which))
				.setNegativeButton(R.string.button_cancel, (dialog, which) -> onCancelClick(dialog, which));
		// Both buttons are registered before buildDialog, so they are part of the dialog when it
		// is built.
		buildDialog();
		setContentView();
	}


	private void onConfirmClick(CheckBox checkBox, DialogInterface dialog, int which) {
		try {
			AppUtils.hideKeyboardForView(editText);
			AppUtils.hideKeyboardForView(answerText);

			// callback {text, answer, checkbox}
			if (listener != null) {
				// Field values are read at click time; the text is not trimmed, so a line of
				// spaces still passes the empty check below.
				final String s_text = editText.getText().toString();
				final String s_answer = answerText.getText().toString();
				final boolean b_bool = checkBox.isChecked();
				// An empty first line returns silently, without calling the listener; the answer
				// line may be empty.
				if (s_text.isEmpty()) return;

				listener.onSubmit(this, s_text, s_answer, b_bool);
			}
		} catch (Exception e) {
		}
	}


	private void onCancelClick(final DialogInterface dialog, final int which) {
		try {
			close();
		} catch (Exception e) {
		}
	}


	private void onCloseClick(View view) {
		// Dismisses the inner dialog directly, whereas the cancel button goes through close().
		getDialog().getDialog().dismiss();
	}


}
