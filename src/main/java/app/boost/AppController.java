package app.boost;

import com.lody.virtual.remote.InstalledAppInfo;

import java.util.List;

/**
 * Adds emptiness, pending and loading state, and refresh to the app store and change callbacks.
 */
public interface AppController extends AppChangeListener, AppStore {
    boolean isEmpty();
    
    boolean isPending(String pkg);
    
    void setLoading(boolean isLoading);
    
    void refresh();

    void updateItems(UserAppMap<List<InstalledAppInfo>> items);

    void onPackageChanged(String packageName);

    void onItemChanged(AppInfo item);
}
