package types;

/** One image open request waiting for the image viewer: the path, page and offset to show. */
public final class PendingOpen {
    public static String path = "";
    public static int page = 0;
    public static int offset = 0;

    private PendingOpen() {
    }

    public static void clear() {
        path = "";
        page = 0;
        offset = 0;
    }
}
