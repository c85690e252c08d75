package app.config;

/**
 * Static helpers shared by the whole app.
 */
public class AppUtils {
    private AppUtils() {
    }

    // ---- settings core ----


    // ---- main screen and file browser ----


    // ---- text reader ----


    // ---- books ----


    // ---- image viewer ----


    // ---- archives ----


    // ---- dialogs ----


    // ---- settings screens ----


    // ---- network ----


    // ---- read-aloud and devices ----


    // ---- ads and gate ----
}
