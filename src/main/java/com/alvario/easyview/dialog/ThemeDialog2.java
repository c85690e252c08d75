/*
 * Shows a bottom sheet whose theme controls are run by a DocumentLoader bound to the sheet's
 * content view. The loader refreshes once at construction and again each time the sheet is shown,
 * ignoring any failure.
 */
package com.alvario.easyview.dialog;

import app.settings.DocumentLoader;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

public class ThemeDialog2 extends BottomSheetDialog {
	public ThemeDialog2(final AppCompatActivity activity,
	                    boolean useStatusBarStyle, final DocumentLoader.LoaderCallback callback) {
		super(activity, R.layout.dialog_theme2, true);
		final DocumentLoader loader = new DocumentLoader(activity,
				useStatusBarStyle, contentView, callback);
		setupSheet(activity);
		// Refreshing on each show keeps the controls current when the sheet is reopened after
		// settings change.
		setDialogListener(new BaseDialog.DialogListener() {
			@Override
			public void onShown() {
				try {
					loader.refresh(activity);
				} catch (Exception ignored) {
				}
			}
		});
		try {
			loader.refresh(activity);
		} catch (Exception ignored) {
		}
	}
}
