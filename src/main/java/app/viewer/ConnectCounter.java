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

    /** Counts a connection when the broadcast tells of an outside device coming in (a headset plugged, power or USB connected). */
    public static void handle(android.content.Context context, android.content.Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        if (android.content.Intent.ACTION_HEADSET_PLUG.equals(action) && intent.getIntExtra("state", 0) == 1
                || android.content.Intent.ACTION_POWER_CONNECTED.equals(action)
                || android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            set(count + 1);
        }
    }

    /** Registers a viewer's receiver (with the application) for the clock tick and battery changes its status line shows. */
    public static void attach(android.content.Context context, android.content.BroadcastReceiver receiver) {
        if (context == null || receiver == null) return;
        android.content.IntentFilter filter = new android.content.IntentFilter();
        filter.addAction(android.content.Intent.ACTION_TIME_TICK);
        filter.addAction(android.content.Intent.ACTION_BATTERY_CHANGED);
        context.getApplicationContext().registerReceiver(receiver, filter);
    }

    /** Unregisters a receiver attach registered; one never registered is ignored. */
    public static void detach(android.content.Context context, android.content.BroadcastReceiver receiver) {
        if (context == null || receiver == null) return;
        try {
            context.getApplicationContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException notRegistered) {
        }
    }
}
