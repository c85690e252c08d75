package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.config.AppUtils;
import app.theme.ThemeStyle;

/**
 * Asks for the name of a new file or folder inside the folder it is given. The folder is shown
 * above the name field; submit hands the trimmed name to the listener, cancel and back report
 * onCancel. Shown by dismiss2() or its other names, like the other BaseDialog2 dialogs.
 */
public class InputDialog extends BaseDialog2 {

	private static final ThemeStyle THEME = ThemeStyle.DARK;

	public static abstract class InputListener {
		public void onCancel(InputDialog dialog) {
		}

		public void onConfirm(InputDialog dialog, String name) {
		}
	}

	private final EditText nameEdit;
	private final String path;
	private final InputListener listener;

	public InputDialog(final AppCompatActivity activity, String path, final InputListener listener) {
		super(activity, R.layout.dialog_input_name, 0, THEME, true, false);
		this.path = path;
		this.listener = listener;

		TextView pathView = getRootView2().findViewById(R.id.input_name_path);
		if (pathView != null) pathView.setText(path);
		nameEdit = getRootView2().findViewById(R.id.input_name_edit);

		// setNegativeButton is the submit button and the chained setPositiveButton the cancel one,
		// as in InputDialog3.
		setNegativeButton(R.string.button_submit, (dialog, which) -> onSubmitClick(dialog, which))
				.setPositiveButton(R.string.button_cancel, (dialog, which) -> onCancelClick(dialog, which))
				.setOnCancelListener(dialog -> onCancelled(dialog))
				.createDialog();
		show4();
	}

	public String getPath() {
		return path;
	}

	/**
	 * An empty name reports nothing; the dialog still closes.
	 */
	private void onSubmitClick(DialogInterface dialog, int which) {
		try {
			AppUtils.hideKeyboardForView(nameEdit);
			String name = nameEdit == null ? "" : nameEdit.getText().toString().trim();
			if (name.isEmpty()) return;
			if (listener != null) listener.onConfirm(this, name);
		} catch (Exception e) {
		}
	}

	private void onCancelClick(DialogInterface dialog, int which) {
		onCancelled(dialog);
	}

	private void onCancelled(DialogInterface dialog) {
		try {
			AppUtils.hideKeyboardForView(nameEdit);
			if (listener != null) listener.onCancel(this);
		} catch (Exception e) {
		}
	}
}
