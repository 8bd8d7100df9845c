package com.lody.virtual.client.stub;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for VirtualApp's KeepAliveService: a sticky started service with no work of its own,
 * which keeps the app's process up.
 */
public class KeepAliveService extends Service {

    public static void start(Context context) {
        context.startService(new Intent(context, KeepAliveService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
