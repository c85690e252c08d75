/* Stand-in for the Samsung S Pen remote SDK (a device SDK no registry serves): connects at once and delivers the button and air-motion events that the host hands to SpenUnitManager.dispatch. */
package com.samsung.android.sdk.penremote;

public class SpenEvent {
    final float[] values;

    public SpenEvent(float... values) {
        this.values = values.clone();
    }
}
