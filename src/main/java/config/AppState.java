package config;

/** State shared across the screens of one run. */
public final class AppState {
    private AppState() {
    }

    /** The key of the item chosen last in a playback list; "" while none is chosen. */
    public static String selectedKey = "";
}
