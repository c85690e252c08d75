// Stand-in for an internal class of the ad consent SDK (not on Maven Central): tells whether the
// app runs on an emulator, which the SDK treats as a test device when allowed.
package com.google.android.gms.internal.consent_sdk;

import android.os.Build;

public final class zzcq {
    private zzcq() {
    }

    public static boolean zza(boolean allowEmulator) {
        if (!allowEmulator) {
            return false;
        }
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        return fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")
                || model.contains("Emulator") || model.contains("Android SDK built for");
    }
}
