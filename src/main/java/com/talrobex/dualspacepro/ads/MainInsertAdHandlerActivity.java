/*
 * Shows an interstitial over a loading screen. onCreate sets the theme and lays out a loading view
 * over either the cached wallpaper bitmap or a default color. After 1000 ms it requests the ad
 * from AdMgr and then finishes. The background helpers end in showLoading, which uses loadingView,
 * so that view is looked up before applyBackground runs. start() launches the activity from the
 * application context with the unit id and scene as extras.
 */
package com.talrobex.dualspacepro.ads;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.talrobex.dualspacepro.R;
import com.talrobex.dualspacepro.application.SuperBoostApplication;

import app.boost.BackgroundCache;

public class MainInsertAdHandlerActivity extends AppCompatActivity {
    public static final String EXTRA_INSERT_UNIT_ID = "key_insert_unit_id";
    public static final String EXTRA_INSERT_SCENE = "key_insert_scene";
    LinearLayout loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to come before super.onCreate so the theme applies to the views inflated
        // afterward.
        setTheme(R.style.AppTheme_Main);
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, because Android rejects it
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 消除title bar,和actionBar
        setContentView(R.layout.activity_insert_ad_handler);
        // This must be assigned before applyBackground, whose helpers call showLoading on this
        // view.
        loadingView = findViewById(R.id.layout_init_loading);
        applyBackground();
        Intent intent = getIntent();
        final String unitId = intent.getStringExtra(EXTRA_INSERT_UNIT_ID);
        final String scene = intent.getStringExtra(EXTRA_INSERT_SCENE);
        if(TextUtils.isEmpty(unitId) || TextUtils.isEmpty(scene)) {
            finish();
            return;
        }

        // The ad is requested only after the loading screen has been visible for 1000 ms, unless the
        // screen was closed by then. finish() follows, so a failed show just closes the screen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                AdProvider adProvider = AdMgr.getInstance().getOrCreateAd(scene, AdConfig.AdType.INSERT, 2, unitId);
                adProvider.showFullScreen(MainInsertAdHandlerActivity.this, true);
                finish();
            }
        }, 1000);

    }

    public static void start(String unitId, String scene) {
        Intent intent = new Intent(SuperBoostApplication.getAppContext(), MainInsertAdHandlerActivity.class);
        intent.putExtra(EXTRA_INSERT_UNIT_ID, unitId);
        intent.putExtra(EXTRA_INSERT_SCENE, scene);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SuperBoostApplication.getAppContext().startActivity(intent);
    }


    private void onBackgroundReady() {
        showLoading();
    }

    private void applyBackground() {
        // The bitmap is used only when the cache reports it ready and returns non-null; otherwise
        // the default color is set. In both cases the loading view is then shown.
        if (BackgroundCache.getInstance().wallpaperReady) {
            Bitmap bmp = BackgroundCache.getInstance().getBitmap();
            if (bmp != null) {
                applyBitmapBackground(bmp);
            } else {
                applyDefaultBackground();
            }
        } else {
            applyDefaultBackground();
        }
    }

    private void applyDefaultBackground() {
        View contentCard = findViewById(android.R.id.content);
        // Without a content view, no background is set and showLoading is not called.
        if (contentCard != null) {
            contentCard.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.color_default_loading_bg, null));
            onBackgroundReady();
        }
    }

    private void applyBitmapBackground(Bitmap bmp) {
        View contentCard = findViewById(android.R.id.content);
        if (contentCard != null) {
            // View.setBackground exists from API 16 (Jelly Bean). Older versions use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                contentCard.setBackground(new BitmapDrawable(getResources(), bmp));
            } else {
                contentCard.setBackgroundDrawable(new BitmapDrawable(getResources(), bmp));
            }
            onBackgroundReady();
        }
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }
}
