/*
 * Holds one app's per-user display and state data, filling its label and icon from the system
 * package manager when they are missing. Label, icon and source path lookups each query the
 * package manager by packageName, so packageName must be set before they run; a lookup failure is
 * printed and leaves the field unchanged. The title is the label followed by the one-based user id
 * in parentheses, and it is rebuilt when the user id is set through setUserId. Identity is the
 * pair of package name and user id, and toSnapshot copies a serializable subset of the fields.
 */
package app.boost;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.talrobex.dualspacepro.application.SuperBoostApplication;

import java.io.Serializable;

public class AppInfo {
    public int userId; //安装此app的用户Id: 从0开始
    public String packageName;//app唯一的包名
    public String label; //应用名称
    public String title; //标题
    public boolean installed; //是否已安装到系统中
    public boolean hidden;   //是否是隐藏app
    public boolean locked;   //是否是锁定app
    public boolean isRecommend; //是否是推荐app
    public boolean isSelected; //是否被选中
    public Drawable icon; //app的icon图标
    
    public AppInfo() {
    
    }
    
    /**
     * Copies every field except title, which is rebuilt from the copied label and userId; because
     * label is copied first, buildTitle only queries the package manager when the source label was
     * empty.
     */
    public AppInfo(AppInfo clone) {
        packageName = clone.packageName;
        label = clone.label;
        installed = clone.installed;
        hidden = clone.hidden;
        locked = clone.locked;
        isRecommend = clone.isRecommend;
        isSelected = clone.isSelected;
        icon = clone.icon;
        userId = clone.userId;
        title = buildTitle(getDisplayUserId());
    }
    
    public AppInfo(String packageName, boolean installed, int userId) {
        this.packageName = packageName;
        this.installed = installed;
        isRecommend = false;
        isSelected = false;
        hidden = false;
        locked = false;
        loadLabel(null);
        loadIcon(null);
        // Assigned before the title is built because buildTitle receives getDisplayUserId(), which
        // reads this field.
        this.userId = userId;
        title = buildTitle(getDisplayUserId());
    }
    
    /**
     * Label and icon come from the given PackageInfo, so no extra package-manager lookup happens
     * here; pkgInfo must be non-null since its packageName is read first.
     */
    public AppInfo(final PackageInfo pkgInfo, final boolean installed, final int userId) {
        this.packageName = pkgInfo.packageName;
        this.installed = installed;
        isRecommend = false;
        isSelected = false;
        hidden = false;
        locked = false;
        loadLabel(pkgInfo);
        loadIcon(pkgInfo);
        this.userId = userId;
        title = buildTitle(getDisplayUserId());
    }
    
    public String getPackageName() {
        return packageName;
    }
    
    public String getTitle() {
        // Rebuilds the title when it is null or empty, for example on instances made with the
        // no-arg constructor.
        if (TextUtils.isEmpty(title)) {
            title = buildTitle(getDisplayUserId());
        }
        return title;
    }
    
    /**
     * Returns the cached label or loads it; the result can still be null or empty when the package
     * manager has no such package.
     */
    public String getLabel() {
        if (!TextUtils.isEmpty(label)) {
            return label;
        }
        loadLabel(null);
        return label;
    }
    
    /**
     * Keeps title in step with the user id; writing the userId field directly leaves the old title
     * in place.
     */
    public void setUserId(final int uid) {
        this.userId = uid;
        title = buildTitle(getDisplayUserId());
    }
    
    /**
     * User ids start at 0 and displayed ids at 1, so userId 0 shows as 1.
     */
    public int getDisplayUserId() {
        return userId + 1;
    }
    
    /**
     * Example: label "Chat" with displayUserId 2 gives "Chat(2)". If no label can be loaded, label
     * stays null and the concatenation yields "null(2)".
     */
    public String buildTitle(final int displayUserId) {
        final String idLabel = "(" + displayUserId + ")";
        if (!TextUtils.isEmpty(label)) {
            return label + idLabel;
        }
        loadLabel(null);
        return label + idLabel;
    }

    /**
     * 加载app名称
     */
    public void loadLabel(final PackageInfo pkgInfo) {
        // With a null pkgInfo the package is looked up by packageName with no flags; when it is
        // not found the exception is printed and the label is left as it was.
        final PackageManager pm = SuperBoostApplication.getInstance().getPackageManager();
        PackageInfo packageInfo = pkgInfo;
        try {
            if (packageInfo == null) {
                packageInfo = pm.getPackageInfo(packageName, 0);
            }
        } catch (final PackageManager.NameNotFoundException ignore) {
            ignore.printStackTrace();
        }
        if (packageInfo != null) {
            final CharSequence labelName = packageInfo.applicationInfo.loadLabel(pm);
            if (labelName != null) {
                this.label = labelName.toString();
            }
        }
    }
    
    /**
     * A null icon triggers a new package-manager lookup on every call until one succeeds; after
     * that the cached Drawable is returned.
     */
    public Drawable getIcon() {
        if (icon == null) {
            loadIcon(null);
        }
        return icon;
    }

    /**
     * 加载应用图标
     */
    public void loadIcon(final PackageInfo pkgInfo) {
        final PackageManager pm = SuperBoostApplication.getInstance().getPackageManager();
        PackageInfo packageInfo = pkgInfo;
        try {
            if (packageInfo == null) {
                packageInfo = pm.getPackageInfo(packageName, 0);
            }
        } catch (final PackageManager.NameNotFoundException ignore) {
            ignore.printStackTrace();
        }
        if (packageInfo != null) {
            icon = packageInfo.applicationInfo.loadIcon(pm);
        }
    }

    /**
     * 获取源文件路径
     * @return String 源文件路径
     */
    public String getSourceDir() {
        // Returns the path of the installed APK, or null when the package manager does not know
        // the package.
        final PackageManager pm = SuperBoostApplication.getInstance().getPackageManager();
        PackageInfo packageInfo = null;
        String sourceDir = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, 0);

            sourceDir = packageInfo.applicationInfo.sourceDir;
        } catch (final PackageManager.NameNotFoundException ignore) {
            ignore.printStackTrace();
        }
        return sourceDir;
    }
    
    /**
     * Reads the title field directly rather than getTitle, so the alias carries the label with its
     * user suffix, or null if no title was ever built.
     */
    public AppInfoSnapshot toSnapshot() {
        return new AppInfoSnapshot(getPackageName(), installed, isRecommend, userId, title);
    }
    
    /**
     * Serializable copy of the fields needed to persist an app entry; the fixed serialVersionUID
     * keeps stored snapshots readable while the field layout stays compatible.
     */
    public static class AppInfoSnapshot implements Serializable {
        
        private static final long serialVersionUID = 461370158495910886L;

        public String pkgName; //包名
        public boolean installed; //是否安装
        public boolean isRecommend; //是否推荐
        public int userId; //安装此app的用户Id: 从0开始
        public String alias; //别名
        
        public AppInfoSnapshot(final String pkgName, final boolean installed, final boolean recommend, final int userId,
                               final String title) {
            this.pkgName = pkgName;
            this.installed = installed;
            this.isRecommend = recommend;
            this.userId = userId;
            this.alias = title;
        }
    }
    
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        
        final AppInfo appInfo = (AppInfo) o;
        // Two entries are equal only when both user id and package name match, so one package
        // cloned under two users gives two distinct items.
        if (userId != appInfo.userId) {
            return false;
        }
        return packageName.equals(appInfo.packageName);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, keeping hash-based sets and maps
        // consistent with equals.
        int result = packageName.hashCode();
        result = 31 * result + userId;
        return result;
    }

    /**
     * Example: package a.b with userId 0 gives "a.b - 1".
     */
    public String getDescription() {
        return String.format("%s - %d", getPackageName(), getDisplayUserId());
    }
}
