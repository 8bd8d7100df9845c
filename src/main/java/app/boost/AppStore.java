package app.boost;

import com.lody.virtual.remote.InstalledAppInfo;

import java.util.List;

/**
 * Depending on the method, an app is addressed by package name, by user id, or by an int position.
 */
public interface AppStore {
    // 更新app
    void updateApp(AppInfo appInfo);
    // 获取app
    AppInfo getApp(int userId);
    /**
     * Matches on both user id and package name.
     */
    AppInfo getApp(int userId, String packageName);
    // 选中或取消选中
    void selectApp(String pkg);
    // 清空
    void clearApps();
    List<AppInfo> getAllApps();
    List<AppInfo> getInstalledApps();
    void setApps(List<AppInfo> appInfoList, boolean backup);
    void removeApp(String packageName);
    void loadInstalledApps(final UserAppMap<List<InstalledAppInfo>> appsMap);
    boolean isHidden(int index);
    void moveApp(final int from, final int to);
}
