package browser;

import app.viewer.FileBrowser;

/** An open the file browser runs for a viewer. */
public final class OpenTask {
    private OpenTask() {
    }

    /** Result of the open: the hub's OpenCallback. */
    public abstract static class Callback extends FileBrowser.OpenCallback {
    }
}
