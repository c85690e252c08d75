package app.viewer;

/**
 * Forwards the result from a previous directory-up lookup to the outer listener.
 */
class ForwardingCallback extends FileBrowser.ListingListener {
    final DirectoryListCallback directoryList;

    ForwardingCallback(DirectoryListCallback directoryList) {
        this.directoryList = directoryList;
    }

    @Override
    public void onResult(String path) {
        directoryList.owner.listener.onResult(path);
    }
}
