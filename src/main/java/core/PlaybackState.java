package core;

/** Read-aloud state shared by the viewers. */
public final class PlaybackState {
    private PlaybackState() {
    }

    /** Reading paused for a dialog is to resume once it closes. */
    public static boolean resumePending = false;
}
