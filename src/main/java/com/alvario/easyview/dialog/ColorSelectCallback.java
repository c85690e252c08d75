/*
 * Stores and saves the color chosen in the text-color picker, repaints the value view's
 * background, then reports the stored value to the ThemeSettingsDialog listener.
 */
package com.alvario.easyview.dialog;

import android.graphics.Color;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.config.AppUtils;

import com.alvario.easyview.MyApp;

class ColorSelectCallback extends ColorPickerDialog.ColorDialogListener
{
	final ThemeSettingsDialog owner;
	final AppCompatActivity activity;
	final TextView text;

	ColorSelectCallback(ThemeSettingsDialog owner, AppCompatActivity activity, TextView text) {
		this.owner = owner;
		this.activity = activity;
		this.text = text;
	}

	@Override
	public void onColorPicked(ColorPickerDialog dialog, String pickColor)
	{
		MyApp.config.setTextColor(pickColor);
		MyApp.config.save(activity);

		try
		{
			// Reads back the owner's resolved color, so a placeholder value shows the default
			// color; an unparsable color leaves the background as it was.
			AppUtils.setBackgroundColorValue(text, Color.parseColor(ThemeSettingsDialog.textColorOf(owner)));
		}
		catch(Exception ignored) { }

		ThemeSettingsDialog.listenerOf(owner).onColorSelected(MyApp.config.getTextColor());
	}
}
