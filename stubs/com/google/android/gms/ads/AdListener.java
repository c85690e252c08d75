/* Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): it never fills an ad and never grants a reward. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() { }
    public void onAdClosed() { }
    public void onAdFailedToLoad(LoadAdError error) { }
    public void onAdImpression() { }
    public void onAdLoaded() { }
    public void onAdOpened() { }
}
