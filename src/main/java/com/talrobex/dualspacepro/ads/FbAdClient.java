/*
 * Drives interstitial ads that run inside a proxy app hosted in the virtual environment, talking
 * to it over a binder interface. connectAdProxy checks whether the proxy is present and recent
 * enough. If it isn't, installProxyApk installs the APK bundled in assets; either path ends in
 * onProxyReady. onProxyReady binds the remote manager, re-checks the binding every minute, and
 * asks AdMgr to show insert ads. Preload and show requests register a callback under their
 * placement ID, then call into the remote manager. fbListener receives the remote events, sends
 * statistics, and looks up those callbacks on the main thread.
 */
package com.talrobex.dualspacepro.ads;

import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.lody.virtual.client.ad.IFbAdListener;
import com.lody.virtual.client.ad.IFbAdManager;
import com.lody.virtual.remote.ClientConfig;
import com.talrobex.dualspacepro.application.SuperBoostApplication;
import com.talrobex.framework.utils.FileUtils;
import com.talrobex.framework.utils.ThreadUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.boost.CrashReporter;
import app.boost.Logger;
import app.boost.PackageInfoClient;
import app.boost.RemoteClientRegistry;
import app.boost.StatisticsManager;
import app.boost.VirtualAppManager;
import com.lody.virtual.client.core.VirtualCore;

public class FbAdClient {
    /**
     * Installed proxy builds with a versionCode below this are replaced with the bundled APK.
     */
    public static final int MIN_PROXY_VERSION = 21;

    /**
     * volatile keeps the double-checked creation in getInstance from publishing a half-built
     * instance.
     */
    private static volatile FbAdClient instance = null;
    /**
     * Set by bindRemoteManager and cleared by the death recipient. volatile lets the timer thread
     * and caller threads see the change.
     */
    private volatile IFbAdManager adManager;
    /**
     * One callback per placement ID: a later request for the same ID replaces the earlier
     * callback.
     */
    private Map<String, AdMgr.PreloadCallback> preloadCallbacks = new HashMap<>();
    private Map<String, AdMgr.ShowCallback> showCallbacks = new HashMap<>();

    private FbAdClient() {
    }

    public static FbAdClient getInstance() {
        if (instance == null) {
            // The lock is taken on AdMgr.class, not on this class.
            synchronized (AdMgr.class) {
                if (instance == null) {
                    instance = new FbAdClient();
                }
            }
        }

        return instance;
    }

    public void connectAdProxy() {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                PackageInfo proxyPkgInfo = null;
                try {
                    // If this lookup throws, proxyPkgInfo stays null and the install path below is
                    // taken.
                    proxyPkgInfo = PackageInfoClient.getInstance().getPackageInfo("com.talrobex.superclean", 0, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!VirtualCore.get().isAppInstalled("com.talrobex.superclean") || proxyPkgInfo == null || proxyPkgInfo.versionCode < MIN_PROXY_VERSION) {
                    if (proxyPkgInfo != null) {
                        Logger.log("FBManagerClient", "befor update--------fbPrxy versioncode: " + proxyPkgInfo.versionCode + "version name: " + proxyPkgInfo.versionName);
                    }

                    installProxyApk();
                } else {
                    onProxyReady();
                }
            }
        });
    }

    public void onProxyReady() {
        bindRemoteManager();
        // A new Timer is created on each call and rebinds every 60 seconds. bindRemoteManager does
        // nothing while the binder is alive, so ticks only matter after the proxy dies.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                bindRemoteManager();
            }
        }, 60 * 1000, 60 * 1000);

        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AdMgr.getInstance().showInsertAds(SuperBoostApplication.getAppContext());
            }
        });
    }

    public void bindRemoteManager() {

        // Skipping a live binder avoids re-running init on the remote manager and registering
        // another death recipient.
        if (!isBinderUsable(adManager)) {
            try {
                final ClientConfig config = RemoteClientRegistry.getInstance().initProcess("com.talrobex.superclean", "com.talrobex.superclean", 0);
                if (config != null && config.token != null) {
                    adManager = IFbAdManager.Stub.asInterface(config.token);
                    // When the proxy dies, adManager is cleared so that isBinderUsable fails fast
                    // and the next timer tick rebinds.
                    config.token.linkToDeath(new IBinder.DeathRecipient() {
                        @Override
                        public void binderDied() {
                            config.token.unlinkToDeath(this, 0);
                            adManager = null;
                        }
                    }, 0);

                    // Registers fbListener so the remote manager can report load, show and error
                    // events back to this process.
                    adManager.init(fbListener);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                CrashReporter.getInstance().reportException(e);
            }
        }
    }

    public boolean isBinderUsable(IInterface iInterface) {
        // isBinderAlive checks the local view of the binder, while pingBinder makes a round trip
        // to the remote process.
        return iInterface != null && iInterface.asBinder().isBinderAlive() && iInterface.asBinder().pingBinder();
    }

    private IFbAdListener fbListener = new IFbAdListener.Stub() {
        @Override
        public void onInterstitialDisplayed(String placementId, final String scene) {
            // The statistic key joins event and scene with "___". For example, event
            // "fb_main_insert_show" and scene "splash" give "fb_main_insert_show___splash".
            StatisticsManager.getInstance().sendStatistic("ad_result", buildSceneKey("fb_main_insert_show", scene), placementId, false);

            AdHelper.recordInsertShown(scene);

            // The callback lookup is moved onto the main thread, which is also where
            // showInterstitial stores show callbacks.
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AdMgr.ShowCallback showCallback = showCallbacks.get(placementId);
                    if (showCallback != null) {
                        showCallback.onShown();
                    }
                }
            });
        }

        @Override
        public void onInterstitialDismissed(String placementId, String scene) {

        }

        @Override
        public void onError(final String placementId, final String scene, final int errorCode, final String errorMessage) {
            // Error code 7002 is dropped entirely: it sends no statistic and fires no
            // preload-failure callback.
            if (errorCode != 7002) {
                // The error detail is placement, code and message joined by "_". For example,
                // "123", 1001 and "msg" give "123_1001_msg".
                StatisticsManager.getInstance().sendStatistic("ad_preload_result", buildSceneKey("fb_main_insert_failed", scene), buildErrorKey(placementId, errorCode, errorMessage), false);
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        AdMgr.PreloadCallback preloadCallback = preloadCallbacks.get(placementId);
                        if (preloadCallback != null) {
                            preloadCallback.onPreloadFailed();
                        }
                    }
                });
            }
        }

        @Override
        public void onAdLoaded(String placementId, final String scene) {
            StatisticsManager.getInstance().sendStatistic("ad_preload_result", buildSceneKey("fb_main_insert_done", scene), placementId, false);
        }

        @Override
        public void onAdClicked(String placementId, String scene) {
            StatisticsManager.getInstance().sendStatistic("ad_result", buildSceneKey("fb_main_insert_click", scene), placementId, false);
        }

        @Override
        public void onLoggingImpression(String placementId, String scene) {

        }

        @Override
        public void onStartLoad(String placementId, String scene) {
            StatisticsManager.getInstance().sendStatistic("ad_preload_result", buildSceneKey("fb_main_insert_loading", scene), placementId, false);
        }

        @Override
        public void onShowFailed(String placementId, final String scene) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AdMgr.ShowCallback showCallback = showCallbacks.get(placementId);
                    if (showCallback != null)
                        showCallback.onShowFailed();
                }
            });
        }
    };

    public void preloadInterstitial(final String placementId, final String scene, AdMgr.PreloadCallback callback) {
        Logger.logAll("AdMgr", "+++Fb reloadInset " + scene + " posId=" + placementId);

        if (isBinderUsable(adManager)) {
            // The callback is stored before preLoad so an early remote error can already find it.
            // When the binder is unusable, the failure fires at once on the caller's thread.
            preloadCallbacks.put(placementId, callback);
            try {
                adManager.preLoad(placementId, scene);
            } catch (Throwable e) {
                e.printStackTrace();
                CrashReporter.getInstance().reportException(e);
            }
        } else {
            if (callback != null) {
                callback.onPreloadFailed();
            }
        }
    }

    public void showInterstitial(final String placementId, final String scene, final boolean isFirstShow, final AdMgr.ShowCallback callback) {
        // Posted to the main thread even when called from it, so the callback map write and the
        // remote show both happen there.
        ThreadUtils.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.logAll("AdMgr", "showFbInsert scene=" + scene + " Id=" + placementId);
                if (isBinderUsable(adManager)) {
                    showCallbacks.put(placementId, callback);
                    try {
                        adManager.show(placementId, scene, isFirstShow);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        CrashReporter.getInstance().reportException(e);
                    }
                } else {
                    if (callback != null) {
                        callback.onShowFailed();
                    }
                }
            }
        }, 1);
    }

    private void installProxyApk() {
        // The asset is copied into the cache dir first because installAppSimple takes a file path.
        // If the copy fails, nothing is installed and no ready step follows.
        final String adApkDstPath = SuperBoostApplication.getInstance().getCacheDir() + "/ad_proxy.apk";
        if (FileUtils.copyAssetFile(SuperBoostApplication.getInstance(), "superclean_proxy_apk/ad_proxy.apk", adApkDstPath)) {
            VirtualAppManager.getInstance().installAppSimple(adApkDstPath, new VirtualAppManager.LaunchCallback() {
                @Override
                public void onSuccess() {
                    // onProxyReady makes binder calls, so it is moved off the main looper. It runs
                    // directly when the callback already arrives on another thread.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        ThreadUtils.runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                onProxyReady();
                            }
                        });
                    } else {
                        onProxyReady();
                    }
                }

                @Override
                public void onFailure() {

                }
            });
        }
    }

    private String buildSceneKey(String event, String scene) {
        return event + "___" + scene;
    }

    private String buildErrorKey(String placementId, int errorCode, String errorMessage) {
        return placementId + "_" + errorCode + "_" + errorMessage;
    }
}
