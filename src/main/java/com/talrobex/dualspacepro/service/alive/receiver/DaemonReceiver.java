/*
 * Handles every broadcast the receiver is registered for. It starts SuperBoostService with a label
 * built from the action, then calls MainProcessPullAliveService.pullAlive. pullAlive drops the
 * second step if another pull happened within the last ten seconds.
 */
package com.talrobex.dualspacepro.service.alive.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talrobex.dualspacepro.service.SuperBoostService;
import com.talrobex.dualspacepro.service.alive.MainProcessPullAliveService;

public class DaemonReceiver extends BroadcastReceiver {
    private static final String TAG = "DaemonReceiver";
    private static final String RECEIVER_PREFIX = "receiver_for_";

    @Override
    public void onReceive(Context context, Intent intent) {
        StringBuilder builder = new StringBuilder();
        builder.append(RECEIVER_PREFIX);
        // A null action leaves the label as the bare prefix "receiver_for_".
        if (intent.getAction() != null) {
            builder.append(intent.getAction());
        }

        SuperBoostService.start(context, builder.toString());
        MainProcessPullAliveService.pullAlive(context);
    }
}
