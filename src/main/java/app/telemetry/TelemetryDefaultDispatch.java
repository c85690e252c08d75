/*
 * Casts an untyped payload to a List and hands it to a default telemetry observer's onReceived
 * callback.
 */
package app.telemetry;

import com.microsoft.identity.common.java.telemetry.observers.ITelemetryDefaultObserver;

import java.util.List;

public abstract class TelemetryDefaultDispatch {
    public static void dispatchDefault(ITelemetryDefaultObserver telemetryDefaultObserver, Object obj) {
        telemetryDefaultObserver.onReceived((List) obj);
    }
}
