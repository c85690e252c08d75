/*
 * Runs Runnables one at a time and in order on a background thread created on demand. post and
 * postFirst add a task under a lock and call kick, which starts a fresh worker thread when none is
 * working. The worker's workLoop polls and runs tasks until the queue drains or the worker field
 * stops pointing at it. stopWorker and reset detach the worker by nulling that field and
 * interrupting the thread, and the loop checks the field before each task.
 */
package download;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import app.config.LockHelper;

public class SerialTaskQueue {

    /**
     * Guards tasks; every access, reads included, takes the write lock.
     */
    private final LockHelper lock = new LockHelper();

    private final List<Runnable> tasks = new ArrayList<>();

    protected Thread worker = null;

    protected boolean running = false;

    protected boolean keepAlive = false;

    protected long runStart = 0;

    public int priority = 0;

    /**
     * Run by workLoop after each pass that began with tasks, whether or not a task failed.
     */
    protected Runnable errorTask = null;

    public SerialTaskQueue() {
        attachHandler(null);
    }

    public SerialTaskQueue(boolean keepAlive) {
        setKeepAlive(keepAlive);
        attachHandler(null);
    }

    public void attachHandler(Runnable h) {
    }

    private void workLoop(){
        // An empty queue at the start ends the pass unless keepAlive is set and a task is still
        // marked running.
        boolean wasEmpty = isQueueEmpty();
        if(wasEmpty && (!keepAlive || !running)){
            //nothing to do
            try{
                reset();
            }
            catch(Exception ex){}
            return;
        }
        try{
            running = true;
            // The identity check makes a worker that stopWorker or startThread has replaced stop
            // after its current task.
            while (!wasEmpty && isWorking() && worker == Thread.currentThread()) {
                Runnable r = null;
                try{
                    r = poll();
                    if(r == null) break;
                    // Exceptions from the task are swallowed, so one failing task does not end the
                    // pass.
                    r.run();
                }
                catch(Exception rex){}
                finally{
                    // Cleared after every task; with keepAlive set, isWorking then returns false
                    // and the loop ends after one task.
                    running = false;
                }
            }
        }
        catch(Exception ec){}
        finally{
            try{
                if(!wasEmpty && errorTask != null){
                    try{errorTask.run();}catch(Exception ex){}
                }
                boolean again = false;
                Lock wl = lock.writeLock();
                try{
                    // Only the current worker detaches itself; if tasks arrived after the loop
                    // ended, again is set so that a new worker is started.
                    if(worker == Thread.currentThread() && (tasks.isEmpty() || !keepAlive)){
                        again = !tasks.isEmpty();
                        stopWorker();
                    }
                } finally {
                    lock.release(wl);
                }
                if(again){
                    // Restarting outside the locked block lets kick take the lock itself.
                    kick();
                }
            }
            catch(Exception ex){}
        }
    }

    public void enqueue(Runnable task) {
        Lock wl = lock.writeLock();
        try {
            tasks.add(task);
        } finally {
            lock.release(wl);
        }
    }

    public void reset() {
        clearQueue();
        stopWorker();
    }

    public void clearQueue(){
        Lock wl = lock.writeLock();
        try{
            tasks.clear();
        } finally {
            lock.release(wl);
        }
    }

    public void startThread(boolean force) {
        try{
            if(force){
                // A forced start detaches any current worker, so a new thread is always created.
                stopWorker();
                worker = null;
                running = false;
            }
            else{
                if (isQueueEmpty()){
                    if(!keepAlive || !running){
                        stopWorker();
                        worker = null;
                        return;
                    }
                }
                else if(!isWorking()){
                    // A worker that is no longer working is discarded so a new thread replaces it.
                    stopWorker();
                    worker = null;
                }
            }
            if(worker == null){
                final SerialTaskQueue queue = this;
                // The thread is only created here; kick starts it.
                worker = new Thread(() -> {
                    queue.workLoop();
                });
            }
        }
        catch(Exception ec){}
    }

    public long getRunStart() {
        return runStart;
    }

    public boolean isWorking() {
        if (worker == null) {
            running = false;
            return false;
        }
        try {
            // An interrupted worker has been stopped, so it is forgotten.
            if(worker.isInterrupted()){
                running = false;
                worker = null;
                return false;
            }
            else if (worker.isAlive()) {
                // An alive worker counts as working unless keepAlive is set, in which case the
                // running flag decides.
                return !keepAlive || running;
            }
        } catch (Exception ex) {
            running = false;
            worker = null;
        }
        return false;
    }

    public boolean isQueueEmpty() {
        Lock wl = lock.writeLock();
        try {
            return tasks.isEmpty();
        } catch (Exception ex) {
            return true;
        } finally {
            lock.release(wl);
        }
    }

    public void setKeepAlive(boolean f) {
        keepAlive = f;
    }

    /*
        Ensure there is always one active worker
        thread if there are tasks to be performed
    */
    public void kick() {
        try {
            if (isQueueEmpty()) {
                //nothing to do
                return;
            }
            startThread(false);
            // A freshly created thread is neither alive nor working, so it gets started; a thread
            // that is already working is left alone.
            if(worker != null && !isWorking()){
                worker.start();
            }
        }
        catch (Exception ex) {}
    }

    public void post(Runnable task) {
        enqueue(task);
        kick();
    }

    /** Like post, but the task goes to the front of the queue (ReaderSession.postFirst). */
    public void postFirst(Runnable task) {
        Lock wl = lock.writeLock();
        try {
            tasks.add(0, task);
        } finally {
            lock.release(wl);
        }
        kick();
    }

    public void stopWorker() {
        Thread current = worker;
        if (current == null) {
            runStart = 0;
            return;
        }
        try {
            running = false;
            worker = null;
            runStart = 0;
            // worker is nulled first so the identity check in workLoop fails; the interrupt wakes
            // a task blocked in sleep or wait.
            current.interrupt();
            current.notify();
        } catch (Exception ex) {
        }
    }

    /**
     * Removes and returns the head task, or null when empty; tasks run in insertion order except
     * those added by postFirst.
     */
    public Runnable poll() {
        Lock wl = lock.writeLock();
        try {
            if (!tasks.isEmpty()) {
                Runnable task = tasks.get(0);
                tasks.remove(0);
                return task;
            }
        } catch (Exception ex) {
        } finally {
            lock.release(wl);
        }
        return null;
    }

}
