package com.alvario.easyview.ezview;

import androidx.appcompat.app.AppCompatActivity;

import app.ftp.CacheManager;
import app.reader.settings.ContentType;
import app.reader.settings.FileOpenMode;
import app.viewer.FileBrowser;

/**
 * Opens a file that lies in a remote folder: it is fetched into the cache through the active
 * connection (again unless restore keeps the copy there), then opened in its viewer.
 */
public final class DocumentLauncher {
    private static final DocumentLauncher instance = new DocumentLauncher();

    public static DocumentLauncher getInstance() {
        return instance;
    }

    public void open(AppCompatActivity activity, FileOpenMode mode, OpenDialog.Listener listener, String path, boolean restore, boolean newTask) {
        if (activity == null || path == null || path.isEmpty()) return;
        new Thread(() -> {
            CacheManager cache = FileBrowser.getCache();
            String local = cache == null ? "" : cache.download(activity, null, null, path, ContentType.AUTO, !restore);
            activity.runOnUiThread(() -> {
                if (local == null || local.isEmpty()) {
                    if (listener != null) listener.onFailed(path);
                    return;
                }
                cache.openEntry(activity, null, null, local, ContentType.AUTO, newTask);
                if (listener != null) listener.onOpened(local);
            });
        }, "DocumentLauncher").start();
    }
}
