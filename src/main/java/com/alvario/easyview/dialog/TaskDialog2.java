/*
 * Shows a bottom sheet hosting a ThemeColorPanel built on the sheet's content view, passing the
 * caller's listener through. The panel redraws once at construction, again each time the sheet is
 * shown, and whenever refresh() is called.
 */
package com.alvario.easyview.dialog;

import app.settings.ThemeColorPanel;

import androidx.appcompat.app.AppCompatActivity;

public class TaskDialog2 extends BottomSheetDialog {

	private final ThemeColorPanel task;

	public TaskDialog2(AppCompatActivity activity, boolean isFitScreen, ThemeColorPanel.Callback listener) {
		super(activity, 2131492999, true);
		this.task = new ThemeColorPanel(activity, THEME, this.contentView, listener);
		this.setupSheet(activity);
		this.setDialogListener(new BaseDialog.DialogListener() {
			@Override public void onShown() {
				try {
					task.refresh(activity);
				} catch (Exception e) {}
			}
		});

		try {
			task.refresh(activity);
		} catch (Exception e) {}
	}

	/**
	 * Redraws the panel, as its owner asks after a change.
	 */
	public void refresh() {
		try {
			task.refresh(getActivity());
		} catch (Exception e) {}
	}

}
