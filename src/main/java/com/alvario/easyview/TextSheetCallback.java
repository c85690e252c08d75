package com.alvario.easyview;

import android.view.View;

import com.alvario.easyview.dialog.ThemeDialog4;

import app.config.AppUtils;

// sheet callback for actViewText
class TextSheetCallback extends ThemeDialog4.ThemeCallback {
	/**
	 * The TTS button is refreshed on dismiss; the view is only toggled when the sheet appears.
	 */
	private final actViewText o;
	private final View v;

	TextSheetCallback(actViewText outer, View view) {
		o = outer;
		v = view;
	}

	@Override
	public void onDismissed() {
		actViewText.refreshTtsButtonOf(o);
	}

	@Override
	public void onShown() {
		AppUtils.toggleGone(v, false);
	}

}
