/*
 * Holds one AppInfo per host-device package, keyed by package name, for the apps offered for
 * cloning. scan walks every installed host package and keeps those on a fixed name list plus those
 * isLaunchableUserApp accepts, recording for each virtual user whether that package is already
 * installed there. The map keeps the first entry stored for a name, so when several users are
 * given, only the entry built for the first key stays. markLaunched and markNotLaunched later
 * change the installed flag on existing entries, and setInitialized tells readers that a scan has
 * finished.
 */
package app.boost;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lody.virtual.remote.InstalledAppInfo;
import com.talrobex.dualspacepro.application.SuperBoostApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemInstalledAppManager {
    public static final String TAG = "SystemInstalledAppManager";

    public static final String PREFIX = "com.talrobex.";

    /**
     * get, put, remove and the mark methods lock on this map, but getItemsByPackage hands out the
     * map object itself.
     */
    private final Map<String, AppInfo> itemsByPackage = new HashMap<>();

    /**
     * Volatile so the flag written by the preload thread is seen by threads calling isInitialized.
     */
    private volatile boolean initialized;

    /**
     * Names on this list are kept by scan without the launchable check; addIfLaunchable does not
     * consult it.
     */
    private static final List<String> SOCIAL_PACKAGES = new ArrayList<String>();
    static {
        SOCIAL_PACKAGES.add("com.tencent.mobileqq");
        SOCIAL_PACKAGES.add("com.tencent.qqlite");
        SOCIAL_PACKAGES.add("com.tencent.mm");
        SOCIAL_PACKAGES.add("com.facebook.katana");
        SOCIAL_PACKAGES.add("com.facebook.lite");
        SOCIAL_PACKAGES.add("com.facebook.orca");
        SOCIAL_PACKAGES.add("com.facebook.mlite");
        SOCIAL_PACKAGES.add("com.instagram.android");
        SOCIAL_PACKAGES.add("com.whatsapp");
        SOCIAL_PACKAGES.add("com.immomo.momo");
        SOCIAL_PACKAGES.add("com.twitter.android");
        SOCIAL_PACKAGES.add("com.kakao.talk");
        SOCIAL_PACKAGES.add("com.snapchat.android");
        SOCIAL_PACKAGES.add("jp.naver.line.android");

        SOCIAL_PACKAGES.add("com.google.android.youtube");
        SOCIAL_PACKAGES.add("com.google.android.gm");
        SOCIAL_PACKAGES.add("com.android.chrome");
        SOCIAL_PACKAGES.add("com.google.android.apps.plus");
        SOCIAL_PACKAGES.add("com.google.android.apps.photos");

        SOCIAL_PACKAGES.add("com.zing.zalo");
    }

    private static volatile SystemInstalledAppManager instance = null;

    private SystemInstalledAppManager() {

    }

    public static SystemInstalledAppManager getInstance() {
        if (instance == null) {
            synchronized (SystemInstalledAppManager.class) {
                if (instance == null) {
                    instance = new SystemInstalledAppManager();
                }
            }
        }
        return instance;
    }

    public Map<String, AppInfo> getItemsByPackage() {
        return itemsByPackage;
    }

    public void scan(UserAppMap<List<InstalledAppInfo>> installedPackages) {
        Logger.debug(TAG, "initSystemInstalledAppList start");

        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // A null or empty result leaves the map unchanged. Existing entries are never cleared, so
        // scanning again only adds names not already present.
        List<PackageInfo> pkgs = SuperBoostApplication.getInstance().getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);
        if (pkgs != null && !pkgs.isEmpty()) {
            for (PackageInfo info : pkgs) {
                String packageName = info.packageName;
                // 白名单
                if (SOCIAL_PACKAGES.contains(packageName)) {
                    addPackage(info, installedPackages);
                    continue;
                }

                if (isLaunchableUserApp(info)) {
                    addPackage(info, installedPackages);
                }
            }
        }

        Logger.debug(TAG, "initSystemInstalledAppList end " + itemsByPackage.size());
    }

    public void addIfLaunchable(PackageInfo info, UserAppMap<List<InstalledAppInfo>> installedPackages) {
        if(isLaunchableUserApp(info)) {
            addPackage(info, installedPackages);
        }
    }

    public void addPackage(PackageInfo packageInfo, UserAppMap<List<InstalledAppInfo>> installedApps) {
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        // publicSourceDir is used when set, otherwise sourceDir; a package with neither is
        // skipped.
        String srcDir = (applicationInfo.publicSourceDir != null) ?
                applicationInfo.publicSourceDir : applicationInfo.sourceDir;
        if (srcDir == null) {
            return;
        }

        // With no user map, a single uninstalled entry for user 0 is stored.
        if (installedApps == null || installedApps.size() == 0) {
            AppInfo item = new AppInfo(packageInfo, false, 0);
            putItem(item);
            return;
        }

        for (int index = 0; index < installedApps.size(); index++) {
            int userId = installedApps.keyAt(index);
            // Example: users {0: [A], 10: []} and package A store an entry for A that is installed
            // for user 0; the entry built for user 10 is dropped by putItem because A is already
            // present.
            boolean install = hasInstalledPackage(installedApps.get(userId), packageInfo.packageName);
            AppInfo item = new AppInfo(packageInfo, install, userId);
            putItem(item);
        }
    }

    private boolean hasInstalledPackage(List<InstalledAppInfo> installedPkgInfos, String packageName) {
        // False for an empty name or an empty list, without looking at any entry.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        if (installedPkgInfos == null || installedPkgInfos.isEmpty()) {
            return false;
        }
        for (InstalledAppInfo info : installedPkgInfos) {
            if (TextUtils.equals(packageName, info.packageName)) {
                return true;
            }
        }
        return false;
    }

    public AppInfo getItem(String pkgName) {
        synchronized (this.itemsByPackage) {
            return itemsByPackage.get(pkgName);
        }
    }

    public void putItem(AppInfo item) {
        if (item == null) {
            return;
        }

        synchronized (itemsByPackage) {
            // Never overwrites an existing entry for the same name.
            if (itemsByPackage.get(item.packageName) == null) {
                itemsByPackage.put(item.packageName, item);
            }
        }
    }

    public void removeItem(AppInfo item) {
        if (item == null) return;

        synchronized (itemsByPackage) {
            if (itemsByPackage.get(item.packageName) != null) {
                itemsByPackage.remove(item.packageName);
            }
        }
    }

    public void removePackage(String packageName) {
        // The AppInfo only carries the name into removeItem; nothing else is read from it.
        AppInfo item = new AppInfo();
        item.packageName = packageName;
        removeItem(item);
    }

    public boolean isLaunchableUserApp(PackageInfo info) {
        // Rejects system and updated system apps, the host app itself, names on the engine's two
        // excluded lists, one fixed package and any name starting with PREFIX. The launch-intent
        // lookup comes last, so it runs only for packages that pass the cheaper checks.
        return (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                && (info.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
                && !TextUtils.equals(info.packageName, SuperBoostApplication.getInstance().getPackageName())
                && !com.lody.virtual.ExcludedPackages.GOOGLE_SERVICES.contains(info.packageName)
                && !com.lody.virtual.ExcludedPackages.ENGINE_PACKAGES.contains(info.packageName)
                && !"com.talrobex.superclean".equals(info.packageName)
                && !info.packageName.startsWith(SystemInstalledAppManager.PREFIX)
                && SuperBoostApplication.getAppContext().getPackageManager().getLaunchIntentForPackage(info.packageName) != null;
    }

    public void markLaunched(List<AppInfo> items) {
        // Items whose name is not in the map are ignored. When several items share a name, the
        // last one's user id wins.
        if (items == null || items.isEmpty()) {
            return;
        }

        synchronized (itemsByPackage) {
            for (AppInfo item : items) {
                AppInfo existsItem = itemsByPackage.get(item.packageName);
                if (existsItem != null) {
                    existsItem.installed = true;
                    existsItem.setUserId(item.userId);
                }
            }
        }
    }

    /**
     * Clears only the installed flag; the stored user id stays as it was.
     */
    public void markNotLaunched(AppInfo item) {
        synchronized (itemsByPackage) {
            AppInfo existsItem = itemsByPackage.get(item.packageName);
            if (existsItem != null) {
                existsItem.installed = false;
            }
        }
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
