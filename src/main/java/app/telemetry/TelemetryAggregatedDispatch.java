/*
 * Casts an untyped payload to a Map and passes it to an aggregated telemetry observer's
 * onReceived; a non-Map payload throws ClassCastException.
 */
package app.telemetry;

import com.microsoft.identity.common.java.telemetry.observers.ITelemetryAggregatedObserver;

import java.util.Map;

public abstract class TelemetryAggregatedDispatch {
    public static void dispatchAggregated(ITelemetryAggregatedObserver telemetryAggregatedObserver, Object obj) {
        telemetryAggregatedObserver.onReceived((Map) obj);
    }
}
