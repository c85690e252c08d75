package app.text;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A map of cache entries by key, shared between the list's worker and the UI thread. A caller
 * takes the lock with lock(), works on the map and hands the lock back with unlock().
 */
public class LockedCache {
    private final Map<String, BaseCache> entries = new HashMap<>();
    private final ReentrantLock mutex = new ReentrantLock();

    /** Takes the cache's lock and returns it, held. */
    public Lock lock() {
        mutex.lock();
        return mutex;
    }

    /** Releases a lock taken with lock(); null is ignored. */
    public void unlock(Lock lock) {
        if (lock != null) lock.unlock();
    }

    /** Stores the entry under key; false for an empty key or a null entry. */
    public boolean put(String key, BaseCache entry) {
        if (key == null || key.isEmpty() || entry == null) return false;
        synchronized (entries) {
            entries.put(key, entry);
        }
        return true;
    }

    public BaseCache get(String key) {
        if (key == null) return null;
        synchronized (entries) {
            return entries.get(key);
        }
    }

    public void remove(String key) {
        if (key == null) return;
        synchronized (entries) {
            entries.remove(key);
        }
    }

    public void clear() {
        synchronized (entries) {
            entries.clear();
        }
    }
}
