package com.lody.virtual.client.ad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the engine's Facebook-ads listener interface: the events the ad proxy reports to
 * the host, each with the placement id first and the app's scene second. Written as a plain
 * Binder interface; the stand-in proxy runs in the host process, so calls stay local.
 */
public interface IFbAdListener extends IInterface {
    String DESCRIPTOR = "com.lody.virtual.client.ad.IFbAdListener";

    void onInterstitialDisplayed(String placementId, String scene) throws RemoteException;

    void onInterstitialDismissed(String placementId, String scene) throws RemoteException;

    void onError(String placementId, String scene, int errorCode, String errorMessage) throws RemoteException;

    void onAdLoaded(String placementId, String scene) throws RemoteException;

    void onAdClicked(String placementId, String scene) throws RemoteException;

    void onLoggingImpression(String placementId, String scene) throws RemoteException;

    void onStartLoad(String placementId, String scene) throws RemoteException;

    void onShowFailed(String placementId, String scene) throws RemoteException;

    abstract class Stub extends Binder implements IFbAdListener {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IFbAdListener asInterface(IBinder binder) {
            // No AIDL-style Proxy wraps a binder from another process: queryLocalInterface finds
            // no local object there, so this gives null rather than a working interface.
            return binder == null ? null : (IFbAdListener) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
