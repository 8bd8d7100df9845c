/*
 * Robolectric tests of the app's server traffic: statistics, crash-report upload, recommended
 * apps, the stale-config fetch and APK downloads. The test server is started once per class and
 * records what the app posts; record() scans those records per kind, and waitFor polls because the
 * app sends in the background. serverData is the server's file directory, used to compare a
 * downloaded file byte for byte.
 */
package com.talrobex.dualspacepro;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrobex.dualspacepro.ads.AdConfigFetcher;
import com.talrobex.dualspacepro.ads.RecommendImageAds;
import com.talrobex.dualspacepro.base.AppEnvironment;
import com.talrobex.dualspacepro.service.SuperBoostService;
import com.talrobex.dualspacepro.ui.activity.AddAppActivity;
import com.talrobex.dualspacepro.ui.activity.SplashActivity;
import com.talrobex.dualspacepro.util.DeviceIdUtils;
import com.talrobex.dualspacepro.util.pref.PrefUtils;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.boost.AppBoostManager;
import app.boost.AppPrefs;
import app.boost.AppTasks;
import app.boost.DownloadManager;
import app.boost.DownloadTask;
import app.boost.FileNames;
import app.boost.RecommendAppManager;

import static com.talrobex.dualspacepro.AppTestSupport.installDeviceApp;
import static com.talrobex.dualspacepro.AppTestSupport.received;
import static com.talrobex.dualspacepro.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Against the replacement server: statistics, crash reports, recommended apps, config, downloads. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * The directory returned by startServer; the downloaded files are served from under it.
     */
    private static File serverData;

    @BeforeClass
    public static void startServer() throws IOException {
        serverData = AppTestSupport.startServer();
    }

    /** The first record the server stored for KIND whose FIELD has VALUE, or null. */
    private static JSONObject record(String kind, String field, String value) {
        try {
            // Each received line is parsed as one JSON record, and the first one whose field
            // equals value wins. A parse error fails the test as an AssertionError.
            for (String line : received(kind)) {
                JSONObject record = new JSONObject(line);
                if (value.equals(record.optString(field))) {
                    return record;
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The install statistics reach the statistics endpoint with their fields; analytics gets its event. */
    @Test
    public void installStatisticArrivesWithFieldsAndAnalyticsEventIsLogged() {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // The statistic is sent in the background at startup, so the test polls until a record
        // with the package name in ex1 arrives.
        waitFor(() -> record("statistics", "ex1", packageName) != null);
        JSONObject statistic = record("statistics", "ex1", packageName);
        assertEquals("app_new_install_pkgname", statistic.optString("action"));
        assertEquals("dualspacepro_app_info", statistic.optString("type"));
        assertEquals("dualspacepro", statistic.optString("channel"));
        assertEquals(DeviceIdUtils.getDeviceId(), statistic.optString("mid"));

        // The analytics event is checked in the log under its tag, by its name and the device's
        // mid.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(item ->
                item.msg.startsWith("new_install ") && item.msg.contains("mid=" + DeviceIdUtils.getDeviceId())));
    }

    /** The handler writes an uncaught crash to its file; the next service start uploads it. */
    @Test
    public void uncaughtCrashIsWrittenAndUploadedWhenTheServiceStarts() throws Exception {
        // The crash handler writes its report to external storage, which needs this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash from the test");
        });
        // The handler ends the process after writing; the test JVM has to survive that.
        SecurityManager previous = System.getSecurityManager();
        // This manager allows everything except exit. Exit throws a SecurityException inside the
        // crashing thread instead of ending the test JVM, and the previous manager is restored in
        // finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            crashing.start();
            crashing.join();
        } finally {
            System.setSecurityManager(previous);
        }
        File report = new File(new File(Environment.getExternalStorageDirectory(),
                AppEnvironment.StoragePaths.CRASH_DIR), "crash_report");
        String saved = new String(Files.readAllBytes(report.toPath()), "UTF-8");
        // The report's first line begins with the version code 1 that the crash record below is
        // looked up by.
        assertTrue(saved, saved.startsWith("1===dualspacepro===java.lang.IllegalStateException: crash from the test\n"));

        // Creating the service starts the upload; the wait ends once the server holds the record
        // and the local report has been deleted.
        Robolectric.buildService(SuperBoostService.class).create();
        waitFor(() -> record("crashes", "APP_VERSION_CODE", "1") != null && !report.exists());
        JSONObject crash = record("crashes", "APP_VERSION_CODE", "1");
        assertTrue(crash.optString("LOGCAT").startsWith("java.lang.IllegalStateException: crash from the test"));
        assertEquals("dualspacepro", crash.optString("my_app_info"));
    }

    private static List<String> addAppScreenRows() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The screen is opened through its own launch helper with FROM_SETTINGS, so the intent
        // carries what the app itself puts in.
        AddAppActivity.launch(from, AddAppActivity.FROM_SETTINGS);
        Intent intent = shadowOf(from).getNextStartedActivity();
        AddAppActivity activity = Robolectric.buildActivity(AddAppActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row is either a section header TextView or a group whose second child is the app
            // label.
            rows.add(((TextView) (row instanceof TextView ? row : ((ViewGroup) row).getChildAt(1))).getText().toString());
        }
        return rows;
    }

    /** The server's recommended packages (Splash asks for them) order the add-app screen. */
    @Test
    public void serverRecommendationsOrderTheAddAppList() {
        Application app = RuntimeEnvironment.getApplication();
        // Waits for the first scan of installed apps, so the packages added below are handled as
        // updates to a finished scan.
        waitFor(() -> AppBoostManager.getInstance().isInstalledScanned());
        String[][] apps = {{"com.whatsapp", "WhatsApp"}, {"com.facebook.katana", "Facebook"}, {"com.example.notes", "Notes"}};
        for (String[] device : apps) {
            try {
                installDeviceApp(device[0], device[1]);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            // A PACKAGE_ADDED broadcast after each install is what makes the app pick the new
            // package up.
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + device[0])));
        }
        shadowOf(Looper.getMainLooper()).idle();
        String recommended = app.getString(R.string.add_app_recomend_title);
        String others = app.getString(R.string.add_app_others_title);
        // Before the server's list is fetched, WhatsApp comes before Facebook among the
        // recommended apps, and Notes is under others.
        assertEquals(Arrays.asList(recommended, "WhatsApp", "Facebook", others, "Notes"), addAppScreenRows());

        // Creating the splash asks the server for its recommendations; once Facebook is first in
        // that list, the two swap on the screen.
        Robolectric.buildActivity(SplashActivity.class).create();
        waitFor(() -> RecommendAppManager.getInstance().getPkgNames().get(0).equals("com.facebook.katana"));
        assertEquals(Arrays.asList(recommended, "Facebook", "WhatsApp", others, "Notes"), addAppScreenRows());
    }

    /** The config and the update check: the start fetches the stale config and stores it; a fresh one is not fetched again. */
    @Test
    public void staleConfigIsFetchedAndStoredAndTheUpdateDetected() throws Throwable {
        // Waits for the startup fetch: the request time is set and the banner image is cached.
        waitFor(() -> AppPrefs.getLastHttpReqTime() > 0 && RecommendImageAds.hasCachedImage("banner"));
        // The 31 minutes set further down are one more than this stored 30, so that fetch counts
        // as stale.
        assertEquals(30, AppPrefs.getHttpReqCacheTime());
        assertEquals("example-main-insert", new JSONObject(PrefUtils.getString("key_main_insert", "{}")).getString("ad_id"));
        assertEquals(100, AppPrefs.getUpdateWhatsappVersion());
        assertEquals(2, new JSONObject(AppPrefs.getUpdateData()).getInt("version_code"));
        assertTrue(AppTasks.getInstance().isUpdateAvailable());

        // While the server answers differently, a fetch inside the 30 minutes must not go out. The
        // stored value stays 100 until the request time is moved back past the limit.
        AppTestSupport.whileServing("getWhatsappUpdateConfig", "100", "200", () -> {
            AdConfigFetcher.fetchIfStale();
            // The sleep and the trivial wait give a wrongly sent request time to finish before the
            // value is checked.
            Thread.sleep(1000);
            waitFor(() -> true);
            assertEquals(100, AppPrefs.getUpdateWhatsappVersion());
            AppPrefs.setLastHttpReqTime(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(31));
            AdConfigFetcher.fetchIfStale();
            waitFor(() -> AppPrefs.getUpdateWhatsappVersion() == 200);
        });
    }

    /** An APK download reports its progress and path; a copy already at the version is reused. */
    @Test
    public void apkDownloadReportsProgressAndPathAndIsReusedByVersion() throws Exception {
        // The callback records each progress text and turns each finish or error into one string,
        // so their order can be checked.
        List<String> progress = new ArrayList<>();
        List<String> finished = new ArrayList<>();
        DownloadManager.DownloadCallback callback = new DownloadManager.DownloadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgressText(String text) {
                progress.add(text);
            }

            @Override
            public void onFinished(String path, boolean loaded) {
                finished.add(path + " loaded=" + loaded);
            }

            @Override
            public void onError() {
                finished.add("error");
            }
        };
        DownloadManager manager = DownloadManager.getInstance();
        // The path where the app caches the file for this URL; both the fresh download and the
        // reused copy are reported with it.
        String path = FileNames.getCachedFile(FileNames.WHATSAPP_URL);
        manager.startApkDownload(manager.obtainApkTask("com.whatsapp", FileNames.WHATSAPP_URL, 100, false, callback));
        waitFor(() -> !finished.isEmpty());
        // The first download reports loaded=false, and its last progress text is "100".
        assertEquals(Arrays.asList(path + " loaded=false"), finished);
        assertEquals("100", progress.get(progress.size() - 1));
        // The cached file must match the server's copy byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(serverData, "files/hw/download/whats.apk").toPath()),
                Files.readAllBytes(new File(path).toPath()));

        // A second request at the same version reports loaded=true at once, without downloading,
        // which is why no wait comes before the check.
        manager.startApkDownload(manager.obtainApkTask("com.whatsapp", FileNames.WHATSAPP_URL, 100, false, callback));
        assertEquals(path + " loaded=true", finished.get(1));

        // offline, a download only reports its error and does not start
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the file download below reports its error synchronously and the
        // task is never marked as downloading.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        DownloadTask offline = manager.obtainFileTask("offline", FileNames.WHATSAPP_URL, null, true, callback);
        manager.startFileDownload(offline);
        assertEquals("error", finished.get(2));
        assertFalse(offline.downloading);
    }
}
