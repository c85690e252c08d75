/*
 * Shows a message dialog with a checkbox, where ticking the box changes the message text. The
 * constructor wires the close button, the checkbox and the two dialog buttons, then builds the
 * dialog. The checked field mirrors the checkbox and is what the listener receives when the
 * positive button is pressed.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.config.AppUtils;
import app.theme.ThemeStyle;

/**
 * Message dialog with a checkbox; it builds itself from the constructor.
 */
public class CheckDialog extends BaseDialog2 {
	private final CheckListener listener;
	private final View messageView;
	private final CheckBox checkBox;
	private static final ThemeStyle THEME = ThemeStyle.DARK;
	/**
	 * Refreshed only by updateMessage, so it holds the checkbox state as of the last click.
	 */
	private boolean checked = false;
	
	public CheckDialog(AppCompatActivity activity, String message,
	                   CheckListener listener) {
		super(activity, R.layout.dialog_message, R.id.layDialogRoot,
				THEME, true, true);
		// Captured so the anonymous listeners can reach the private handlers.
		final CheckDialog self = this;
		this.listener = listener;
		String filename = AppUtils.getFileName(message);
		messageView = getRootView().findViewById(R.id.tvMessage);
		ImageButton btnClose = getRootView().findViewById(R.id.btnMessageClose);
		if (btnClose != null) {
			btnClose.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					self.onCloseClick(v);
				}
			});
		}
		checkBox = (CheckBox) getRootView().findViewById(R.id.checkBox);
		if (checkBox != null) {
			// Sets the box to the initial false state before updateMessage reads it back.
			AppUtils.setCheckedSafe(checkBox, checked);
			updateMessage(activity, filename);
			checkBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					self.onCheckBoxClick(activity, filename, v);
				}
			});
		}
		setPositiveButton(R.string.str_online_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				self.onPositiveClick(dialog, which);
			}
		})
		.setNegativeButton(R.string.str_delete_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				self.onNegativeClick(dialog, which);
			}
		});
		buildDialog();
		setContentView();
	}
	
	private void onCheckBoxClick(AppCompatActivity activity, String filename,
	                             View v) {
		updateMessage(activity, filename);
	}
	
	/**
	 * Passes the current checked state to the listener and ignores the boolean it returns; this
	 * handler does not close the dialog itself.
	 */
	private void onPositiveClick(DialogInterface interface1, int which) {
		try {
			if (listener != null) {
				listener.onConfirm(this, checked);
			}
		} catch (Exception ignored) {
		}
	}
	
	private void onNegativeClick(DialogInterface interface1, int which) {
		try {
			close();
		} catch (Exception ignored) {
		}
	}
	
	/**
	 * Example: with filename "a.txt", an unchecked box shows the resource text followed by
	 * "_a.txt", and a checked box shows just "a.txt".
	 */
	private void updateMessage(Context context, String filename) {
		try {
			checked = checkBox != null && checkBox.isChecked();
			String message = AppUtils.getStringRes(context,
					R.string.toggle_delete_history_msg) + "_" + filename;
			String text = (checked ? filename : message);
			AppUtils.setText(messageView, text);
		} catch (Exception ignored) {
		}
	}
	
	private void onCloseClick(View view) {
		getDialog().getDialog().dismiss();
	}
	
	/**
	 * By default onConfirm accepts nothing and returns false, so callers override it to act on the
	 * choice.
	 */
	public static abstract class CheckListener {
		public boolean onConfirm(CheckDialog dialog, boolean check) {
			return false;
		}
	}
}
