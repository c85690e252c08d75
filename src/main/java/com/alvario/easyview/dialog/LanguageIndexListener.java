/*
 * Applies a pick from the voice-language list. The index selects a code from the dialog's
 * languageCodes, which is stored as the TTS language, saved and shown on the label.
 */
package com.alvario.easyview.dialog;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.config.AppUtils;

import com.alvario.easyview.MyApp;

class LanguageIndexListener extends AppUtils.ItemSelectListener
{
    final SpeechSettingsDialog owner;
    final androidx.appcompat.app.AppCompatActivity activity;
    final TextView view;

	LanguageIndexListener(SpeechSettingsDialog owner, AppCompatActivity activity, TextView view)
	{
		this.owner = owner;
		this.activity = activity;
		this.view = view;
	}

	@Override
	public boolean onItemSelected(int which)
	{
		try
		{
			owner.setSelectedLanguage((String) owner.getLanguageCodes().get(which));

			MyApp.controller.setTtsLang(owner.getSelectedLanguage());

			// When the stored language reads back empty, the app language is stored instead;
			// selectedLanguage keeps the picked value.
			if (MyApp.controller.getTtsLanguage().isEmpty())
			{
				MyApp.controller.setTtsLang(MyApp.controller.getLanguage());
			}

			MyApp.controller.save(activity);

			owner.updateLanguageLabel(activity, view);
		}
		catch (Exception e)
		{
		}

		// Runs even after a failure above and reports whatever selectedLanguage holds.
		if (owner.getListener() != null)
			owner.getListener().onVoiceNameChanged(owner.getSelectedLanguage());

		return true;
	}
}
