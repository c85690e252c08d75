package download;

/**
 * Progress and result of a download. The downloaders report onStart, onProgress, then
 * onComplete(count, total) and onFinish, or onError; the shorter forms that listeners override
 * (onComplete(), onSuccess(), onFailure) are what those calls reach by default.
 */
public abstract class DownloadCallback {
    public void onStart(long count, long total) { }

    public void onProgress(long count, long total) { }

    public void onUpdate(long count, long total) { }

    public void onStop(long count, long total) { }

    public void onSpeed(long bytesPerSecond, long totalBytes) { }

    public void onRetry(long attempt, long delayMillis) { }

    public void onComplete(long count, long total) {
        onComplete();
    }

    public void onComplete() { }

    public void onFinish() {
        onSuccess();
    }

    public void onSuccess() { }

    public void onError(String message) {
        onFailure(message);
    }

    public void onFailure(String message) { }
}
