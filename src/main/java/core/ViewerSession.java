package core;

import java.util.ArrayList;
import java.util.List;

/** What a viewer opened for its time on screen (resources to release); close() releases them all once. */
public class ViewerSession {
    private final List<AutoCloseable> resources = new ArrayList<>();

    public synchronized void add(AutoCloseable resource) {
        if (resource != null) resources.add(resource);
    }

    public synchronized void close() {
        for (AutoCloseable r : resources) {
            try {
                r.close();
            } catch (Exception ignored) {
            }
        }
        resources.clear();
    }
}
