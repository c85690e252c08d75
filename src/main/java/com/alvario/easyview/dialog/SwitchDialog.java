/*
 * Shows a single-choice list of where the app menu appears, with the current setting preselected.
 * Choosing a row turns its index into a HistoryScope, stores and saves it, tells the listener,
 * then dismisses the dialog; the cancel button only dismisses.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.reader.settings.HistoryScope;
import app.theme.ThemeStyle;

/**
 * Picks where the app menu shows (R.array.page_num_list: tab, menu or all). A pick is stored and
 * saved at once, the listener is told, and the dialog closes.
 */
public class SwitchDialog extends BaseDialog2 {

	private static final ThemeStyle THEME = ThemeStyle.DARK;

	public static abstract class SwitchListener {
		public boolean onSelected() {
			return true;
		}
	}

	private final SwitchListener listener;

	public SwitchDialog(final AppCompatActivity activity, boolean notify, SwitchListener listener) {
		super(activity, R.layout.dialog_switch_list, 0, THEME, notify);
		this.listener = listener;

		try {
			// The checked row is the current setting's code and a picked row's index is read back
			// as a code, so the array's row order must match the HistoryScope codes.
			getDialog().getBuilder().setSingleChoiceItems(R.array.page_num_list,
					MyApp.app.getAppMenuUi().getCode(), (dialog, which) -> onItemClick(activity, dialog, which));
		} catch (Exception e) {
		}
		setPositiveButton(R.string.button_cancel, (dialog, which) -> dialog.dismiss()).createDialog();
		setContentView();
	}

	private void onItemClick(AppCompatActivity activity, DialogInterface dialog, int which) {
		try {
			MyApp.app.setMenuUi(HistoryScope.fromCode(which));
			MyApp.app.saveSettings(activity);
			// The listener's boolean result is ignored.
			if (listener != null) listener.onSelected();
		} catch (Exception e) {
		}
		// Dismissal sits in its own try, so the dialog closes even when saving or the listener
		// throws.
		try {
			dialog.dismiss();
		} catch (Exception e) {
		}
	}
}
