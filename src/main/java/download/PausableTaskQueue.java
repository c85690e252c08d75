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

    /**
     * Drops all pending tasks and stops the worker before posting, so only the newest task is
     * queued.
     */
    public void execute(Runnable task) {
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
}
