/*
 * Lets the user choose the languages used for reading aloud, with up to six checkboxes. The first
 * checkbox stands for no specific language: checking it unchecks the others, and checking any
 * other box unchecks it. The saved setting is parsed into codes by SpeechSettingsDialog and used
 * to pre-check the boxes. The positive button joins the checked codes back together and hands them
 * to SelectionListener.onConfirmed, passing an empty string when the first box is checked.
 * Cancelling and the negative button only report onDismissed, and the close button only closes.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.alvario.easyview.MyApp;

import app.theme.ThemeStyle;

import app.config.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class CheckboxListDialog extends BaseDialog2 {
	public abstract static class SelectionListener {
		public boolean onConfirmed(String lang) {
			return false;
		}

		public void onDismissed() {
		}
	}

	private final SelectionListener listener;
	/**
	 * Language codes currently checked; seeded from settings, kept in step by updateSelection, and
	 * rebuilt from the checkboxes by collectSelection.
	 */
	private final List selected;
	/**
	 * Codes from the string list resource, matched to checkboxes by position; index 0 belongs to
	 * the first box.
	 */
	private final List labels;
	private final int[] checkboxIds;
	private static final ThemeStyle theme = ThemeStyle.DARK;

	public CheckboxListDialog(final AppCompatActivity activity, SelectionListener listener) {
		super(activity, 2131493084, 2131297455, theme, true, false);
		this.selected = new ArrayList<>();
		this.labels = new ArrayList<>();
		// Ids in display order: position i pairs with labels.get(i), and the first id is the same
		// box that other methods look up for the no-language state.
		this.checkboxIds = new int[] {2131296875, 2131296872, 2131296874, 2131296873, 2131296876, 2131296871};
		this.listener = listener;
		View btnClose = this.getRootView().findViewById(2131296429);
		if (btnClose != null) {
			btnClose.setOnClickListener(v -> this.onCloseClick(v));
		}
		List tags = SpeechSettingsDialog.parseLanguageCodes(MyApp.app.getTtsLangRead());
		this.selected.addAll(tags);
		AppCompatCheckBox allBox = this.getRootView().findViewById(2131296875);
		if (allBox != null) {
			allBox.setOnClickListener(v -> this.onAllChecked(v));
		}
		int i = 0;
		// Every box is hidden first, and then only as many are shown as there are labels, so a
		// list shorter than six leaves the remaining boxes hidden.
		for (int iCount = 0; iCount < this.checkboxIds.length; ++iCount) {
			AppUtils.hideView(this.getRootView().findViewById(this.checkboxIds[iCount]));
		}
		this.labels.addAll(AppUtils.getStringList(activity, 2130903126));
		while (i < this.checkboxIds.length) {
			if (i >= this.labels.size()) {
				break;
			}
			AppCompatCheckBox cb = this.getRootView().findViewById(this.checkboxIds[i]);
			AppUtils.showView(cb);
			if (cb != null) {
				String code = (String) this.labels.get(i);
				AppUtils.setText(cb, SpeechSettingsDialog.getDefaultLanguageLabel(activity, code));
				// The first box is checked only when no codes are saved; it gets no per-item
				// listener because onAllChecked handles it.
				if (i == 0) {
					AppUtils.setCheckedSafe(cb, tags.isEmpty());
				} else {
					if (tags.contains(code)) {
						AppUtils.setCheckedSafe(cb, true);
					}
					// cb and code are captured on each pass, so each listener updates only its own
					// code.
					cb.setOnClickListener(v -> this.onItemChecked(cb, code, v));
				}
			}
			++i;
		}
		this.setCancelListener(dlg -> this.onCancelled(dlg));
		// The negative button only reports dismissal, like cancelling; the positive button collects
		// the selection and confirms it.
		this.getDialog().setNegativeButton(2131820715, (dlg, which) -> this.onNegativeClick(dlg, which))
				.setPositiveButton(2131820720, (dlg, which) -> this.onPositiveClick(dlg, which));
		this.buildDialog();
		this.setContentView();
	}

	private void onItemChecked(AppCompatCheckBox cb, String lang, View v) {
		this.updateSelection(cb, lang);
	}

	private void onCancelled(DialogInterface dialog) {
		try {
			if (this.listener != null) {
				this.listener.onDismissed();
			}
		} catch (Exception ex) {
			;
		}
	}

	private void onNegativeClick(DialogInterface dialog, int which) {
		try {
			if (this.listener != null) {
				this.listener.onDismissed();
			}
		} catch (Exception ex) {
			;
		}
	}

	private void onPositiveClick(DialogInterface dialog, int which) {
		try {
			if (this.listener != null) {
				String lang = this.collectSelection();
				this.listener.onConfirmed(lang);
			}
		} catch (Exception ex) {
			;
		}
	}

	/**
	 * Returns an empty string when the first box is checked; otherwise it returns the checked
	 * codes in checkbox order, joined by joinLanguageCodes. With boxes 2 and 4 checked, it joins
	 * labels.get(2) and labels.get(4). The loop also unchecks each box it reads. If a lookup
	 * throws, the empty initial value is returned.
	 */
	private String collectSelection() {
		String lang = "";
		try {
			this.selected.clear();
			AppCompatCheckBox defaultBox = this.getRootView().findViewById(2131296875);
			if (defaultBox.isChecked()) {
				return "";
			}
			for (int i = 1; i < this.checkboxIds.length; ++i) {
				AppCompatCheckBox cb = this.getRootView().findViewById(this.checkboxIds[i]);
				if (cb.isChecked()) {
					this.selected.add(this.labels.get(i));
				}
				AppUtils.setCheckedSafe(cb, false);
			}
			lang = SpeechSettingsDialog.joinLanguageCodes(this.selected);
		} catch (Exception ex) {
			;
		}
		return lang;
	}

	/**
	 * Checking a box unchecks the first box and adds the code only if it is not already present;
	 * unchecking removes the code.
	 */
	private void updateSelection(AppCompatCheckBox cb, String code) {
		try {
			if (cb.isChecked()) {
				AppCompatCheckBox defaultBox = this.getRootView().findViewById(2131296875);
				AppUtils.setCheckedSafe(defaultBox, false);
				if (!this.selected.contains(code)) {
					this.selected.add(code);
				}
			} else {
				this.selected.remove(code);
			}
		} catch (Exception ex) {
			;
		}
	}

	/**
	 * Acts only when the first box has just become checked: it unchecks all other boxes and
	 * empties the selection. Unchecking the first box leaves the other boxes as they are.
	 */
	private void onAllChecked(View v) {
		try {
			AppCompatCheckBox defaultBox = this.getRootView().findViewById(2131296875);
			if (defaultBox.isChecked()) {
				for (int i = 1; i < this.checkboxIds.length; ++i) {
					AppCompatCheckBox cb = this.getRootView().findViewById(this.checkboxIds[i]);
					AppUtils.setCheckedSafe(cb, false);
				}
				this.selected.clear();
			}
		} catch (Exception ex) {
			;
		}
	}

	private void onCloseClick(View v) {
		try {
			this.close();
		} catch (Exception ex) {
			;
		}
	}
}
