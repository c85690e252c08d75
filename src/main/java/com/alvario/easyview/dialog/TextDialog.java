/*
 * Settings sheet for the text page type: it passes PageType.TEXT and true to BaseSheetDialog and
 * does not use showDefaultButtons.
 */
package com.alvario.easyview.dialog;

import app.settings.SettingsPanelBase;

import app.reader.settings.PageType;

import androidx.appcompat.app.AppCompatActivity;

public class TextDialog extends BaseSheetDialog {
	public TextDialog(AppCompatActivity activity, boolean showDefaultButtons, SettingsPanelBase.ChangeListener listener) {
		super(activity, PageType.TEXT, true, listener);
	}
}
