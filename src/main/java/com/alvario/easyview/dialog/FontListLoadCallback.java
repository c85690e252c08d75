/*
 * Receives the result of a font-list fetch that FontPickerDialog starts, copies the loaded paths
 * into the dialog's shared path list, and posts the follow-up message to the dialog's handler. A
 * refresh request (MSG_GET_FONT_LIST_UPDATE) leads to MSG_LIST_SHOW_UPDATE and any other request
 * leads to MSG_LIST_SHOW. A failed copy or a reported error leads to MSG_CLOSE.
 */
package com.alvario.easyview.dialog;

import java.util.List;

import app.config.AppUtils;
import app.config.ToastHelper;
import app.reader.settings.MessageCode;
import app.viewer.FontUtils;

class FontListLoadCallback extends FontUtils.FontListCallback {
	
	final FontPickerDialog dialog;
	final MessageCode message;
	
	FontListLoadCallback(FontPickerDialog dialog, MessageCode messageCode) {
		this.dialog = dialog;
		message = messageCode;
	}
	
	@Override
	public void onLoaded(List list) {
		super.onLoaded(list);
		
		try {
			ToastHelper.dismiss();
			
			// Clearing before adding leaves only the latest result, which the show message then
			// turns into list rows.
			dialog.getFontPaths().clear();
			dialog.getFontPaths().addAll(list);
			
			if (message == MessageCode.MSG_GET_FONT_LIST_UPDATE) {
				AppUtils.sendFileMessageNow(dialog.getHandler(), MessageCode.MSG_LIST_SHOW_UPDATE.getCode());
			} else {
				AppUtils.sendFileMessageNow(dialog.getHandler(), MessageCode.MSG_LIST_SHOW.getCode());
			}
		} catch (Exception ee) {
			AppUtils.sendFileMessageNow(dialog.getHandler(), MessageCode.MSG_CLOSE.getCode());
		}
	}
	
	@Override
	public void onError(String errorMsg) {
		super.onError(errorMsg);
		
		ToastHelper.dismiss();
		AppUtils.sendFileMessageNow(dialog.getHandler(), MessageCode.MSG_CLOSE.getCode());
	}
	
}
