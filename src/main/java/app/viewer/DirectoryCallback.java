package app.viewer;

import androidx.appcompat.app.AppCompatActivity;

import app.config.AppUtils;
import app.config.StorageHelper;
import app.files.FileExtensions;
import app.reader.settings.FileOpenMode;

/**
 * Callback that receives the listing of the given directory; if it is empty, lists it again
 * through {@link DirectoryListCallback}, which falls back to the parent directory.
 */
class DirectoryCallback extends FileBrowser.ListingListener {
    final String path;
    final FileBrowser.ListingListener listener;
    final AppController controller;
    final AppCompatActivity activity;
    final String extra;
    final boolean enabled;
    final boolean ignoreCase;

    DirectoryCallback(AppController controller, FileBrowser.ListingListener listener, String path,
                     AppCompatActivity activity, String extra, boolean enabled, boolean ignoreCase) {
        this.controller = controller;
        this.listener = listener;
        this.path = path;
        this.activity = activity;
        this.extra = extra;
        this.enabled = enabled;
        this.ignoreCase = ignoreCase;
    }

    @Override
    public void onResult(String path) {
        try {
            if (path != null && !path.isEmpty()) {
                listener.onResult(path);
                return;
            }

            if (controller.getNextAction() != FileOpenMode.OPEN_FILE) {
                listener.onResult("");
                return;
            }

            // nothing listed: retry only if the parent still lies inside the storage root
            String parent = AppUtils.getParentDirectory(this.path);
            String root = StorageHelper.getStorageRootFor(this.activity, this.path);

            if (parent == null || parent.equals("/") || parent.isEmpty() || !parent.startsWith(root)) {
                listener.onResult("");
                return;
            }

            controller.openFiltered(this.activity, this.path, FileExtensions.getExtensions(), this.extra,
                    this.enabled, this.ignoreCase, new DirectoryListCallback(this));
        }
        catch (Exception e) {
        }
    }
}
