/*
 * Captures uncaught and caught exceptions, turns each one into a text report, and uploads it at a
 * later time. uncaughtException and reportException put a version code and channel in front of the
 * report, joined by the separator. They build the text from the throwable and every cause, then
 * write it to one crash_report file in the crash directory. sendPendingReports runs separately: it
 * reads that file, skips text equal to the last uploaded copy, and posts the rest as a form. After
 * a successful post, updateReportStats renames the file to crash_reported and advances a counter
 * kept in preferences, which shouldReport uses to allow ten uploads per window. installHandler
 * must be called before the handler takes effect.
 */
package app.boost;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.lody.virtual.client.core.VirtualCore;
import com.talrobex.dualspacepro.application.SuperBoostApplication;
import com.talrobex.dualspacepro.base.AppEnvironment;
import com.talrobex.dualspacepro.util.AppInfoUtils;
import com.talrobex.dualspacepro.util.DeviceIdUtils;
import com.talrobex.dualspacepro.util.pref.PrefUtils;
import com.talrobex.framework.utils.AppUtils;
import com.talrobex.framework.utils.DateUtils;
import com.talrobex.framework.utils.FileUtils;
import com.talrobex.framework.utils.HashUtils;
import com.talrobex.framework.utils.NetworkUtils;

import java.io.File;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * 自定义的异常捕捉管理器
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";

    private static CrashReporter instance;
    private static final String CRASH_REPORT_FILE = "crash_report";
    private static final String CRASH_REPORTED_FILE = "crash_reported";
    private static final String CRASH_DIR = "crash";
    private static final String LAST_REPORT_TIME_KEY = "last_report_crash_time";
    private static final String REPORT_COUNT_KEY = "report_crash_count";
    /**
     * Joins version code, channel and report body; uploadReport splits on it and uses the parts
     * only when there are exactly three.
     */
    private static final String SEPARATOR = "===";

    private static final String REPORT_URL = "https://apse-sstart.acme.example/errorlog/crash.php";

    private CrashReporter() {

    }

    /**
     * Creates the single instance on the first call.
     */
    public static CrashReporter getInstance() {
        if (null == instance) {
            instance = new CrashReporter();
        }
        return instance;
    }


    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Logger.error(TAG, "Crash Log BEGIN");
        Logger.error(TAG, ex);
        Logger.error(TAG, "Crash Log END");

        String channel = "dualspacepro";
        if (TextUtils.isEmpty(channel)) {
            channel = "NULL";
        }
        // Version code 1 marks a fatal crash here, against 10001 in reportException; uploadReport
        // sends this first field as both APP_VERSION_CODE and appVer.
        String statisticsInfo = "1" + SEPARATOR + channel + SEPARATOR;
        saveReport(statisticsInfo + buildReportText(ex));

        // The process ends right after saving, so the report goes out only on a later
        // sendPendingReports call; no earlier default handler is chained.
        System.exit(1);
    }


    /**
     * Records a caught exception without ending the process; it writes to the same single report
     * file that uncaughtException uses.
     */
    public void reportException(Throwable thr) {
        Logger.error(TAG, "Crash Log BEGIN");
        Logger.error(TAG, thr);
        Logger.error(TAG, "Crash Log END");

        String channel = "dualspacepro";
        if (TextUtils.isEmpty(channel)) {
            channel = "NULL";
        }
        String statisticsInfo = "10001" + SEPARATOR + channel + SEPARATOR;
        saveReport(statisticsInfo + buildReportText(thr));
    }

    public void installHandler() {
        // Only the main and server processes get this handler; other processes keep whatever
        // default handler they already had.
        if (AppInfoUtils.isMainProcess() || AppInfoUtils.isServerProcess()) {
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }


    /**
     * Nothing is sent unless NetworkUtils.isNetworkConnected() and shouldReport() both pass. Text
     * identical to the last successfully sent report is not uploaded again.
     */
    public static void sendPendingReports() {
        if (NetworkUtils.isNetworkConnected() && shouldReport()) {
            final File report = new File(getCrashDir(), CRASH_REPORT_FILE);
            String reportText = FileUtils.readFile(report);
            String reportedText = FileUtils.readFile(new File(getCrashDir(), CRASH_REPORTED_FILE));
            // Empty or already-uploaded text falls through and the pending file is deleted; new
            // text is uploaded, and the file is left for updateReportStats to rename.
            if (!TextUtils.isEmpty(reportText) && !TextUtils.equals(reportText, reportedText)) {
                uploadReport(reportText);
                return;
            }
            FileUtils.deleteQuietly(report);
        }
    }

    @SuppressLint("DefaultLocale")
    private static void uploadReport(String reportText) {
        if (!TextUtils.isEmpty(reportText)) {
            try {
                reportText = reportText.trim();
                String statisticsVersion = "1";
                String statisticsInfo = "dualspacepro";
                // Example: "1===dualspacepro===trace" splits into version "1", info "dualspacepro"
                // and the trace; any other number of parts keeps the defaults and sends the whole
                // text, prefix included.
                String[] statisticsInfos = reportText.split(SEPARATOR);
                if (statisticsInfos.length == 3) {
                    statisticsVersion = statisticsInfos[0];
                    statisticsInfo = statisticsInfos[1];
                    reportText = statisticsInfos[2];
                }
                statisticsInfo = TextUtils.isEmpty(statisticsInfo) ? "" : statisticsInfo;

                String pname = "sstart_guojiban";
                // The token is an MD5 of the body text plus a fixed suffix, and it is sent both as
                // a form field and in the query string.
                String token = HashUtils.md5(reportText + "!token_salt!");

                FormBody requestBody = new FormBody.Builder()
                        .add("APP_VERSION_CODE", statisticsVersion)
                        .add("APP_VERSION_NAME", AppUtils.getVersionName())
                        .add("PHONE_MODEL", Build.MODEL)
                        .add("ANDROID_VERSION", Build.VERSION.RELEASE)
                        .add("BRAND", Build.BRAND)
                        .add("LOGCAT", reportText)
                        .add("MID", DeviceIdUtils.getDeviceId())
                        .add("my_app_info", statisticsInfo)
                        .add("appVer", statisticsVersion)
                        .add("lang", AppEnvironment.language)
                        .add("area", "apse")
                        .add("pname", pname)
                        .add("token", token)
                        .build();
                final String url = REPORT_URL + "?pname=" + pname + "&token=" + token;
                Request request = new Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .build();
                HttpClient httpClient = HttpClient.getInstance();
                // Files and counters change only when httpClient.executeSuccess(request) returns true.
                if (httpClient.executeSuccess(request)) {
                    updateReportStats();
                }
            } catch (Throwable e) {
                // Any failure while building the form or sending the request is only logged; the
                // report file stays and is tried again on the next sendPendingReports.
                Logger.error(TAG, e);
            }
        }
    }

    /**
     * Moves the uploaded report aside and updates the rate-limit counters. crash_reported is
     * deleted first so renameTo can succeed; if the rename still fails, the report is deleted so
     * the same text is not uploaded again.
     */
    private static void updateReportStats() {
        File reportedFile = new File(getCrashDir(), CRASH_REPORTED_FILE);
        FileUtils.deleteQuietly(reportedFile);
        File reportFile = new File(getCrashDir(), CRASH_REPORT_FILE);
        if (reportFile.exists()) {
            if (!reportFile.renameTo(reportedFile)) {
                FileUtils.deleteQuietly(reportFile);
            }
        }
        long lastTime = PrefUtils.getLong(LAST_REPORT_TIME_KEY, 0L);
        // A new window starts when no time is stored or DateUtils.daysSince(lastTime) is positive:
        // the time becomes now and the count 1. Otherwise only the count grows, so the stored time
        // marks the start of the window.
        if (lastTime == 0 || DateUtils.daysSince(lastTime) > 0) {
            PrefUtils.putLong(LAST_REPORT_TIME_KEY, System.currentTimeMillis());
            PrefUtils.putInt(REPORT_COUNT_KEY, 1);
        } else {
            PrefUtils.putInt(REPORT_COUNT_KEY, PrefUtils.getInt(REPORT_COUNT_KEY, 0) + 1);
        }
    }

    /**
     * Walks the throwable and each cause, appending its toString and every stack frame, one per
     * line. Lines that contain either of the two marker substrings are kept as they are. In all
     * other lines each run of digits is replaced, with "L00" in descriptions and "L0" in frames;
     * for example, "Foo.java:42" becomes "Foo.java:L0".
     */
    private String buildReportText(Throwable ex) {
        Throwable next = ex;
        StringBuilder finalReport = new StringBuilder();
        while (null != next) {
            final String description = next.toString();
            if (!TextUtils.isEmpty(description)) {
                if (description.contains("acme") || description.contains("globex"))
                    finalReport.append(description).append("\n");
                else
                    finalReport.append(description.replaceAll("\\d+", "L" + "00")).append("\n");
            }
            StackTraceElement[] stackTraces = next.getStackTrace();
            for (StackTraceElement traceElement : stackTraces) {
                final String element = traceElement.toString();
                if (!TextUtils.isEmpty(element))
                    if (element.contains("acme") || element.contains("globex")) {
                        finalReport.append(element).append("\n");
                    } else
                        finalReport.append(element.replaceAll("\\d+", "L" + "0")).append("\n");
            }
            next = next.getCause();
        }
        return anonymizeReport(finalReport.toString());
    }

    /**
     * Masks process, user and uid numbers with fixed values, e.g. "pid=123, uid=456" becomes
     * "pid=1, uid=2"; after the digit replacement in buildReportText, these patterns can still
     * match only in lines that were kept unchanged.
     */
    private String anonymizeReport(String report) {
        if (!TextUtils.isEmpty(report)) {
            report = report.replaceAll("pid=\\d+, uid=\\d+", "pid=1, uid=2");
            report = report.replaceAll("user \\d+", "user " + 3);
            report = report.replaceAll("uid \\d+", "uid " + 4);
        }
        return report;
    }

    /**
     * Reporting is allowed when nothing was reported yet, when DateUtils.daysSince(lastTime) is
     * positive, or while fewer than 10 reports are counted in the current window.
     */
    private static boolean shouldReport() {
        long lastTime = PrefUtils.getLong(LAST_REPORT_TIME_KEY, 0L);
        int reportCount = PrefUtils.getInt(REPORT_COUNT_KEY, 0);
        return lastTime == 0 || DateUtils.daysSince(lastTime) > 0 || reportCount < 10;
    }

    /**
     * Writes only when canWriteStorage allows it; otherwise the report is dropped without any log.
     */
    private static void saveReport(String report) {
        if (canWriteStorage()) {
            File crashDir = getCrashDir();
            File reportFile = new File(crashDir, CRASH_REPORT_FILE);
            FileUtils.writeFile(report, reportFile);
        }
    }

    /**
     * Inside a virtualized app process, the permission is checked through the virtual package
     * manager against the host package; in the host process, PermissionSettings decides.
     */
    private static boolean canWriteStorage() {
        if (VirtualCore.get().isVAppProcess()) {
            PackageManager pm = VirtualCore.get().getPackageManager();
            if (null != pm) {
                return pm.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        "com.acme.dualspacepro") == PackageManager.PERMISSION_GRANTED;
            }
            // When VirtualCore.get().getPackageManager() gives no PackageManager, writing is
            // assumed to be allowed.
            return true;
        } else {
            if (PermissionSettings.isGranted(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the crash folder on external storage; if it is missing and cannot be created, it
     * falls back to a crash subfolder of the app's internal files directory, and returns null when
     * the application has no files directory.
     */
    private static File getCrashDir() {
        File crashDir = new File(Environment.getExternalStorageDirectory(),
                AppEnvironment.StoragePaths.CRASH_DIR);
        if (!crashDir.exists()) {
            if (!crashDir.mkdirs()) {
                crashDir = SuperBoostApplication.getInstance().getFilesDir();
                if (crashDir != null) {
                    crashDir = new File(crashDir.getAbsolutePath(), CRASH_DIR);
                    crashDir = FileUtils.getOrCreateDir(crashDir);
                } else {
                    crashDir = null;
                }
            }
        }
        return crashDir;
    }
}
