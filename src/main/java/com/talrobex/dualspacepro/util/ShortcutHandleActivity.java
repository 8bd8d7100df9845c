/*
 * Entry activity for a home-screen shortcut that starts an app inside the virtual environment.
 * onCreate requests runtime permissions, and onPermissionsReady then runs onFinished. onFinished
 * rebuilds the target intent from extras and checks that the package is installed for the
 * requested virtual user. It then launches the app directly, hands it to MainActivity, or shows a
 * dialog asking for the 64-bit plugin. Every path except the dialog finishes at once, and onStop
 * also finishes, so the activity does not stay in the back stack.
 */
package com.talrobex.dualspacepro.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.lody.virtual.client.core.VirtualCore;
import com.talrobex.dualspacepro.MainActivity;
import com.talrobex.dualspacepro.ads.AdMgr;
import com.talrobex.dualspacepro.base.BasePermissionActivity;

import java.net.URISyntaxException;

import app.boost.AppPrefs;
import boost.PluginDialog;
import app.boost.RemoteClientRegistry;
import app.boost.StatisticsManager;
import app.boost.VirtualAppManager;

/**
 * Description: Shortcut直接启动app,
 */
public class ShortcutHandleActivity extends BasePermissionActivity {

    /**
     * Created once and reused; dismissInstallDialog clears it only while it is showing.
     */
    private PluginDialog installDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPermissions();
    }

    /**
     * 获取运行权限完毕
     */
    private void onFinished() {
        Intent originIntent = getIntent();
        if (originIntent == null) {
            finish();
            return;
        }
        int userId = originIntent.getIntExtra("_VA_|_user_id_", 0);
        String splash = originIntent.getStringExtra("_VA_|_splash_");
        if (splash != null) {
            try {
                Intent.parseUri(splash, 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        String uri = originIntent.getStringExtra("_VA_|_uri_");
        Intent shortcutIntent = null;
        if (uri != null) {
            try {
                shortcutIntent = Intent.parseUri(uri, 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        if (shortcutIntent == null) {
            finish();
            return;
        }

        final String pkg = shortcutIntent.getPackage();
        // The user number is reported one-based, so package p with user 0 gives the key "p - 1".
        String key = String.format("%s - %d", pkg, userId + 1);
        StatisticsManager.getInstance().sendStatistic("launch_shortcut", key, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // Clearing the selector makes the intent resolve through its own package and
            // component.
            shortcutIntent.setSelector(null);
        }
        // If no virtual user has the package, or the shortcut's user is not among those users, the
        // main screen opens instead of the app.
        int[] userIds = VirtualCore.get().getPackageInstalledUsers(shortcutIntent.getPackage());
        boolean hasUser = userIds.length > 0;
        if (!hasUser) {
            startMainActivity();
            finish();
            return;
        } else {
            boolean bInstalled = false;
            // 查找是否是已安装的用户
            for (int installedUserId : userIds) {
                if (userId == installedUserId) {
                    bInstalled = true;
                    break;
                }
            }

            // 当前userId未安装，跳转到MainActivity.
            if (!bInstalled) {
                startMainActivity();
                finish();
                return;
            }
        }
        // 预加载广告
        AdMgr.getInstance().initAdSdk(getApplicationContext());
        AdMgr.getInstance().preloadShortcutInsert(this);
        // When an update or a system copy is pending, MainActivity gets the shortcut intent and
        // user id; otherwise the app is launched here directly.
        if (!VirtualAppManager.getInstance().hasUpdate(shortcutIntent.getPackage(), userId)
                && !VirtualAppManager.getInstance().needsSystemCopy(shortcutIntent.getPackage(), userId)) {
            // The activity stays open behind the dialog. The label comes from the real package
            // manager and stays empty if the package is not installed there.
            if (VirtualAppManager.getInstance().needs64BitPlugin(shortcutIntent.getPackage())) {
                String title = "";
                try {
                    ApplicationInfo info = getPackageManager().getApplicationInfo(shortcutIntent.getPackage(), 0);
                    if (info != null) {
                        title = (String) info.loadLabel(getPackageManager());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showInstallDialog(title, shortcutIntent.getPackage());
                return;
            }
            AdMgr.getInstance().setLaunchVappInfo(shortcutIntent.getPackage(), 2);
            try {
                String packageName = shortcutIntent.getPackage();
                VirtualAppManager.getInstance().extractWhatsAppApk(packageName);
                // A false result or a thrown error opens the main screen.
                boolean launchResult = RemoteClientRegistry.getInstance().launch(userId, packageName, !VirtualAppManager.hostPackages.contains(packageName));
                // The launch outcome is reported only for packages that run in a 64-bit process.
                if (VirtualCore.get().isRun64BitProcess(packageName)) {
                    StatisticsManager.getInstance().sendStatistic("64bit_plugin", "64bit", launchResult ? "launch_success" : "launch_failure", false);
                }
                if (!launchResult) {
                    startMainActivity();
                    finish();
                    return;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                startMainActivity();
                finish();
                return;
            }
            // Counted only after a launch that returned true.
            AppPrefs.incrementEnterAppCount();
        } else {
            startMainWithIntent(shortcutIntent, userId);
        }
        finish();
    }

    private void startMainWithIntent(Intent shortcutIntent, int userId) {
        Intent jumpToMain = new Intent(this, MainActivity.class);
        jumpToMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        jumpToMain.putExtra("from_shortcut", true);
        jumpToMain.putExtra(Intent.EXTRA_INTENT, shortcutIntent);
        // Standard extra keys are reused here: EXTRA_INTENT holds the shortcut intent and EXTRA_CC
        // holds the virtual user id.
        jumpToMain.putExtra(Intent.EXTRA_CC, userId);
        startActivity(jumpToMain);
    }

    private void startMainActivity() {
        Intent jumpToMain = new Intent(this, MainActivity.class);
        jumpToMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(jumpToMain);
    }

    private void showInstallDialog(String appName, final String pkg) {
        if (installDialog == null) {
            installDialog = new PluginDialog(this);
            installDialog.setOnCloseListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each button dismisses the dialog only if it is still showing, reports the
                    // choice with the package name and finishes the activity.
                    if (installDialog != null && installDialog.isShowing()) {
                        StatisticsManager.getInstance().sendStatistic("64bit_plugin","install_dialog_close", installDialog.getPackageName(), false);
                        installDialog.dismiss();
                    }
                    finish();
                }
            });
            installDialog.setOnInstallListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (installDialog != null && installDialog.isShowing()) {
                        StatisticsManager.getInstance().sendStatistic("64bit_plugin","install_dialog_click_install", installDialog.getPackageName(), false);
                        installDialog.dismiss();
                    }
                    // Install opens the store page for the 64-bit package before finishing.
                    AppUtils.openMarket(ShortcutHandleActivity.this, com.lody.virtual.client.stub.StubManifest.PACKAGE_NAME_64BIT, "");
                    finish();
                }
            });
            installDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Any other dismissal also ends the activity unless it is already finishing.
                    if (!isFinishing()) {
                        finish();
                    }


                }
            });
        }
        installDialog.setPackageName(pkg);
        installDialog.setAppName(appName);

        // Showing a dialog on a finishing activity can fail for lack of a valid window, so it is
        // skipped then.
        if (!isFinishing()) {
            StatisticsManager.getInstance().sendStatistic("64bit_plugin","install_dialog_show", pkg, false);
            installDialog.show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen, for example for the store or the launched app, dismisses the dialog
        // and finishes the activity.
        dismissInstallDialog();
        finish();
    }

    private void dismissInstallDialog() {
        if (installDialog != null && installDialog.isShowing()) {
            installDialog.dismiss();
            installDialog = null;
        }
    }

    @Override
    protected void onPermissionsReady() {
        onFinished();
    }
}
