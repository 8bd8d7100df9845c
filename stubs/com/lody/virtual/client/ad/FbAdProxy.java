package com.lody.virtual.client.ad;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Facebook-ads proxy service that the ad proxy package serves inside the engine.
 * A load of a placement reports start and loaded (error 1002 without a placement id). A show of a
 * loaded placement reports displayed, an impression, then dismissed, and uses the ad up; a show
 * with nothing loaded reports show failed.
 */
public class FbAdProxy extends IFbAdManager.Stub {
    private final Set<String> loaded = new HashSet<>();
    private IFbAdListener listener;

    /**
     * Built by the engine stand-in for the proxy package; nothing here needs the context.
     */
    public FbAdProxy(Context context) {
    }

    @Override
    public void init(IFbAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void preLoad(String placementId, String scene) throws RemoteException {
        listener.onStartLoad(placementId, scene);
        if (TextUtils.isEmpty(placementId)) {
            listener.onError(placementId, scene, 1002, "Invalid placement");
            return;
        }
        synchronized (loaded) {
            loaded.add(placementId);
        }
        listener.onAdLoaded(placementId, scene);
    }

    @Override
    public void show(String placementId, String scene, boolean isFirstShow) throws RemoteException {
        boolean ready;
        synchronized (loaded) {
            ready = loaded.remove(placementId);
        }
        if (!ready) {
            listener.onShowFailed(placementId, scene);
            return;
        }
        listener.onInterstitialDisplayed(placementId, scene);
        listener.onLoggingImpression(placementId, scene);
        listener.onInterstitialDismissed(placementId, scene);
    }
}
