package com.lody.virtual.client.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Process;

import com.lody.virtual.ExcludedPackages;
import com.lody.virtual.client.ad.FbAdProxy;
import com.lody.virtual.client.stub.StubManifest;
import com.lody.virtual.os.VEnvironment;
import com.lody.virtual.remote.ClientConfig;
import com.lody.virtual.remote.InstallResult;
import com.lody.virtual.remote.InstalledAppInfo;
import com.lody.virtual.server.pm.PackageSetting;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeSet;

/**
 * Stand-in for VirtualApp's VirtualCore, the virtualization engine's core. It hosts no apps
 * itself: a clone is a record of a device package, or of an APK file the engine copied in, under
 * one or more virtual users. The records are kept in files/virtual/packages.json so they outlive
 * a restart. A clone runs as the device's own app (RemoteClientRegistry starts its launch
 * intent); shortcuts go to the launcher as install and uninstall broadcasts aimed at the host's
 * ShortcutHandleActivity.
 */
public class VirtualCore {
    private static final String SHORTCUT_ACTIVITY = "com.talrobex.dualspacepro.util.ShortcutHandleActivity";
    private static final String AD_PROXY_PACKAGE = "com.talrobex.superclean";
    private static final VirtualCore INSTANCE = new VirtualCore();

    private final Map<String, Clone> clones = new LinkedHashMap<>();
    private Context context;
    private String processName;
    private String systemCopyPath;
    private CrashHandler crashHandler;

    /**
     * One cloned package: its APK, the version it was installed at, its setting and its users.
     */
    private static class Clone {
        String apkPath;
        int versionCode;
        String versionName;
        PackageSetting setting;
        final TreeSet<Integer> users = new TreeSet<>();
    }

    /**
     * The caller's say in a shortcut: the icon and the name it shows.
     */
    public interface OnEmitShortcutListener {
        Bitmap getIcon(Bitmap icon);

        String getName(String name);
    }

    public static VirtualCore get() {
        return INSTANCE;
    }

    /**
     * Starts the engine: keeps the context, notes its own packages from the config and reads the
     * saved clones.
     */
    public synchronized void startup(Context context, SettingConfig config) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        StubManifest.PACKAGE_NAME_64BIT = config.get64bitEnginePackageName();
        ExcludedPackages.ENGINE_PACKAGES.add(config.getHostPackageName());
        ExcludedPackages.ENGINE_PACKAGES.add(config.get64bitEnginePackageName());
        clones.clear();
        File file = storeFile();
        if (file.exists()) {
            try (Scanner scanner = new Scanner(file, "UTF-8")) {
                JSONArray array = new JSONArray(scanner.useDelimiter("\\A").next());
                for (int index = 0; index < array.length(); index++) {
                    JSONObject json = array.getJSONObject(index);
                    Clone clone = new Clone();
                    clone.apkPath = json.getString("apk");
                    clone.versionCode = json.getInt("code");
                    clone.versionName = json.optString("name", null);
                    clone.setting = new PackageSetting(json.getInt("i"), json.getInt("k"));
                    JSONArray users = json.getJSONArray("users");
                    for (int user = 0; user < users.length(); user++) {
                        clone.users.add(users.getInt(user));
                    }
                    clones.put(json.getString("pkg"), clone);
                }
            } catch (IOException | JSONException e) {
                report(e);
            }
        }
    }

    private File storeFile() {
        return new File(context.getFilesDir(), "virtual/packages.json");
    }

    private void save() {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, Clone> entry : clones.entrySet()) {
                Clone clone = entry.getValue();
                array.put(new JSONObject().put("pkg", entry.getKey()).put("apk", clone.apkPath)
                        .put("code", clone.versionCode).put("name", clone.versionName)
                        .put("i", clone.setting.appMode).put("k", clone.setting.systemFlag)
                        .put("users", new JSONArray(clone.users)));
            }
            File file = storeFile();
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(array.toString().getBytes("UTF-8"));
            }
        } catch (IOException | JSONException e) {
            report(e);
        }
    }

    private void report(Exception e) {
        e.printStackTrace();
        if (crashHandler != null) {
            crashHandler.handleException(e);
        }
    }

    /**
     * Sets the path of the system copy of an APK that the host keeps for the engine.
     */
    public void setSystemCopyPath(String path) {
        systemCopyPath = path;
    }

    public String getSystemCopyPath() {
        return systemCopyPath;
    }

    /**
     * Installs for user 0, or updates a clone keeping its users. The path must be the APK of a
     * package installed on the device, which the clone then runs from, or an APK file, which the
     * engine copies in. The flags are taken as given; the APK's origin decides.
     */
    public InstallResult installPackage(String apkPath, int flags) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        for (PackageInfo installed : pm.getInstalledPackages(0)) {
            ApplicationInfo app = installed.applicationInfo;
            if (apkPath != null && app != null && (apkPath.equals(app.sourceDir) || apkPath.equals(app.publicSourceDir))) {
                info = installed;
            }
        }
        boolean fromDevice = info != null;
        if (!fromDevice && apkPath != null && new File(apkPath).isFile()) {
            info = pm.getPackageArchiveInfo(apkPath, 0);
            // The host's ad proxy asset is a placeholder: it is taken as the proxy package that
            // startProcess serves, at the version the host asks for.
            if (info == null && apkPath.endsWith("ad_proxy.apk")) {
                info = new PackageInfo();
                info.packageName = AD_PROXY_PACKAGE;
                info.versionCode = 21;
            }
        }
        if (info == null) {
            return new InstallResult(false, "not an installed package nor an APK file: " + apkPath);
        }
        return install(apkPath, info, fromDevice);
    }

    /**
     * Takes the looked-up package in. The lookup above stays outside the engine's lock, since
     * parsing an APK can wait on the system while the system waits on the engine.
     */
    private synchronized InstallResult install(String apkPath, PackageInfo info, boolean fromDevice) {
        if (ExcludedPackages.GOOGLE_SERVICES.contains(info.packageName) || ExcludedPackages.ENGINE_PACKAGES.contains(info.packageName)) {
            return new InstallResult(false, info.packageName + " can not be cloned");
        }
        String clonePath = apkPath;
        if (!fromDevice) {
            File copy = VEnvironment.getPackageResourcePath(info.packageName);
            copy.getParentFile().mkdirs();
            try (InputStream in = new FileInputStream(apkPath); OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            } catch (IOException e) {
                return new InstallResult(false, "copy failed: " + e.getMessage());
            }
            clonePath = copy.getPath();
        }
        Clone clone = clones.get(info.packageName);
        if (clone == null) {
            clone = new Clone();
            clone.users.add(0);
            clones.put(info.packageName, clone);
        }
        clone.apkPath = clonePath;
        clone.versionCode = info.versionCode;
        clone.versionName = info.versionName;
        boolean system = info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        clone.setting = new PackageSetting(fromDevice ? 1 : 0, system ? 1 : 0);
        save();
        return new InstallResult(true, null);
    }

    /**
     * Clones an installed package for one more user.
     */
    public synchronized boolean installPackageAsUser(int userId, String pkg) {
        Clone clone = clones.get(pkg);
        if (clone == null) {
            return false;
        }
        clone.users.add(userId);
        save();
        return true;
    }

    /**
     * Whether the package is cloned for any user.
     */
    public synchronized boolean isAppInstalled(String pkg) {
        return clones.containsKey(pkg);
    }

    /**
     * The clones of one user, in install order.
     */
    public synchronized List<InstalledAppInfo> getInstalledAppsAsUser(int userId, int flags) {
        List<InstalledAppInfo> result = new ArrayList<>();
        for (Map.Entry<String, Clone> entry : clones.entrySet()) {
            if (entry.getValue().users.contains(userId)) {
                result.add(new InstalledAppInfo(entry.getKey()));
            }
        }
        return result;
    }

    /**
     * The users holding a clone of the package, ascending.
     */
    public synchronized int[] getPackageInstalledUsers(String pkg) {
        Clone clone = clones.get(pkg);
        return toArray(clone == null ? Collections.<Integer>emptySet() : clone.users);
    }

    /**
     * Every user holding at least one clone, ascending.
     */
    public synchronized int[] getUserIds() {
        TreeSet<Integer> users = new TreeSet<>();
        for (Clone clone : clones.values()) {
            users.addAll(clone.users);
        }
        return toArray(users);
    }

    private static int[] toArray(Collection<Integer> values) {
        int[] array = new int[values.size()];
        int index = 0;
        for (int value : values) {
            array[index++] = value;
        }
        return array;
    }

    /**
     * The clone's package as installed, or null when the user holds no clone of it.
     */
    public synchronized PackageInfo getPackageInfo(String pkg, int userId) {
        Clone clone = clones.get(pkg);
        if (clone == null || !clone.users.contains(userId)) {
            return null;
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = clone.versionCode;
        info.versionName = clone.versionName;
        return info;
    }

    public synchronized PackageSetting getPackageSetting(String pkg) {
        Clone clone = clones.get(pkg);
        return clone == null ? null : clone.setting;
    }

    /**
     * Sets the setting's appMode of a cloned package.
     */
    public synchronized void setAppMode(String pkg, int mode) {
        Clone clone = clones.get(pkg);
        if (clone != null) {
            clone.setting.appMode = mode;
            save();
        }
    }

    /**
     * Uninstalls the package for every user, with the engine's copy of its APK.
     */
    public synchronized boolean uninstallPackage(String pkg) {
        if (clones.remove(pkg) == null) {
            return false;
        }
        VEnvironment.getPackageResourcePath(pkg).delete();
        save();
        return true;
    }

    /**
     * Uninstalls the package for one user; the last user takes the package with it.
     */
    public synchronized boolean uninstallPackageAsUser(String pkg, int userId) {
        Clone clone = clones.get(pkg);
        if (clone == null || !clone.users.remove(userId)) {
            return false;
        }
        if (clone.users.isEmpty()) {
            return uninstallPackage(pkg);
        }
        save();
        return true;
    }

    /**
     * Starts the process a clone runs in and hands back its binder, or null when the user holds
     * no clone of the package. Clones run as the device's own apps, so the binder is a plain
     * token, except for the ad proxy package, whose ad service is served here.
     */
    public synchronized ClientConfig startProcess(String pkg, int userId) {
        if (getPackageInfo(pkg, userId) == null) {
            return null;
        }
        return new ClientConfig(AD_PROXY_PACKAGE.equals(pkg) ? new FbAdProxy(context) : new Binder());
    }

    /**
     * Whether the package is a 64-bit ARM app, which needs the 64-bit plugin.
     */
    public boolean isRun64BitProcess(String pkg) {
        try {
            String libDir = context.getPackageManager().getApplicationInfo(pkg, 0).nativeLibraryDir;
            return libDir != null && libDir.endsWith("arm64");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether the 64-bit plugin is installed on the device.
     */
    public boolean is64BitEngineInstalled() {
        try {
            context.getPackageManager().getPackageInfo(StubManifest.PACKAGE_NAME_64BIT, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reads which of the app's processes this is, for isMainProcess(), isServerProcess() and
     * isVAppProcess().
     */
    public void detectProcessType() {
        processName = context.getPackageName();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                processName = info.processName;
            }
        }
    }

    /**
     * The host's main process.
     */
    public boolean isMainProcess() {
        return context.getPackageName().equals(processName);
    }

    /**
     * The engine's server process.
     */
    public boolean isServerProcess() {
        return (context.getPackageName() + ":x").equals(processName);
    }

    /**
     * A process that hosts a clone.
     */
    public boolean isVAppProcess() {
        return String.valueOf(processName).startsWith(context.getPackageName() + ":p");
    }

    public Context getContext() {
        return context;
    }

    public PackageManager getPackageManager() {
        return context.getPackageManager();
    }

    public void setCrashHandler(CrashHandler handler) {
        crashHandler = handler;
    }

    /**
     * Asks the launcher to add a home-screen shortcut that opens the clone.
     */
    public void createShortcut(int userId, String pkg, Intent splash, OnEmitShortcutListener hooks) {
        sendShortcut("com.android.launcher.action.INSTALL_SHORTCUT", userId, pkg, splash, hooks);
    }

    /**
     * Asks the launcher to remove the clone's shortcut.
     */
    public void removeShortcut(int userId, String pkg, Intent splash, OnEmitShortcutListener hooks) {
        sendShortcut("com.android.launcher.action.UNINSTALL_SHORTCUT", userId, pkg, splash, hooks);
    }

    /**
     * As removeShortcut; the host calls it when a clone is deleted.
     */
    public void removeShortcutOnUninstall(int userId, String pkg, Intent splash, OnEmitShortcutListener hooks) {
        removeShortcut(userId, pkg, splash, hooks);
    }

    /**
     * The shortcut opens the host's ShortcutHandleActivity with the user, the package's launch
     * intent and the splash intent; the hooks give the name and icon from the device's ones.
     */
    private void sendShortcut(String action, int userId, String pkg, Intent splash, OnEmitShortcutListener hooks) {
        PackageManager pm = context.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(pkg);
        ApplicationInfo info;
        try {
            info = pm.getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if (launch == null) {
            return;
        }
        Intent target = new Intent(Intent.ACTION_MAIN).setClassName(context.getPackageName(), SHORTCUT_ACTIVITY);
        target.putExtra("_VA_|_user_id_", userId);
        target.putExtra("_VA_|_uri_", launch.setPackage(pkg).toUri(0));
        if (splash != null) {
            target.putExtra("_VA_|_splash_", splash.toUri(0));
        }
        Drawable icon = info.loadIcon(pm);
        Bitmap bitmap;
        if (icon instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) icon).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
        }
        Intent broadcast = new Intent(action);
        broadcast.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
        broadcast.putExtra(Intent.EXTRA_SHORTCUT_NAME, hooks.getName(info.loadLabel(pm).toString()));
        broadcast.putExtra(Intent.EXTRA_SHORTCUT_ICON, hooks.getIcon(bitmap));
        context.sendBroadcast(broadcast);
    }
}
