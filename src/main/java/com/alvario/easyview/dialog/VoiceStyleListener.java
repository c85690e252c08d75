/*
 * Applies a pick from tts_style: converts the index to a VerticalAlign, stores and saves it,
 * relabels from that value and reports it through onStyleChanged.
 */
package com.alvario.easyview.dialog;

import app.viewer.option.VerticalAlign;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.config.AppUtils;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

class VoiceStyleListener extends AppUtils.ItemSelectListener
{
	final SpeechSettingsDialog owner;
	final androidx.appcompat.app.AppCompatActivity activity;
	final TextView view;

	VoiceStyleListener(SpeechSettingsDialog owner, AppCompatActivity activity, TextView view)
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
			VerticalAlign myValue = VerticalAlign.fromIndex(index);
			MyApp.controller.setTtsStyle(myValue);
			MyApp.controller.save(activity);
			AppUtils.setTextFromArray(activity, view, R.array.tts_style, myValue.index());
			// No null check: showTtsStyleChooser opens this picker only when a listener exists. A
			// throw here is swallowed.
			owner.getListener().onStyleChanged(myValue);
		}
		catch (Exception e)
		{
		}
		return false;
	}
}
