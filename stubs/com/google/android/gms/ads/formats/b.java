package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoOptions;

/**
 * Stand-in for the ad network's native ad options (obfuscated name "b"), built through b.Builder.
 */
public class b {
    final VideoOptions videoOptions;

    b(VideoOptions videoOptions) {
        this.videoOptions = videoOptions;
    }

    public static class Builder {
        private VideoOptions videoOptions;

        public Builder a(VideoOptions videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }

        public b a() {
            return new b(videoOptions);
        }
    }
}
