package app.cachesize;

/** Holds a dirty flag for stored size numbers. */
public abstract class SizeCacheFlag {
	/**
	 * Static, so one flag is shared for the life of the process.
	 */
	private static boolean dirty = false;

	public static void markDirty() { dirty = true; }
}
