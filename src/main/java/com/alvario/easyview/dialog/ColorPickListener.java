/*
 * Applies a color picked in ColorPickerDialog: stores and saves the hex string, repaints the
 * swatch, then tells the dialog's listener.
 */
package com.alvario.easyview.dialog;

import android.graphics.Color;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.config.AppUtils;

import com.alvario.easyview.MyApp;

class ColorPickListener extends ColorPickerDialog.ColorDialogListener
{
    final SpeechSettingsDialog owner;
    final androidx.appcompat.app.AppCompatActivity activity;
    final TextView view;

	ColorPickListener(SpeechSettingsDialog owner, AppCompatActivity activity, TextView view)
	{
		this.owner = owner;
		this.activity = activity;
		this.view = view;
	}

	@Override
	public void onColorPicked(ColorPickerDialog colorPickerDialog, String hexColor)
	{
		MyApp.controller.setTtsPauseColor(hexColor);

		MyApp.controller.save(activity);
		try
		{
			// A string that Color.parseColor rejects stays saved; only the repaint is skipped.
			AppUtils.setBackgroundColorValue(view, Color.parseColor(hexColor));
		}
		catch (Exception e)
		{
		}

		// No null check: showColorChooser opens the picker only when a listener exists.
		owner.getListener().onColorChanged(MyApp.controller.getTtsPauseColor());
	}
}
