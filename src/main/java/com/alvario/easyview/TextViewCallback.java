package com.alvario.easyview;

import app.ftp.CacheManager;

// cancel signal bound to an actViewText
class TextViewCallback extends CacheManager.CancelSignal {

	/**
	 * Holds the owning viewer; adds no behaviour of its own to the base signal.
	 */
	private final actViewText o;
	
	TextViewCallback(actViewText outer) {
		o = outer;
	}
}
