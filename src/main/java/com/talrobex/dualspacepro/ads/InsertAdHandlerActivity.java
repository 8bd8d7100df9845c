package com.talrobex.dualspacepro.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.talrobex.dualspacepro.application.SuperBoostApplication;

/**
 * Host activity that only shows a full-screen insert ad. It finishes itself if either extra is
 * missing, if the ad is not shown, when paused, or 2 s after showing.
 */
public class InsertAdHandlerActivity extends Activity{
    public static final String EXTRA_INSERT_SCENE = "key_insert_scene";
    public static final String EXTRA_INSERT_POSID = "key_insert_posid";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String scene = intent.getStringExtra(EXTRA_INSERT_SCENE);
        final String posId = intent.getStringExtra(EXTRA_INSERT_POSID);
        if(TextUtils.isEmpty(scene) || TextUtils.isEmpty(posId)) {
            finish();
            return;
        }

        // Priority 2 is the same value the main-screen handler passes.
        AdProvider adProvider = AdMgr.getInstance().getOrCreateAd(posId, AdConfig.AdType.INSERT, 2, scene);
        boolean shown = adProvider.showFullScreen(this, true);
        if(shown) {
            finishAfterDelay();
        }else {
            finish();
        }
    }

    public static void start(String scene, String posId) {
        Intent intent = new Intent(SuperBoostApplication.getAppContext(), InsertAdHandlerActivity.class);
        intent.putExtra(EXTRA_INSERT_SCENE, scene);
        intent.putExtra(EXTRA_INSERT_POSID, posId);
        // Needed because the activity is started from the application context, not from an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SuperBoostApplication.getAppContext().startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

    /**
     * 延时关闭界面
     */
    private void finishAfterDelay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }
}
