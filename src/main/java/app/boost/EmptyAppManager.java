/*
 * Provides a lazily created singleton AppController whose methods change nothing and report an
 * empty, never-loaded state: every list or item query returns null and every boolean query returns
 * false.
 */
package app.boost;

import com.lody.virtual.remote.InstalledAppInfo;

import java.util.List;

/**
 * 空实现的AppController
 */

public class EmptyAppManager implements AppController {

    /**
     * Declared volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile EmptyAppManager instance = null;
    private int count;

    public static EmptyAppManager getInstance() {
        if (instance == null) {
            synchronized (EmptyAppManager.class) {
                if (instance == null) {
                    instance = new EmptyAppManager();
                }
            }
        }

        return instance;
    }

    private EmptyAppManager() {
    }

    @Override
    public void refresh() {

    }

    @Override
    public void onAppAdded(AppInfo app) {

    }

    @Override
    public void onAppRemoved(AppInfo app) {

    }

    @Override
    public void setLoaded(boolean loaded) {

    }

    @Override
    public boolean isLoaded() {
        // Always false: it holds no apps.
        return false;
    }

    @Override
    public boolean isPending(String key) {
        return false;
    }

    @Override
    public void moveItem(int from, int to) {

    }

    @Override
    public void commit() {

    }

    @Override
    public List<AppInfo> getItems() {
        // Null rather than an empty list, so callers must check before iterating.
        return null;
    }

    @Override
    public List<AppInfo> getBoostItems() {
        return null;
    }

    @Override
    public void updateItems(UserAppMap<List<InstalledAppInfo>> installed) {

    }

    @Override
    public void replaceItems(List<AppInfo> apps, boolean clean) {

    }

    @Override
    public void removePackage(String pkg) {

    }

    @Override
    public void onPackageChanged(String pkgName) {

    }

    @Override
    public void onItemChanged(AppInfo app) {

    }

    @Override
    public AppInfo renameItem(int which, String name) {
        // Always null, whatever position and name are passed.
        return null;
    }

    @Override
    public AppInfo getItem(int position) {
        // Returns null for every position, in range or not.
        return null;
    }

    @Override
    public boolean isPlaceholder(int which) {
        return false;
    }
}
