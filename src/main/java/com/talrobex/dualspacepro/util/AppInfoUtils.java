/*
 * Resolves the current process name once in init and sorts it by comparing it with the package
 * name. Every later query is only a string check on the cached fields. A query made before init
 * throws a NullPointerException, because both fields are still null.
 */
package com.talrobex.dualspacepro.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Which of the app's processes this one is. The main process carries the package name, the
 * engine's server process the ":x" suffix and the processes that host cloned apps ":p" plus a
 * number. init runs first thing in the Application.
 */
public class AppInfoUtils {

    private static final String SERVER_SUFFIX = ":x";
    private static final String VIRTUAL_SUFFIX = ":p";

    private static String packageName;
    private static String processName;

    public static void init(Context context) {
        packageName = context.getPackageName();
        processName = readProcessName(context);
    }

    private static String readProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // If the service or the process list is missing, the package name is used, which makes the
        // process count as main.
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // The current process is the entry whose pid matches this one.
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return context.getPackageName();
    }

    public static String getProcessName() {
        return processName;
    }

    public static boolean isMainProcess() {
        return packageName.equals(processName);
    }

    public static boolean isServerProcess() {
        return (packageName + SERVER_SUFFIX).equals(processName);
    }

    public static boolean isVirtualProcess() {
        // matches needs the whole name to fit. With package pkg, pkg:p0 and pkg:p12 match, but
        // pkg:p and pkg:px do not. Pattern.quote keeps the dots in the package name literal.
        return processName.matches(Pattern.quote(packageName + VIRTUAL_SUFFIX) + "\\d+");
    }

    /**
     * The engine runs only in the app's own processes: main, server and clone hosts. Any other
     * process of the app is blocked from it.
     */
    public static boolean isBlocked() {
        return !isMainProcess() && !isServerProcess() && !isVirtualProcess();
    }

    /**
     * The wake source a screen hands to SuperBoostService.start: the process's short name, "main"
     * in the main process.
     */
    public static String getStartFlag() {
        int colon = processName.indexOf(':');
        // For example, pkg:x gives x, pkg:p3 gives p3 and pkg gives main. Any name without a colon
        // also gives main.
        return colon < 0 ? "main" : processName.substring(colon + 1);
    }
}
