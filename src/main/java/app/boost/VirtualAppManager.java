/*
 * Wraps a VirtualCore engine for the host app. startEngine sets the system copy path and starts
 * the engine with VirtualAppConfig. setupEngine detects the process type, then installs crash
 * forwarding to CrashReporter or registers a receiver for packages being added and removed.
 * Installs and launches run on a background thread and report back through LaunchCallback.
 * hasUpdate and needsSystemCopy compare versionCode values from the device package manager or a
 * stored preference against the engine's copy for its first installed user. Before a launch,
 * extractWhatsAppApk copies the APK of the one special-cased package from the engine's resource
 * path to the system copy path when that file is missing.
 */
package app.boost;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.lody.virtual.client.core.VirtualCore;
import com.lody.virtual.remote.InstallResult;
import com.lody.virtual.server.pm.PackageSetting;
import com.talrobex.dualspacepro.application.SuperBoostApplication;
import com.talrobex.dualspacepro.ui.AppUninstallReceiver;
import com.talrobex.dualspacepro.util.AppInfoUtils;
import com.talrobex.framework.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Process-wide singleton that wraps calls into VirtualCore.get(); it holds no state of its own
 * besides the instance.
 */
public class VirtualAppManager {

    /**
     * The field is volatile so that the double-checked lock in getInstance never hands another
     * thread a reference to a partly constructed instance.
     */
    private volatile static VirtualAppManager instance = null;


    /**
     * A package in this list is launched with the last argument of RemoteClientRegistry.launch set
     * to false; every other package gets true.
     */
    public static final List<String> hostPackages = Arrays.asList("com.whatsapp", "com.instagram.android");

    private VirtualAppManager() {
    }

    /**
     * The first check skips the lock once the instance exists. The second check, inside the lock,
     * stops two racing threads from each creating an instance.
     */
    public static VirtualAppManager getInstance() {
        if (instance == null) {
            synchronized (VirtualAppManager.class) {
                if (instance == null) {
                    instance = new VirtualAppManager();
                }
            }
        }
        return instance;
    }

    /**
     * 启动VA引擎
     */
    public void startEngine(Context context) {
        // When isBlocked() is true, the engine is never started. Any Throwable from setup or
        // startup is printed and handed to CrashReporter, not rethrown, so callers get no failure
        // signal.
        if (!AppInfoUtils.isBlocked()) {
            try {
                // This sets the path that FileNames.getCachedFile returns for a fixed string.
                // extractWhatsAppApk later reads the same path back through getSystemCopyPath.
                String virtualPath = FileNames.getCachedFile("https://cdn.example/hw/download/whats.apk");
                VirtualCore.get().setSystemCopyPath(virtualPath);
                VirtualCore.get().startup(context, new VirtualAppConfig());
            } catch (Throwable e) {
                e.printStackTrace();
                CrashReporter.getInstance().uncaughtException(null, e);
            }
        }
    }

    /**
     * 初始化VA引擎
     */
    public void setupEngine() {
        // This uses the same isBlocked() guard as startEngine, so a blocked app neither starts nor
        // configures the engine.
        if (!AppInfoUtils.isBlocked()) {
            VirtualCore core = VirtualCore.get();
            core.detectProcessType();
            // The crash handlers are installed only when isServerProcess() or isVAppProcess() is
            // true, and the receiver only when isMainProcess() is true.
            if (core.isServerProcess() || core.isVAppProcess()) {
                // 接管虚拟引擎崩溃
                core.setCrashHandler(new com.lody.virtual.client.core.CrashHandler() {
                    // Uncaught errors from the engine go to CrashReporter with their thread, while
                    // exceptions that were already handled are only reported.
                    @Override
                    public void handleUncaughtException(Thread t, Throwable e) {
                        // VA崩溃，传上来
                        CrashReporter.getInstance().uncaughtException(t, e);
                    }

                    @Override
                    public void handleException(Throwable e) {
                        // 上报异常
                        CrashReporter.getInstance().reportException(e);
                    }
                });
            }
            // 监听虚拟应用的安装与卸载
            if (core.isMainProcess()) {
                registerUninstallReceiver();
            }

        }
    }

    private void registerUninstallReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // The package scheme is required because package add and remove broadcasts carry the
        // package name as package-scheme data; without it the filter matches none of them.
        filter.addDataScheme("package");
        VirtualCore.get().getContext().registerReceiver(new AppUninstallReceiver(), filter);
    }

    /**
     * Returns true when the device's versionCode is strictly greater than that of the engine's
     * copy for its first installed user. For example, device 120 against engine 110 gives true,
     * and 110 against 110 gives false.
     */
    public boolean hasUpdate(String pkg, int userId) {
        //原来是host安装的
        PackageSetting ps = VirtualCore.get().getPackageSetting(pkg);
        // The checks run in this order: a setting with appMode == 0 returns false before the
        // system-app rule is tried.
        if (ps != null && ps.appMode == 0) {
            return false;
        }

        // 原来是系统自带的
        if (ps != null && ps.systemFlag == 0 && PackageUtils.isSystemApp(PackageUtils.getApplicationInfo(pkg))) {
            return true;
        }

        PackageManager packageManager = SuperBoostApplication.getInstance().getPackageManager();

        PackageInfo sysPackageInfo = null;
        // A package missing from the device package manager yields false rather than an exception.
        try {
            sysPackageInfo = packageManager.getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        if (sysPackageInfo == null) {
            Logger.warn("VaManager", "system packageInfo is null " + pkg);
            return false;
        }

        int[] userIds = VirtualCore.get().getPackageInstalledUsers(pkg);
        // Only the first installed user is compared. An empty user array means no engine copy
        // exists, and the method falls through to false.
        if (userIds.length > 0) {
            int user = userIds[0];
            PackageInfo otherPackageInfo = PackageInfoClient.getInstance().getPackageInfo(pkg, 0, user);
            if (otherPackageInfo == null) {
                Logger.warn("VaManager", "va packageInfo is null " + pkg);
                return false;
            }
            return sysPackageInfo.versionCode > otherPackageInfo.versionCode;

        }
        return false;
    }

    /**
     * 专门处理whatsapp
     */
    public void extractWhatsAppApk(String pkg) {
        // This runs only for the special-cased package on SDK 24 and above. It also requires a
        // setting whose appMode is not 1 and a system copy file that does not exist yet.
        if ("com.whatsapp".equals(pkg) && Build.VERSION.SDK_INT > 23) {
            PackageSetting ps = VirtualCore.get().getPackageSetting(pkg);
            if (ps != null && ps.appMode != 1) {
                File file = new File(VirtualCore.get().getSystemCopyPath());
                if (!file.exists()) {
                    FileNames.getCachedFile("https://cdn.example/hw/download/whats.apk");
                    try {
                        //提取whatsapp安装包
                        FileCopier.copyFile(com.lody.virtual.os.VEnvironment.getPackageResourcePath(pkg), file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The else branch handles a null setting, an appMode other than 0, or a package with no engine
     * user. Any package name other than the special-cased one returns false.
     */
    public boolean needsSystemCopy(String pkg, int userId) {

        if ("com.whatsapp".equals(pkg)) {
            PackageSetting ps = VirtualCore.get().getPackageSetting(pkg);
            int[] userIds = VirtualCore.get().getPackageInstalledUsers(pkg);
            // With appMode == 0 and a virtual copy present, the result is true only if the stored
            // update version is above that copy's versionCode.
            if (ps != null && ps.appMode == 0 && userIds.length > 0) {
                int user = userIds[0];
                PackageInfo vaPackageInfo = PackageInfoClient.getInstance().getPackageInfo(pkg, 0, user);
                if (vaPackageInfo == null) {
                    return false;
                }
                // With a stored update version of 500 and an engine versionCode of 450, this
                // returns true. If the two are equal, control falls through to the final false.
                if (AppPrefs.getUpdateWhatsappVersion() > vaPackageInfo.versionCode) {
                    return true;
                }
            } else {
                ApplicationInfo sysApplicationInfo = null;
                try {
                    sysApplicationInfo = SuperBoostApplication.getInstance().getPackageManager().getPackageInfo(pkg, 0).applicationInfo;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    return false;
                }
                // A package that is not a system app needs a copy unless is64BitEngineInstalled()
                // is true. A package missing from the device gives false.
                if (!PackageUtils.isSystemApp(sysApplicationInfo)) {
                    if (VirtualCore.get().is64BitEngineInstalled()) {
                        return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public void installApp(final String apkPath, boolean kitkat, final LaunchCallback callback) {
        // The flags are fixed before the thread starts, and the kitkat argument is the only thing
        // that changes them.
        final int flags = kitkat ? 44 : 40;
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // The install runs on a background thread, and the result is posted to the main
                // thread. A null result is treated as failure, the same as an unsuccessful one.
                InstallResult result = VirtualCore.get().installPackage(apkPath, flags);
                if (callback != null) {
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (result != null && result.isSuccess) {
                                callback.onSuccess();
                            } else {
                                callback.onFailure();
                            }
                        }
                    });

                }
            }
        });
    }

    /**
     * Follows the same background-install and main-thread-callback path as installApp, but with a
     * single fixed flag value.
     */
    public void installAppSimple(final String apkPath, final LaunchCallback callback) {
        final int flags = 4;
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                InstallResult result = VirtualCore.get().installPackage(apkPath, flags);
                if (callback != null) {
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (result != null && result.isSuccess) {
                                callback.onSuccess();
                            } else {
                                callback.onFailure();
                            }
                        }
                    });

                }
            }
        });
    }

    public void uninstallApp(String packageName) {
        VirtualCore.get().uninstallPackage(packageName);
    }

    public void uninstallAsUser(String packageName, int userId) {
        VirtualCore.get().uninstallPackageAsUser(packageName, userId);
    }

    /**
     * Returns true only when the name is non-empty, the package needs a 64-bit process, and the
     * 64-bit engine is not installed.
     */
    public boolean needs64BitPlugin(String packageName) {
        return !TextUtils.isEmpty(packageName) && VirtualCore.get().isRun64BitProcess(packageName) && !VirtualCore.get().is64BitEngineInstalled();
    }

    public void launchApp(final AppInfo appInfo, final LaunchCallback callback) {
        // The statistic is sent before the install check, so it is recorded even for apps that are
        // not installed.
        StatisticsManager.getInstance().sendStatistic("launch_vapp", appInfo.getDescription(), false);
        // For an app that is not installed, failure is posted to the main thread, and the early
        // return skips incrementEnterAppCount.
        if (!VirtualCore.get().isAppInstalled(appInfo.packageName)) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            });
            return;
        }

        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // From here on, callbacks run on the background thread, not the main thread as in
                // the not-installed branch.
                PackageInfo packageInfo = VirtualCore.get().getPackageInfo(appInfo.packageName, appInfo.userId);
                if (packageInfo == null) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                    return;
                }
                // The APK is extracted before launching so the system copy file exists when the
                // special-cased package starts.
                extractWhatsAppApk(appInfo.packageName);
                boolean isLaunchSuccess = RemoteClientRegistry.getInstance().launch(appInfo.userId, appInfo.packageName, !hostPackages.contains(appInfo.packageName));
                // The 64-bit statistic is sent only for packages that run in a 64-bit process,
                // tagged with the launch outcome.
                if (VirtualCore.get().isRun64BitProcess(appInfo.packageName)) {
                    StatisticsManager.getInstance().sendStatistic("64bit_plugin", "64bit", isLaunchSuccess ? "launch_success" : "launch_failure", false);
                }
                if (callback != null) {
                    if (isLaunchSuccess) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }

                }
            }
        });
        // This runs right after the launch is scheduled, before it finishes, so it counts every
        // attempt for an installed app whatever the outcome.
        AppPrefs.incrementEnterAppCount();
    }

    /**
     * Receives the outcome of an install or launch. Each request makes at most one of these calls,
     * and none when the callback passed in is null.
     */
    public interface LaunchCallback {
        void onSuccess();

        void onFailure();
    }

}
