/*
 * Applies the speech split mode picked from the list dialog. The picked index becomes a PauseMark,
 * which is saved, shown in the label as read back from the viewer, and passed to the host's
 * onModeChanged.
 */
package com.alvario.easyview.dialog;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.viewer.option.PauseMark;
import app.config.AppUtils;

import com.alvario.easyview.MyApp;

class ModeChoiceListener extends AppUtils.ItemSelectListener {

	final TextSizeDialog dialog;
	final AppCompatActivity activity;
	final TextView label;

	ModeChoiceListener(final TextSizeDialog dialog,final AppCompatActivity activity,final TextView label){
		this.dialog = dialog;
		this.activity = activity;
		this.label = label;
	}

	@Override
	public boolean onItemSelected(int selected){
		try {
			// 区切りマークを保存
			PauseMark splitMode = PauseMark.fromValue(selected);
			MyApp.viewer.setTtsSplit(splitMode);
			MyApp.viewer.save(activity);
			SpeechSettingsDialog.updateGenderLabel(activity,label,MyApp.viewer.getTtsSplitMode());
			dialog.host.onModeChanged(splitMode);
		} catch (Exception e){ }
		// Returns false whether the update succeeded or an exception was swallowed.
		return false;
	}
}
