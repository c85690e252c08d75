package app.viewer;

import android.content.Context;

import app.config.StorageHelper;

// Holds a message that is handed out once and then cleared.
public abstract class PendingMessageHolder extends StorageHelper {
	private static String pendingMessage = "";

	public static void setPendingMessage(String message) {
		pendingMessage = message;
	}

	/**
	 * Hands the message out once; a second call returns an empty string until a new one is set.
	 */
	public static String takePendingMessage() {
		String message = pendingMessage;
		pendingMessage = "";
		return message;
	}

	public static void initLibrary(Context context) {
		StorageHelper.ensureInitialized(context);
	}
}
