package app.boost;

import java.util.List;

/**
 * Depending on the method, an app is addressed by package name or by an int position.
 */
public interface AppStore {
    void moveItem(int from, int to);
    void commit();
    List<AppInfo> getBoostItems();
    List<AppInfo> getItems();
    void replaceItems(List<AppInfo> items, boolean clean);
    void removePackage(String packageName);
    AppInfo renameItem(int which, String name);
    AppInfo getItem(int which);
    boolean isPlaceholder(int which);
}
