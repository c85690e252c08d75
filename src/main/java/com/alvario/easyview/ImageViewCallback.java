package com.alvario.easyview;

import app.ftp.CacheManager;

// cancel signal bound to an actViewImage
class ImageViewCallback extends CacheManager.CancelSignal {

	/**
	 * Holds the owning viewer; adds no behaviour of its own to the base signal.
	 */
	private final actViewImage o;
	
	ImageViewCallback(actViewImage outer) {
		o = outer;
	}
}
