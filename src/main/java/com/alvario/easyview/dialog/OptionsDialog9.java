/*
 * Shows three settings rows, one backed by ResetMode and two by ResumeMode, each rendered as an
 * item of a string array picked by the stored value. Tapping a row's label, value or error text
 * opens a single-choice list. Picking an item saves the setting at once, rewrites the row text and
 * closes only the list. The close button dismisses the dialog; cancel reaches the callback's
 * onPositive and dismiss its onNegative.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.config.AppUtils;
import app.viewer.ThemeUtils;
import app.reader.settings.ResetMode;
import app.reader.settings.ResumeMode;
import app.theme.ThemeStyle;

public class OptionsDialog9 extends BaseDialog2 {
	private static final ThemeStyle THEME = ThemeStyle.DARK;
	private final ResultCallback callback;
	
	public OptionsDialog9(final AppCompatActivity activity, final ResultCallback callback) {
		super(activity, R.layout.dialog_choice, 0, THEME, true, true);
		this.callback = callback;

		// The reset mode's index selects an item of R.array.actions; the two rows below use
		// ResumeMode codes as positions in R.array.scrolling.
		AppUtils.setChildTextFromArray(getRootView(), R.id.txt_on_start, R.array.actions, MyApp.settings.getResetMode().getIndex());

		View choice = (TextView) getRootView().findViewById(R.id.label_on_start);
		View mode2 = (TextView) getRootView().findViewById(R.id.txt_on_start);
		View mode3 = (TextView) getRootView().findViewById(R.id.txt_on_start_error);
		// A row's label, value and error text all open the same list, and each is null-checked, so
		// any of them can be missing from the layout.
		if (choice != null) choice.setOnClickListener(this::showListChoices);
		if (mode2 != null)  mode2.setOnClickListener(this::showListChoices);
		if (mode3 != null)  mode3.setOnClickListener(this::showListChoices);

		AppUtils.setChildTextFromArray(getRootView(), R.id.txt_old_book, R.array.scrolling, MyApp.settings.getFinishReadDone().getCode());

		View choice2 = (TextView) getRootView().findViewById(R.id.label_old_book);
		View mode4 = (TextView) getRootView().findViewById(R.id.txt_old_book);
		View mode5 = (TextView) getRootView().findViewById(R.id.txt_old_book_error);
		if (choice2 != null) choice2.setOnClickListener(this::showSecondChoices);			
		if (mode4 != null) mode4.setOnClickListener(this::showSecondChoices);			
		if (mode5 != null) mode5.setOnClickListener(this::showSecondChoices);			

		AppUtils.setChildTextFromArray(getRootView(), R.id.txt_new_book, R.array.scrolling, MyApp.settings.getFinishOpenNext().getCode());

		View choice3 = (TextView) getRootView().findViewById(R.id.label_new_book);
		View mode6 = (TextView) getRootView().findViewById(R.id.txt_new_book);
		View mode7 = (TextView) getRootView().findViewById(R.id.txt_new_book_error);
		if (choice3 != null) choice3.setOnClickListener(this::showFirstChoices);
		if (mode6 != null) mode6.setOnClickListener(this::showFirstChoices);			
		if (mode7 != null) mode7.setOnClickListener(this::showFirstChoices);		

		// The close button dismisses through onDismissClick; cancel is routed to notifyPositive
		// and dismiss to notifyNegative.
		setPositiveButton(R.string.title_close, OptionsDialog9::onDismissClick)
			.setOnCancelListener(this::notifyPositive)
			.setOnDismissListener(this::notifyNegative)
			.createDialog();	
		
		setContentView();	
	}
	

	private static void onDismissClick(DialogInterface arg0, int arg1) {
		arg0.dismiss();								
	}

	private void notifyPositive(DialogInterface dialog) {
		try {
			if (callback != null) callback.onPositive();
		} catch (Exception e) {
		}
	}	 
	
	private void notifyNegative(DialogInterface dialog) {
		try {
			if (callback != null) callback.onNegative();
		} catch (Exception e) { 
		}
	}
	
	private void onFirstChoice(final Context context, DialogInterface dlg, int sel) {
		// The list position is used directly as the ResumeMode code and read back as the text
		// index: picking position 2 stores fromCode(2) and shows scrolling item 2.
		MyApp.settings.setFinishOpenNext(ResumeMode.fromCode(sel));
		MyApp.settings.saveSettings(context);		
		AppUtils.setChildTextFromArray(getRootView(), R.id.txt_new_book, R.array.scrolling, MyApp.settings.getFinishOpenNext().getCode());
		// Dismisses only the choice list; the options dialog stays open.
		dlg.dismiss();
	}
	
	private void onSecondChoice(final Context context, DialogInterface dlg, int sel) {
		MyApp.settings.setFinishReadDone(ResumeMode.fromCode(sel));
		MyApp.settings.saveSettings(context);
		AppUtils.setChildTextFromArray(getRootView(), R.id.txt_old_book, R.array.scrolling, MyApp.settings.getFinishReadDone().getCode());
		dlg.dismiss();	
	}
	

	private void onActionChoice(final Context context, DialogInterface dlg, int sel) {
		// Stored through setFileFinish, while the row text is rebuilt from getResetMode().
		MyApp.settings.setFileFinish(ResetMode.fromIndex(sel));
		MyApp.settings.saveSettings(context);	
		AppUtils.setChildTextFromArray(getRootView(), R.id.txt_on_start, R.array.actions, MyApp.settings.getResetMode().getIndex());
		dlg.dismiss();
	}

	private void showFirstChoices(View v) {
		try {
			final Context context = getActivity();
			AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(context); 
			// The current code marks the checked item, so the list opens on the saved choice.
			builder.setSingleChoiceItems(R.array.scrolling, MyApp.settings.getFinishOpenNext().getCode(), (dlg, sel) -> this.onFirstChoice(context, dlg, sel));
			ThemeUtils.showDialog(getActivity(), builder);
		} catch (Exception e) { 
		}
	}

	private void showSecondChoices(View v) {
		try {
			final Context context = getActivity();
			AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(context); 
			builder.setSingleChoiceItems(R.array.scrolling, MyApp.settings.getFinishReadDone().getCode(), (dlg, sel) -> this.onSecondChoice(context, dlg, sel));
			ThemeUtils.showDialog(getActivity(), builder);
		} catch (Exception e) {
		}
	}

	private void showListChoices(View v) {
		try {			
			final Context context = getActivity();
			AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(context); 
			// Only this list gets a title; the other two show their items alone.
			builder.setTitle(AppUtils.getStringRes(context, R.string.label_category_app))
				.setSingleChoiceItems(R.array.actions, MyApp.settings.getResetMode().getIndex(), (dlg, sel) -> this.onActionChoice(context, dlg, sel));
			ThemeUtils.showDialog(getActivity(), builder);
		} catch (Exception e) { 
		}
	}
	
	/**
	 * Both methods default to no-ops, so a subclass overrides only what it needs.
	 */
	public abstract static class ResultCallback {		
		public void onPositive() { }
		public void onNegative() { }
	}

}
