/*
 * Front object for the boost app list: a singleton that passes list edits to an AppController
 * chosen by mode, and adds listener notification, virtual installs and uninstalls, and startup
 * preloading on top. Two FutureTasks preload data in the background. The launch task refreshes the
 * controller and sets its loaded flag. The installed task queries virtual installs per user,
 * merges them into the controller only if the launch task has already set that flag, then scans
 * host packages and marks the scan initialized. Callers block on either task with a timeout and
 * fall back to the controller's current lists, and all listener callbacks are posted to the main
 * thread.
 */
package app.boost;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lody.virtual.client.core.VirtualCore;
import com.lody.virtual.remote.InstallResult;
import com.lody.virtual.remote.InstalledAppInfo;
import com.talrobex.dualspacepro.R;
import com.talrobex.dualspacepro.application.SuperBoostApplication;
import com.talrobex.framework.utils.ThreadUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AppBoostManager implements AppStore {
    private static final String PREFIX = "com.talrobex.";
    private static volatile AppBoostManager instance = null;

    /**
     * Read by createManager. The field initializer runs before the constructor, so the first
     * controller is always BoostAppManager.
     */
    @ModeMarker
    private int mode = MODE_SYSTEM;

    /**
     * Iterated only inside runnables posted to the main thread. addListener and removeListener
     * ignore null, and addListener ignores a listener already present.
     */
    private List<BoostListener> listeners = new ArrayList<>();

    public static final int MODE_SYSTEM = 1;
    public static final int MODE_VIRTUAL = 2;

    /**
     * Checks mode values only at lint time because retention is SOURCE; at run time createManager
     * is the only check.
     */
    @IntDef({MODE_VIRTUAL, MODE_SYSTEM})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ModeMarker {
    }

    /**
     * Every AppStore call is forwarded to this object; setMode replaces it.
     */
    private AppController manager;

    /**
     * A FutureTask runs its body at most once, so later startLaunchAppsTask calls do not refresh
     * again, and get keeps returning the first result.
     */
    private FutureTask<List<AppInfo>> launchAppsTask = new FutureTask<>(new Callable() {
        @Override
        public Object call() {
            return preloadLaunchApps();
        }

        public List<AppInfo> preloadLaunchApps() {
            long start = System.currentTimeMillis();
            // refresh comes before setLoaded, so a true isLoaded implies the controller's items
            // were already reloaded.
            manager.refresh();
            // Sets the flag that installedAppsTask reads through isLoaded.
            manager.setLoaded(true);
            Logger.debug("SuperBoostApplication", "preloadLaunchAppsTask time : " + (System.currentTimeMillis() - start));
            // For BoostAppManager this is its own item list object, which later edits keep
            // changing.
            return manager.getItems();
        }
    });

    private FutureTask<List<AppInfo>> installedAppsTask = new FutureTask<>(new Callable() {
        @Override
        public Object call() {
            return preloadInstalledApps();
        }

        // refresh runs only when isLoaded returns true. scan must finish before setInitialized, so
        // isInstalledScanned never reports a half-filled map. getBoostItems reads that same map.
        public List<AppInfo> preloadInstalledApps() {
            long start = System.currentTimeMillis();
            // Holds one entry per virtual user id; it is empty when there are no user ids.
            UserAppMap<List<InstalledAppInfo>> installedPackages = queryInstalledApps();
            if (manager.isLoaded()) {
                refresh(installedPackages);
            }
            SystemInstalledAppManager.getInstance().scan(installedPackages);
            SystemInstalledAppManager.getInstance().setInitialized(true);
            Logger.debug("SuperBoostApplication", "preloadAllInstalledAppsTask time : " + (System.currentTimeMillis() - start));
            // Built from the map that scan just filled, with recommended apps ahead of the rest.
            return manager.getBoostItems();
        }
    });

    /**
     * Double-checked locking; instance is volatile, so a second thread never sees a partly built
     * object.
     */
    public static AppBoostManager getInstance() {
        if (instance == null) {
            synchronized (AppBoostManager.class) {
                if (instance == null) {
                    instance = new AppBoostManager();
                }
            }
        }
        return instance;
    }

    private AppBoostManager() {
        manager = createManager();
    }

    /**
     * mode is stored before createManager runs, so an unknown value is kept even though the call
     * throws and the old controller stays in place. The controllers are separate singletons, so
     * switching modes does not carry items across.
     */
    public void setMode(@ModeMarker int newMode) {
        this.mode = newMode;
        if (this.manager != null) {
        }
        this.manager = createManager();
    }

    public void addListener(BoostListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(BoostListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns shared singletons, so switching back to a mode returns the same controller with
     * whatever items it still holds.
     */
    public AppController createManager() {
        if (MODE_SYSTEM == mode) {
            return BoostAppManager.getInstance();
        } else if (MODE_VIRTUAL == mode) {
            return EmptyAppManager.getInstance();
        } else {
            throw new IllegalArgumentException("there is no " + mode + " mode");
        }
    }

    public static boolean isTalrobexPackage(String pkgName) {
        // False for null and for the empty string; otherwise true only when the name begins with
        // PREFIX.
        return !TextUtils.isEmpty(pkgName) && pkgName.startsWith(PREFIX);
    }

    @Override
    public void moveItem(int from, int to) {
        manager.moveItem(from, to);
    }

    @Override
    public void commit() {
        manager.commit();
    }

    @Override
    public List<AppInfo> getBoostItems() {
        return manager.getBoostItems();
    }

    @Override
    public List<AppInfo> getItems() {
        return manager.getItems();
    }

    /**
     * The controller merges the per-user map first and saves it, then listeners get the resulting
     * list on the main thread.
     */
    public void refresh(UserAppMap<List<InstalledAppInfo>> installedPackages) {
        manager.updateItems(installedPackages);
        manager.commit();
        notifyListeners();
    }

    @Override
    public void replaceItems(List<AppInfo> items, boolean clean) {
        manager.replaceItems(items, clean);
    }

    public void addPackage(String packageName) {
        // The package is recorded as recommended before the lookup, so a name the package manager
        // does not know stays recommended while nothing is added to the host map.
        RecommendAppManager.getInstance().addRecommendApp(packageName);
        PackageInfo packageInfo;
        try {
            packageInfo = SuperBoostApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        // A null user map makes the stored entry uninstalled with user 0; putItem keeps any entry
        // already stored for that name. No listener is notified here.
        SystemInstalledAppManager.getInstance().addIfLaunchable(packageInfo, null);
    }

    @Override
    public void removePackage(String packageName) {
        // Clears the name from the host map, the controller list and the recommendations before
        // listeners see the new list.
        SystemInstalledAppManager.getInstance().removePackage(packageName);
        manager.removePackage(packageName);
        RecommendAppManager.getInstance().removeRecommendApp(packageName);
        notifyListeners();
    }

    /**
     * Sends the single item down the same path as a finished install: mark launched, merge, save,
     * then onChanged and onFinished.
     */
    public void addItem(AppInfo item) {
        List<AppInfo> items = new ArrayList<>();
        items.add(item);
        notifyInstallDone(items);
    }

    @Override
    public AppInfo renameItem(int which, String name) {
        AppInfo item = manager.renameItem(which, name);
        notifyListeners();
        return item;
    }

    /**
     * getItem uses the controller's index, so for BoostAppManager an index out of range throws
     * before anything is posted.
     */
    public void uninstallAt(int which) {
        uninstall(getItem(which));
    }

    /**
     * All work runs later on the main thread; a null item does nothing.
     */
    public void uninstall(final AppInfo item) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (item != null) {
                    item.installed = false;
                    manager.onAppRemoved(item);
                    VirtualAppManager.getInstance().uninstallAsUser(item.getPackageName(), item.userId);
                    // isPending is true while any entry with this package name remains, for any
                    // user. Example: clones for users 0 and 10 exist and user 10 is removed; user
                    // 0's entry is still listed, so the host entry stays marked launched.
                    if (!manager.isPending(item.packageName)) {
                        SystemInstalledAppManager.getInstance().markNotLaunched(item);
                    }
                    notifyListeners();
                    StatisticsManager.getInstance().sendStatistic("uninstall_vapp", item.getDescription(), false);
                }
            }
        });
    }

    /**
     * Runs on a background thread. Each item takes one of three paths: already known to
     * VirtualCore and not selected, it is added for the next free user; not known and not
     * selected, it is installed from its source dir; selected, it is downloaded and installed when
     * the download finishes.
     */
    public void install(final List<AppInfo> items) {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Shared with download callbacks that can add to it after this loop ends;
                // CopyOnWriteArrayList allows adds while notifyInstallDone iterates it.
                final List<AppInfo> installedItems = new CopyOnWriteArrayList<>();
                boolean hasDownload = false;
                for (AppInfo item : items) {
                    // Computed for every item, but the fresh-install path below ignores it except
                    // in its log line.
                    int preInstallUserId = VirtualUserHelper.getNextUserId(item.packageName);
                    if (!item.isSelected) {
                        if (VirtualCore.get().isAppInstalled(item.packageName)) {
                            preInstallUserId = VirtualUserHelper.installAsUser(preInstallUserId, item.packageName);
                            // A negative id means installAsUser failed; the item is skipped with
                            // no log, statistic or list entry.
                            if (preInstallUserId >= 0) {
                                // setUserId and the installed flag are applied to newItem, so
                                // item's own fields are not changed on this path.
                                AppInfo newItem = new AppInfo(item);
                                newItem.setUserId(preInstallUserId);
                                newItem.installed = true;
                                installedItems.add(newItem);
                                StatisticsManager.getInstance().sendStatistic("install_vapp", item.getDescription(), false);
                            }
                        } else {
                            InstallResult installResult = VirtualCore.get().installPackage(item.getSourceDir(), 40);
                            if (installResult != null && installResult.isSuccess) {
                                Logger.debug("VaPkgManager", "install " + item.packageName + " userId " + preInstallUserId + " success ");
                                item.installed = true;
                                // A fresh install always lands in user 0, whatever
                                // preInstallUserId was.
                                item.setUserId(0);
                                StatisticsManager.getInstance().sendStatistic("install_vapp", item.getDescription(), false);
                                installedItems.add(item);
                            } else {
                                String reason = installResult == null ? "unknown" : installResult.error;
                                Logger.debug("VaPkgManager", "install " + item.packageName + " userId " + preInstallUserId + " fail " + reason);
                            }
                        }
                    } else {
                        // Each download reports its own finish through onFinished or onError, so
                        // the closing notify below is skipped. Example: items A (local) and B
                        // (download) give no notify after the loop; B's finish then notifies with
                        // the list holding A and B. With two downloads listeners get onFinished
                        // twice.
                        hasDownload = true;
                        // Captured as a final local so the anonymous callback can read it.
                        final int userId = preInstallUserId;
                        AppDownloader.getInstance().download(new DownloadManager.DownloadCallback() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onProgressText(final String progress) {
                                ThreadUtils.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.debug("HUDEBUG", "progress:" + progress);
                                        // The formatted string gets the progress and a percent
                                        // sign appended, e.g. progress "45" gives the formatted
                                        // text followed by " 45%".
                                        String status = String.format(SuperBoostApplication.getInstance().getString(
                                                R.string.update_app), item.label) + " " + progress + "%";

                                        for (BoostListener listener : listeners) {
                                            listener.onProgress(status);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFinished(String path, boolean loaded) {
                                InstallResult installResult = VirtualCore.get().installPackage(path, 4);
                                if (installResult != null && installResult.isSuccess) {
                                    // A negative id leaves the package installed in VirtualCore
                                    // but not added for a user; the item is logged as failed and
                                    // not listed.
                                    if (userId >= 0) {
                                        VirtualCore.get().installPackageAsUser(userId, item.getPackageName());
                                        Logger.debug("VaPkgManager", "install " + item.packageName + " userId " + userId + " success ");
                                        item.installed = true;
                                        item.setUserId(userId);
                                        StatisticsManager.getInstance().sendStatistic("install_vapp", item.getDescription(), false);
                                        installedItems.add(item);
                                    } else {
                                        Logger.error("VaPkgManager", "install " + item.packageName + " userId. " + userId + " fail " + userId);
                                    }
                                } else {
                                    String reason = installResult == null ? "unknown" : installResult.error;
                                    Logger.error("VaPkgManager", "install " + item.packageName + " userId. " + userId + " fail " + reason);
                                }
                                // Sent after both success and failure, so listeners always get
                                // onFinished for this download.
                                notifyInstallDone(installedItems);
                            }

                            @Override
                            public void onError() {
                                Logger.error("VaPkgManager", "download " + item.packageName + "failed");
                                notifyInstallDone(installedItems);
                            }
                        });
                    }
                }

                // Without downloads, this is the only place listeners hear about the batch, even
                // when nothing was installed.
                if (!hasDownload) {
                    notifyInstallDone(installedItems);
                }
            }
        });
    }

    private void notifyInstallDone(final List<AppInfo> items) {
        Logger.debug("VaPkgManager", "install done size " + items.size());
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Host entries are flagged only for a non-empty list; the merge, save and
                // callbacks below still run on an empty one.
                if (items != null && !items.isEmpty()) {
                    SystemInstalledAppManager.getInstance().markLaunched(items);
                }
                // clean is false, so existing items stay; each new one replaces an equal entry or
                // is added before the placeholder.
                replaceItems(items, false);
                manager.commit();

                notifyListeners();
                for (BoostListener listener : listeners) {
                    listener.onFinished();
                }
            }
        });
    }

    @Override
    public AppInfo getItem(int which) {
        return manager.getItem(which);
    }

    @Override
    public boolean isPlaceholder(int which) {
        return manager.isPlaceholder(which);
    }

    private void notifyListeners() {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (BoostListener listener : listeners) {
                    // Each listener receives the controller's own item list object, not a
                    // snapshot.
                    listener.onListChanged(manager.getItems());
                }
            }
        });
    }

    public List<AppInfo> getPreloadedLaunchApps() {
        try {
            // Waits up to 10 seconds. If startLaunchAppsTask was never called, the task never runs
            // and this waits the full time.
            return launchAppsTask.get(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        // Reached after a timeout, interrupt or failure of the task, so the list may be empty or
        // only partly loaded.
        return manager.getItems();
    }

    public List<AppInfo> getAllInstalledApps() {
        try {
            // Waits up to 30 seconds, longer than the launch task, since this task also scans
            // every host package.
            return installedAppsTask.get(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        // After a timeout this reads the host map while scan may still be filling it.
        return manager.getBoostItems();
    }

    @NonNull
    public UserAppMap<List<InstalledAppInfo>> queryInstalledApps() {
        int[] userIds = VirtualUserHelper.getUserIds();
        UserAppMap<List<InstalledAppInfo>> installedPackages = new UserAppMap<>();

        if (userIds != null && userIds.length > 0) {
            for (int i = 0; i < userIds.length; i++) {
                installedPackages.put(userIds[i], VirtualCore.get().getInstalledAppsAsUser(userIds[i], 0));
            }
        }
        return installedPackages;
    }

    public void startLaunchAppsTask() {
        // Must be called before getPreloadedLaunchApps, which otherwise blocks until its timeout.
        ThreadUtils.runInBackground(launchAppsTask);
    }

    public void startInstalledAppsTask() {
        ThreadUtils.runInBackground(installedAppsTask);
    }

    /**
     * Returns the controller's isLoaded result, which for BoostAppManager is the flag set by
     * setLoaded.
     */
    public boolean isLoaded() {
        return manager.isLoaded();
    }

    /**
     * True only after the installed task's scan has finished, since setInitialized(true) follows
     * scan.
     */
    public boolean isInstalledScanned() {
        return SystemInstalledAppManager.getInstance().isInitialized();
    }

    /**
     * This class calls all three methods only from runnables posted to the main thread; onProgress
     * carries download status text.
     */
    public interface BoostListener {
        void onListChanged(List<AppInfo> items);

        void onProgress(String msg);

        void onFinished();
    }
}
