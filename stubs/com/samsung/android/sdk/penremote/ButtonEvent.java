/* Stand-in for the Samsung S Pen remote SDK (a device SDK no registry serves): connects at once and delivers the button and air-motion events that the host hands to SpenUnitManager.dispatch. */
package com.samsung.android.sdk.penremote;

public class ButtonEvent {
    public static final int ACTION_DOWN = 0;
    public static final int ACTION_UP = 1;
    private final SpenEvent event;

    public ButtonEvent(SpenEvent event) {
        this.event = event;
    }

    public int getAction() { return (int) event.values[0]; }
}
