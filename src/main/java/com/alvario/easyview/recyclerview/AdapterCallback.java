/*
 * Cancel signal handed to CacheManager downloads that the adapter starts, carrying the adapter
 * that queued them.
 */
package com.alvario.easyview.recyclerview;

import app.ftp.CacheManager;

class AdapterCallback extends CacheManager.CancelSignal {
    final ImagePageAdapter adapter;

    AdapterCallback(ImagePageAdapter adapter) {
        this.adapter = adapter;
    }
}
