// Stand-in for the Google Mobile Ads SDK, which cannot be had here: just enough for the plug-in to run.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
