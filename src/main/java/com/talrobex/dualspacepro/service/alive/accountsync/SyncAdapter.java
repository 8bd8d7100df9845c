/*
 * Is a sync adapter that, on every sync run, calls SuperBoostService.start with the label
 * "syncAdapter". It does this whatever the account, authority, extras or provider. It reads and
 * writes no data, and both constructors only pass their flags to AbstractThreadedSyncAdapter.
 */
package com.talrobex.dualspacepro.service.alive.accountsync;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Build;
import android.os.Bundle;

import com.talrobex.dualspacepro.service.SuperBoostService;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    static final String TAG = "syncAdapter";

    ContentResolver contentResolver;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        contentResolver = context.getContentResolver();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        contentResolver = context.getContentResolver();
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        // Runs on the worker thread that AbstractThreadedSyncAdapter creates for each sync. No
        // errors are recorded in syncResult, so the framework sees a sync with no failures.
        SuperBoostService.start(getContext(), TAG);
    }
}
