package loader;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import app.reader.settings.ContentType;
import app.viewer.FileBrowser;
import defs.OpenMode;

/** Opens files for the viewers through the file browser hub. */
public class FileLoader {

    /** Result of an open: the hub's OpenCallback. */
    public abstract static class Callback extends FileBrowser.OpenCallback {
    }

    /** Opens the path in the viewer its type takes (AUTO) and reports to the callback. */
    public void open(Activity activity, Handler handler, Callback callback, String path, OpenMode mode, boolean skipPrompt) {
        FileBrowser.get().open(activity, handler, callback, path, ContentType.AUTO, skipPrompt);
    }

    /** Results of activities the loader started: it starts them through IntentLauncher, so none arrive here. */
    public boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
