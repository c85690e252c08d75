package speech;

/** Where the shared read-aloud engine stands: none, ready, speaking, paused. */
public enum SpeechState {
	NONE,
	ENABLED,
	PLAY,
	PAUSE;

	/** The engine is up: ready, speaking or paused (TtsManager.isPlaying, the reader's isEngineReady). */
	public boolean isActive() {
		return this != NONE;
	}

	public boolean isSpeaking() {
		return this == PLAY;
	}

	public boolean isPaused() {
		return this == PAUSE;
	}
}
