/*
 * Applies a pick from voice_list: maps the index with TtsMode.fromValue, stores it as the gesture
 * TTS mode, saves and relabels. The listener is not told.
 */
package com.alvario.easyview.dialog;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.config.AppUtils;

import app.viewer.option.TtsMode;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

class VoicePickListener extends AppUtils.ItemSelectListener
{
    final SpeechSettingsDialog owner;
    final androidx.appcompat.app.AppCompatActivity activity;
    final TextView view;

	VoicePickListener(SpeechSettingsDialog owner, AppCompatActivity activity, TextView view)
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
			TtsMode myValue = TtsMode.fromValue(index);
			MyApp.controller.setGestureTts(myValue);
			MyApp.controller.save(activity);
			// Relabels from the stored mode's index, so the view shows what was saved.
			AppUtils.setTextFromArray(activity, view, R.array.voice_list, MyApp.controller.getGestureTts().getIndex());
		}
		catch (Exception e)
		{
		}
		return true;
	}
}
