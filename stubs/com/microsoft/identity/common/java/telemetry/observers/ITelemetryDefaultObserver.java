// Stand-in for the MSAL (Microsoft identity common) telemetry observer type, which Maven Central
// does not serve: the interface only, as app/telemetry calls it.
package com.microsoft.identity.common.java.telemetry.observers;

import java.util.List;
import java.util.Map;

public interface ITelemetryDefaultObserver {
    void onReceived(List<Map<String, String>> telemetryData);
}
