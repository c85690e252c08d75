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
}
