/*
 * Applies a choice from the gender_list picker. It maps the index to a PauseMark, stores and saves
 * it, redraws the label from the mode read back from the controller, and notifies the listener.
 */
package com.alvario.easyview.dialog;

import app.viewer.option.PauseMark;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.config.AppUtils;

import com.alvario.easyview.MyApp;

class GenderPickListener extends AppUtils.ItemSelectListener
{
    final SpeechSettingsDialog owner;
    final androidx.appcompat.app.AppCompatActivity activity;
    final TextView view;

	GenderPickListener(SpeechSettingsDialog owner, AppCompatActivity activity, TextView view)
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
			// If any step throws, the later ones are skipped and the exception is dropped.
			PauseMark myValue = PauseMark.fromValue(index);
			MyApp.controller.setTtsSplit(myValue);
			MyApp.controller.save(activity);
			SpeechSettingsDialog.updateGenderLabel(activity, view, MyApp.controller.getTtsSplitMode());
			// Unchecked, because showGenderChooser opens this picker only when a listener is set.
			owner.getListener().onModeChanged(myValue);
		}
		catch (Exception e)
		{
		}
		return false;
	}
}
