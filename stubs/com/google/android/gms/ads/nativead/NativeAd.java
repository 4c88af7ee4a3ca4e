// Stand-in for the Google Mobile Ads SDK, which cannot be had here: just enough for the plug-in to run.
// A NativeAdView that shows the ad records an impression and passes clicks on to the AdListener;
// a destroyed ad reports nothing more.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;

/**
 * Built directly with its assets and listener here, unlike the SDK's abstract NativeAd that only
 * an AdLoader supplies; each impression sends the same fixed AdValue to the paid listener where
 * the SDK reports actual earnings, and destroy() merely drops both listeners.
 */
public class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    public static class Image {
        private final Drawable drawable;

        public Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }

    private final String headline;
    private final String body;
    private final String callToAction;
    private final Image icon;
    private final MediaContent mediaContent;
    private final String advertiser;
    private final Double starRating;
    private AdListener listener;
    private OnPaidEventListener paidListener;

    public NativeAd(String headline, String body, String callToAction, Image icon, MediaContent mediaContent,
                    String advertiser, Double starRating, AdListener listener) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.icon = icon;
        this.mediaContent = mediaContent;
        this.advertiser = advertiser;
        this.starRating = starRating;
        this.listener = listener;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public Image getIcon() {
        return icon;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public Double getStarRating() {
        return starRating;
    }

    public void setOnPaidEventListener(OnPaidEventListener paidListener) {
        this.paidListener = paidListener;
    }

    public void destroy() {
        listener = null;
        paidListener = null;
    }

    void recordImpression() {
        if (listener != null) listener.onAdImpression();
        if (paidListener != null) paidListener.onPaidEvent(new AdValue(1, "USD", 1000));
    }

    void recordClick() {
        if (listener != null) listener.onAdClicked();
    }
}
