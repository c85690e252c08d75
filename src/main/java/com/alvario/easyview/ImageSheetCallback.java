/*
 * Handles ThemeDialog4 sheet events for an actViewImage: when the sheet is shown it calls
 * AppUtils.toggleGone on the stored view with false, and when it is dismissed it calls
 * actViewImage.refreshState.
 */
package com.alvario.easyview;

import android.view.View;

import com.alvario.easyview.dialog.ThemeDialog4;

import app.config.AppUtils;

// sheet callback for actViewImage
class ImageSheetCallback extends ThemeDialog4.ThemeCallback {
	private final actViewImage o;
	private final View v;

	ImageSheetCallback(actViewImage outer, View view) {
		o = outer;
		v = view;
	}

	@Override
	public void onDismissed() {
		actViewImage.refreshState(o);
	}

	@Override
	public void onShown() {
		AppUtils.toggleGone(v, false);
	}

}
