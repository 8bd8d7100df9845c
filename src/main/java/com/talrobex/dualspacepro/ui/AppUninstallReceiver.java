/*
 * Copies package changes on the device into the app's own records. A real removal uninstalls the
 * package from VirtualAppManager and drops it from AppBoostManager. A real install adds it to
 * AppBoostManager. Packages that AppBoostManager.isTalrobexPackage matches are ignored. When
 * com.whatsapp is updated in place and its VirtualCore setting has appMode 0, the mode is switched
 * to -1.
 */
package com.talrobex.dualspacepro.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lody.virtual.client.core.VirtualCore;
import com.lody.virtual.server.pm.PackageSetting;

import app.boost.AppBoostManager;
import app.boost.VirtualAppManager;

public class AppUninstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // is AppAdded a UpdateApp ?
        boolean updateApp = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        // With EXTRA_REPLACING set, a removal is followed by an add during an update. Both halves
        // of an update are skipped here and handled by the last block instead.
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) && !updateApp) {
            // The intent data is a package URI, and its scheme-specific part is the package name.
            String packageName = intent.getData().getSchemeSpecificPart();
            
            if (AppBoostManager.isTalrobexPackage(packageName)) {
                return;
            }
            
            VirtualAppManager.getInstance().uninstallApp(packageName);

            AppBoostManager.getInstance().removePackage(packageName);
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) && !updateApp) {
            String packageName = intent.getData().getSchemeSpecificPart();

            if (AppBoostManager.isTalrobexPackage(packageName)) {
                return;
            }

            AppBoostManager.getInstance().addPackage(packageName);
        }

        // This check stands apart from the chain above. Only a replacing ACTION_PACKAGE_ADDED
        // reaches it.
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && updateApp) {
            //apk被升级
            try {
                Uri packageUri = intent.getData();
                final String packageName = packageUri.getSchemeSpecificPart();
                if (!AppBoostManager.isTalrobexPackage(packageName)) {
                    if ("com.whatsapp".equals(packageName)) {
                        PackageSetting setting = VirtualCore.get().getPackageSetting(packageName);
                        // Only a setting whose appMode is exactly 0 is changed. A missing setting
                        // or any other mode is left as it is.
                        if (setting != null && setting.appMode == 0) {
                            VirtualCore.get().setAppMode(packageName, -1);
                        }
                    }
                }
            } catch (Throwable e) {
                // Any failure while reading or setting the mode is only printed, so the receiver
                // never crashes on it.
                e.printStackTrace();
            }
        }
    }
}
