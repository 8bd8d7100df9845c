/*
 * Keeps an in-memory list of AppInfo rebuilt from a serialized file of AppInfoSnapshot objects:
 * saveSerial writes the snapshots, and reload reads them back. Only entries marked installed,
 * still installed on the device and resolvable through PackageManager are kept, each with its
 * stored recommend flag, user id and alias. The list starts empty and stays so until reload runs.
 */
package app.boost;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.talrobex.dualspacepro.util.SerializeUtils;
import com.talrobex.framework.utils.AppUtils;
import com.talrobex.framework.utils.ContextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存了应用的包名信息缓存
 */
public class PkgInfoCache {

    private static final String pkgInfoFileName = "va_pkg_info_serial.cfg";
    private static volatile PkgInfoCache instance = null;
    /**
     * Returned directly by getPkgInfos, so callers share this list and see it cleared and refilled
     * by each reload.
     */
    private List<AppInfo> pkgInfos = new ArrayList<>();
    private Context context;
    private PackageManager packageManager;

    public static PkgInfoCache getInstance() {
        if (instance == null) {
            synchronized (PkgInfoCache.class) {
                if (instance == null) {
                    instance = new PkgInfoCache();
                }
            }
        }
        return instance;
    }

    private PkgInfoCache() {
        // The context from ContextUtils at the first getInstance call is kept for the life of the
        // singleton.
        context = ContextUtils.getContext();
        packageManager = context.getPackageManager();
    }

    /**
     * 重新从文件中加载应用信息到内存中
     */
    public void reload() {
        if (pkgInfos != null && !pkgInfos.isEmpty()) {
            pkgInfos.clear();
        }
        // If the file holds no list of snapshots, the loop is skipped and the cache stays empty
        // after the clear above.
        Object obj = SerializeUtils.readObject(context, pkgInfoFileName);
        ArrayList<AppInfo.AppInfoSnapshot> pkgInfoList = isPkgInfoList(obj) ? (ArrayList<AppInfo.AppInfoSnapshot>)obj : null;
        if (pkgInfoList != null) {
            for (int i = 0; i < pkgInfoList.size(); i++) {
                AppInfo.AppInfoSnapshot info = pkgInfoList.get(i);
                if (info != null) {
                    String pkg = info.pkgName;
                    // Both checks must pass, the snapshot's own installed flag and a live install
                    // check, and then PackageManager must also resolve the package.
                    if (AppUtils.isAppInstalled(pkg) && info.installed) {
                        PackageInfo pkgInfo = queryPackageInfo(pkg);
                        if (pkgInfo != null) {
                            AppInfo appInfo = new AppInfo(pkgInfo.packageName, info.installed, info.userId);
                            appInfo.isRecommend = info.isRecommend;
                            appInfo.title = info.alias;//这里把alias当作了名字存储
                            this.pkgInfos.add(appInfo);
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取缓存的应用信息列表
     */
    public List<AppInfo> getPkgInfos() {
        return pkgInfos;
    }

    private PackageInfo queryPackageInfo(String pkgName) {
        PackageInfo info = null;
        try {
            // Any exception, such as the package going away between checks, yields null, and
            // reload skips the entry.
            info = packageManager.getPackageInfo(pkgName, 0);
        } catch (Exception e) {
        }
        return info;
    }

    /**
     * 判定收到的数据是否是AppInfoSnapshot的列表
     */
    private boolean isPkgInfoList(Object obj) {
        // Only the first element's type is tested, and an empty list counts as no data, so reload
        // treats it like a missing file.
        return obj == null ? false : !(obj instanceof List) ? false : ((List)obj).isEmpty() ? false : ((List)obj).get(0) instanceof AppInfo.AppInfoSnapshot;
    }

    /**
     * 保存数据到文件，以供下次初始化
     *
     * @param appInfos
     */
    public void saveSerial(List<AppInfo.AppInfoSnapshot> appInfos) {
        SerializeUtils.writeObject(context, pkgInfoFileName, appInfos);
    }

}
