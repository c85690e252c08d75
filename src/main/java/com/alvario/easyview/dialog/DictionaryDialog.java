/*
 * Shows the settings layout as a dark full-height bottom sheet whose content a SettingsPage
 * controls. The page's visibility rules are applied once during construction and again each time
 * the sheet is shown, and any failure there is ignored.
 */
package com.alvario.easyview.dialog;

import app.settings.SettingsPage;
import app.theme.ThemeStyle;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

public class DictionaryDialog extends BottomSheetDialog
{
	private static final ThemeStyle style = ThemeStyle.DARK_FULL;
	/*......................................................................................................*/
	public DictionaryDialog(final AppCompatActivity activity, boolean autoDismiss,
							SettingsPage.SettingsListener listener)
	{
		super(activity, style, R.layout.dialog_settings, true);

		final SettingsPage settingsPage = new SettingsPage(activity, autoDismiss, contentView, listener);

		setupSheet(activity);

		setDialogListener(new BaseDialog.DialogListener()
		{
			@Override
			public void onDismissed()
			{
				super.onDismissed();
			}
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

		// This first application gives the sheet its visibility state before it is ever shown;
		// onShown repeats it on every later show.
		try
		{
			settingsPage.applyVisibility(activity);
		}
		catch(Exception ignored) { }
	}
	/*......................................................................................................*/
}
