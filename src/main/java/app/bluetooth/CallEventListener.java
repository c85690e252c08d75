package app.bluetooth;

/**
 * Callback receiving either a failure reason or a JSON response string, and the phone's call
 * events (ringing, back to idle) that CallStateMonitor reports.
 */
public abstract class CallEventListener {
	public void onFailure(String reason) { }

	public void onSuccess(String responseJson) { }

	public void onCallRinging(String number) { }

	public void onCallIdle(String number) { }
}
