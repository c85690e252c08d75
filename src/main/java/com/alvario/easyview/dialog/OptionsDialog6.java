/*
 * Shows a themed options dialog whose two folder buttons each open a folder list dialog, and on
 * dismissal tells a ResultListener whether either of those dialogs reported a change. The nested
 * dialogs set the shared changed flag when their callback receives true, and the dismiss callback
 * passes that flag on. The click handlers and the dismiss callback are attached before buildDialog
 * and setContentView run at the end of the constructor.
 */
package com.alvario.easyview.dialog;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.theme.ThemeStyle;

public class OptionsDialog6 extends BaseDialog2 {
	private final ResultListener listener;
	/**
	 * Only ever set to true, so once either folder dialog reports a change the result stays true
	 * for the rest of this dialog's life.
	 */
	private boolean changed = false;
	private static final ThemeStyle THEME = ThemeStyle.DARK;

	/**
	 * The default onResult does nothing and returns false; its return value is not read by the
	 * dismiss callback.
	 */
	public static abstract class ResultListener {
		public boolean onResult(OptionsDialog6 dialog, boolean changed) {
			return false;
		}
	}

	public OptionsDialog6(final AppCompatActivity activity, ResultListener listener) {
		super(activity, 2131493022, 2131297455, THEME, true, true);
		this.listener = listener;
		View folderBtn2 = this.getRootView().findViewById(R.id.btn_folder2);
		View folderBtn = this.getRootView().findViewById(R.id.btn_folder);
		// Each button is optional in the layout; a missing one just gets no handler.
		if (folderBtn2 != null) {
			folderBtn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						FolderListDialog2 dialog = new FolderListDialog2(activity, new FolderListDialog2.FolderListener() {
							@Override
							public boolean onFolderChanged(final FolderListDialog2 dialog2, boolean state) {
								// A false state leaves the flag as it was, so it never clears an
								// earlier change.
								if (state) {
									OptionsDialog6.this.changed = true;
								}
								return super.onFolderChanged(dialog2, state);
							}
						});
						dialog.open();
					} catch (Exception ex) {
					}
				}
			});
		}
		if (folderBtn != null) {
			folderBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						FolderListDialog dialog = new FolderListDialog(activity, new FolderListDialog.FolderSelectionListener() {
							@Override
							public boolean onConfirm(FolderListDialog dialog2, boolean state) {
								if (state) {
									OptionsDialog6.this.changed = true;
								}
								return super.onConfirm(dialog2, state);
							}
						});
						dialog.open();
					} catch (Exception ex) {
					}
				}
			});
		}

		this.setCallback(new ThemedDialog.LifecycleCallback() {
			@Override
			public void onDismissed() {
				try {
					// The listener runs before super.onDismissed, and if it throws, the catch
					// still lets that call happen.
					if (OptionsDialog6.this.listener != null) {
						OptionsDialog6.this.listener.onResult(OptionsDialog6.this, OptionsDialog6.this.changed);
					}
				} catch (Exception ex) {
				}
				super.onDismissed();
			}
		});
		this.buildDialog();
		this.setContentView();
	}
}
