package app.boost;

import com.lody.virtual.remote.InstalledAppInfo;

import java.util.List;

/**
 * 空实现的AppController
 */

public class EmptyAppManager implements AppController {

    /**
     * Do-nothing AppController: every mutator ignores its input, and every query returns false or
     * null.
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
    public void setLoading(boolean loading) {

    }

    @Override
    public boolean isEmpty() {
        // Always false, even though no apps are held.
        return false;
    }

    @Override
    public boolean isPending(String key) {
        return false;
    }

    @Override
    public void swapApps(int from, int to) {

    }

    @Override
    public void refresh2() {

    }

    @Override
    public List<AppInfo> getApps() {
        // Returns null, not an empty list, so callers must check for null.
        return null;
    }

    @Override
    public List<AppInfo> getRecentApps() {
        // Returns null, not an empty list.
        return null;
    }

    @Override
    public void loadInstalledApps(UserAppMap<List<InstalledAppInfo>> installed) {

    }

    @Override
    public void saveApps(List<AppInfo> apps, boolean append) {

    }

    @Override
    public void removeAppByPkg(String pkg) {

    }

    @Override
    public void hideApp(String pkgName) {

    }

    @Override
    public void updateApp(AppInfo app) {

    }

    @Override
    public AppInfo getAppByUserAndPkg(int userId, String pkgName) {
        // Always null, whatever userId and package name are passed.
        return null;
    }

    @Override
    public AppInfo getAppById(int position) {
        // Always null, whatever position is passed.
        return null;
    }

    @Override
    public boolean hasUser(int userId) {
        return false;
    }
}
