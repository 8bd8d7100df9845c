/*
 * Helpers that read the device's own package records through the application's PackageManager, not
 * through the clone engine.
 */
package app.boost;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.talrobex.dualspacepro.application.SuperBoostApplication;

public class PackageUtils {

    /**
     * False for null.
     */
    public static boolean isSystemApp(ApplicationInfo info) {
        // FLAG_SYSTEM stays set for system-image apps even after the user installs an update to
        // them.
        return info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * The device's ApplicationInfo of the package, or null when it is not installed.
     */
    public static ApplicationInfo getApplicationInfo(String packageName) {
        try {
            // Flags 0 asks for no extra data; only a missing package becomes null, and any other
            // exception reaches the caller.
            return SuperBoostApplication.getInstance().getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
