package app.bluetooth;

/**
 * Callback receiving either a failure reason or a JSON response string.
 */
public abstract class CallEventListener {
	public abstract void onFailure(String reason);

	public abstract void onSuccess(String responseJson);
}
