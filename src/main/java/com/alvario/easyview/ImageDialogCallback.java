/*
 * Redraws the bound actViewImage through applyRedraw(…, true) when FontSizeDialog reports a size
 * or color change; the size value itself is ignored.
 */
package com.alvario.easyview;

import com.alvario.easyview.dialog.FontSizeDialog;

// listener for FontSizeDialog
class ImageDialogCallback extends FontSizeDialog.FontSizeListener {
	private final actViewImage o;
	ImageDialogCallback(actViewImage outer) { o = outer; }

	@Override
	public void onSizeChanged(int size) {
		actViewImage.applyRedraw(o, true);
	}

	@Override
	public void onColorChanged() {
		actViewImage.applyRedraw(o, true);
	}

}
