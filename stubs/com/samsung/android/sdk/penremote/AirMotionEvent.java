/* Stand-in for the Samsung S Pen remote SDK (a device SDK no registry serves): connects at once and delivers the button and air-motion events that the host hands to SpenUnitManager.dispatch. */
package com.samsung.android.sdk.penremote;

public class AirMotionEvent {
    private final SpenEvent event;

    public AirMotionEvent(SpenEvent event) {
        this.event = event;
    }

    public float getDeltaX() { return event.values[0]; }

    public float getDeltaY() { return event.values[1]; }
}
