/*
 * Applies the auto-stop duration picked from the list dialog. The index is converted to minutes,
 * saved, shown in the size label, copied into the dialog's fontSize and handed to the host's
 * handleKey.
 */
package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import app.viewer.option.TimerInterval;
import app.config.AppUtils;

import com.alvario.easyview.MyApp;

class SizeChoiceListener extends AppUtils.ItemSelectListener {

	final TextSizeDialog dialog;
	final AppCompatActivity activity;

	SizeChoiceListener(final TextSizeDialog dialog,final AppCompatActivity activity){
		this.dialog = dialog;
		this.activity = activity;
	}

	@Override
	public boolean onItemSelected(int selected){
		try {
			// 無音継続時間を選択
			int minutes = TimerInterval.toMinutes(selected);
			MyApp.viewer.setTtsAutoStop(minutes);
			MyApp.viewer.save(activity);
			TextSizeDialog.showSizeText(activity,dialog.sizeLabel,MyApp.viewer.getTtsAutoStop());
			// The picked minutes go into fontSize, not the value read back from the viewer as
			// changeFontSize does.
			dialog.fontSize = minutes;
			dialog.host.handleKey(dialog.fontSize);

		} catch (Exception e){  }
		return false;
	}
}
