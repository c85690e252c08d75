package app.viewer;

/**
 * Counts the connections the app has seen to an outside device (a USB drive, a headset); the
 * device code resets it when the adapter turns off.
 */
public class ConnectCounter {
    public static int count = 0;

    public static void set(int value) {
        count = value;
    }
}
