/* Stand-in for the Samsung S Pen remote SDK (a device SDK no registry serves): connects at once and delivers the button and air-motion events that the host hands to SpenUnitManager.dispatch. */
package com.samsung.android.sdk.penremote;

import java.util.HashMap;
import java.util.Map;

public class SpenUnitManager {
    private final SpenUnit[] units = { new SpenUnit(SpenUnit.TYPE_BUTTON), new SpenUnit(SpenUnit.TYPE_AIR_MOTION) };
    private final Map<SpenUnit, SpenEventListener> listeners = new HashMap<>();

    public SpenUnit getUnit(int type) {
        return type >= 0 && type < units.length ? units[type] : null;
    }

    public synchronized void registerSpenEventListener(SpenEventListener listener, SpenUnit unit) {
        listeners.put(unit, listener);
    }

    public synchronized void unregisterSpenEventListener(SpenUnit unit) {
        listeners.remove(unit);
    }

    /** The pen's side: hands an event of the given unit to its registered listener. */
    public void dispatch(int type, SpenEvent event) {
        SpenEventListener listener;
        synchronized (this) {
            listener = listeners.get(getUnit(type));
        }
        if (listener != null) listener.onEvent(event);
    }
}
