/*
 * Passes ZoomPanel events to actViewImage: a selected page is moved to on the UI thread, zoom
 * changes are ignored, and a fit-mode change refreshes page info, then posts
 * WM_VIEW_CHANGE_PAGE_INFO.
 */
package com.alvario.easyview;

import com.alvario.easyview.ezview.ZoomPanel;

import download.ThreadUtil;

import app.reader.settings.MessageCode;

// callback from image zoom panel
class ImageZoomListener implements ZoomPanel.ZoomPanelListener {
	private final actViewImage o;

	ImageZoomListener(actViewImage outer) {
		o = outer;
	}

	@Override
	public void onPageSelected(final int num) {

		ThreadUtil.runOnUi(o, () -> goToPage(num));
	}

	private void goToPage(int num) { actViewImage.accessMoveToPage(o, num); }

	@Override
	public void onZoomChanged(float percent) {
		// do nothing
	}

	@Override
	public void onFitChanged(boolean mode) {

		// An exception from the refresh or the post is swallowed, so a failed refresh also skips
		// the message.
		try {
			actViewImage.accessRefreshPageInfo(o);
			actViewImage.callPostMessage(o, MessageCode.WM_VIEW_CHANGE_PAGE_INFO, new String[0]);
		}
		catch (Exception e) {}
	}

}
