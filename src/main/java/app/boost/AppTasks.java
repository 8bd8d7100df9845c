/*
 * Runs the host app's self-update. The AppConfigTask request module stores the server's data
 * object as a JSON string in AppPrefs, and getUpdateInfo parses that string back.
 * isUpdateAvailable checks the stored version and a one-day gap since the last pop-up. startUpdate
 * gives the URL to DownloadManager, whose completion callback opens the package installer. The
 * stored string is the only shared state, so neither the check nor the update does anything until
 * AppConfigTask has stored data.
 */
package app.boost;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.talrobex.dualspacepro.BuildConfig;
import com.talrobex.dualspacepro.application.SuperBoostApplication;
import com.talrobex.dualspacepro.base.AppEnvironment;

import java.io.File;

import org.json.JSONObject;

/**
 * Host-app update. AppConfigTask stores the server's latest-version info in AppPrefs' update data;
 * the update is offered when that version is newer than this build and the dialog was last shown
 * a day or more ago; startUpdate downloads the APK and opens the system installer.
 */
public class AppTasks {

    private static final String TAG = "AppTasks";
    private static final String KEY_VERSION_CODE = "version_code";
    private static final String KEY_URL = "url";

    private static AppTasks instance;

    private AppTasks() {
    }

    public static synchronized AppTasks getInstance() {
        if (instance == null) {
            instance = new AppTasks();
        }
        return instance;
    }

    public boolean isUpdateAvailable() {
        JSONObject info = getUpdateInfo();
        // All three conditions must hold: a stored version_code of 12 against build 11, with the
        // last pop-up 25 hours ago, gives true; a missing version_code reads as 0.
        return info != null && info.optInt(KEY_VERSION_CODE) > BuildConfig.VERSION_CODE
                && System.currentTimeMillis() - AppPrefs.getLastPopUpdateTime() >= AppEnvironment.TimeUnits.DAY;
    }

    public void startUpdate() {
        JSONObject info = getUpdateInfo();
        // With no stored info there is no URL or version to fetch, so nothing starts and no
        // callback is ever called.
        if (info == null) {
            return;
        }
        // The server's version becomes the task's minimum version, so an APK already downloaded at
        // that version is reused and the installer opens at once.
        DownloadTask task = DownloadManager.getInstance().obtainApkTask(BuildConfig.APPLICATION_ID,
                info.optString(KEY_URL), info.optInt(KEY_VERSION_CODE), false, new DownloadManager.DownloadCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgressText(String text) {
                    }

                    @Override
                    public void onFinished(String path, boolean loaded) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
                        // The application context is not an activity, so starting an activity from
                        // it needs a new task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        SuperBoostApplication.getInstance().startActivity(intent);
                    }

                    @Override
                    public void onError() {
                        // A failure is only logged; nothing is shown to the user.
                        Logger.warn(TAG, "update download failed");
                    }
                });
        DownloadManager.getInstance().startApkDownload(task);
    }

    /**
     * The stored update info, or null when none is stored or it doesn't parse.
     */
    private JSONObject getUpdateInfo() {
        String data = AppPrefs.getUpdateData();
        try {
            // An empty string, which AppConfigTask stores when the server sends no data, counts
            // the same as no info.
            return TextUtils.isEmpty(data) ? null : new JSONObject(data);
        } catch (Exception e) {
            Logger.warn(TAG, "invalid update data: " + data, e);
            return null;
        }
    }

    /**
     * Latest host-app version; the server answers with an empty object when the appVer sent is
     * current, which clears the stored info.
     */
    public static class AppConfigTask implements RequestModule {
        public static final String NAME = "getGuojiAppConfig";

        @Override
        public String getModuleName() {
            return NAME;
        }

        @Override
        public JSONObject getPostData() {
            return new JSONObject();
        }

        /**
         * Only a successful reply with errno 0 touches the stored info: present data replaces it,
         * absent data clears it to an empty string. Any other reply leaves the old info in place,
         * and the method returns true either way.
         */
        @Override
        public boolean onResult(boolean isOKRet, JSONObject retJsonObj) {
            if (isOKRet && retJsonObj != null && retJsonObj.optInt("errno") == 0) {
                JSONObject dataJson = retJsonObj.optJSONObject("data");
                AppPrefs.setUpdateData(dataJson != null ? dataJson.toString() : "");
            }
            return true;
        }
    }
}
