// Stand-in for the Google Mobile Ads SDK, which cannot be had here: just enough for the plug-in to run.
package com.google.android.gms.ads;

public class VideoOptions {
    public static class Builder {
        /**
         * Drops the flag, which the SDK keeps.
         */
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
