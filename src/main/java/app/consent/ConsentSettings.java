/*
 * Holds an ad-request flag and a debug geography value, both fixed when Builder.build() runs; the
 * flag is computed there and the geography is copied from the builder.
 */
package app.consent;

import android.content.Context;

import com.google.android.gms.internal.consent_sdk.zzci;
import com.google.android.gms.internal.consent_sdk.zzcq;

import java.util.ArrayList;
import java.util.List;

public class ConsentSettings
{

    /** Builder used to create {@link ConsentSettings} objects. */
    public static class Builder
    {
        private int debugGeography = 0;
        private final List testDeviceIds = new ArrayList();
        private final Context context;
        private boolean forceDebug;

        public Builder(Context context)
        {
            // Keeps the application context, so the builder does not retain a shorter-lived
            // context such as an Activity.
            this.context = context.getApplicationContext();
        }

        static int getDebugGeography(Builder builder)
        {
            return builder.debugGeography;
        }

        public ConsentSettings build()
        {
            // True when zzcq.zza(true) is true, when testDeviceIds contains the value zzci.zza
            // returns for the context, or when forceDebug is set; evaluation stops at the first
            // true check.
            boolean canRequestAds = zzcq.zza(true) || testDeviceIds.contains(zzci.zza(context)) || forceDebug;

            return new ConsentSettings(canRequestAds, this, null);
        }

    }

    private final boolean canRequestAds;
    private final int debugGeography;

    ConsentSettings(boolean canRequestAds,
                    Builder builder,
                    Object marker
                    )
    {
        this.canRequestAds = canRequestAds;
        this.debugGeography = Builder.getDebugGeography(builder);
    }

    public int getDebugGeography()
    {
        return debugGeography;
    }

    public boolean getCanRequestAds()
    {
        return canRequestAds;
    }

}
