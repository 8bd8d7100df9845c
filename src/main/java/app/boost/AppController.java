package app.boost;

import com.lody.virtual.remote.InstalledAppInfo;

import java.util.List;

/**
 * Adds loaded and pending state, and refresh to the app store and change callbacks.
 */
public interface AppController extends AppChangeListener, AppStore {
    boolean isLoaded();
    
    boolean isPending(String pkg);
    
    void setLoaded(boolean isLoaded);
    
    void refresh();

    void updateItems(UserAppMap<List<InstalledAppInfo>> items);

    void onPackageChanged(String packageName);

    void onItemChanged(AppInfo item);
}
