/*
 * Applies a pick from hanja_list: maps the index to a HanjaMode, stores and saves it, labels the
 * view with the same list entry and notifies the listener if one is set.
 */
package com.alvario.easyview.dialog;

import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.config.AppUtils;

import app.viewer.option.HanjaMode;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

class SpeechMethodPickListener extends AppUtils.ItemSelectListener
{
    final SpeechSettingsDialog owner;
    final androidx.appcompat.app.AppCompatActivity activity;
    final TextView view;

	SpeechMethodPickListener(SpeechSettingsDialog owner, AppCompatActivity activity, TextView view)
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
			HanjaMode myValue = HanjaMode.fromIndex(index);
			MyApp.controller.setTtsSpecIgnore(myValue);
			MyApp.controller.save(activity);
			// The label is taken from the picked index directly.
			AppUtils.setTextFromArray(activity, view, R.array.hanja_list, index);
			if (owner.getListener() != null)
				owner.getListener().onSpeechMethodChanged(myValue);
		}
		catch (Exception e)
		{
			// Failures are logged, unlike the sibling pickers, and any later steps are skipped.
			Log.e("SpeechMethodPickListener", "Failed to apply speech method", e);
		}
		return false;
	}
}
