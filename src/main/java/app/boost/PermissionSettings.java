/*
 * Checks this app's runtime permissions through the application context, and opens the app's
 * system details page so the user can change them there.
 */
package app.boost;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.talrobex.dualspacepro.application.SuperBoostApplication;

/**
 * Runtime permission state of this app, and the route to its system settings page.
 */
public class PermissionSettings {

    public static boolean isGranted(String permission) {
        // ContextCompat works on every API level; before runtime permissions existed, a permission
        // declared in the manifest reads as granted.
        return ContextCompat.checkSelfPermission(SuperBoostApplication.getInstance(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * true only when every permission is granted.
     */
    public static boolean checkPermissions(String[] permissions) {
        // Stops at the first denied permission; an empty array gives true.
        for (String permission : permissions) {
            if (!isGranted(permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasStoragePermission() {
        // Only the write permission is checked as the test for storage access.
        return isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Opens this app's details page in system settings, where denied permissions can be granted.
     */
    public static void openSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // A context that is not an activity needs FLAG_ACTIVITY_NEW_TASK, which is not added here,
        // so this expects an activity context.
        context.startActivity(intent);
    }
}
