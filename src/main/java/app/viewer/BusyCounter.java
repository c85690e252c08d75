/*
 * Counts begin/end busy calls in one shared static counter that never drops below zero, so isIdle
 * is true only after every begin has been matched by an end.
 */
package app.viewer;

import android.app.Application;

public abstract class BusyCounter extends Application {

	private static int busyCount = 0;

	public static void beginBusy() {
		busyCount++;
	}

	public static void endBusy() {
		busyCount--;
		if (busyCount < 0) busyCount = 0;
	}

	public static boolean isIdle() {
		return busyCount == 0;
	}
}
