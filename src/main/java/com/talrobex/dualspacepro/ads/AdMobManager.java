/*
 * Loads and shows AdMob interstitial and native ads for one ad unit and scene, choosing the path
 * by the adType given to the constructor. Each format keeps at most one preloaded entry (insertAd,
 * nativeAd), and that entry expires 55 minutes after loading. A show uses the entry while it is
 * still valid; otherwise, unless preloadOnly is set, it starts a fresh load that shows or renders
 * the ad as soon as it arrives. After a cached ad is shown, a new preload starts at once so the
 * next request can be served from cache. A shown native ad moves to previousNativeAd when its
 * replacement arrives and is destroyed on the following show, so a view still on screen is not
 * torn down early.
 */
package com.talrobex.dualspacepro.ads;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.talrobex.dualspacepro.R;
import com.talrobex.framework.utils.ContextUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.boost.Logger;
import app.boost.StatisticsManager;

/**
 * Admob 广告管理器
 */
public class AdMobManager extends AdProvider {
    /**
     * Set when an interstitial preload starts and cleared in either load callback, so repeated
     * loadAd calls while a request is in flight start no second request.
     */
    private boolean insertLoading = false;
    /**
     * Cached interstitial; it is set to null as soon as it is shown, so each cached ad is shown
     * from here at most once.
     */
    private InterstitialAdEntry insertAd;

    /**
     * Native counterpart of insertLoading: set inside preload's synchronized block and cleared by
     * the load callbacks.
     */
    private boolean nativeLoading = false;
    /**
     * Current native entry; after it is shown it stays here, with shown set, until a newer ad
     * replaces it or destroy runs.
     */
    private NativeAdEntry nativeAd;
    /**
     * Shown native entry that a newer preload replaced; it is kept so its view can stay on screen,
     * then destroyed by releasePreviousNative.
     */
    private NativeAdEntry previousNativeAd;

    public AdMobManager(AdConfig.AdType type, String unitId, String scene) {
        super(type, unitId, scene, 2);
    }

    /**
     * 展示全屏广告
     *
     * @param preloadOnly 是否只使用预加载的广告
     */
    @Override
    public boolean showFullScreen(Context context, boolean preloadOnly) {
        boolean ret = false;
        // Only INSERT managers handle full-screen requests; for any other type this returns false
        // without loading anything.
        if (adType == AdConfig.AdType.INSERT) {
            // Tries the cache first. On a miss with preloadOnly false, this call has also already
            // started a background preload.
            boolean preloadedAdmob = showPreloadedInterstitial(context, preloadOnly);
            if (!preloadedAdmob) {
                if (preloadOnly) {
                    // With preloadOnly set, a cache miss ends here with false and no live load.
                    return ret;
                }
                StatisticsManager.getInstance().sendStatistic("ad_result", buildCacheKey("admob_insert_loading"), unitId, false);

                // Live path: a one-off interstitial, separate from the cached one, that is shown
                // from its own onAdLoaded and never stored.
                final InterstitialAd interstitialAd = new InterstitialAd(context);
                interstitialAd.setAdUnitId(unitId);

                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Shown as soon as it loads, so the ad may appear some time after
                        // showFullScreen has already returned.
                        interstitialAd.show();
                        // 记录广告展示
                        AdHelper.recordInsertShown(scene);
                        StatisticsManager.getInstance().sendStatistic("ad_result", buildCacheKey("admob_insert_show"), unitId, false);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // On failure the error code is sent in place of the unit id.
                        StatisticsManager.getInstance().sendStatistic("ad_result", buildCacheKey("admob_insert_failed"), String.valueOf(errorCode), false);
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdLeftApplication() {
                        // Leaving the app from an interstitial is what gets counted as a click
                        // here.
                        StatisticsManager.getInstance().sendStatistic("ad_result", buildCacheKey("admob_insert_click"), unitId, false);
                    }

                    @Override
                    public void onAdClosed() {
                    }
                });

                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            } else {
                // 记录广告展示
                AdHelper.recordInsertShown(scene);
            }
            // True means an ad was shown from cache or a live load was started; a live load that
            // later fails does not change this result.
            ret = true;
        }
        return ret;
    }

    /**
     * 预加载插屏广告
     *
     * @param context 用于获取 Application
     */
    @Override
    public synchronized void loadAd(Context context, final boolean fallbackToFb) {
        // Preloads only for INSERT managers, only when no request is in flight, and only when the
        // cached ad is missing or past 55 minutes; in every other case the call does nothing. The
        // method is synchronized so two callers cannot both pass the insertLoading check.
        if (adType == AdConfig.AdType.INSERT) {
            if (!insertLoading) {
                if (insertAd == null || !insertAd.isValid()) {
                    insertLoading = true;

                    StatisticsManager.getInstance().sendStatistic("ad_preload_result", buildCacheKey("admob_insert_loading"), unitId, false);
                    Logger.log("AdMgr", buildCacheKey("admob_insert_loading"));

                    final InterstitialAd interstitialAd = new InterstitialAd(context);
                    interstitialAd.setAdUnitId(unitId);

                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            // The wrapper records the load time, and isValid measures the
                            // 55-minute lifetime from it.
                            insertAd = new InterstitialAdEntry(interstitialAd);
                            insertLoading = false;

                            Logger.log("AdMgr", buildCacheKey("admob_insert_done"));
                            StatisticsManager.getInstance().sendStatistic("ad_preload_result", buildCacheKey("admob_insert_done"), unitId, false);
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            // Cleared before the fallback so a later loadAd can retry AdMob.
                            insertLoading = false;
                            StatisticsManager.getInstance().sendStatistic("ad_preload_result", buildCacheKey("admob_insert_failed"), String.valueOf(errorCode), false);
                            Logger.log("AdMgr", buildCacheKey("admob_insert_failed") + " Error code:" + errorCode + " Id=" + unitId);

                            // The Facebook fallback runs only when the caller asks for it and a
                            // Facebook unit is mapped to the scene. A null unit means nothing is
                            // loaded.
                            if (fallbackToFb) {
                                String fbPosId = AdHelper.getFacebookUnitId(scene);
                                if (fbPosId != null) {
                                    FbAdClient.getInstance().preloadInterstitial(fbPosId, scene, null);
                                }
                            }
                        }

                        @Override
                        public void onAdOpened() {
                        }

                        @Override
                        public void onAdLeftApplication() {
                            Logger.log("AdMgr", buildCacheKey("admob_insert_click"));
                            StatisticsManager.getInstance().sendStatistic("ad_result", buildCacheKey("admob_insert_click"), unitId, false);
                        }

                        @Override
                        public void onAdClosed() {
                        }
                    });

                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adRequest);
                }
            }
        }
    }

    /**
     * 插屏广告是否已加载
     *
     * @return true 广告已预加载
     */
    @Override
    public boolean isLoaded() {
        // Reports only on the interstitial cache; a cached native ad is not considered.
        return insertAd != null && insertAd.isValid();
    }

    /**
     * Shows the cached interstitial if it is still valid and returns true. Otherwise it returns
     * false and, unless preloadOnly is set, starts a preload with the Facebook fallback enabled.
     */
    public boolean showPreloadedInterstitial(Context context, boolean preloadOnly) {
        boolean ret = true;
        if (insertAd != null && insertAd.isValid()) {
            InterstitialAd interstitialAd = insertAd.getAd();
            interstitialAd.show();

            // Cleared before loadAd runs, because loadAd skips the request while a still-valid
            // insertAd is present.
            insertAd = null;

            // 展示了后再次预加载
            loadAd(ContextUtils.getContext(), true);
            Logger.log("AdMgr", buildCacheKey("admob_insert_show"));
            StatisticsManager.getInstance().sendStatistic("ad_result", buildCacheKey("admob_insert_show"), unitId, false);
        } else {
            ret = false;
            if (!preloadOnly) {
                loadAd(ContextUtils.getContext(), true);
            }
        }
        return ret;
    }

    @Override
    public void destroy() {
        // Destroys the native ad only once it has been shown; an unshown preloaded ad is kept for
        // a later showInView. previousNativeAd and the interstitial cache are left as they are.
        Logger.log("AdMgr", "NativeAd =" + nativeAd);
        if (nativeAd != null && nativeAd.shown) {
            Logger.log("AdMgr", "NativeAd is Shown=true");
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    /**
     * 将广告展示在一个容器
     *
     * @param context     context
     * @param container   容器
     * @param preloadOnly 是否只使用预加载的广告。false 将实时加载
     * @return 是否已经成功展示了广告
     */
    @Override
    public boolean showInView(Context context, View container, boolean preloadOnly, AdMgr.ShowCallback showCallback) {
        boolean ret = false;
        // Only NATIVE managers render into a container; other types return false and do not call
        // showCallback.
        if (adType == AdConfig.AdType.NATIVE) {
            // On a miss with preloadOnly false, showPreloadedNative has already started a
            // background preload as well.
            boolean preloadedAdmob = showPreloadedNative(context, container, preloadOnly);
            if (!preloadedAdmob) {
                if (preloadOnly) {
                    if (showCallback != null) {
                        // With preloadOnly set, a miss is reported through the callback as well as
                        // through the false result.
                        showCallback.onFailed();
                    }
                    return ret;
                }
                StatisticsManager.getInstance().sendStatistic("ad_result", buildCacheKey("admob_native_loading"), unitId, false);
                // Live load requesting both native formats; the result is rendered straight into
                // the container and is not cached.
                loadNative(context, true, true, new AdLoadListener() {
                    @Override
                    public void onAdLoaded(NativeAd ad, boolean isAppInstall) {
                        // isAppInstall tells which of the two renderers matches the concrete ad
                        // class delivered by loadNative.
                        if (isAppInstall) {
                            renderInstallAd((NativeAppInstallAd) ad, context, container);
                        } else {
                            renderContentAd((NativeContentAd) ad, context, container);
                        }
                        // 记录广告展示
                        AdHelper.recordInsertShown(scene);
                        if (showCallback != null) {
                            showCallback.onSuccess();
                        }
                        StatisticsManager.getInstance().sendStatistic("ad_result", buildCacheKey("admob_native_show"), unitId, false);
                    }

                    @Override
                    public void onAdFailed(int errorCode) {
                        StatisticsManager.getInstance().sendStatistic("ad_result", buildCacheKey("admob_native_failed"), String.valueOf(errorCode), false);
                        if (showCallback != null) {
                            showCallback.onFailed();
                        }
                    }
                });
            } else {
                // 记录广告展示
                AdHelper.recordInsertShown(scene);
                if (showCallback != null) {
                    showCallback.onSuccess();
                }
            }
            // True once a cached ad was rendered or a live load started; the final outcome of a
            // live load arrives only through showCallback.
            ret = true;
        }
        return ret;
    }

    /**
     * Renders the cached native ad if it is valid, marks it shown, frees any older shown ad, then
     * starts a replacement preload. On a miss it returns false and preloads only when preloadOnly
     * is false.
     */
    public boolean showPreloadedNative(Context context, View container, boolean preloadOnly) {
        boolean ret;
        if (nativeAd == null || !nativeAd.isValid()) {
            ret = false;
            if (!preloadOnly) {
                preload(ContextUtils.getContext(), true);
            }
        } else {
            ret = true;
            if (nativeAd.isAppInstall()) {
                renderInstallAd((NativeAppInstallAd) nativeAd.getAd(), context, container);
            } else {
                renderContentAd((NativeContentAd) nativeAd.getAd(), context, container);
            }

            // Marking it shown lets the following preload replace it, because preload refuses to
            // reload while an unshown valid ad is cached.
            nativeAd.shown = true;
            // The older shown ad is off screen now that this container holds the new view, so it
            // can be destroyed.
            releasePreviousNative();
            // 展示后再次预加载
            preload(ContextUtils.getContext(), true);
            StatisticsManager.getInstance().sendStatistic("ad_result", buildCacheKey("admob_native_show"), unitId, false);
        }
        return ret;
    }

    @Override
    public void preload(Context context, boolean preloadImmdiate) {
        // Only the decision and the nativeLoading flag are guarded; the network request below runs
        // outside the lock. A load starts only when the manager is NATIVE, no load is in flight,
        // and the cached ad is missing, expired or already shown.
        synchronized (this) {
            if (adType == AdConfig.AdType.NATIVE) {
                if (!nativeLoading) {
                    if (nativeAd == null || !nativeAd.isValid() || nativeAd.shown) {
                        nativeLoading = true;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        }

        StatisticsManager.getInstance().sendStatistic("ad_preload_result", buildCacheKey("admob_native_loading"), unitId, false);
        loadNative(context, true, true, new AdLoadListener() {
            @Override
            public void onAdLoaded(NativeAd ad, boolean isAppInstall) {
                Logger.log("AdMgr", buildCacheKey("admob_native_done"));
                if (nativeAd == null) {
                    nativeAd = new NativeAdEntry(ad, isAppInstall);
                } else {
                    // A shown entry is not destroyed here, because it may still be on screen. It
                    // is released by releasePreviousNative after the next show.
                    if (nativeAd.shown) {
                        previousNativeAd = nativeAd;
                    } else {
                        // An unshown entry being replaced is destroyed right away, since no view
                        // uses it.
                        nativeAd.destroy();
                    }
                    nativeAd = new NativeAdEntry(ad, isAppInstall);
                }
                nativeLoading = false;
                StatisticsManager.getInstance().sendStatistic("ad_preload_result", buildCacheKey("admob_native_done"), unitId, false);
            }

            @Override
            public void onAdFailed(int errorCode) {
                // Cleared on failure too, so the next preload call can start a new request.
                nativeLoading = false;
                Logger.log("AdMgr", buildCacheKey("admob_native_done") + " errorCode:" + errorCode);
                StatisticsManager.getInstance().sendStatistic("ad_preload_result", buildCacheKey("admob_native_failed"), String.valueOf(errorCode), false);
            }
        });
    }

    /**
     * Destroys at most one older shown native ad; it is called after a new ad has been rendered in
     * its place.
     */
    public void releasePreviousNative() {
        if (previousNativeAd != null) {
            previousNativeAd.destroy();
            previousNativeAd = null;
        }
    }

    /**
     * 从 Admob 加载原生广告
     *
     * @param context    context
     * @param needApp    是否加载应用安装广告
     * @param needContent 是否加载内容广告
     * @param listener   监听
     */
    public void loadNative(Context context, boolean needApp, boolean needContent, final AdLoadListener listener) {
        // With neither format requested, no loader is built and the listener is never called.
        if (!needApp && !needContent) {
            return;
        }

        // The loader is bound to this manager's unitId. Each requested format gets its own
        // listener, and either format forwards to listener.onAdLoaded with the matching
        // isAppInstall flag.
        AdLoader.Builder builder = new AdLoader.Builder(context, unitId);
        if (needApp) {
            builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                @Override
                public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                    listener.onAdLoaded(ad, true);
                }
            });
        }

        if (needContent) {
            builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public void onContentAdLoaded(NativeContentAd ad) {
                    listener.onAdLoaded(ad, false);
                }
            });
        }

        // Video creatives in native ads start muted.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A load failure reaches the listener only through this AdListener, carrying the
                // SDK error code.
                listener.onAdFailed(errorCode);
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                // A click is announced app-wide with this broadcast action before it is counted.
                Intent intent = new Intent("com.google.native.ad.click");
                ContextUtils.getContext().sendBroadcast(intent);
                StatisticsManager.getInstance().sendStatistic("ad_result", buildCacheKey("admob_native_click"), unitId, false);
            }
        }).build();
        AdRequest adRequest = new AdRequest.Builder().build();
        adLoader.loadAd(adRequest);
    }

    /**
     * 将内容广告渲染到容器中
     */
    private void renderContentAd(NativeContentAd ad, Context context, View container) {
        // Builds a content-ad view from the admob_ad_content layout and fills in headline, body,
        // call to action, logo and first image. It then replaces everything in the container,
        // which must be a ViewGroup.
        NativeContentAdView adView = (NativeContentAdView) LayoutInflater.from(context)
                .inflate(R.layout.admob_ad_content, null);

        // Each asset view is registered with the ad view so the SDK treats it as part of the ad.
        adView.setImageView(adView.findViewById(R.id.ad_image));
        adView.setLogoView(adView.findViewById(R.id.ad_app_icon));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));

        ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
        ((TextView) adView.getBodyView()).setText(ad.getBody());
        ((Button) adView.getCallToActionView()).setText(ad.getCallToAction());

        if (ad.getLogo() != null) {
            ((ImageView) adView.getLogoView()).setImageDrawable(ad.getLogo().getDrawable());
        } else {
            // Without a logo the icon slot is hidden rather than left empty.
            adView.getLogoView().setVisibility(View.GONE);
        }

        List<NativeAd.Image> images = ad.getImages();
        // Only the first image is shown; with no images, the image view keeps whatever the layout
        // gives it.
        if (images.size() > 0) {
            ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
        }

        // 将广告对象关联到视图
        adView.setNativeAd(ad);

        ((ViewGroup) container).removeAllViews();
        ((ViewGroup) container).addView(adView);
    }

    /**
     * 将应用安装广告渲染到容器中
     */
    private void renderInstallAd(NativeAppInstallAd ad, Context context, View container) {
        // Builds an app-install view from admob_ad_app_install; unlike the content renderer, it
        // can show video through a MediaView.
        NativeAppInstallAdView adView = (NativeAppInstallAdView) LayoutInflater.from(context)
                .inflate(R.layout.admob_ad_app_install, null);

        // The controller's hasVideoContent result below decides whether the MediaView or the image
        // view is shown.
        VideoController vc = ad.getVideoController();
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        adView.setImageView(adView.findViewById(R.id.ad_image));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));

        ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
        ((TextView) adView.getBodyView()).setText(ad.getBody());
        ((Button) adView.getCallToActionView()).setText(ad.getCallToAction());
        ((ImageView) adView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());

        MediaView mediaView = adView.findViewById(R.id.ad_media);
        ImageView mainImageView = adView.findViewById(R.id.ad_image);

        // 有视频内容时使用 MediaView，否则显示图片
        if (vc.hasVideoContent()) {
            // Exactly one of the two media slots stays visible; the other is set to GONE.
            adView.setMediaView(mediaView);
            mainImageView.setVisibility(View.GONE);
        } else {
            adView.setImageView(mainImageView);
            mediaView.setVisibility(View.GONE);
            List<NativeAd.Image> images = ad.getImages();
            if (!images.isEmpty()) {
                mainImageView.setImageDrawable(images.get(0).getDrawable());
            }
        }

        // 将广告对象关联到视图
        adView.setNativeAd(ad);

        ((ViewGroup) container).removeAllViews();
        ((ViewGroup) container).addView(adView);
    }

    /**
     * Results of a loadNative request: onAdLoaded carries the concrete NativeAd and whether it is
     * an app-install ad, and onAdFailed carries the SDK error code.
     */
    public interface AdLoadListener {
        void onAdLoaded(NativeAd ad, boolean isAppInstall);

        void onAdFailed(int errorCode);
    }

    /**
     * Admob 插屏广告封装类
     */
    private static class InterstitialAdEntry {
        InterstitialAd ad;
        long loadTime;

        public InterstitialAdEntry(InterstitialAd ad) {
            this.ad = ad;
            // The load time is taken when the wrapper is built, which happens in onAdLoaded, so
            // the lifetime counts from a successful load.
            loadTime = System.currentTimeMillis();
        }

        /**
         * Valid for strictly less than 55 minutes (3,300,000 ms) after construction. For example,
         * an ad loaded 54 minutes ago is still shown, while one loaded 55 minutes ago is treated
         * as missing and reloaded.
         */
        public boolean isValid() {
            return System.currentTimeMillis() - loadTime < TimeUnit.MINUTES.toMillis(55);
        }

        public InterstitialAd getAd() {
            return ad;
        }
    }

    /**
     * Admob 原生广告封装类
     */
    private static class NativeAdEntry {
        boolean isAppInstallAd;
        NativeAd ad;
        long loadTime;
        /**
         * Set by showPreloadedNative. It makes preload fetch a replacement, and it sends the
         * replaced entry to previousNativeAd instead of destroying it.
         */
        boolean shown;

        public NativeAdEntry(NativeAd ad, boolean isAppInstallAd) {
            this.ad = ad;
            this.isAppInstallAd = isAppInstallAd;
            loadTime = System.currentTimeMillis();
            shown = false;
        }

        /**
         * Same 55-minute lifetime as interstitial entries, counted from construction.
         */
        public boolean isValid() {
            return System.currentTimeMillis() - loadTime < TimeUnit.MINUTES.toMillis(55);
        }

        public NativeAd getAd() {
            return ad;
        }

        public boolean isAppInstall() {
            return isAppInstallAd;
        }

        /**
         * Calls the SDK destroy for either concrete ad class and drops the reference, so a second
         * call does nothing.
         */
        public void destroy() {
            if (ad != null) {
                if (ad instanceof NativeAppInstallAd) {
                    ((NativeAppInstallAd) ad).destroy();
                } else if (ad instanceof NativeContentAd) {
                    ((NativeContentAd) ad).destroy();
                }
                ad = null;
            }
        }
    }
}
