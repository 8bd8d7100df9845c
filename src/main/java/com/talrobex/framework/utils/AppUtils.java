/*
 * Answers package questions through the PackageManager of the ContextUtils context, turning lookup
 * failures into false or an empty string instead of exceptions. The referrer is read from the
 * PrefUtils default file, and the signature is hashed with HashUtils.md5.
 */
package com.talrobex.framework.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.talrobex.dualspacepro.util.pref.PrefUtils;

/**
 * Facts about this app and the packages on the device.
 */
public class AppUtils {

    /**
     * InstallReferrerReceiver stores the referrer it receives under this key.
     */
    public static final String KEY_INSTALL_REFERRER = "key_install_referrer";

    public static boolean isAppInstalled(String packageName) {
        try {
            // Any exception, NameNotFoundException for a missing package included, counts as not
            // installed.
            return ContextUtils.getContext().getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Version name of this app, "" when unknown.
     */
    public static String getVersionName() {
        try {
            String name = ContextUtils.getContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // versionName can be null when the manifest sets none.
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getPackageName() {
        return ContextUtils.getContext().getPackageName();
    }

    /**
     * The stored install referrer, "" until the INSTALL_REFERRER broadcast has arrived.
     */
    public static String getInstallReferrer() {
        return PrefUtils.getString(KEY_INSTALL_REFERRER, "");
    }

    /**
     * MD5 of this app's first signing certificate, "" when there is none.
     */
    @SuppressWarnings("deprecation")
    public static String getSignature() {
        try {
            PackageInfo info = ContextUtils.getContext().getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            // Only the first certificate is hashed, from its hex character form toCharsString, so
            // any further certificates never change the result.
            return signatures != null && signatures.length > 0 ? HashUtils.md5(signatures[0].toCharsString()) : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
