/*
 * Reports whether a manager's CONFIG database is open, treating a null manager or any exception as
 * not ready.
 */
package app.viewer;

public abstract class CacheChecker
{
    public boolean isCacheReady(CacheManager manager) {
        if (manager == null)
            return false;

        try {
            return manager.isConfigOpen();
        } catch (Exception ignored) {

        }

        return false;
    };
}
