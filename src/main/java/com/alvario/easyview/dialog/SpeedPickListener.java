/*
 * Applies a pick from speed_list: the entry's number is stored as the TTS speed and saved, then
 * the rate label is redrawn and the listener is told.
 */
package com.alvario.easyview.dialog;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.config.AppUtils;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import textutil.TextUtils2;

class SpeedPickListener extends AppUtils.ItemSelectListener
{
    final SpeechSettingsDialog owner;
    final androidx.appcompat.app.AppCompatActivity activity;
    final TextView view;

	SpeedPickListener(SpeechSettingsDialog owner, AppCompatActivity activity, TextView view)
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
			int rate = 0;
			try
			{
				// Index 0 becomes "0". Other entries pass through TextUtils2.digitsOnly, and a
				// failed parse leaves 0.
				rate = Integer.parseInt(TextUtils2.digitsOnly(index > 0 ? AppUtils.getStringAt(owner.getRootView().getContext(), R.array.speed_list, index) : "0"));
			}
			catch (Exception e)
			{

			}
			MyApp.controller.setTtsSpeed(rate);
			MyApp.controller.save(activity);
			SpeechSettingsDialog.updateRateLabel(activity, view, MyApp.controller.getTtsRate());
			// Unchecked, because showSpeedChooser requires a listener; the dialog argument is
			// passed as null.
			owner.getListener().onSpeedChanged(null, view, rate);
		}
		catch (Exception e)
		{
		}
		return false;
	}
}
