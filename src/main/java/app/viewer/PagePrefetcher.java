/*
 * Preloads pages around the one being viewed, in the background, using shared static state.
 * prefetch, prefetchWith and startPrefetch fill a synchronized queue with a window of pages around
 * a center page, and scheduleTimer then starts a Timer whose task pops pages and renders them
 * through FileBrowser's progress dialog. The task stops the timer once the queue is empty, and
 * stop cancels the timer, interrupts any worker thread and clears the queue. queueSize mirrors the
 * queue length and is set under the list's lock at the end of each change.
 */
package app.viewer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.config.StorageHelper;
import app.doc.PageInfo;

public abstract class PagePrefetcher {
    /**
     * Source path of the last queued window; while it is empty, the next window call takes the
     * full-window branch.
     */
    private static String lastBookPath = "";
    /**
     * Thread started by startPrefetch to build the queue off the caller's thread; stop interrupts
     * and drops it.
     */
    private static Thread worker = null;
    private static Timer timer = null;
    /**
     * running marks that a task is scheduled on the current timer; paused is set while a tick is
     * working through pages.
     */
    private static boolean running = false;
    private static boolean paused = false;
    private static long lastRunTime = 0L;
    /**
     * Copy of pendingPages.size() that can be read without the lock; popPage still checks the list
     * itself.
     */
    public static int queueSize = 0;
    private static final List pendingPages = Collections.synchronizedList(new ArrayList());

    static Timer getTimer() {
        return PagePrefetcher.timer;
    }

    static boolean isPaused() {
        return PagePrefetcher.paused;
    }

    static long getLastRunTime() {
        return PagePrefetcher.lastRunTime;
    }

    static void setRunning(boolean value) {
        PagePrefetcher.running = value;
    }

    static void setPaused(boolean value) {
        PagePrefetcher.paused = value;
    }

    static int nextPage() {
        return PagePrefetcher.popPage();
    }

    /**
     * Queues pages within step of centerPage ahead of anything already queued: the center first,
     * then the forward pages, then the earlier pages from nearest to farthest. Returns false for a
     * null PageInfo, a center outside [0, pageCount) or an exception.
     */
    private static boolean prefetchWindow(Context context, PageInfo pageInfo, int centerPage, int step) {
        if (pageInfo == null) {
            return false;
        }

        try {
            if (centerPage < 0 || centerPage >= pageInfo.pageCount) {
                return false;
            }

            boolean hasQueuedPages;
            try {
                PagePrefetcher.lock();
                List queuedPages = PagePrefetcher.pendingPages;
                synchronized (queuedPages) {
                    int startPage;
                    int endPage;
                    int candidatePage;
                    // When the book changes, the old queue is dropped and only the center page is
                    // queued, so the first call for a new book does not fill a window.
                    if (lastBookPath != null && !lastBookPath.isEmpty() && !pageInfo.sourcePath.equals(lastBookPath)) {
                        PagePrefetcher.clearQueue();
                        lastBookPath = pageInfo.sourcePath;
                        queuedPages.add(Integer.valueOf(centerPage));
                    }
                    else {
                        lastBookPath = pageInfo.sourcePath;
                        // The window is clamped to the book: center 5, step 10 and 200 pages give
                        // pages 0 through 15.
                        startPage = (centerPage - step);
                        endPage = (centerPage + step);
                        if (startPage < 0) {
                            startPage = 0;
                        }

                        if (endPage >= pageInfo.pageCount) {
                            endPage = pageInfo.pageCount - 1;
                        }

                        // Pages in the window are removed first, so adding them again moves them
                        // to the front instead of queuing them twice.
                        for (candidatePage = startPage; candidatePage <= endPage; ++candidatePage) {
                            queuedPages.remove(Integer.valueOf(candidatePage));
                        }

                        // Each earlier page is pushed to the front in ascending order, so after
                        // this loop centerPage - 1 comes first and startPage is deepest.
                        for (candidatePage = startPage; candidatePage < centerPage && candidatePage >= 0 && candidatePage <= endPage; ++candidatePage) {
                            if (PagePrefetcher.hasPage(context, candidatePage)) {
                                queuedPages.add(0, Integer.valueOf(candidatePage));
                            }
                        }

                        int forwardEnd = endPage;
                        // Each forward page that hasPage rejects makes forwardEnd one larger, so
                        // the window reaches further ahead.
                        for (candidatePage = endPage; candidatePage > centerPage && candidatePage >= startPage && candidatePage >= 0 && candidatePage <= endPage; --candidatePage) {
                            if (!PagePrefetcher.hasPage(context, candidatePage)) {
                                ++forwardEnd;
                                continue;
                            }
                            queuedPages.add(0, Integer.valueOf(candidatePage));
                        }

                        if (forwardEnd >= pageInfo.pageCount) {
                            forwardEnd = pageInfo.pageCount - 1;
                        }

                        // The extra pages beyond endPage go in front of the regular forward pages.
                        // With center 50, step 10, 200 pages and page 55 rejected, forwardEnd is
                        // 61 and the queue becomes 50, 61, 51 to 54, 56 to 60, then 49 down to 40.
                        if (forwardEnd != endPage) {
                            for (candidatePage = forwardEnd; candidatePage > centerPage && candidatePage > endPage && candidatePage >= 0 && candidatePage <= forwardEnd; --candidatePage) {
                                if (PagePrefetcher.hasPage(context, candidatePage)) {
                                    queuedPages.add(0, Integer.valueOf(candidatePage));
                                }
                            }
                        }

                        // The center is queued in both branches, so a normal return always reports
                        // a non-empty queue.
                        queuedPages.add(0, Integer.valueOf(centerPage));
                    }

                    queueSize = queuedPages.size();
                    hasQueuedPages = queueSize > 0;
                }
            }
            finally {
                PagePrefetcher.unlock();
            }

            return hasQueuedPages;
        }
        catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A step of 10 means up to 21 pages, more when forward pages are rejected.
     */
    public static void prefetch(Context context, int currentPage) {
        try {
            PageInfo pageInfo = FileBrowser.getProgressDialog().getPageInfo(context, currentPage, false);
            if (pageInfo == null) {
                return;
            }

            if (PagePrefetcher.prefetchWindow(context, pageInfo, currentPage, 10)) {
                PagePrefetcher.scheduleTimer(context);
            }
        }
        catch (Exception ignored) {
        }
    }

    public static void prefetchWith(Context context, PageInfo pageInfo, int currentPage) {
        if (pageInfo == null) {
            return;
        }

        try {
            boolean hasQueuedPages = PagePrefetcher.prefetchWindow(context, pageInfo, currentPage, 10);
            if (hasQueuedPages) {
                PagePrefetcher.scheduleTimer(context);
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * True when the progress dialog returns a PageInfo for the page with its last argument set to
     * true; any exception counts as false.
     */
    private static boolean hasPage(Context context, int page) {
        try {
            PageInfo pageInfo = FileBrowser.getProgressDialog().getPageInfo(context, page, true);
            return pageInfo != null;
        }
        catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Also empties lastBookPath, so the next window call is not taken as a book change.
     */
    public static void clearQueue() {
        try {
            PagePrefetcher.lock();
            lastBookPath = "";
            queueSize = 0;
            List queuedPages = PagePrefetcher.pendingPages;
            synchronized (queuedPages) {
                queuedPages.clear();
            }
        }
        finally {
            PagePrefetcher.unlock();
        }
    }

    /**
     * Cancels the current timer and queue, looks up the center page's PageInfo on the caller's
     * thread, and builds the new queue on a fresh thread, which then starts the timer.
     */
    public static void startPrefetch(final Context context, final int page) {
        if (page < 0) {
            return;
        }

        try {
            PagePrefetcher.stop();

            Thread previousWorker = worker;
            if (previousWorker != null) {
                try {
                    worker = null;
                    previousWorker.interrupt();
                }
                catch (Exception ignored) {
                }
            }

            final PageInfo pageInfo = FileBrowser.getProgressDialog().getPageInfo(context, page, false);
            if (pageInfo == null) {
                return;
            }

            worker = new Thread(() -> PagePrefetcher.runPrefetch(context, pageInfo, page));
            worker.start();
        }
        catch (Exception ignored) {
        }
    }

    private static void scheduleTimer(final Context context) {
        try {
            // With no timer, any leftover flags belong to a cancelled one, so they are reset
            // before the checks.
            if (PagePrefetcher.timer == null) {
                running = false;
                paused = false;
            }

            if (PagePrefetcher.getQueueSize() <= 0) {
                PagePrefetcher.stop();
                return;
            }

            if (PagePrefetcher.timer == null) {
                PagePrefetcher.timer = new Timer();
                running = false;
                paused = false;
            }

            // One task per timer: a call while it runs leaves the new queue to the task already
            // scheduled.
            if (running || PagePrefetcher.timer == null) {
                return;
            }

            running = true;
            paused = false;
            lastRunTime = 0L;
            if (!StorageHelper.isReady()) {
                StorageHelper.ensureInitialized(context);
            }

            final TimerTask task = PagePrefetcher.createTask(context);
            if (task == null) {
                running = false;
                paused = false;
                return;
            }

            // Runs at once and then every 32 ms on the Timer's own thread.
            PagePrefetcher.timer.schedule(task, 0L, 32L);
        }
        catch (Exception ignored) {
            // Any failure tears down the timer and the queue.
            PagePrefetcher.stop();
        }
    }

    /**
     * Removes and returns the front page, or -1 when the queue is empty or the call fails; the
     * cheap size check comes before the locked one.
     */
    private static int popPage() {
        try {
            if (PagePrefetcher.getQueueSize() <= 0) {
                return -1;
            }

            try {
                PagePrefetcher.lock();
                List queuedPages = PagePrefetcher.pendingPages;
                synchronized (queuedPages) {
                    if (queuedPages.isEmpty()) {
                        return -1;
                    }

                    int nextPage = (Integer)queuedPages.get(0);
                    queuedPages.remove(0);
                    queueSize = queuedPages.size();
                    return nextPage;
                }
            }
            finally {
                PagePrefetcher.unlock();
            }
        }
        catch (Exception ignored) {
            return -1;
        }
    }

    // Each tick takes the next queued page and tries to load it, giving up after two failed attempts.
    private static TimerTask createTask(final Context context) {
        try {
            return new TimerTask() {
                @Override
                public void run() {
                    // A tick is skipped while lastRunTime is set and less than 48 ms old, and
                    // while an earlier tick still has paused set.
                    if (PagePrefetcher.getLastRunTime() > 0L && System.currentTimeMillis() - PagePrefetcher.getLastRunTime() < 48L) {
                        return;
                    }

                    if (PagePrefetcher.isPaused()) {
                        return;
                    }

                    // An empty queue or a cleared timer ends the cycle through stop.
                    if (PagePrefetcher.getTimer() == null || PagePrefetcher.getQueueSize() == 0) {
                        running = false;
                        PagePrefetcher.stop();
                        return;
                    }

                    try {
                        // Set before the work and cleared in finally, so an exception or an early
                        // return cannot leave later ticks blocked.
                        PagePrefetcher.setPaused(true);

                        int attempts = 0;
                        while (attempts < 2) {
                            try {
                                synchronized (PagePrefetcher.pendingPages) {
                                    if (PagePrefetcher.getTimer() == null || PagePrefetcher.getQueueSize() == 0) {
                                        PagePrefetcher.stop();
                                        return;
                                    }
                                }
                            }
                            catch (Exception ignored) {
                            }

                            try {
                                // A page that fails to render is dropped, not queued again, and
                                // the next attempt takes the following page; a successful render,
                                // an empty queue or a null PageInfo ends the tick.
                                int page = PagePrefetcher.nextPage();
                                if (page < 0) {
                                    return;
                                }

                                PageInfo pageInfo = FileBrowser.getProgressDialog().getPageInfo(context, page, true);
                                if (pageInfo == null) {
                                    return;
                                }

                                if (FileBrowser.getProgressDialog().renderPage(context, pageInfo, page)) {
                                    return;
                                }
                            }
                            catch (Exception ignored) {
                            }

                            ++attempts;
                        }
                    }
                    catch (Exception ignored) {
                    }
                    finally {
                        PagePrefetcher.setPaused(false);
                        synchronized (PagePrefetcher.pendingPages) {
                            // Stops once the queue has been drained, so an idle timer does not
                            // keep running.
                            if (PagePrefetcher.getQueueSize() == 0) {
                                running = false;
                                PagePrefetcher.stop();
                            }
                        }
                    }
                }
            };
        }
        catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The fields are cleared before cancelling so other paths see no timer; the method returns
     * before clearQueue when no timer exists, so the queue is cleared only when there was one.
     */
    public static void stop() {
        running = false;
        paused = false;
        lastRunTime = 0L;
        lastBookPath = "";

        Thread previousWorker = worker;
        if (previousWorker != null) {
            try {
                worker = null;
                previousWorker.interrupt();
            }
            catch (Exception ignored) {
            }

            worker = null;
        }

        Timer previousTimer = timer;
        if (previousTimer == null) {
            return;
        }

        try {
            timer = null;
            previousTimer.cancel();
        }
        catch (Exception ignored) {
        }

        PagePrefetcher.clearQueue();
        running = false;
        paused = false;
        lastRunTime = 0L;
        lastBookPath = "";
    }

    /**
     * Body of the worker thread; it queues the window and schedules the timer from that thread.
     */
    private static void runPrefetch(Context context, PageInfo pageInfo, int centerPage) {
        PagePrefetcher.prefetchWith(context, pageInfo, centerPage);
    }

    public static void lock() {
    }

    public static int getQueueSize() {
        return queueSize;
    }

    /**
     * Same as stop.
     */
    public static void reset() {
        PagePrefetcher.stop();
    }

    public static void unlock() {
    }
}
