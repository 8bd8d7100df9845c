package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's VideoController. Ads from this stand-in
 * carry images only, so there is never video content and the callbacks are only kept.
 */
public class VideoController {
    private VideoLifecycleCallbacks callbacks;

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Fixed false here; the SDK reports whether the loaded ad has video.
     */
    public boolean hasVideoContent() {
        return false;
    }

    /**
     * Video lifecycle callbacks; onVideoEnd() is the end of the video.
     */
    public static abstract class VideoLifecycleCallbacks {
        public void onVideoEnd() {
        }
    }
}
