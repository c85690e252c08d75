/*
 * Adapts the image viewer's named quick-menu callbacks to the generic
 * GravityDialog.DialogCallbacks that PdfViewDialog fires on each item tap. toCallbacks wraps one
 * Listener in an anonymous adapter, and each adapter method forwards to exactly one Listener
 * method. The pairing is fixed by position, so adding a menu item means changing both the dialog's
 * bind calls and this adapter.
 */
package com.alvario.easyview.dialog;

import android.view.View;

/**
 * The quick menu's items under their own names, for the image viewer. toCallbacks hands them to
 * PdfViewDialog as the GravityDialog.DialogCallbacks the menu calls.
 */
public final class QuickMenu {

    /**
     * No instances; the class only holds the Listener type and the adapter factory.
     */
    private QuickMenu() {
    }

    /**
     * Every method has an empty default, so a viewer overrides just the items it handles.
     */
    public abstract static class Listener {
        public void onTtsClick(View view) {}
        public void onTtsOptionClick(View view) {}
        public void onTtsPauseClick(View view) {}
        public void onTtsPrevClick(View view) {}
        public void onTtsNextClick(View view) {}
        public void onTtsPosRestoreClick(View view) {}
        public void onTtsControlClick(View view) {}
        public void onAutoScrollClick(View view) {}
        public void onAutoScrollOptionClick(View view) {}
        public void onOptionClick(View view) {}
        public void onOpened() {}
        public void onClosed() {}
    }

    /**
     * GravityDialog reports onClosed when the menu has been shown and onClosing when it goes away.
     */
    static GravityDialog.DialogCallbacks toCallbacks(final Listener l) {
        // Each override checks l, so a null listener yields an adapter whose calls all do nothing.
        return new GravityDialog.DialogCallbacks() {
            @Override public void onViewBound(View v) { if (l != null) l.onTtsClick(v); }
            @Override public void onViewUpdated(View v) { if (l != null) l.onTtsOptionClick(v); }
            @Override public void onViewReset(View v) { if (l != null) l.onTtsPauseClick(v); }
            @Override public void onViewHidden(View v) { if (l != null) l.onTtsPrevClick(v); }
            @Override public void onViewShown(View v) { if (l != null) l.onTtsNextClick(v); }
            @Override public void onViewFocused(View v) { if (l != null) l.onTtsPosRestoreClick(v); }
            @Override public void onViewCleared(View v) { if (l != null) l.onTtsControlClick(v); }
            @Override public void onViewAttached(View v) { if (l != null) l.onAutoScrollClick(v); }
            @Override public void onViewDetached(View v) { if (l != null) l.onAutoScrollOptionClick(v); }
            @Override public void onItemSelected(View v) { if (l != null) l.onOptionClick(v); }
            @Override public void onClosed() { if (l != null) l.onOpened(); }
            @Override public void onClosing() { if (l != null) l.onClosed(); }
        };
    }
}
