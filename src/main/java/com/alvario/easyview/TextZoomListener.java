/*
 * Passes ZoomPanel events to actViewText and runs the view updates through ThreadUtil.runOnUi. A
 * selected page becomes the current row, and a zoom percentage sets the text view position. A fit
 * change recomputes skip, then sends WM_VIEW_CHANGE_PAGE_INFO directly.
 */
package com.alvario.easyview;

import com.alvario.easyview.ezview.ZoomPanel;

import download.ThreadUtil;

import app.reader.settings.MessageCode;

// callback from text zoom panel
class TextZoomListener implements ZoomPanel.ZoomPanelListener {
	private final actViewText o;
	private final int max;

	TextZoomListener(actViewText outer, int max) {
		o = outer;
		this.max = max;
	}

	@Override
	public void onPageSelected(final int num) {
		try {
			ThreadUtil.runOnUi(o, () -> jumpToPage(num));
		}
		catch (Exception e) {}
	}

	private void jumpToPage(int num) {
		actViewText.applyRow(o, num);
	}

	@Override
	public void onZoomChanged(float percent) {
		try {
			// Scales max by percent/100 in float, then truncates: max 2000 at 37.5 gives 750.
			int pos = (int)(max * percent / 100);
			ThreadUtil.runOnUi(o, () -> updateSeekPosition(pos));
		}
		catch (Exception e) {}
	}

	private void updateSeekPosition(int pos) {
		actViewText.textViewOf(o).setPos(pos);
	}

	@Override
	public void onFitChanged(boolean mode) {
		try {
			actViewText.updateSkip(o);
			actViewText.sendEvent(o, MessageCode.WM_VIEW_CHANGE_PAGE_INFO, new String[0]);
		}
		catch (Exception e) {}
	}

}
