/*
 * Carries a FeedLoader result back into CatalogEditDialog on the UI thread. On success it writes
 * the feed title to the status view and to draft, then enables Save. On failure it disables Save.
 * The dialog passes its Save button as primaryView and its status view as secondaryView.
 */
package com.alvario.easyview.dialog;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import opds.FeedEntry;
import opds.FeedLoader;

import download.ThreadUtil;
import app.config.AppUtils;

/** Receives the result of loading a catalog feed. */
class CatalogLoadCallback implements FeedLoader.LoadListener {
    final CatalogEditDialog dialog;
    final AppCompatActivity activity;
    final View primaryView, secondaryView;

    CatalogLoadCallback(CatalogEditDialog dialog, AppCompatActivity activity, View primaryView, View secondaryView) {
        this.dialog = dialog;
        this.activity = activity;
        this.primaryView = primaryView;
        this.secondaryView = secondaryView;
    }

    /**
     * Only disables the view; it stays visible.
     */
    private static void hideView(View view) {
        try{
            AppUtils.setEnabledState(view, false);
        }
        catch (Exception ignored){}
    }
    private void showResult(final View statusView, final FeedEntry feedItem, final View saveButton) {
        try{
            AppUtils.setText(statusView, feedItem.title);
            this.dialog.draft.setFeedTitle(feedItem.title);
            AppUtils.setEnabledState(saveButton, true);
            saveButton.invalidate();
        }
        catch (Exception ignored){}
    }


    @Override
    public void onLoaded(final FeedEntry feedItem){
        try {
            // The work is posted through ThreadUtil.runOnUi because it touches views.
            ThreadUtil.runOnUi(activity, () -> this.showResult(this.secondaryView, feedItem, this.primaryView));
        }
        catch (Exception ignored){}
    }

    @Override
    public void onError(String message){
        try {
            // The error message is not used; the status text keeps whatever it showed before.
            ThreadUtil.runOnUi(activity, () -> hideView(this.primaryView));
        }
        catch (Exception ignored){}
    }
}
