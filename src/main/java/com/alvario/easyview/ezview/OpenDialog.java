package com.alvario.easyview.ezview;

/** How a file fetched from a remote folder is handed on. */
public final class OpenDialog {
    private OpenDialog() {
    }

    /** Hears the end of a remote open: the local copy opened, or the fetch failed. */
    public interface Listener {
        default void onOpened(String localPath) {
        }

        default void onFailed(String path) {
        }
    }
}
