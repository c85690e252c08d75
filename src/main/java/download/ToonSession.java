package download;

/**
 * Whether the image viewer is in a webtoon session: the pages of the open book shown as one
 * vertical list. The viewer sets it when it opens a book that way and resets it when it falls
 * back to single pages.
 */
public final class ToonSession {
    public static boolean active = false;

    private ToonSession() {
    }

    public static void reset() {
        active = false;
    }
}
