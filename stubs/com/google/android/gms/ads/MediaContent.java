// Stand-in for the Google Mobile Ads SDK, which cannot be had here: just enough for the plug-in to run.
package com.google.android.gms.ads;

public class MediaContent {
    private final boolean hasVideo;

    /**
     * The video flag is fixed here; the SDK's MediaContent is an interface.
     */
    public MediaContent(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public boolean hasVideoContent() {
        return hasVideo;
    }
}
