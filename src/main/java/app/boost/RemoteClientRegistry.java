/*
 * Caches the engine's ClientConfig for each started clone process under a user/process key, and
 * launches clones through that cache. launch first makes sure the process runs via initProcess,
 * then starts the launch intent from the engine's context. The map is guarded by the instance lock
 * that initProcess holds.
 */
package app.boost;

import android.content.Context;
import android.content.Intent;

import com.lody.virtual.client.core.VirtualCore;
import com.lody.virtual.remote.ClientConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The client processes started in the engine, one per user and process name, and the launch of
 * clones.
 */
public class RemoteClientRegistry {
    private static final RemoteClientRegistry instance = new RemoteClientRegistry();

    private final Map<String, ClientConfig> clients = new HashMap<>();

    public static RemoteClientRegistry getInstance() {
        return instance;
    }

    /**
     * Reuses a started client while its binder lives and its clone is installed; otherwise the
     * engine starts it again. Null when the user holds no clone of the package.
     */
    public synchronized ClientConfig initProcess(String packageName, String processName, int userId) {
        // Example: user 2 and process com.example.app give the key "2/com.example.app".
        String key = userId + "/" + processName;
        ClientConfig config = clients.get(key);
        // A dead binder or an uninstalled clone makes the cached entry stale, so the process is
        // started again. A null result is stored too, and the next call tries again.
        if (config == null || !config.token.isBinderAlive() || VirtualCore.get().getPackageInfo(packageName, userId) == null) {
            config = VirtualCore.get().startProcess(packageName, userId);
            clients.put(key, config);
        }
        return config;
    }

    /**
     * Starts the clone's process and then the package's launch intent. With freshTask the app
     * starts in a new task; otherwise a task it already has comes to the front as it was.
     */
    public boolean launch(int userId, String packageName, boolean freshTask) {
        Context context = VirtualCore.get().getContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // A package with no launch intent ends in false before any process is started.
        if (intent == null || initProcess(packageName, packageName, userId) == null) {
            return false;
        }
        // CLEAR_TASK works only together with NEW_TASK and removes the clone's existing task
        // before the launch.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | (freshTask ? Intent.FLAG_ACTIVITY_CLEAR_TASK : 0));
        context.startActivity(intent);
        return true;
    }
}
