package core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** The open requests that need the user's answer: a folder grant, or a prompt before replacing the open file. */
public final class OpenHelper {
    /** Request code of a folder grant (ACTION_OPEN_DOCUMENT_TREE). */
    public static final int REQUEST_TREE = 4201;

    /** Set while an open should not ask before it replaces the open file. */
    public static boolean skipPrompt = false;

    private OpenHelper() {
    }

    /** A granted folder keeps its read and write permission; true when the result was a folder grant. */
    public static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_TREE) return false;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri tree = data.getData();
            activity.getContentResolver().takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        return true;
    }
}
