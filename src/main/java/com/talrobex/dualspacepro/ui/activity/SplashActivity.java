/*
 * Entry screen of the app. It starts bootstrap work and an async recommendation request, then
 * sends returning users straight to MainActivity once AddAppActivity has stored the splash init
 * flag. On a first run it shows a splash over the wallpaper and, on first window focus,
 * initializes ads after a short delay if they are not ready. It then checks permissions and, once
 * they are ready, opens AddAppActivity in first-init mode and closes.
 */
package com.talrobex.dualspacepro.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.talrobex.dualspacepro.MainActivity;
import com.talrobex.dualspacepro.R;
import com.talrobex.dualspacepro.ads.AdMgr;
import com.talrobex.dualspacepro.application.SuperBoostApplication;
import com.talrobex.dualspacepro.base.BasePermissionActivity;
import com.talrobex.framework.utils.ThreadUtils;

import app.boost.AppBootstrap;
import app.boost.BackgroundCache;
import app.boost.AppPrefs;
import app.boost.HttpClient;
import app.boost.Logger;
import app.boost.RecommendAppManager;

public class SplashActivity extends BasePermissionActivity {
    private static final String TAG = "SplashActivity";
    /**
     * The loading layout made visible in onFinished stays on screen at least this long before ad
     * init runs.
     */
    private static final long SPLASH_DELAY_MS = 400;

    LinearLayout loadingLayout;

    /**
     * Window focus can be gained many times, so this flag lets onFinished run only on the first
     * gain.
     */
    private boolean initStarted;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppBootstrap.getInstance().init();

        HttpClient.getInstance().requestAsync(new RecommendAppManager.GuojiAppsRequest());

        // Set by AddAppActivity after the first clone finishes, so later launches skip the splash.
        if (AppPrefs.getSplashInitFlag()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("key_first_init", false);
            startActivity(intent);
            finish();
        } else {
            // The theme and window feature are applied before setContentView so they take effect.
            setTheme(R.style.AppTheme_Main);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            applyWallpaperBackground();
            setContentView(R.layout.activity_splash);
            loadingLayout = findViewById(R.id.layout_init_loading);
            // If ads are already initialized, the permission check starts at once. onFinished
            // still runs on first focus and shows the insert ads.
            if (AdMgr.getInstance().isInitialized()) {
                hideLoadingAndEnter();
            }
        }
    }

    private void onFinished() {
        if (AdMgr.getInstance().isInitialized()) {
            AdMgr.getInstance().showInsertAds(SuperBoostApplication.getAppContext());
        } else {
            loadingLayout.setVisibility(View.VISIBLE);
            ThreadUtils.runOnMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    initAds();
                    hideLoadingAndEnter();
                }
            }, SPLASH_DELAY_MS);
        }
    }


    private void initAds() {
        // Guarded so the SDK is initialized and insert ads are requested only once.
        if (!AdMgr.getInstance().isInitialized()) {
            Logger.debug(TAG, "initAds start");
            long startTime = System.currentTimeMillis();
            AdMgr.getInstance().initAdSdk(getApplicationContext());
            AdMgr.getInstance().showInsertAds(SuperBoostApplication.getAppContext());
            Logger.debug(TAG, "initAds end " + (System.currentTimeMillis() - startTime));
        }
    }

    private void hideLoadingAndEnter() {
        loadingLayout.setVisibility(View.GONE);
        // The flow continues in onPermissionsReady below.
        checkPermissions();
    }

    @Override
    protected void onPermissionsReady() {
        // Opens the first-run app picker and removes the splash from the back stack.
        AddAppActivity.launch(this, AddAppActivity.FROM_FIRST_INIT);
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !initStarted) {
            initStarted = true;
            onFinished();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent to this activity starts the permission check again.
        checkPermissions();
    }


    private void applyWallpaperBackground() {
        Bitmap bitmap = null;
        // Uses the wallpaper bitmap if the cache has it ready, otherwise the default one. If
        // neither exists, the window background is left unchanged.
        if (BackgroundCache.getInstance().wallpaperReady) {
            Logger.debug(TAG, "getWallpaper ok");
            bitmap = BackgroundCache.getInstance().getBitmap();
        } else {
            Logger.debug(TAG, "getWallpaper not ok");
            bitmap = BackgroundCache.getInstance().getDefaultBitmap();
        }

        Window window = getWindow();
        if (window != null && bitmap != null) {
            Logger.debug(TAG, "show wall paper");
            window.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
        }
    }
}
