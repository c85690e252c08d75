/*
 * Applies a pick from tts_engines: converts the index to a TtsEngineType, stores and saves it and
 * relabels the view. No listener is notified.
 */
package com.alvario.easyview.dialog;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.config.AppUtils;

import app.reader.settings.TtsEngineType;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

class TtsEnginePickListener extends AppUtils.ItemSelectListener
{
    final SpeechSettingsDialog owner;
    final androidx.appcompat.app.AppCompatActivity activity;
    final TextView view;

	TtsEnginePickListener(SpeechSettingsDialog owner, AppCompatActivity activity, TextView view)
	{
		this.owner = owner;
		this.activity = activity;
		this.view = view;
	}

	@Override
	public boolean onItemSelected(int index)
	{
		try
		{
			TtsEngineType myValue = TtsEngineType.fromIndex(index);
			MyApp.controller.setTtsEngineType(myValue);
			MyApp.controller.save(activity);
			// The label follows the stored type's index, so it matches what was saved rather than
			// the raw pick.
			AppUtils.setTextFromArray(activity, view, R.array.tts_engines, MyApp.controller.getTtsEngineType().getIndex());
		}
		catch (Exception e)
		{
		}
		return true;
	}
}
