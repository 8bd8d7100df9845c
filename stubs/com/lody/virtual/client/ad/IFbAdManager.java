package com.lody.virtual.client.ad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the engine's Facebook-ads manager interface, served by the ad proxy package.
 * Written as a plain Binder interface; the stand-in proxy (FbAdProxy) runs in the host process,
 * so asInterface hands back the local object.
 */
public interface IFbAdManager extends IInterface {
    String DESCRIPTOR = "com.lody.virtual.client.ad.IFbAdManager";

    void init(IFbAdListener listener) throws RemoteException;

    void preLoad(String placementId, String scene) throws RemoteException;

    void show(String placementId, String scene, boolean isFirstShow) throws RemoteException;

    abstract class Stub extends Binder implements IFbAdManager {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IFbAdManager asInterface(IBinder binder) {
            // A binder from another process gives null here, since no AIDL-style Proxy wraps it.
            return binder == null ? null : (IFbAdManager) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
