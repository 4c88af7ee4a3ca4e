// Stand-in for the Google Mobile Ads SDK, which cannot be had here: just enough for the plug-in to run.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdClicked() {
    }

    public void onAdImpression() {
    }
}
