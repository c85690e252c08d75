package app.files;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.cachesize.ThumbCache;
import app.config.ContextUtils;

/**
 * Maintains a list of cache files and deletes outdated entries when trimmed.
 */
public class FileCache {

    /**
     * Raw list of String paths in tracking order, with the most recently tracked path last.
     */
    private final List trackedFiles = new ArrayList();
    private int maxCount = 100;
    private long lastTrimTime = 0L;
    private long maxAge = 5000L;

    /**
     * purge passes its purgeTime as capturedSince, and two seconds before the purge as now.
     * Example with purgeTime 10000 and a purge at T: a file modified at T-5000 gives 3000 and is
     * kept, while one modified at T-15000 gives 13000 and is deleted. A capturedSince of zero or
     * less deletes every file.
     */
    private static void bgDelete(List files, long capturedSince, long now) {
        for (var raw : files) {
            try {
                var file = new File((String) raw);
                // keep files that are still within the allowed age
                if (capturedSince > 0 && now - file.lastModified() <= capturedSince) {
                    continue;
                }
                try {
                    file.setWritable(true);
                } catch (Exception ignored) {
                }
                file.delete();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Makes a file readable and writable and stamps it with the current time.
     * Returns false only if an exception is thrown.
     */
    public static boolean touchFile(String path) {
        try {
            var file = new File(path);
            file.setReadable(true);
            file.setWritable(true);
            file.setLastModified(System.currentTimeMillis());
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Removes entries, starting from the most recently tracked, while more than maxToKeep remain.
     * With maxToKeep above zero only files older than the max age are removed.
     */
    public void trim(int maxToKeep) {
        // A negative limit, such as setMaxCount(-1) reaching here through trimIfDue, deletes every
        // tracked file.
        if (maxToKeep < 0) maxToKeep = 0;
        long now;
        int last;
        try {
            now = System.currentTimeMillis();
            last = trackedFiles.size() - 1;
        } catch (Exception ignored) {
            return;
        }
        // Walking down from the end keeps the indexes still to be visited valid after a remove.
        for (int i = last; i >= 0; i--) {
            try {
                if (trackedFiles.size() <= maxToKeep) break;
                var path = (String) trackedFiles.get(i);
                var file = new File(path);
                // For a nonzero limit only files older than maxAge go, so the list can stay above
                // maxToKeep.
                if (maxToKeep == 0
                        || (maxAge > 0 && now - file.lastModified() > maxAge)) {
                    trackedFiles.remove(i);
                    try {
                        file.setWritable(true);
                    } catch (Exception ignored) {
                    }
                    file.delete();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Adds a file to the tracking list or moves it to the end if it was already tracked.
     */
    public void track(String path) {
        try {
            // Paths for which ThumbCache.isInNoneDir is false are ignored.
            if (!ThumbCache.isInNoneDir(ContextUtils.getCurrentAppContext(), path)) return;
            int existing = trackedFiles.indexOf(path);
            if (existing >= 0) {
                trackedFiles.remove(existing);
            }
            // Tracking resets the modification time, so age counts from the last track. If
            // touching fails, the path stays untracked.
            if (!touchFile(path)) return;
            trackedFiles.add(path);
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs a trim only after enough time has passed since the last one.
     */
    public void trimIfDue() {
        try {
            // The first call always trims, because lastTrimTime starts at 0.
            if (System.currentTimeMillis() - lastTrimTime >= 30_000L) {
                lastTrimTime = System.currentTimeMillis();
                trim(maxCount);
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Minimum age in milliseconds that a file must reach before it is considered for trimming.
     */
    public long getMaxAge() {
        return maxAge;
    }

    /**
     * Stops tracking all files and deletes them; with a positive purgeTime, files modified
     * within purgeTime of two seconds ago are kept. Large lists are deleted on a background thread.
     */
    public void purge(long purgeTime) {
        try {
            if (trackedFiles.isEmpty()) return;
            // The list is copied and cleared first, so it is empty before deletion runs and a
            // background delete never sees later changes.
            List toDelete = new ArrayList(trackedFiles);
            trackedFiles.clear();
            long now = System.currentTimeMillis();
            long capturedSince = now - 2000L;
            Runnable bgDelete = () -> bgDelete(toDelete, purgeTime, capturedSince);
            // Lists of 32 or more paths are deleted on a new thread, so the caller does not wait.
            if (toDelete.size() < 32) {
                bgDelete.run();
            } else {
                new Thread(bgDelete).start();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Maximum age in milliseconds for tracked files, at least 2000.
     * Files older than this are removed when the cleanup runs.
     */
    public void setMaxAge(long maxAge) {
        // For example, 500 becomes 2000.
        this.maxAge = maxAge < 2000 ? 2000 : maxAge;

    }


    /**
     * Defines how many tracked files the cache is allowed to hold after a cleanup.
     */
    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }


    public FileCache(long maxAge, int maxCount) {
        setMaxAge(maxAge);
        setMaxCount(maxCount);
    }

    /**
     * Keeps maxAge 5000 and maxCount 100.
     */
    public FileCache() {
    }
}
