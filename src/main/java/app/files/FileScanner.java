/*
 * Walks a storage directory on a background thread and reports matching files to a Listener. File
 * paths arrive in throttled batches through onBatch, visited paths through onProgress, and
 * onFinished once the walk ends. The worker thread, the cancel flag and the last matched path are
 * static, so they are shared by every scanner, and starting any scan first cancels and joins the
 * earlier worker. Two walkers exist: the tree walker also skips the thumbnail cache's NONE
 * directory and paths starting with /data/, while the legacy walker treats a null filter, or one
 * containing its marker string, as matching every file.
 */
package app.files;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.config.AppUtils;
import app.config.Protocol;
import app.config.StorageHelper;

public class FileScanner {

    /**
     * Callbacks run on the worker thread, not the caller's; onProgress has an empty default, so
     * subclasses need only handle batches and the end of the scan.
     */
    public abstract static class Listener {

        /**
         * Each batch is a fresh copy, so a listener may keep it after the scanner clears its own
         * buffer.
         */
        public abstract void onBatch(FileScanner scan, List batch);

        public abstract void onFinished(FileScanner scan);

        public void onProgress(FileScanner scan, String dirPath) {
        }
    }

    /**
     * Static, so only one worker of any scanner is tracked; the start methods join it before
     * replacing it.
     */
    private static Thread worker = null;
    private String label = "";
    /**
     * Checked only when a directory visit begins, so a cancelled walk stops descending but still
     * finishes listing the directory it is in.
     */
    private static boolean cancelled = false;
    /**
     * Holds the absolute path of the most recently matched file, shared across all scanners.
     */
    private static String currentFile = "";

    /**
     * Lists one directory, sends matching files to the listener and, when recursive, descends
     * depth-first into every child that is not a file. Returns false if the scan is cancelled, the
     * path is empty, the root does not resolve, is a file, contains /android or starts with /data/
     * (lower-cased), or lies under the NONE thumbnail directory; an exception returns false as
     * well. A subdirectory's files are flushed in its own finally block before the parent
     * continues.
     */
    private boolean scanTree(Context context, String relPath, String filter, boolean recursive, Listener listener) {
        if (isCancelled()) return false;
        if (relPath.isEmpty()) return false;
        var batch = new ArrayList<String>();
        try {
            var root = StorageHelper.getVolumeRootPath(context, relPath);
            if (root.isEmpty()) return false;
            // Prefix match, so everything inside the NONE thumbnail directory is excluded along
            // with the directory itself.
            var none = app.cachesize.ThumbCache.getDirForType(context, Protocol.NONE, false);
            if (!none.isEmpty() && root.startsWith(none)) return false;
            // Extensions are matched as ";ext;" inside the wrapped filter
            if (!filter.isEmpty()) filter = ";" + filter + ";";
            var file = new File(root);
            if (file.isFile()) return false;
            if (root.toLowerCase().contains("/android")) return false;
            if (root.toLowerCase().startsWith("/data/")) return false;
            var children = file.listFiles();
            // listFiles gives null when the path cannot be listed as a directory, so such a
            // directory is skipped instead of failing.
            if (children == null) return false;
            if (listener != null) {
                try {
                    listener.onProgress(this, root);
                } catch (Exception ignored) {
                }
            }
            // Both timers start at zero, so the first matching file always triggers a progress
            // call and a one-element batch; later files wait for the interval to pass.
            long lastScan = 0;
            long lastBatch = 0;
            for (var c : children) {
                if ((c.getName()).equals(".")) continue;
                if ((c.getName()).equals("..")) continue;
                if (c.isFile()) {
                    if (!filter.isEmpty()) {
                        // Extensions are lower-cased but the filter is not, so filter entries must
                        // be lower-case to match; with a filter set, files without an extension
                        // are dropped.
                        var extension = AppUtils.getExtension(c.getName()).toLowerCase();
                        if (extension.isEmpty()) continue;
                        if (!filter.contains(";" + extension + ";")) continue;
                    }
                    var currentdir = c.getAbsolutePath();
                    currentFile = currentdir;
                    batch.add(currentdir);
                    // Progress at most once per 300ms
                    if (System.currentTimeMillis() - lastScan > 300) {
                        lastScan = System.currentTimeMillis();
                        if (listener != null) {
                            try {
                                listener.onProgress(this, currentdir);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    // Batch flush at most once per 500ms
                    if (System.currentTimeMillis() - lastBatch > 500) {
                        lastBatch = System.currentTimeMillis();
                        if (listener != null) {
                            try {
                                listener.onBatch(this, new ArrayList<>(batch));
                            } catch (Exception ignored) {
                            }
                        }
                        batch.clear();
                    }
                    continue;
                }
                // The already wrapped filter is wrapped again, e.g. ;jpg;png; becomes ;;jpg;png;;,
                // which still contains ;png;, so matching is unaffected; the returned flag is
                // ignored and the loop continues.
                if (recursive) scanTree(context, c.getAbsolutePath(), filter, recursive, listener);
            }
        } catch (Exception e) {
            // cancel followed by clearCancelled leaves the shared flag false, so an error here
            // only ends this directory and the parent keeps walking.
            reset();
            return false;
        } finally {
            // Runs on every exit, including errors, so files gathered since the last timed flush
            // are still delivered; early returns before the loop have an empty batch and send
            // nothing.
            if (!batch.isEmpty() && listener != null) {
                try {
                    listener.onBatch(this, new ArrayList<>(batch));
                } catch (Exception ignored) {
                }
                batch.clear();
            }
        }
        return true;
    }

    /**
     * Same walk as scanTree but without the thumbnail-cache and /data/ exclusions, and tolerant of
     * a null filter.
     */
    private boolean scanDirectory(Context context, String relPath, String filter, boolean recursive, Listener listener) {
        if (isCancelled()) return false;
        if (relPath.isEmpty()) return false;
        if (filter == null) filter = "";
        if (filter.contains("@_$$_")) filter = "";
        var batch = new ArrayList<String>();
        try {
            var root = StorageHelper.getVolumeRootPath(context, relPath);
            if (root.isEmpty()) return false;
            if (!filter.isEmpty()) filter = ";" + filter + ";";
            var file = new File(root);
            if (file.isFile()) return false;
            if (root.toLowerCase().contains("/android")) return false;
            var children = file.listFiles();
            if (children == null) return false;
            if (listener != null) {
                try {
                    listener.onProgress(this, root);
                } catch (Exception ignored) {
                }
            }
            long lastScan = 0;
            long lastBatch = 0;
            for (var c : children) {
                if ((c.getName()).equals(".")) continue;
                if ((c.getName()).equals("..")) continue;
                if (c.isFile()) {
                    if (!filter.isEmpty()) {
                        var extension = AppUtils.getExtension(c.getName()).toLowerCase();
                        if (extension.isEmpty()) continue;
                        if (!filter.contains(";" + extension + ";")) continue;
                    }
                    var currentdir = c.getAbsolutePath();
                    currentFile = currentdir;
                    batch.add(currentdir);
                    // Progress at most once per 300ms
                    if (System.currentTimeMillis() - lastScan > 300) {
                        lastScan = System.currentTimeMillis();
                        if (listener != null) {
                            try {
                                listener.onProgress(this, currentdir);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    // Batch flush at most once per 500ms
                    if (System.currentTimeMillis() - lastBatch > 500) {
                        lastBatch = System.currentTimeMillis();
                        if (listener != null) {
                            try {
                                listener.onBatch(this, new ArrayList<>(batch));
                            } catch (Exception ignored) {
                            }
                        }
                        batch.clear();
                    }
                    continue;
                }
                // Recursion stays in this method, so the whole subtree follows the legacy rules.
                if (recursive) scanDirectory(context, c.getAbsolutePath(), filter, recursive, listener);
            }
        } catch (Exception e) {
            reset();
            return false;
        } finally {
            if (!batch.isEmpty() && listener != null) {
                try {
                    listener.onBatch(this, new ArrayList<>(batch));
                } catch (Exception ignored) {
                }
                batch.clear();
            }
        }
        return true;
    }

    public static void clearCancelled() {
        cancelled = false;
    }

    public static boolean isCancelled() {
        return cancelled;
    }

    /**
     * Worker body: a null worker field or an empty path skips the walk, but the finally block
     * still calls onFinished and then raises and clears the flag, leaving it false for the next
     * scan.
     */
    private void runScan(String relPath, Context context, String filter, boolean recursive, Listener listener) {
        try {
            if (worker == null) return;
            if (relPath == null) {
                return;
            }
            if (relPath.isEmpty()) {
                return;
            }
            scanTree(context, relPath, filter, recursive, listener);
        } catch (Exception ignored) {
        } finally {
            try {
                if (listener != null) listener.onFinished(this);
                cancel();
                clearCancelled();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Legacy worker body; unlike runScan it does not check the worker field before walking.
     */
    private void runLegacyScan(String relPath, Context context, String filter, boolean recursive, Listener listener) {
        try {
            if (relPath == null) {
                return;
            }
            if (relPath.isEmpty()) {
                return;
            }
            scanDirectory(context, relPath, filter, recursive, listener);
        } catch (Exception ignored) {
        } finally {
            try {
                if (listener != null) listener.onFinished(this);
                cancel();
                clearCancelled();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sets the static flag, so it stops the walk of every scanner instance, not just this one.
     */
    public static void cancel() {
        cancelled = true;
    }

    /** Stops the running scans (see cancel). */
    public void stop() {
        cancel();
    }
    /**
     * Raises and then immediately lowers the shared flag, so the net result is a cleared flag.
     */
    public void reset() {
        try {
            cancel();
            clearCancelled();
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs when the scanner is garbage-collected and clears the shared flag.
     */
    @Override
    protected void finalize() {
        reset();
    }

    /**
     * The previous worker, shared by all scanners, is cancelled and waited for, and the shared flag
     * cleared, before the new thread starts.
     */
    public void startScan(Context context, String relPath, String filter, boolean recursive, Listener listener) {
        try {
            cancel();
            // Raising the flag first lets the old walk stop descending; join then blocks the
            // caller until that thread, including its onFinished callback, has ended. If join is
            // interrupted, the outer catch swallows it and no new scan starts.
            if (worker != null) worker.join();
            // Cleared only after the join, because the new worker checks the flag as soon as it
            // enters its first directory.
            clearCancelled();
            try {
                if (worker != null) {
                    if (worker.isAlive()) {
                        worker.interrupt();
                    }
                }
            } catch (Exception ignored) {
            }
            worker = new Thread(() -> runScan(relPath, context, filter, recursive, listener));
            worker.start();
        } catch (Exception ignored) {
        }
    }
    /**
     * Same start sequence as startScan, but the new thread runs the legacy walker.
     */
    public void startLegacyScan(Context context, String relPath, String filter, boolean recursive, Listener listener) {
        try {
            cancel();
            if (worker != null) worker.join();
            clearCancelled();
            try {
                if (worker != null) {
                    if (worker.isAlive()) {
                        worker.interrupt();
                    }
                }
            } catch (Exception ignored) {
            }
            worker = new Thread(() -> runLegacyScan(relPath, context, filter, recursive, listener));
            worker.start();
        } catch (Exception ignored) {
        }
    }
}
