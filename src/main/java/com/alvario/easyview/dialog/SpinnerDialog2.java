/*
 * Shows a spinner of favorite group names loaded through MyApp.app and reports the one chosen.
 * Both constructors call populate, which fills the spinner, preselects a name and builds the
 * OK/Cancel dialog. The preselected name is the first non-empty remark among the given
 * FileRecords, or defaultValue if there is none. OK reads the value at the spinner position from
 * the same AttributeMap, trims it, stores it in selectedItem and passes it to
 * ChoiceListener.onSelected. Cancel and dismissal both call onCancelled.
 */
package com.alvario.easyview.dialog;

import app.files.FileRecord;

import app.text.AttributeMap;

import app.theme.ThemeStyle;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.List;

public class SpinnerDialog2 extends BaseDialog2 {
	public abstract static class ChoiceListener {
		public void onSelected(SpinnerDialog2 dialog, String selected) {
		}

		public void onCancelled(SpinnerDialog2 dialog) {
		}
	}

	/**
	 * Wraps one record so the single-record constructor can share populate; a null record gives an
	 * empty list and so no remark override.
	 */
	private static List toSingletonList(FileRecord item) {
		List list = new ArrayList();
		if (item != null) {
			list.add(item);
		}
		return list;
	}

	/**
	 * Empty until OK is pressed with a valid position; after that it holds the trimmed value.
	 */
	public String selectedItem;
	private final ChoiceListener listener;
	private static final ThemeStyle theme = ThemeStyle.DARK;

	public SpinnerDialog2(AppCompatActivity activity, String defaultValue, FileRecord item, ChoiceListener listener) {
		super(activity, 2131492967, 0, theme, true);
		this.selectedItem = "";
		this.listener = listener;
		this.populate(activity, defaultValue, SpinnerDialog2.toSingletonList(item), listener);
	}

	private void onOkClick(AppCompatSpinner spinnerRemark, AttributeMap remarkList, DialogInterface dialog, int which) {
		try {
			if (this.listener != null) {
				int position = spinnerRemark.getSelectedItemPosition();
				// A negative position means nothing is selected, and then no callback fires.
				if (position < 0) {
					return;
				}
				// The spinner shows keys (from keyAt) but OK returns values: the position is
				// mapped through getValueAt on the same map.
				this.selectedItem = remarkList.getValueAt(position).trim();
				this.listener.onSelected(this, this.selectedItem);
			}
		} catch (Exception ex) {
			;
		}
	}

	private void onCancelClick(DialogInterface dialog, int which) {
		try {
			if (this.listener != null) {
				this.listener.onCancelled(this);
			}
		} catch (Exception ex) {
			;
		}
	}

	private void onDismissed(DialogInterface dialog) {
		try {
			if (this.listener != null) {
				this.listener.onCancelled(this);
			}
		} catch (Exception ex) {
			;
		}
	}

	public SpinnerDialog2(AppCompatActivity activity, String defaultValue, List remarkArray, ChoiceListener listener) {
		super(activity, 2131492967, 0, theme, true);
		this.selectedItem = "";
		this.listener = listener;
		this.populate(activity, defaultValue, remarkArray, listener);
	}

	public void populate(AppCompatActivity activity, String defaultValue, List remarkArray, ChoiceListener listener) {
		AppCompatSpinner spinnerRemark = this.getRootView().findViewById(2131297982);
		AttributeMap remarkList = MyApp.app.loadFavoriteGroups(activity, true);
		List<String> remarks = new ArrayList<String>();
		for (int i = 0; i < remarkList.size(); ++i) {
			remarks.add(remarkList.keyAt(i));
		}
		spinnerRemark.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, remarks));
		if (remarkArray != null && !remarkArray.isEmpty()) {
			for (FileRecord item : (List<FileRecord>) remarkArray) {
				item.getRemark();
			}
			// the first non-empty remark replaces the default value
			for (FileRecord item : (List<FileRecord>) remarkArray) {
				String newRemark = item.getRemark();
				if (!newRemark.isEmpty()) {
					defaultValue = newRemark;
					break;
				}
			}
		}
		// An empty value skips preselection; otherwise the position of the matching name is
		// selected.
		if (!defaultValue.isEmpty()) {
			spinnerRemark.setSelection(remarks.indexOf(defaultValue));
		}
        // The same remarkList that supplied the names is captured for onOkClick, so spinner
        // positions line up with map positions.
        this.setPositiveButton(android.R.string.ok, (dlg, which) -> this.onOkClick(spinnerRemark, remarkList, dlg, which))
                .setNegativeButton(android.R.string.cancel, (dlg, which) -> this.onCancelClick(dlg, which))
                .setOnCancelListener(dlg -> this.onDismissed(dlg))
                .createDialog();
        this.setContentView();
	}
}
