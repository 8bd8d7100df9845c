/*
 * Starts a batch of intents through the support library's batch call. If that call returns false,
 * it starts each intent one at a time instead.
 */
package app.boost;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;

public class IntentLauncher {

    public static void startIntents(Context context, Intent[] intents) {
        if (!ActivityCompat.startActivities(context, intents) && intents != null) {
            for (int i = 0; i < intents.length; i++) {
                context.startActivity(intents[i]);
            }
        }
    }
}
