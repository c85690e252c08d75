package app.ftp;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * The remote paths that are opened as a stream rather than downloaded first, and the files one
 * open request hands to its CancelSignal.
 */
public class SelectionState {
    private static final Set<String> streamed = new HashSet<>();

    public static synchronized boolean isSelected(Context context, String path) {
        return path != null && streamed.contains(path);
    }
}
