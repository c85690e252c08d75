/*
 * Lets the user pick a book sort order from up to four radio buttons and toggle a no-duplicates
 * filter. Both choices live in fields until OK writes them to settings, saves and calls the
 * callback; closing any other way leaves settings unchanged.
 */
package com.alvario.easyview.dialog;

import app.files.TitleMode;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.config.AppUtils;
import app.theme.ThemeStyle;

import java.util.List;

public class ChoiceDialog3 extends BaseDialog2 {
	private static final ThemeStyle THEME = ThemeStyle.DARK;
	private TitleMode sortType = TitleMode.FILENAME;
	private boolean checked = false;
	private final ConfirmCallback callback;
	
	public ChoiceDialog3(final AppCompatActivity activity, final ConfirmCallback callback) {
		super(activity, R.layout.dialog_choice_book, 0, THEME, true);
		getDialog().softInputVisible = false;
		this.callback = callback;
			
		sortType = MyApp.settings.getSearchType();
		checked = MyApp.settings.isNoDuplicates(); 
		
		List<String> sortedItems = AppUtils.getStringList(activity, R.array.books_order);
		RadioGroup options = getRootView().findViewById(R.id.rg_order);
		int[] resIds = {R.id.rb_depth, R.id.rb_length, R.id.rb_filename, R.id.rb_time};
		RadioButton rb;
		
		// Only four button ids exist, so array items past the fourth are ignored; buttons without
		// an item are left as the layout has them.
		for (int i = 0; i < sortedItems.size(); i++) {
			if (i >= 4) break;
			
			rb = (RadioButton) getRootView().findViewById(resIds[i]);
			if (rb != null) {
				AppUtils.showView(rb);
				rb.setText(sortedItems.get(i));
				// Sort codes are 1-based: a saved code of 3 checks index 2, rb_filename.
				if (i == sortType.getCode() - 1) rb.setChecked(true);
			}			
		}

		// Registered after the initial check above, so restoring the saved choice does not run
		// onRadioChecked.
		options.setOnCheckedChangeListener((arg0, arg1) -> this.onRadioChecked(resIds, arg0, arg1));
		
		// set filters
	
		final CheckBox noDupFilter = getRootView().findViewById(R.id.chk_nodup);
		if (noDupFilter != null) {
			noDupFilter.setChecked(checked);
			noDupFilter.setOnClickListener(v -> this.onCheckboxClicked(noDupFilter, v));
		}

		try {
			MyApp.settings.refreshSettings(activity);
		} catch (Exception e) {
		}

		// set close events

		setPositiveButton(android.R.string.ok, (di, which) -> this.onConfirmClick(activity, di, which))
			.setOnDismissListener(ChoiceDialog3::onDismissClick)
			.createDialog();	
		
		setContentView();	
		getDialog().setLifecycleCallback(new ThemedDialog.LifecycleCallback() {
			@Override public void onShown() {
				super.onShown();
			}
		});
	}

	
	private void onRadioChecked(int[] resIds, RadioGroup arg0, int arg1) {
		try {
			for (int i = 0; i < resIds.length; i++) {
				if (arg1 == resIds[i]) {
					// Reverse of the mapping above: the button's position plus one is the code; an
					// id not in the list leaves sortType unchanged.
					sortType = TitleMode.fromCode(i + 1);
					break;
				}
			}
		} catch (Exception e) {
		}	
	}
		
	private void onCheckboxClicked(CheckBox noDupFilter, View v) {
		try {
			checked = noDupFilter.isChecked();
		} catch (Exception e) {
		}
	}
	
	private void onConfirmClick(AppCompatActivity activity, DialogInterface di, int which) {		
		MyApp.settings.setSearchType(sortType);
		MyApp.settings.setNoDuplicates(checked);
		MyApp.settings.saveSettings(activity);
		// Settings are saved before the callback runs; callback must not be null, and its boolean
		// result is not read here.
		callback.onConfirm();
	}
	
	private static void onDismissClick(DialogInterface di) {
	}
	
	/** For callers that hand the OK step over as a lambda. */
	public ChoiceDialog3(final AppCompatActivity activity, final Runnable onConfirm) {
		// A null Runnable is allowed here; the wrapper always reports true.
		this(activity, new ConfirmCallback() {
			@Override
			public boolean onConfirm() {
				if (onConfirm != null) onConfirm.run();
				return true;
			}
		});
	}

	/**
	 * The default onConfirm does nothing and returns false.
	 */
	public abstract static class ConfirmCallback {		
		public boolean onConfirm() {
			return false;
		}
	}
	
}
