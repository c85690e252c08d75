package app.loader;

/** How the open session loads pages: fast mode and the image scale option, set as a book opens. */
public final class LoadOptions {
    public static boolean fastMode = false;
    public static int scaleOption = 0;

    private LoadOptions() {
    }
}
