package speech;

/** Where the shared read-aloud engine stands: none, ready, speaking, paused. */
public enum SpeechState {
	NONE,
	ENABLED,
	PLAY,
	PAUSE;

	/** Speaking now. */
	public boolean isActive() {
		return this == PLAY;
	}

	public boolean isSpeaking() {
		return this == PLAY;
	}

	public boolean isPaused() {
		return this == PAUSE;
	}
}
