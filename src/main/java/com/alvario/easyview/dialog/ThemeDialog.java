/*
 * Theme and background panel. Each control writes a value into the global app settings, saves at
 * once, then notifies a ThemeDialog.Listener so the host can apply the change. The controls cover
 * resetting the background image, picking an image file through a file browser, choosing a layout
 * style and a transparency level from list dialogs, an alpha switch, and six fixed options
 * forwarded by item id with a restart hint. lastValue holds the last image path picked in the
 * browser, so picking the same file twice in a row closes the browser. It is cleared when the
 * browser navigates or closes and when this dialog is dismissed.
 */
package com.alvario.easyview.dialog;

import chooser.DialogHost;
import chooser.FileChooserListener;
import app.theme.ThemeStyle;
import app.config.AppUtils;
import app.files.FileRecord;
import app.viewer.option.AlphaLevel;
import app.viewer.option.BackgroundLayout;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

public class ThemeDialog extends BaseDialog {
	/**
	 * Empty means no file has been picked yet in the current browser session.
	 */
	private String lastValue = "";

	public ThemeDialog(AppCompatActivity activity, final ThemeDialog.Listener listener) {
		super(activity, R.layout.dialog_theme, 0, DIALOG_STYLE, true);
		themeListener = listener;

		//resetButton
		final View resetButton = this.getContentView().findViewById(R.id.resetButton);
		if (resetButton != null) {
			resetButton.setOnClickListener(v -> {
				try {
					// Reset clears both the image path and the resource id, saves, and only then
					// notifies onReset; any exception skips the remaining steps silently.
					MyApp.settings.setBackImagePath("");
					MyApp.settings.setBackImageRes(0);
					MyApp.settings.save(activity);

					themeListener.onReset();
				} catch(Exception ignored) {
				}
			});
			AppUtils.setTooltipFromResource(resetButton, R.string.theme_reset_help);
		}

		//option1
		final View option1 = this.getContentView().findViewById(R.id.mainMenuItem1);
		if (option1 != null) {
			option1.setOnClickListener(v -> onFirstOptionClick(activity, v));
		}

		//option2
		final View option2 = this.getContentView().findViewById(R.id.mainMenuItem2);
		if (option2 != null) {
			option2.setOnClickListener(v -> onSecondOptionClick(activity, v));
		}

		//option3
		final View option3 = this.getContentView().findViewById(R.id.mainMenuItem3);
		if (option3 != null) {
			option3.setOnClickListener(v -> onThirdOptionClick(activity, v));
		}

		//option4
		final View option4 = this.getContentView().findViewById(R.id.mainMenuItem4);
		if (option4 != null) {
			option4.setOnClickListener(v -> onFourthOptionClick(activity, v));
		}

		//option5
		final View option5 = this.getContentView().findViewById(R.id.mainMenuItem5);
		if (option5 != null) {
			option5.setOnClickListener(v -> onFifthOptionClick(activity, v));
		}

		//option6
		final View option6 = this.getContentView().findViewById(R.id.mainMenuItem6);
		if (option6 != null) {
			option6.setOnClickListener(v -> onSixthOptionClick(activity, v));
		}

		//selectButton
		final View selectButton = this.getContentView().findViewById(R.id.selectButton);
		if (selectButton != null) {
			selectButton.setOnClickListener(v -> onFileClick(activity, v));
			AppUtils.setTooltipFromResource(selectButton, R.string.action_select_image);
		}

		//styleButton
		final View styleLabel = this.getContentView().findViewById(R.id.styleLabel);
		final View styleButton = this.getContentView().findViewById(R.id.styleButton);
		final View.OnClickListener onClickListener = v -> onStyleClick(styleButton, activity, v);
		if (styleLabel != null) {
			styleLabel.setOnClickListener(onClickListener);
		}
		if (styleButton != null) {
			styleButton.setOnClickListener(onClickListener);
		}
		// The label is the bg_item_list entry at the stored mode's index, and onStyleClick maps
		// list positions through BackgroundLayout.fromIndex, so array order and index values must
		// line up.
		AppUtils.setTextFromArray(activity, styleButton, R.array.bg_item_list, (MyApp.settings.getBackImageMode().index()));
		AppUtils.setTooltipFromResource(styleLabel, R.string.select_bg_item_list_help);
		AppUtils.setTooltipFromResource(styleButton, R.string.select_bg_item_list_help);

		//colorButton
		final View colorLabel = this.getContentView().findViewById(R.id.transparencyLabel);
		final View colorButton = this.getContentView().findViewById(R.id.transparencyButton);
		final View.OnClickListener onClickListener2 = v -> onColorClick(colorButton, activity, v);
		if (colorLabel != null) {
			colorLabel.setOnClickListener(onClickListener2);
		}
		if (colorButton != null) {
			colorButton.setOnClickListener(onClickListener2);
		}
		// Same pairing for transparency: alpha_value_list positions must match AlphaLevel indices,
		// both for this label and for onColorClick.
		AppUtils.setTextFromArray(activity, colorButton, R.array.alpha_value_list, (MyApp.settings.getBackImageAlpha().index()));
		AppUtils.setTooltipFromResource(colorLabel, R.string.select_alpha_value_list_help);
		AppUtils.setTooltipFromResource(colorButton, R.string.select_alpha_value_list_help);

		//alpha checkbox
		final SwitchCompat checkBox = getContentView().findViewById(R.id.alpha_check_box);
		if (checkBox != null) {
			checkBox.setChecked(MyApp.settings.isAlphaEnabled());
			checkBox.setOnClickListener(v -> onSwitchChanged(checkBox, activity, v));
		}

		setDialogListener(new DialogListener() {
			@Override
			public void onDismissed() {
				try {
					// Clearing lastValue means the next browser session starts a fresh
					// re-selection check.
					lastValue = "";
					themeListener.onClosed();
				} catch(Exception ignored) {
				}
			}

			@Override
			public void onShown() {
				super.onShown();
				try {
					//画面の暗さを元に戻す
					WindowUtils.resetDim(getDialog().getWindow());
				} catch(Exception ignored) {
				}
			}
		});

		setContentViewToWindow();
	}

	private void onFirstOptionClick(AppCompatActivity rootActivity, View view) {
		// Each of the six option handlers forwards a fixed item id. The second, third and fourth
		// pass restart true; the first, fifth and sixth pass false.
		applyOption(rootActivity, 2131230860, false);
	}

	/**
	 * The new state is saved before the listener hears about it; any exception skips the remaining
	 * steps.
	 */
	private void onSwitchChanged(SwitchCompat checkBox, AppCompatActivity rootActivity, View view) {
		try {
			final boolean checked = checkBox.isChecked();
			MyApp.settings.setAlphaEnabled(checked);
			MyApp.settings.save(rootActivity);

			final Listener listener = this.themeListener;
			if (null != listener) {
				listener.onSwitchToggled(checked);
			}
		} catch(Exception ignored) {
		}
	}

	private void onSecondOptionClick(AppCompatActivity rootActivity, View view) {
		applyOption(rootActivity, 2131230861, true);
	}

	private void onThirdOptionClick(AppCompatActivity rootActivity, View view) {
		applyOption(rootActivity, 2131230862, true);
	}

	private void onFourthOptionClick(AppCompatActivity rootActivity, View view) {
		applyOption(rootActivity, 2131230863, true);
	}

	private void onFifthOptionClick(AppCompatActivity rootActivity, View view) {
		applyOption(rootActivity, 2131230864, false);
	}

	private void onSixthOptionClick(AppCompatActivity rootActivity, View view) {
		applyOption(rootActivity, 2131230865, false);
	}

	/**
	 * The browser opens from the stored image path. Every navigation or close callback resets
	 * lastValue, so only consecutive file picks count as a re-selection.
	 */
	private void onFileClick(AppCompatActivity rootActivity, View view) {
		try {
			final String value = MyApp.settings.getBackImagePath();
			final FileBrowserDialog3 dlg = new FileBrowserDialog3(rootActivity, DialogHost.ffImage, value, true, new FileChooserListener() {
				@Override
				public void onClosed(DialogInterface dialog) {
					lastValue = "";
					super.onClosed(dialog);
				}

				@Override
				public boolean onFolderSelected(DialogInterface dialog, String value) {
					lastValue = "";
					return super.onFolderSelected(dialog, value);
				}

				@Override
				public boolean onFolderOpened(DialogInterface dialog, String value) {
					lastValue = "";
					return super.onFolderOpened(dialog, value);
				}

				@Override
				public boolean onFileSelected(DialogInterface dialog, String value2) {
					try {
						final FileRecord fileEntry = FileRecord.parse(value2);
						// An unparseable selection returns false without touching settings or
						// lastValue.
						if (null == fileEntry) {
							return false;
						}

						// Only the first segment of the parsed record is stored and compared.
						value2 = fileEntry.getFirstSegment();

						// Example: picking "a.png" stores it and sets lastValue. Picking "A.PNG"
						// next compares equal ignoring case, so after saving and notifying again
						// the browser is dismissed. Opening a folder in between clears lastValue,
						// so that second pick does not close it.
						final boolean selectAgain = lastValue.equalsIgnoreCase(value2); //再選択の場合
						lastValue = value2;

						MyApp.settings.setBackImagePath(value2);
						MyApp.settings.save(rootActivity);

						themeListener.onFileSelected(value2);

						//再選択の場合
						if (selectAgain) {
							dialog.dismiss();
						}
					} catch(Exception ignored) {
					}
					// Returns false on every path, including success.
					return false;
				}
			});
			dlg.showDialog();
		} catch(Exception ignored) {
		}
	}

	/**
	 * The list position is mapped through BackgroundLayout.fromIndex, saved, and the button text
	 * is then rebuilt from the stored mode rather than the raw position. onItemSelected returns
	 * true even when a step throws.
	 */
	private void onStyleClick(final View styleButton, final AppCompatActivity rootActivity, final View view4) {
		try {
			final AppUtils.ItemSelectListener listener = new AppUtils.ItemSelectListener() {
				@Override
				public boolean onItemSelected(int position) {
					try {
						//背景スタイル
						final BackgroundLayout style = BackgroundLayout.fromIndex(position);
						MyApp.settings.setBackImageMode(style);
						MyApp.settings.save(rootActivity);

						AppUtils.setTextFromArray(rootActivity, styleButton, R.array.bg_item_list, (MyApp.settings.getBackImageMode().index()));

						themeListener.onStyleSelected(style);
					} catch(Exception ignored) {
					}
					return true;
				}
			};
			AppUtils.showListDialog(styleButton, R.array.bg_item_list, listener);
		} catch(Exception ignored) {
		}
	}

	/**
	 * Mirrors onStyleClick for AlphaLevel: map position, save, relabel from stored value, notify;
	 * it returns true even on failure.
	 */
	private void onColorClick(final View colorButton, final AppCompatActivity rootActivity, final View view5) {
		try {
			final AppUtils.ItemSelectListener listener = new AppUtils.ItemSelectListener() {
				@Override
				public boolean onItemSelected(int position) {
					try {
						//透過Level
						final AlphaLevel alpha = AlphaLevel.fromIndex(position);
						MyApp.settings.setBackImageAlpha(alpha);
						MyApp.settings.save(rootActivity);

						AppUtils.setTextFromArray(rootActivity, colorButton, R.array.alpha_value_list, MyApp.settings.getBackImageAlpha().index());

						themeListener.onColorSelected(alpha);
					} catch(Exception ignored) {
					}
					return true;
				}
			};
			AppUtils.showListDialog(colorButton, R.array.alpha_value_list, listener);
		} catch(Exception ignored) {
		}
	}

	/**
	 * Does nothing when there is no listener; listener exceptions are swallowed.
	 */
	private void applyOption(AppCompatActivity rootActivity, int itemId, boolean restart) {
		if (null == themeListener) {
			return;
		}

		try {
			themeListener.onOptionSelected(itemId, restart);
		} catch(Exception ignored) {
		}
	}

	/**
	 * This dialog ignores every boolean return value. Only onClosed has a default, which does
	 * nothing.
	 */
	public static abstract class Listener {
		//項目が選択された
		public abstract boolean onOptionSelected(int itemId, boolean restart);

		//リセット選択された
		public abstract boolean onReset();

		//背景スタイルが選択された
		public abstract boolean onStyleSelected(BackgroundLayout style);

		//Alpha値が変更された
		public abstract boolean onColorSelected(AlphaLevel value);

		//スイッチが切り替えられた
		public abstract boolean onSwitchToggled(boolean value);

		//ファイルが選択された
		public abstract boolean onFileSelected(String value);

		//閉じられた
		public void onClosed() {
		}
	}

	private static final ThemeStyle DIALOG_STYLE = ThemeStyle.DARK_FULL;

	private final ThemeDialog.Listener themeListener;
}
