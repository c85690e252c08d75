/* Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): it never fills an ad and never grants a reward. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** The stand-in's only answer: no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    static LoadAdError noFill() {
        return new LoadAdError(ERROR_CODE_NO_FILL, "No fill.", "stand-in");
    }
}
