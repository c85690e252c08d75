package com.alvario.easyview.recyclerview;

import android.content.Context;

/** Thumbnail preloader of a FileListView: holds the application context its loads run in. */
public class Preloader {

    private final Context context;

    public Preloader(Context context) {
        this.context = context.getApplicationContext();
    }
}
