package work;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs a viewer's background jobs one after another. cancel() drops the jobs not yet done;
 * reset() does so for every runner made in this process (when the reader closes for good).
 */
public class TaskRunner {
    private static final Set<TaskRunner> runners = Collections.newSetFromMap(new WeakHashMap<TaskRunner, Boolean>());

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<Future<?>> pending = new ArrayList<>();

    public TaskRunner() {
        synchronized (runners) {
            runners.add(this);
        }
    }

    public synchronized void post(Runnable task) {
        pending.removeIf(Future::isDone);
        pending.add(executor.submit(task));
    }

    public synchronized void cancel() {
        for (Future<?> f : pending) f.cancel(true);
        pending.clear();
    }

    public static void reset() {
        synchronized (runners) {
            for (TaskRunner runner : runners) runner.cancel();
        }
    }
}
