/*
 * Hands out the read or write lock of one ReentrantReadWriteLock and remembers, per thread, the
 * last lock handed out so it can be unlocked later. Callers get an unlocked lock from readLock or
 * writeLock, lock it themselves, and finish with releaseCurrent or release. Asking for a lock
 * again first unlocks the one previously handed to that thread.
 */
package app.config;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockHelper
{
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private Lock currentLock = null;
    private final ThreadLocal<Lock> threadLock = new ThreadLocal<Lock>();

    public LockHelper()
    {
    }

    /**
     * Unlocks the lock handed out last to this thread, then returns the requested lock without locking it. The
     * caller must call lock() on it.
     */
    private Lock acquire(boolean readFlag)
    {
        Lock lock = null;

        try {

            // If this thread never locked the lock it was last given, unlock throws
            // IllegalMonitorStateException, which release swallows.
            releaseCurrent();

            if ( readFlag ) {
                lock = readWriteLock.readLock();
            } else {
                lock = readWriteLock.writeLock();
            }
            if ( lock == null ) {
                return null;
            }
            currentLock = lock;
            threadLock.set(lock);

        } catch (Exception ex) {
            lock = null;
        }

        return lock;
    }

    public Lock readLock()
    {
        return acquire(true);
    }

    public void releaseCurrent()
    {
        release(threadLock.get());
    }

    public void release(Lock lock)
    {
        if ( lock == null ) {
            return;
        }

        try {
            lock.unlock();
        } catch (Exception ex) {
        }

        // Both records are cleared whichever lock was passed, so release(x) also forgets this
        // thread's current lock.
        currentLock = null;
        threadLock.remove();
    }

    public Lock writeLock()
    {
        return acquire(false);
    }
}
