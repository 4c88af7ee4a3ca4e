// Stand-in for the Google Mobile Ads SDK, which cannot be had here: just enough for the plug-in to run.
// loadAd() answers on the main looper: an id shaped like an AdMob unit id gets an ad whose
// headline names it; any other id fails with code 1.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import java.util.regex.Pattern;

public class AdLoader {
    private static final Pattern AD_UNIT_ID = Pattern.compile("ca-app-pub-\\d+/\\d+");

    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener onLoaded;
    private final AdListener listener;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        onLoaded = builder.onLoaded;
        listener = builder.listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!AD_UNIT_ID.matcher(adUnitId).matches()) {
                listener.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit id"));
                return;
            }
            // Every loaded ad gets the same body, icon, advertiser and 4.5 rating, whereas the SDK
            // returns what was served.
            onLoaded.onNativeAdLoaded(new NativeAd("Ad of " + adUnitId, "An ad from " + adUnitId, "Install",
                    new NativeAd.Image(new ColorDrawable(Color.BLUE)), new MediaContent(false), "Advertiser", 4.5,
                    listener));
        });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener onLoaded;
        private AdListener listener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener onLoaded) {
            this.onLoaded = onLoaded;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The options are dropped, whereas the SDK applies them to the ad.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
