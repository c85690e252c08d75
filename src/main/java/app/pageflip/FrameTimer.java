package app.pageflip;

/** Pauses the animation thread between two steps of a page turn. */
public final class FrameTimer {
    private FrameTimer() { }

    public static void delay(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
