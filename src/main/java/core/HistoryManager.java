package core;

import android.app.Activity;
import android.content.Context;

import com.alvario.easyview.MyApp;

/** The reading history of the file a viewer shows: loaded as it opens, written back as it changes. */
public class HistoryManager {
    private String path = "";

    /** The file whose history the viewer keeps now. */
    public void load(Activity activity, String path) {
        this.path = path == null ? "" : path;
    }

    /** Writes the file's entry in the recent list again. */
    public void update(Context context) {
        if (!path.isEmpty()) MyApp.app.getEntryStore().updatePath(context, path);
    }

    public String getPath() {
        return path;
    }
}
