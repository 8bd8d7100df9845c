/*
 * Keeps the ordered in-memory list of cloned apps and saves its installed entries through
 * PkgInfoCache. After refresh, updateItems, replaceItems and onAppAdded the list ends in one
 * locked placeholder entry: each of them strips the trailing placeholder, changes the list, then
 * appends a fresh one. Mutations lock on the list itself, and getItems returns that same object,
 * so callers see later changes. getBoostItems instead builds a new list from the recommended and
 * host-installed apps that the other managers hold.
 */
package app.boost;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lody.virtual.remote.InstalledAppInfo;
import com.talrobex.dualspacepro.application.SuperBoostApplication;
import com.talrobex.framework.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BoostAppManager implements AppController {

    /**
     * Also the lock object for every change; the last element is the placeholder when its locked
     * flag is set.
     */
    private final List<AppInfo> items = new ArrayList<>();

    /**
     * Written by setLoaded and returned by isLoaded.
     */
    private volatile boolean loaded;

    private static volatile BoostAppManager instance = null;

    private BoostAppManager() {

    }

    public static BoostAppManager getInstance() {
        if (instance == null) {
            synchronized (BoostAppManager.class) {
                if (instance == null) {
                    instance = new BoostAppManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void refresh() {
        synchronized (items) {
            if (!items.isEmpty()) {
                items.clear();
            }
        }

        PkgInfoCache.getInstance().reload();
        List<AppInfo> installedItems = PkgInfoCache.getInstance().getPkgInfos();
        synchronized (items) {
            items.addAll(installedItems);
            ensureTrailingPlaceholder();
        }
    }

    /**
     * Adds only when the list is empty or its last entry is unlocked, so repeated calls add one
     * placeholder: [A,B] becomes [A,B,P], and [A,B,P] stays as it is.
     */
    private void ensureTrailingPlaceholder() {
        synchronized (items) {
            if (items.isEmpty() || !items.get(items.size() - 1).locked) {
                AppInfo item = new AppInfo();
                item.locked = true;
                item.packageName = "";
                items.add(item);
            }
        }
    }

    /**
     * Looks only at the last element, so a locked entry elsewhere in the list is never removed.
     */
    private void removeTrailingPlaceholder() {
        if (items.size() != 0) {
            synchronized (items) {
                AppInfo item = items.get(items.size() - 1);
                if (item.locked) {
                    items.remove(item);
                }
            }
        }
    }

    @Override
    public void onPackageChanged(String packageName) {
    }

    @Override
    public void removePackage(String packageName) {
        synchronized (items) {
            Iterator<AppInfo> it = items.iterator();
            while (it.hasNext()) {
                if (TextUtils.equals(packageName, it.next().packageName)) {
                    it.remove();
                }
            }
        }
    }

    @Override
    public void onItemChanged(AppInfo item) {

    }

    @Override
    public void onAppAdded(AppInfo item) {
        synchronized (items) {
            if (!items.contains(item)) {
                // The placeholder is removed first so the new item goes in before the placeholder
                // that is added again.
                removeTrailingPlaceholder();
                items.add(item);
                ensureTrailingPlaceholder();
            }
        }
    }

    @Override
    public void onAppRemoved(AppInfo item) {
        if (item != null) {
            synchronized (items) {
                if (items.contains(item)) {
                    items.remove(item);
                }
            }
        }
    }

    @Override
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public AppInfo renameItem(int which, String name) {
        // ArrayList.get throws for an index out of range, so renaming needs a valid position; set
        // then writes the same object back at which.
        AppInfo item = getItem(which);
        if (item != null) {
            item.title = name;
        }
        synchronized (items) {
            items.set(which, item);
        }

        return item;
    }

    @Override
    public boolean isPending(String packageName) {
        synchronized (items) {
            for (AppInfo item : items) {
                if (TextUtils.equals(item.packageName, packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void moveItem(int from, int to) {
        synchronized (items) {
            AppInfo fromItem = items.get(from);
            if (from < to){
                for (int i = from; i < to; i++) {
                    Collections.swap(items, i, i + 1);
                }
            }else if (from > to){
                for (int i = from; i > to; i--) {
                    Collections.swap(items, i, i - 1);
                }
            }
            items.set(to, fromItem);
        }
    }

    @Override
    public void commit() {
        List<AppInfo.AppInfoSnapshot> toSave = new ArrayList<>();
        synchronized (items) {
            for (int index = 0; index < items.size(); index++) {
                AppInfo item = items.get(index);
                if (item.installed) {
                    toSave.add(item.toSnapshot());
                }
            }
        }

        PkgInfoCache.getInstance().saveSerial(toSave);
    }

    @Override
    public List<AppInfo> getBoostItems() {
        List<AppInfo> systems = new ArrayList<>();
        List<AppInfo> others = new ArrayList<>();

        for (AppInfo item : RecommendAppManager.getInstance().getRecommendApps()) {
            if (AppUtils.isAppInstalled(item.getPackageName())) {
                AppInfo systemInstalledItem = SystemInstalledAppManager.getInstance().getItem(item.getPackageName());
                if (systemInstalledItem != null) {
                    systemInstalledItem.isRecommend = true;
                    systems.add(systemInstalledItem);
                }
            }
        }

        for (AppInfo item : SystemInstalledAppManager.getInstance().getItemsByPackage().values()) {
            if (!RecommendAppManager.getInstance().containsApp(item.packageName)) {
                item.isRecommend = false;
                others.add(item);
            }
        }

        List<AppInfo> result = new ArrayList<>();
        result.addAll(systems);
        result.addAll(others);
        return result;
    }

    @Override
    public List<AppInfo> getItems() {
        return items;
    }

    @Override
    public void updateItems(UserAppMap<List<InstalledAppInfo>> items) {
        Logger.debug("SuperBoostApplicatoin", "updateItemModel");

        synchronized (BoostAppManager.this.items) {
            removeTrailingPlaceholder();

            // Counts every package listed under every user, e.g. 2 under user 0 plus 1 under user
            // 10 gives 3.
            int totalUserCount = 0;
            for (int index = 0; index < items.size(); index++) {

                int userId = items.keyAt(index);
                List<InstalledAppInfo> appInfos = items.get(userId);
                for (InstalledAppInfo installedAppInfo : appInfos) {
                    ++totalUserCount;

                    AppInfo item = new AppInfo(installedAppInfo.packageName, true, userId);
                    if (BoostAppManager.this.items.indexOf(item) == -1 && AppUtils.isAppInstalled(installedAppInfo.packageName)) {
                        try {
                            PackageInfo packageInfo = SuperBoostApplication.getInstance().getPackageManager().getPackageInfo(installedAppInfo.packageName, 0);
                            if (packageInfo != null && SystemInstalledAppManager.getInstance().isLaunchableUserApp(packageInfo)) {
                                BoostAppManager.this.items.add(item);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // drop items whose user id is no longer among the given users
            if (BoostAppManager.this.items.size() > totalUserCount) {
                Iterator<AppInfo> it = BoostAppManager.this.items.iterator();
                while (it.hasNext()) {
                    AppInfo item = it.next();
                    boolean contains = false;

                    for (int index = 0; index < items.size(); index++) {
                        int userId = items.keyAt(index);
                        if (item.userId == userId) {
                            contains = true;
                            break;
                        }
                        List<InstalledAppInfo> appInfos = items.get(userId);
                        for (InstalledAppInfo installedAppInfo : appInfos) {
                            if (TextUtils.equals(item.packageName, installedAppInfo.packageName)
                                    && item.userId == userId) {
                                contains = true;
                                break;
                            }
                        }
                    }
                    if (!contains) {
                        it.remove();
                    }
                }
            }
        }

        // The placeholder is added and the list saved after the lock is released; both methods
        // take the lock again themselves.
        ensureTrailingPlaceholder();
        commit();
    }

    @Override
    public void replaceItems(List<AppInfo> items, boolean clean) {
        synchronized (this.items) {
            if (clean) {
                this.items.clear();
            }
            removeTrailingPlaceholder();

            if (items != null) {
                for (AppInfo item : items) {
                    int index = this.items.indexOf(item);
                    if (index != -1) {
                        this.items.set(index, item);
                    } else {
                        this.items.add(item);
                    }
                }
            }
            ensureTrailingPlaceholder();
        }
    }

    @Override
    public AppInfo getItem(int which) {
        return items.get(which);
    }

    @Override
    public boolean isPlaceholder(int which) {
        // Any index outside 0 to size-1, such as -1 or size, reports true.
        if (which < 0 || which >= items.size()) {
            return true;
        }
        return items.get(which).locked;
    }
}
