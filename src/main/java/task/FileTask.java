package task;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A copy or move of files run by the file source; the caller's CancelSignal says whether it may
 * go on and hears when it is done.
 */
public class FileTask {
    public abstract static class CancelSignal {
        public boolean shouldRun() { return true; }
        public void onCopyDone(AppCompatActivity activity) { }
        public void onMoveDone(AppCompatActivity activity) { }
    }
}
