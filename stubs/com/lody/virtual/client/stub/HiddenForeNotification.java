package com.lody.virtual.client.stub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Stand-in for VirtualApp's HiddenForeNotification, the foreground-notification helper.
 */
public class HiddenForeNotification {
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL = "engine";

    /**
     * The intent that opens the package, or null when it has no launcher entry.
     */
    public static Intent getLaunchIntent(Context context, String packageName) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    /**
     * Puts the service in the foreground under a quiet notification.
     */
    public static void bindForeground(Service service) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_MIN));
            builder = new Notification.Builder(service, CHANNEL);
        } else {
            builder = new Notification.Builder(service);
        }
        service.startForeground(NOTIFICATION_ID, builder.setSmallIcon(service.getApplicationInfo().icon).build());
    }

    /**
     * As bindForeground(Service), then the notification is taken away again; the service keeps
     * running.
     */
    public static void hideForeground(Service service) {
        bindForeground(service);
        service.stopForeground(true);
    }
}
