package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.i;

/**
 * Stand-in for the ad network's native ad options (obfuscated name "b"), built through b.Builder.
 */
public class b {
    final i videoOptions;

    b(i videoOptions) {
        this.videoOptions = videoOptions;
    }

    public static class Builder {
        private i videoOptions;

        public Builder a(i videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }

        public b a() {
            return new b(videoOptions);
        }
    }
}
