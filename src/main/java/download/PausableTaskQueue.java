/*
 * Runs only the newest task. execute bumps a generation counter, drops every queued task and stops
 * the worker before posting, so a running task can pass its saved generation to isCurrent to learn
 * it was superseded. touch stamps the time that getRunStart returns in place of the base class's
 * runStart.
 */
package download;

public class PausableTaskQueue extends SerialTaskQueue {

    protected Thread worker2 = null;
    protected boolean paused = false;
    protected long lastTime = 0;

    public int priority2 = 0;

    @Override
    public long getRunStart() {
        return lastTime;
    }

    public void execute(Runnable task) {
        generation++;
        clearTasks();
        post(task);
    }

    public boolean isReady() {
        return true;
    }

    public boolean isReadyAt(long time) {
        return isReady();
    }

    public void touch() {
        lastTime = System.currentTimeMillis();
    }

    public void clearTasks() {
        reset();
    }

    /** Counts the tasks execute has queued; a task compares it to learn whether a newer one came. */
    private volatile long generation = 0;

    public long getGeneration() {
        return generation;
    }

    public boolean isCurrent(long value) {
        return value == generation;
    }

    public void clear() {
        clearTasks();
    }

    public void cancelAll() {
        clearTasks();
    }
}
