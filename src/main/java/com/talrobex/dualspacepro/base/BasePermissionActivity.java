/*
 * Requests runtime permissions on Android M and later and hands a map of per-permission statuses
 * to a one-shot callback. checkPermissions runs the startup flow over
 * PermissionUtils.requiredPermissions: it finishes the activity on a denial and calls
 * onPermissionsReady otherwise. requestPermissionsWithCallback records the current grant status,
 * then either asks the system directly or shows a rationale dialog first.
 * onRequestPermissionsResult collects the answers and, on any denial, shows a settings dialog that
 * can retry, open system settings or give up. grantResults and callback are shared across these
 * steps and cleared by onFinished after they are delivered once.
 */
package com.talrobex.dualspacepro.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.talrobex.dualspacepro.R;

import java.util.HashMap;
import java.util.Map;

import app.boost.AppPrefs;
import app.boost.Logger;
import app.boost.PermissionDialogInfo;
import app.boost.PermissionSettings;
import app.boost.PermissionUtils;
import app.boost.RationaleDialog;

public abstract class BasePermissionActivity extends BaseActivity {

    protected static final int REQUEST_CODE = 1000;
    /**
     * Status for each permission: 0 granted, -1 denied, -2 denied with never ask again (set only
     * from a system result). A fresh map is created for each request and set to null once
     * onFinished delivers it.
     */
    protected Map<String/*PermissionName*/, Integer/*GrantResult*/> grantResults;
    /**
     * Kept only until onFinished runs once; a new request replaces it.
     */
    protected PermissionCallback callback;
    private RationaleDialog rationaleDialog;
    private AlertDialog settingsDialog;

    protected void checkPermissions() {
        // Below M, permissions are granted at install time, so the ready path runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String[] permissions = PermissionUtils.requiredPermissions.toArray(new String[PermissionUtils.requiredPermissions.size()]);
            if (PermissionUtils.hasPermissions(permissions)) {
                onPermissionsReady();
            } else {
                requestPermissionsWithCallback(permissions, new PermissionCallback() {
                    @Override
                    public void onResult(Map<String, Integer> resultStatus) {
                        if (PermissionUtils.isAnyDenied(resultStatus)) {
                            finish();
                        } else {
                            onPermissionsReady();
                        }
                    }
                });
            }
        } else {
            onPermissionsReady();
        }
    }


    protected abstract void onPermissionsReady();

    public void requestPermissionsWithCallback(final String[] permissions, PermissionCallback callback) {
        // A request that arrives while either dialog is showing is dropped without calling its
        // callback, so the earlier flow keeps callback and grantResults.
        if (rationaleDialog != null && rationaleDialog.isShowing()) {
            return;
        }
        if (settingsDialog != null && settingsDialog.isShowing()) {
            return;
        }
        this.callback = callback;
        this.grantResults = new HashMap<>(permissions.length);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // collectGrantStatus fills grantResults and returns true only when all permissions are
            // already granted, in which case the callback fires at once with every status 0.
            if (!collectGrantStatus(permissions)) {
                // When isRequestedBefore is true, the system prompt is shown directly. Otherwise
                // the rationale dialog comes first, and its confirm button calls markRequested
                // before requesting.
                boolean allRequested = PermissionUtils.isRequestedBefore(permissions);
                if (allRequested) {
                    requestPermissionsNow(permissions);
                } else {
                    showRationaleDialog(permissions);
                }
            } else {
                onFinished();
            }
        } else {
            onFinished();
        }
    }

    /**
     * Delivers grantResults once, then drops both the callback and the map; with no callback it
     * does nothing, so later calls are ignored until a new request.
     */
    private void onFinished() {
        if (callback != null) {
            callback.onResult(grantResults);
            callback = null;
            if (grantResults != null) {
                grantResults.clear();
                grantResults = null;
            }
        }
    }

    private void showSettingsDialog(final String[] permissions) {
        // The dialog is built once and reused, so its message, buttons and captured permissions
        // array come from the first time it is shown; later calls only show it again.
        final PermissionDialogInfo info = PermissionUtils.buildDialogInfo(this, grantResults);
        if (settingsDialog == null) {
            settingsDialog = new AlertDialog.Builder(BasePermissionActivity.this, R.style.RequestPermissionDialogTheme)
                    .setMessage(info.message).setNegativeButton(info.cancelText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onFinished();
                        }
                    }).setPositiveButton(info.okText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The system no longer prompts for a never-ask-again permission, so in
                            // that case the user is sent to settings and the callback gets the
                            // current statuses; otherwise the request is retried.
                            if (PermissionUtils.isAnyNeverAsked(grantResults)) {
                                PermissionSettings.openSettings(BasePermissionActivity.this);
                                onFinished();
                            } else {
                                requestPermissionsNow(permissions);
                            }
                        }
                    })
                    .setCancelable(false)
                    .create();
        }
        // Dialogs are shown only while the activity is neither finishing nor destroyed.
        if (!isFinishing() && !wasDestroyed()) {
            if (settingsDialog != null && !settingsDialog.isShowing()) {
                settingsDialog.show();
            }
        }
    }

    private void showRationaleDialog(final String[] permissions) {
        // Like the settings dialog, this is built once and keeps the permissions array from the
        // first call.
        if (rationaleDialog == null) {
            rationaleDialog = new RationaleDialog(this);
            rationaleDialog.setOnConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PermissionUtils.markRequested();
                    if (rationaleDialog.isShowing()) {
                        rationaleDialog.dismiss();
                    }
                    requestPermissionsNow(permissions);
                }
            });
        }
        if (!isFinishing() && !wasDestroyed()) {
            if (rationaleDialog != null && !rationaleDialog.isShowing()) {
                rationaleDialog.show();
                // Both the requesting field and AppPrefs record that the startup permission dialog
                // has appeared.
                requesting = true;
                AppPrefs.setStartupDialogShown(true);
            }
        }
    }

    protected boolean requesting;
    /**
     * Blocks overlapping system requests: it is set before requestPermissions and cleared only
     * when a REQUEST_CODE result arrives, so calls made in between are ignored.
     */
    private boolean requestPending;

    public void requestPermissionsNow(String[] permissions) {
        if (!requestPending) {
            requestPending = true;
            requesting = true;
            AppPrefs.setStartupDialogShown(true);
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Logger.log("MainActivity", "onRequestPermissionsResult " + requestPending);
        switch (requestCode) {
            case REQUEST_CODE:
                requestPending = false;
                // Empty result arrays, as when the request is cancelled, restart the startup check
                // over the required permissions.
                if (permissions.length == 0 || grantResults.length == 0) {
                    checkPermissions();
                } else {
                    // Overwrites the map with the system's answers. For example, CAMERA granted
                    // and CONTACTS denied with no rationale to show gives {CAMERA:0, CONTACTS:-2},
                    // which leads to the settings dialog.
                    boolean allGranted = collectResultStatus(this, permissions, grantResults);
                    if (allGranted) {
                        onFinished();
                    } else {
                        showSettingsDialog(permissions);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes 0 or -1 for each permission into the current grantResults map, so
     * requestPermissionsWithCallback must have created that map first.
     */
    public boolean collectGrantStatus(String[] permissions) {
        boolean allGranted = true;
        for (String permission : permissions) {
            boolean granted = PermissionSettings.isGranted(permission);
            int status;
            if (granted) {
                status = 0;
            } else {
                status = -1;
                allGranted = false;
            }
            grantResults.put(permission, status);
        }
        return allGranted;
    }

    /**
     * Pairs the two arrays by index, as the system delivers them, and writes the statuses into the
     * field rather than into the parameter of the same name.
     */
    public boolean collectResultStatus(Activity activity, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean allGranted = true;
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int status;
            final int grantResult = grantResults[i];
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                status = 0;
            } else {
                // Checked right after the denial; a false rationale result here means the system
                // will not prompt for this permission again.
                boolean neverAsk = !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                // -2: denied with "never ask again", -1: denied
                status = neverAsk ? -2 : -1;
                allGranted = false;
            }
            this.grantResults.put(permission, status);
        }
        return allGranted;
    }

    public interface PermissionCallback {
        void onResult(Map<String, Integer> resultStatus);
    }

    /**
     * Dismisses any dialog still showing so it does not outlive the window; a dialog that was
     * built but is hidden keeps its reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (rationaleDialog != null && rationaleDialog.isShowing()) {
            rationaleDialog.dismiss();
            rationaleDialog = null;
        }
        if (settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.dismiss();
            settingsDialog = null;
        }
    }
}
