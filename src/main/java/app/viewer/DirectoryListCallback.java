package app.viewer;

import app.config.AppUtils;
import app.config.StorageHelper;
import app.files.FileExtensions;

/**
 * Callback that receives the listing of the given directory; if it is empty, searches the parent directory.
 */
class DirectoryListCallback extends FileBrowser.ListingListener {
    final DirectoryCallback owner;

    DirectoryListCallback(DirectoryCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(String path) {
        try {
            if (path != null && !path.isEmpty()) {
                owner.listener.onResult(path);
                return;
            }

            // nothing listed: go one level up as long as the parent stays inside the storage root
            String parent = AppUtils.getParentDirectory(owner.path);
            String root = StorageHelper.getStorageRootFor(owner.activity, owner.path);

            if (parent == null || parent.equals("/") || parent.isEmpty() || !parent.startsWith(root)) {
                owner.listener.onResult("");
                return;
            }

            owner.controller.openFiltered(owner.activity, parent, FileExtensions.getExtensions(), owner.extra, owner.enabled, owner.ignoreCase, new ForwardingCallback(this));
        }
        catch (Exception e) {
        }
    }
}
