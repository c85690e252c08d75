/*
 * Shows the import-options layout as a bottom sheet controlled by a ScreenOptionsPanel. Its image
 * views are tinted to the activity's theme, and the panel's visibility rules are applied both
 * during construction and on every show.
 */
package com.alvario.easyview.dialog;

import app.settings.ScreenOptionsPanel;
import app.viewer.ThemeUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

public class ImportDialog extends BottomSheetDialog
{
	public ImportDialog(final AppCompatActivity activity, boolean autoDismiss,
							ScreenOptionsPanel.Listener listener)
	{
		super(activity, R.layout.dialog_import_option, true);

		final ScreenOptionsPanel settingsPage = new ScreenOptionsPanel(activity, autoDismiss, contentView, listener);

		ThemeUtils.tintImageViews(activity, contentView);

		setupSheet(activity);

		setDialogListener(new BaseDialog.DialogListener()
		{
			@Override
			public void onShown()
			{
				try
				{
					settingsPage.applyVisibility(activity);
				}
				catch(Exception ignored) { }
			}
		});

		// Failures while applying visibility are swallowed, so construction continues and the
		// sheet can still open.
		try
		{
			settingsPage.applyVisibility(activity);
		}
		catch(Exception ignored) { }
	}
}
