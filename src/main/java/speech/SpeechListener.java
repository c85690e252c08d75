package speech;

/**
 * Events of the read-aloud engine (TtsManager) to the viewer; a listener overrides those it
 * handles.
 */
public abstract class SpeechListener {

	/** The engine is created: set the language and start reading. */
	public void onStart() {
	}

	/** The language is set; resumeAfterFocus when reading goes on after a focus loss. */
	public void onReady(boolean resumeAfterFocus) {
	}

	/** An utterance began. */
	public void onStarted() {
	}

	/** An utterance is done: its text and the length limit it was read with. */
	public void onDone(String text, int limit) {
	}

	public void onStop() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onError() {
	}

	public void onSpeakDone(String utteranceId, int delay) {
	}

	public void onSpeakError() {
	}

	public void onSpeakFinished(boolean isReplay) {
	}
}
