package app.viewer;

import android.app.Activity;

/**
 * The viewer's hold on the file it opens: the activity that opens it, and whether the open may
 * start. The open counts as finished once that activity is gone (or none is attached).
 */
public class OpenLoader {
    private Activity activity;
    private boolean enabled = true;

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isFinished() {
        return activity == null || activity.isFinishing();
    }

    /** Drops the activity and allows the next open. */
    public void clear() {
        activity = null;
        enabled = true;
    }
}
