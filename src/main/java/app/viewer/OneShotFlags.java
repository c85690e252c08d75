package app.viewer;

/**
 * Small one-shot state holder.
 *
 * <p>Each consume method returns false on its first call and true afterwards.</p>
 */
public final class OneShotFlags
{
    private boolean flagA = false;
    private boolean flagB = false;
    private boolean flagC = false;

    /**
     * Always returns true.
     */
    public boolean isReady()
    {
        return true;
    }

    /**
     * Consume the first check for the first signal.
     */
    public boolean consumeFlagA()
    {
        // The first call sets the flag and returns false; later calls return true. Calling
        // setFlagA beforehand makes even the first call return true.
        if (!flagA) {
            flagA = true;
            return false;
        }
        return flagA;
    }

    /**
     * Consume the first check for the second signal.
     */
    public boolean consumeFlagB()
    {
        if (!flagB) {
            flagB = true;
            return false;
        }
        return flagB;
    }

    /**
     * Always returns true.
     */
    public boolean isActive()
    {
        return true;
    }

    /**
     * Consume the first check for the third signal.
     */
    public boolean consumeFlagC()
    {
        if (!flagC) {
            flagC = true;
            return false;
        }
        return flagC;
    }

    /**
     * Reads flagA without setting it.
     */
    public boolean isFlagASet()
    {
        return flagA;
    }

    /**
     * Set the first signal.
     */
    public void setFlagA()
    {
        flagA = true;
    }

    /** A read-aloud start is waiting for its engine; cleared once the engine is ready. */
    public static boolean pending = false;

    private Runnable callback;

    /** What runs when the flags are next consumed by their owner; null detaches it. */
    public void setCallback(Runnable callback)
    {
        this.callback = callback;
    }

    public Runnable getCallback()
    {
        return callback;
    }

    /** Every flag back to its first state, as a new screen starts. */
    public void clear(android.app.Activity activity)
    {
        flagA = false;
        flagB = false;
        flagC = false;
    }
}
