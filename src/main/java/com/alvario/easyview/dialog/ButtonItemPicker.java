/*
 * Handles a choice from the action list opened for one grid button. It saves the new action for
 * its page type and tap zone, persists the settings, records the action in the shared slot at row
 * and column, and relabels that button.
 */
package com.alvario.easyview.dialog;

import app.viewer.option.ActionCommand;
import app.viewer.option.TapZone;

import app.reader.settings.PageType;

import app.config.AppUtils;

import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

class ButtonItemPicker extends AppUtils.ItemSelectListener {
	final ButtonGridDialog outer;
	final PageType pageType;
	final TapZone zone;
	final AppCompatActivity activity;
	final ButtonGridDialog.ButtonSlot[][] slots;
	final int row;
	final int column;
	final Button button;

	ButtonItemPicker(ButtonGridDialog outer, PageType pageType, TapZone zone, AppCompatActivity activity, ButtonGridDialog.ButtonSlot[][] slots, int row, int column, Button button) {
		this.outer = outer;
		this.pageType = pageType;
		this.zone = zone;
		this.activity = activity;
		this.slots = slots;
		this.row = row;
		this.column = column;
		this.button = button;
	}

	@Override
	public boolean onItemSelected(int pos) {
		try {
			// The list position is converted straight into an action, so the list order has to
			// match the ActionCommand values.
			ActionCommand action = ActionCommand.fromValue(pos);
			MyApp.app.setTapAction(this.pageType, this.zone, action);
			MyApp.app.save(this.activity);
			this.slots[this.row][this.column].style = action;
			ButtonGridDialog.refreshButton(this.outer, this.button, action);
		} catch (Exception ex) {
		}
		return true;
	}
}
