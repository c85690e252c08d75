/*
 * Rebuilds the nav buttons of the bound actViewText through callInitNavButtons(…, true) when
 * FontSizeDialog reports a size or color change; the size argument is unused.
 */
package com.alvario.easyview;

import com.alvario.easyview.dialog.FontSizeDialog;

// listener for FontSizeDialog
class TextDialogCallback extends FontSizeDialog.FontSizeListener {
	private final actViewText o;
	TextDialogCallback(actViewText outer) { o = outer; }

	@Override
	public void onSizeChanged(int size) {
		actViewText.callInitNavButtons(o, true);
	}

	@Override
	public void onColorChanged() {
		actViewText.callInitNavButtons(o, true);
	}

}
