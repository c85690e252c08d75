package com.alvario.easyview.dialog;

import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.reader.settings.VerticalAlign;
import app.theme.ThemeStyle;

/**
 * Chooses the items of the page title overlay at one edge (top or bottom): file name, battery,
 * page number and time. The boxes start from the stored flags of that edge; OK stores and saves
 * them, cancel leaves them as they were. The listener may be null.
 */
public class OptionsDialog2 extends BaseDialog2 {

	private static final ThemeStyle THEME = ThemeStyle.DARK;

	public static abstract class DismissListener {
		public void onDismissed(OptionsDialog2 dialog) {
		}
	}

	private final VerticalAlign align;
	private final DismissListener listener;
	private final CheckBox fileBox;
	private final CheckBox batteryBox;
	private final CheckBox pageBox;
	private final CheckBox timeBox;

	public OptionsDialog2(final AppCompatActivity activity, VerticalAlign align, DismissListener listener) {
		super(activity, R.layout.dialog_title_items, 0, THEME, true);
		this.align = align;
		this.listener = listener;

		fileBox = getRootView().findViewById(R.id.title_item_file);
		batteryBox = getRootView().findViewById(R.id.title_item_battery);
		pageBox = getRootView().findViewById(R.id.title_item_page);
		timeBox = getRootView().findViewById(R.id.title_item_time);
		try {
			fileBox.setChecked(MyApp.prefs.isFileFlagged(align));
			batteryBox.setChecked(MyApp.prefs.isBatteryFlagged(align));
			pageBox.setChecked(MyApp.prefs.hasPageOption(align));
			timeBox.setChecked(MyApp.prefs.isTimeItemEnabled(align));
		} catch (Exception e) {
		}

		// setPositiveButton is the OK button here, as in the other BaseDialog2 dialogs.
		setPositiveButton(android.R.string.ok, (dialog, which) -> save(activity))
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
				.setOnDismissListener(dialog -> onDismissed())
				.createDialog();
		setContentView();
	}

	private void save(AppCompatActivity activity) {
		try {
			MyApp.prefs.setFileOption(align, fileBox.isChecked());
			MyApp.prefs.setBatteryOption(align, batteryBox.isChecked());
			MyApp.prefs.setPageBehavior(align, pageBox.isChecked());
			MyApp.prefs.setTimeBehavior(align, timeBox.isChecked());
			MyApp.prefs.save(activity);
		} catch (Exception e) {
		}
	}

	private void onDismissed() {
		try {
			if (listener != null) listener.onDismissed(this);
		} catch (Exception e) {
		}
	}
}
