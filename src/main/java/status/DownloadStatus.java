package status;

/**
 * Whether the user asked to stop the download in progress. A request made with requestCancel
 * takes effect at the next refresh, which the download's progress callbacks call; clear starts
 * the next download afresh.
 */
public abstract class DownloadStatus {
    private static volatile boolean requested = false;
    private static volatile boolean cancelled = false;

    public static void requestCancel() {
        requested = true;
    }

    public static void refresh() {
        cancelled = requested;
    }

    public static boolean isCancelled() {
        return cancelled;
    }

    public static void clear() {
        requested = false;
        cancelled = false;
    }
}
