/*
 * Helpers for the storage permission flow: a stored flag records whether permissions were ever
 * requested, result maps are scanned for denials, and dialog text is assembled from those results.
 */
package app.boost;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;

import com.talrobex.dualspacepro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 判断流程:
 * {@link #isRequestedBefore(String[])}判断是否申请过
 * {@link #isAnyNeverAsked(Map)}判断是否有不再询问的权限
 * {@link #isAnyDenied(Map)}判断是否有未同意的权限
 *
 * 结果值: 0同意，-1拒绝，-2不再询问
 */
public class PermissionUtils {

    public final static int RESULT_GRANTED = 0;
    public final static int RESULT_DENIED_ONCE = -1;
    public final static int RESULT_DENIED_NEVER = -2;

    private static final String REQUIRED_PERMISSION_FLAG_KEY = "key_required_permission_requested_flag";

    /**
     * Read permission is added only from API 16 upward, where it exists; write permission is
     * always added.
     */
    public static final List<String> requiredPermissions = new ArrayList<>();

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            requiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * An empty array counts as granted, and below API 23 permissions are granted at install time,
     * so both cases return true without checking.
     */
    public static boolean hasPermissions(@NonNull String[] permissions) {
        if (permissions.length == 0) {
            return true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return PermissionSettings.checkPermissions(permissions);
    }

    /**
     * One stored flag covers all permissions, so any non-empty array gets the same answer
     * regardless of its contents.
     */
    public static boolean isRequestedBefore(String[] requiredPermissions) {
        if (requiredPermissions == null || requiredPermissions.length == 0) {
            return false;
        }
        return AppPrefs.isFlagSet(REQUIRED_PERMISSION_FLAG_KEY);
    }

    public static boolean isAnyNeverAsked(final Map<String, Integer> permissionsResult) {
        if (permissionsResult == null) {
            return false;
        }
        for (final String key : permissionsResult.keySet()) {
            // A single entry equal to -2 is enough to return true.
            if (RESULT_DENIED_NEVER == permissionsResult.get(key)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAnyDenied(final Map permissionsResult) {
        if (permissionsResult == null) {
            return false;
        }
        for (Object key : permissionsResult.keySet()) {
            int result = (Integer) permissionsResult.get(key);
            // Only PERMISSION_GRANTED (0) passes, so both -1 and -2 count as denied; values are
            // cast to Integer.
            if (result != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public static void markRequested() {
        AppPrefs.markFlagSet(REQUIRED_PERMISSION_FLAG_KEY);
    }


    /**
     * Fills only message and button texts, leaving title null; the settings-route hint is appended
     * on a new line only when some permission was denied with never-ask.
     */
    @NonNull
    public static PermissionDialogInfo buildDialogInfo(@NonNull Context context, @NonNull Map<String, Integer> permissionsResult) {
        final PermissionDialogInfo permissionDialogInfo = new PermissionDialogInfo();

        final StringBuilder descriptionBuilder = new StringBuilder();
        descriptionBuilder.append(context.getString(R.string.permission_request_result_desc));
        boolean isAnyNotAsk = PermissionUtils.isAnyNeverAsked(permissionsResult);
        if (isAnyNotAsk) {
            descriptionBuilder.append("\n");
            descriptionBuilder.append(context.getString(R.string.permission_request_result_setting_route));
        }

        permissionDialogInfo.message = descriptionBuilder.toString();
        permissionDialogInfo.cancelText = context.getString(R.string.permission_request_result_cancel);
        permissionDialogInfo.okText = context.getString(R.string.permission_request_result_ok);
        return permissionDialogInfo;
    }
}
