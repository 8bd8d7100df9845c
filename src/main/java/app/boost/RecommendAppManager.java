/*
 * Maintains the list of recommended package names and AppInfo entries for those that are
 * installed. Names load lazily from a serialized file written by setPkgNames, falling back to a
 * built-in default list when the file is missing or empty, and are deduplicated in first-seen
 * order. The AppInfo list is built on demand from the names filtered by installation, kept in name
 * order when apps are added, and cleared by reload whenever the names change. GuojiAppsRequest
 * feeds new names from a server response. Where both locks are held, recommendApps is always taken
 * before pkgNames.
 */
package app.boost;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.talrobex.dualspacepro.util.SerializeUtils;
import com.talrobex.framework.utils.AppUtils;
import com.talrobex.framework.utils.ContextUtils;
import com.talrobex.framework.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 推荐应用管理
 */

public class RecommendAppManager {

    public static final int maxRecommendCount = 11;
    /**
     * 服务器下发的应用文件名称
     */
    private static final String serverAppsFileName = "server_recommend_apps.cfg";

    /**
     * 默认的推荐应用包名
     */
    private final static List<String> defaultPkgNames = new ArrayList<>();

    static {
        // Fallback names, used only when the server file yields no non-empty string list; their
        // order becomes the order of the recommended apps.
        defaultPkgNames.add("com.whatsapp");
        defaultPkgNames.add("com.facebook.katana");
        defaultPkgNames.add("com.facebook.orca");
        defaultPkgNames.add("com.instagram.android");
        defaultPkgNames.add("com.facebook.lite");
        defaultPkgNames.add("com.facebook.mlite");
    }
    /**
     * 存储推荐应用
     */
    private final List<AppInfo> recommendApps = new ArrayList<>();
    /**
     * 推荐包名集合
     */
    private final List<String> pkgNames = new ArrayList<>();
    private Context context;
    private static volatile RecommendAppManager instance = null;

    public static RecommendAppManager getInstance() {
        if (instance == null) {
            synchronized (RecommendAppManager.class) {
                if (instance == null) {
                    instance = new RecommendAppManager();
                }
            }
        }
        return instance;
    }

    private RecommendAppManager() {
        context = ContextUtils.getContext();
    }

    /**
     * 添加一个推荐应用
     *
     * @param pkgName
     */
    public void addRecommendApp(String pkgName) {
        if (!TextUtils.isEmpty(pkgName)) {
            // getPkgNames loads the names if needed, and containsApp goes through
            // getRecommendApps, which fills the app list first if it is empty.
            boolean isExpect = getPkgNames().contains(pkgName);
            boolean isExist = containsApp(pkgName);
            if (isExpect && !isExist) {//应用是推荐应用，但目前不在推荐列表中，则将应用添加到推荐列表
                synchronized (recommendApps) {
                    // Adds only to a list already built; an empty list here means no listed
                    // package was installed when it was built, and the next getRecommendApps scans
                    // again.
                    if (recommendApps.size() > 0) {
                        AppInfo info = new AppInfo(pkgName, false, 0);
                        info.isRecommend = true;
                        recommendApps.add(info);
                    }
                    //使用包名集合中的顺序进行排序
                    Collections.sort(recommendApps, new Comparator<AppInfo>() {
                        @Override
                        public int compare(AppInfo first, AppInfo second) {
                            return compareByPkgIndex(first, second);
                        }

                        public int compareByPkgIndex(AppInfo a, AppInfo b) {
                            // Orders by position in pkgNames: with names [a, b, c] and list [a, c]
                            // plus an added b, the result is [a, b, c]. A package missing from
                            // pkgNames gets index -1 and sorts first.
                            return pkgNames.indexOf(a.packageName) - pkgNames.indexOf(b.packageName);
                        }
                    });
                }
            }
        }
    }

    public void removeRecommendApp(String pkgName) {
        if (!TextUtils.isEmpty(pkgName)) {
            synchronized (recommendApps) {
                if (recommendApps.size() > 0) {
                    Iterator<AppInfo> iterator = recommendApps.iterator();
                    while (iterator.hasNext()) {
                        AppInfo info = iterator.next();
                        // Removes the first matching entry only, then stops.
                        if (TextUtils.equals(info.packageName, pkgName)) {
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断应用列表中是否包含指定包名的应用
     *
     * @param pkgName
     */
    public boolean containsApp(String pkgName) {
        List<AppInfo> pkgs = this.getRecommendApps();
        synchronized (recommendApps) {
            if (!pkgs.isEmpty()) {
                Iterator<AppInfo> iterator = pkgs.iterator();
                while (iterator.hasNext()) {
                    AppInfo info = iterator.next();
                    if (TextUtils.equals(info.packageName, pkgName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 重新加载包名
     *
     */
    private void reload() {
        synchronized (recommendApps) {
            // Clears the built AppInfo list so the next getRecommendApps rebuilds it from the
            // current names.
            if (recommendApps.size() > 0) {
                recommendApps.clear();
            }
            //重新获取包名，会把增加的包名添加进去
            getPkgNames();
        }
    }

    /**
     * 获取推荐应用列表
     */
    public
    @NonNull
    List<AppInfo> getRecommendApps() {
        synchronized (recommendApps) {
            // A non-empty list is returned as is, so apps installed since it was built appear only
            // after reload or addRecommendApp; an empty list, as when no listed package is
            // installed, is rebuilt on each call.
            if (recommendApps.size() > 0) return this.recommendApps;
            List<String> pkgList = this.getPkgNames();
            synchronized (pkgNames) {
                for (String pkg : pkgList) {
                    if (AppUtils.isAppInstalled(pkg)) {
                        // Uses the same AppInfo constructor as PkgInfoCache, passing false and 0
                        // where that class passes a snapshot's installed flag and user id.
                        AppInfo info = new AppInfo(pkg, false, 0);
                        info.isRecommend = true;
                        recommendApps.add(info);
                    }
                }
            }
            return this.recommendApps;
        }
    }

    /**
     * 获取推荐包名列表
     */
    public
    @NonNull
    List<String> getPkgNames() {
        synchronized (pkgNames) {
            // Returns the live field, so callers see later replacements made by setPkgNames.
            if (pkgNames.size() > 0) {
                return this.pkgNames;
            }
        }
        List<String> showPkgNames = RecommendAppManager.defaultPkgNames;
        // The file is read outside the lock, so two threads may both read it; the emptiness check
        // before addAll lets only the first fill the list.
        Object obj = SerializeUtils.readObject(context, serverAppsFileName);
        List<String> serverPkgNames = isStringList(obj) ? (List<String>)obj : null;
        if (null != serverPkgNames && !serverPkgNames.isEmpty()) {
            showPkgNames = serverPkgNames;
        }
        synchronized (pkgNames) {
            if (pkgNames.isEmpty()) {
                pkgNames.addAll(this.dedupe(showPkgNames));
            }
        }
        return this.pkgNames;
    }

    /**
     * 设置服务器下发的推荐应用列表
     *
     * @param pkgNames
     */
    public void setPkgNames(final List<String> pkgNames) {
        // The write runs on a background thread with the list exactly as passed, before
        // deduplication and even when it is null; the in-memory update below happens at once on
        // the caller's thread.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                SerializeUtils.writeObject(context, serverAppsFileName, pkgNames);
            }
        });
        // A null list leaves the in-memory names and the built app list unchanged.
        if (pkgNames != null) {
            synchronized (this.pkgNames) {
                this.pkgNames.clear();
                this.pkgNames.addAll(this.dedupe(pkgNames));
            }
            //重新从缓存中加载进去
            this.reload();
        }
    }

    /**
     * 去重，去掉重复的包名
     *
     * @param pkgs
     */
    public List<String> dedupe(List<String> pkgs) {
        List<String> list = new ArrayList<>();
        // Keeps the first occurrence of each name in order, so [a, b, a, c] gives [a, b, c]; the
        // contains check makes this quadratic in list size, and a null list throws.
        for (int i = 0; i < pkgs.size(); i++) {
            if (!list.contains(pkgs.get(i))) {
                list.add(pkgs.get(i));
            }
        }
        return list;
    }

    /**
     * 判定收到的数据是否是字符串列表
     */
    private boolean isStringList(Object obj) {
        // As in PkgInfoCache, only the first element's type is tested and an empty list counts as
        // no data.
        return obj == null ? false : !(obj instanceof List) ? false : ((List)obj).isEmpty() ? false : ((List)obj).get(0) instanceof String;
    }

    /////////////////////下面是获取国际版推荐应用的代码////////////////////////

    /**
     * 国际版推荐应用获取的网络模块
     */
    public static class GuojiAppsRequest implements RequestModule {

        private static final String TAG = "RecommendAppsModule";

        @Override
        public String getModuleName() {
            return METHOD_NAME;
        }

        @Override
        public JSONObject getPostData() {
            // Sends an empty JSON object as the request body.
            return new JSONObject();
        }

        @Override
        public boolean onResult(boolean isSuccessful, JSONObject result) {
            // optInt gives 0 when "errno" is missing, so a successful response without that field
            // is still accepted.
            if (isSuccessful && result != null && result.optInt("errno") == 0) {
                try {
                    JSONArray array = result.optJSONArray("data");
                    if (array != null && array.length() > 0) {
                        List<String> pkgs = new ArrayList<>(array.length());
                        for (int i = 0; i < array.length(); i++) {
                            // Each element is cast to String; a non-string element throws, the
                            // error is logged, and the stored names stay as they were.
                            pkgs.add((String)array.get(i));
                        }
                        RecommendAppManager.getInstance().setPkgNames(pkgs);
                    }
                } catch (Throwable throwable) {
                    Logger.error(TAG, throwable);
                }
            }
            // Returns true in every case, including failed requests and responses whose data could
            // not be used.
            return true;
        }

        public static final String METHOD_NAME = "getGuojiAppRecommend";
    }

}
