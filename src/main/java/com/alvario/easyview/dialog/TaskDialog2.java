package com.alvario.easyview.dialog;

import app.settings.TaskListView;

import androidx.appcompat.app.AppCompatActivity;

public class TaskDialog2 extends BottomSheetDialog {

	/**
	 * The task list is refreshed on construction and again each time the sheet is shown.
	 */
	public TaskDialog2(AppCompatActivity activity, boolean isFitScreen, TaskListView.Listener listener) {
		super(activity, 2131492999, true);
		final TaskListView task = new TaskListView(activity, THEME, this.contentView, listener);
		this.setupSheet(activity);
		// Refreshing on show picks up task changes made while the sheet was hidden.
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

}
