/*
 * Receives the path chosen in the TTS-filter input dialog and imports it into the owning
 * TtsFilterDialog. It then closes the input dialog, ignoring any failure while dismissing.
 */
package com.alvario.easyview.dialog;

import chooser.FileChooserListener;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

class TtsFilterInputListener extends FileChooserListener
{
	final TtsFilterDialog owner;
	final AppCompatActivity activity;
	
	TtsFilterInputListener(TtsFilterDialog owner, AppCompatActivity activity) {
		this.owner = owner;
		this.activity = activity;
	}
	
	@Override
	public boolean onInput(DialogInterface dialog, String inputPaths)
	{
		TtsFilterDialog.importFilters(owner, activity, inputPaths);
		
		try
		{
			dialog.dismiss();
		}
		catch(Exception ignored) { }
		
		return true;
	}
}
