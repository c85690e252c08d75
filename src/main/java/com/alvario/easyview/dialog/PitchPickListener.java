/*
 * Applies a pitch picked from pitch_list: the entry's number is stored and saved, the label is
 * redrawn from the stored pitch, and the listener is told.
 */
package com.alvario.easyview.dialog;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.config.AppUtils;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import textutil.TextUtils2;

class PitchPickListener extends AppUtils.ItemSelectListener
{
    final SpeechSettingsDialog owner;
    final androidx.appcompat.app.AppCompatActivity activity;
    final TextView view;

	PitchPickListener(SpeechSettingsDialog owner, AppCompatActivity activity, TextView view)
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
				// Index 0 becomes "0". Other entries go through TextUtils2.digitsOnly, and a parse
				// failure leaves the value at 0.
				rate = Integer.parseInt(TextUtils2.digitsOnly(index > 0 ? AppUtils.getStringAt(owner.getRootView().getContext(), R.array.pitch_list, index) : "0"));
			}
			catch (Exception e)
			{

			}
			MyApp.controller.setTtsPitch(rate);
			MyApp.controller.save(activity);
			SpeechSettingsDialog.updatePitchLabel(activity, view, MyApp.controller.getTtsPitch());
			// Unchecked, because showPitchChooser opens the picker only with a listener; the
			// dialog argument is passed as null.
			owner.getListener().onRateChanged(null, view, rate);
		}
		catch (Exception e)
		{
		}
		return false;
	}

}
