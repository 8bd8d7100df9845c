/*
 * Callbacks invoked after an app has been successfully added or removed.
 */
package app.boost;

public interface AppChangeListener {
    // 添加app成功后回调
    void onAppAdded(AppInfo appInfo);
    // 移除app成功后回调
    void onAppRemoved(AppInfo appInfo);
}
