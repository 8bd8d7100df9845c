/*
 * Is a bound service that gives the system sync framework the binder of a single SyncAdapter,
 * shared by the whole process.
 */
package com.talrobex.dualspacepro.service.alive.accountsync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {
    /*
     * Instantiate the sync adapter object.
     */
    private static SyncAdapter syncAdapter = null;
    /**
     * Guards the lazy creation below, so only one adapter is ever built even if onCreate runs more
     * than once in the process.
     */
    private static final Object syncLock = new Object();

    @Override
    public void onCreate() {
        synchronized (syncLock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Depends on onCreate having set the static adapter before any bind.
        return syncAdapter.getSyncAdapterBinder();
    }
}
