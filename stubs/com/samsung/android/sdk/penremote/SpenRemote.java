/* Stand-in for the Samsung S Pen remote SDK (a device SDK no registry serves): connects at once and delivers the button and air-motion events that the host hands to SpenUnitManager.dispatch. */
package com.samsung.android.sdk.penremote;

import android.content.Context;

public class SpenRemote {
    public static final int FEATURE_TYPE_BUTTON = 0;
    public static final int FEATURE_TYPE_AIR_MOTION = 1;

    public interface ConnectionResultCallback {
        void onSuccess(SpenUnitManager manager);
        void onFailure(int errorCode);
    }

    public interface ConnectionStateChangeListener {
        void onChange(int state);
    }

    private static final SpenRemote instance = new SpenRemote();
    private SpenUnitManager manager;
    private ConnectionStateChangeListener stateListener;

    public static SpenRemote getInstance() {
        return instance;
    }

    public boolean isFeatureEnabled(int type) {
        return type == FEATURE_TYPE_BUTTON || type == FEATURE_TYPE_AIR_MOTION;
    }

    public synchronized boolean isConnected() {
        return manager != null;
    }

    public void setConnectionStateChangeListener(ConnectionStateChangeListener listener) {
        stateListener = listener;
    }

    public void connect(Context context, ConnectionResultCallback callback) {
        SpenUnitManager connected;
        synchronized (this) {
            if (manager == null) manager = new SpenUnitManager();
            connected = manager;
        }
        callback.onSuccess(connected);
    }

    /** Disconnecting reports state -1 to the state listener. */
    public void disconnect(Context context) {
        synchronized (this) {
            manager = null;
        }
        if (stateListener != null) stateListener.onChange(-1);
    }

    /** The connected unit manager, where the pen's events are dispatched; null when not connected. */
    public synchronized SpenUnitManager getUnitManager() {
        return manager;
    }
}
