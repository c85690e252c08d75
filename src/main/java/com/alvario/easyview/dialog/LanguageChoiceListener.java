package com.alvario.easyview.dialog;

import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.config.AppUtils;

import com.alvario.easyview.MyApp;

/**
 * Receives the language list confirmed in CheckboxListDialog. It saves the list, refreshes the
 * label and reports the change.
 */
class LanguageChoiceListener extends CheckboxListDialog.SelectionListener
{
    final SpeechSettingsDialog owner;
    final androidx.appcompat.app.AppCompatActivity activity;
    final TextView view;

	LanguageChoiceListener(SpeechSettingsDialog owner, AppCompatActivity activity, TextView view)
	{
		this.owner = owner;
		this.activity = activity;
		this.view = view;
	}

	@Override
	public boolean onConfirmed(String value)
	{
		try
		{
			MyApp.controller.setTtsLangRead(value);
			MyApp.controller.save(activity);
			AppUtils.setText(view, SpeechSettingsDialog.getOptionalLabel(activity, value));
			// No null check needed here: showReadLanguagePicker opens this dialog only when a listener
			// exists.
			owner.getListener().onLanguageChanged(value);
		}
		catch (Exception e)
		{
			Log.e("LanguageChoiceListener", "Language change failed", e);
			return false;
		}
		return super.onConfirmed(value);
	}
}
