/*
 * Shows the controller's default path and lets the user change it through a folder chooser or
 * clear it. Both actions store the new value, save the controller, refresh the label and post a
 * toolbar update message. Cancelling the dialog calls the listener's onPositive and dismissing it
 * calls onNegative. An Android cancel is followed by a dismiss, so a cancel can report both.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import chooser.DialogHost;
import chooser.FileChooserListener;
import app.theme.ThemeStyle;
import app.config.AppUtils;
import app.config.StorageHelper;
import app.files.FileRecord;
import app.reader.settings.MessageCode;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

public class PathDialog extends BaseDialog2 {

	private static final ThemeStyle THEME = ThemeStyle.DARK;

	public static abstract class PathListener {

		public void onPositive() {
		}

		public void onNegative() {
		}

	}

	private final PathListener listener;

	public PathDialog(final AppCompatActivity activity, final PathListener listener) {
		super(activity, R.layout.dialog_viewer_setpath, 0, THEME, true, true);

		this.listener = listener;
		// The label is filled before the click handlers are wired, so it shows the stored path as
		// soon as the dialog opens.
		refreshPathLabel();

		final TextView pathTitle = getRootView().findViewById(R.id.viewer18_tr_id6);
		final TextView pathValue = getRootView().findViewById(R.id.viewer18_txv_path);
		final TextView changeBtn = getRootView().findViewById(R.id.viewer18_btn_path_change);

		// The title, the path text and the change button all open the same folder chooser.
		if (pathTitle != null)
			pathTitle.setOnClickListener(view -> openFolderChooser(view));
		if (pathValue != null)
			pathValue.setOnClickListener(view -> openFolderChooser(view));
		if (changeBtn != null)
			changeBtn.setOnClickListener(view -> openFolderChooser(view));

		// clear button
		final TextView clearBtn = getRootView().findViewById(R.id.viewer18_btn_path_clear);
		if (clearBtn != null) clearBtn.setOnClickListener(view -> clearPath(view));

		// readermode color
		if (MyApp.controller.isReaderMode(activity)) {
			AppUtils.setTextColorCompat(changeBtn, Color.BLACK);
			AppUtils.setTextColorCompat(clearBtn, Color.BLACK);
			AppUtils.setBackgroundResTagged(changeBtn, R.drawable.popup_background_reader);
			AppUtils.setBackgroundResTagged(clearBtn, R.drawable.popup_background_reader);
		}

		setPositiveButton(R.string.button_close, (dialog, which) -> onDismissClick(dialog, which))
				.setOnCancelListener(dialog -> onPositiveClick(dialog))
				.setOnDismissListener(dialog -> onNegativeClick(dialog))
				.createDialog();
		setContentView();
	}


	/**
	 * Only the first segment of the parsed path is shown, in display form; if parsing yields null
	 * the label is set to an empty string.
	 */
	private void refreshPathLabel() {
		try {
			final Context context = getRootView().getContext();
			final FileRecord fr = FileRecord.parse(MyApp.controller.getDefaultPath());
			String pathLabel = fr != null ? StorageHelper.toDisplayPath(context, fr.getFirstSegment()) : "";
			AppUtils.setText(getRootView().findViewById(R.id.viewer18_txv_path), pathLabel);
		} catch (Exception e) {
		}
	}


	/**
	 * Dismissing here fires the dismiss listener, so pressing close reports onNegative.
	 */
	private static void onDismissClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}


	private void onPositiveClick(final DialogInterface dialog) {
		try {
			if (listener != null) listener.onPositive();
		} catch (Exception e) {
		}
	}


	private void onNegativeClick(final DialogInterface dialog) {
		try {
			if (listener != null) listener.onNegative();
		} catch (Exception e) {
		}
	}


	/**
	 * The chooser starts at the trimmed current default path.
	 */
	private void openFolderChooser(View view) {
		try {
			final Context context = getRootView().getContext();
			final String trimmed = StorageHelper.trimPath(context, MyApp.controller.getDefaultPath());
			InputDialog2 dlg = new InputDialog2(getActivity(), DialogHost.ffFolder, trimmed, true, new FileChooserListener() {
				@Override
				public boolean onConfirm(DialogInterface dialog, String path) {
					try {
						// Returning false when the chosen path cannot be parsed leaves the stored
						// path untouched.
						final FileRecord fr = FileRecord.parse(path);
						if (fr == null) return false;

						// The record is marked as a directory before it is turned back into a
						// string, trimmed and saved.
						fr.setDirectory(true);
						MyApp.controller.setDefaultPath(context, StorageHelper.trimPath(context, fr.toString()));
						MyApp.controller.save(context);

						refreshPathLabel();
						// The toolbar update is posted after the save and label refresh, with an
						// empty argument array.
						MyApp.controller.postNowAt(MessageCode.WM_MAIN_TOOLBAR_UPDATE.getCode(), new String[0]);

						return true;
					} catch (Exception e) {
					}
					return false;
				}
			});
			dlg.open();
		} catch (Exception e) {
		}
	}


	/**
	 * Stores an empty path and follows the same save, refresh and post order as the chooser
	 * confirm.
	 */
	private void clearPath(View view) {
		try {
			final Context context = getRootView().getContext();
			MyApp.controller.setDefaultPath(context, "");
			MyApp.controller.save(context);
			refreshPathLabel();

			MyApp.controller.postNowAt(MessageCode.WM_MAIN_TOOLBAR_UPDATE.getCode(), new String[0]);
		} catch (Exception e) {
		}
	}


}
