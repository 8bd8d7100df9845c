/*
 * Shows a full-screen interstitial for a given unit id and scene from a bare activity launched by
 * start(). onCreate fetches the ad through AdMgr with forced display. It then closes the activity
 * at once when nothing is shown, or 2000 ms later when the ad is shown, and onPause also closes
 * it.
 */
package com.talrobex.dualspacepro.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.talrobex.dualspacepro.application.SuperBoostApplication;

public class InsertAdHandlerActivity extends Activity{
    public static final String EXTRA_INSERT_UNIT_ID = "key_insert_unit_id";
    public static final String EXTRA_INSERT_SCENE = "key_insert_scene";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String unitId = intent.getStringExtra(EXTRA_INSERT_UNIT_ID);
        final String scene = intent.getStringExtra(EXTRA_INSERT_SCENE);
        // Both extras are required. Without either one, the activity closes before touching AdMgr.
        if(TextUtils.isEmpty(unitId) || TextUtils.isEmpty(scene)) {
            finish();
            return;
        }

        AdProvider adProvider = AdMgr.getInstance().getOrCreateAd(scene, AdConfig.AdType.INSERT, 2, unitId);
        boolean shown = adProvider.showFullScreen(this, true);
        if(shown) {
            finishAfterDelay();
        }else {
            finish();
        }
    }

    public static void start(String unitId, String scene) {
        Intent intent = new Intent(SuperBoostApplication.getAppContext(), InsertAdHandlerActivity.class);
        intent.putExtra(EXTRA_INSERT_UNIT_ID, unitId);
        intent.putExtra(EXTRA_INSERT_SCENE, scene);
        // Starting an activity from the application context rather than from an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SuperBoostApplication.getAppContext().startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause, such as another activity coming to the front, finishes this screen without
        // waiting for the delayed close.
        finish();
    }

    /**
     * 延时关闭界面
     */
    private void finishAfterDelay() {
        // The Handler is created on the main thread in onCreate, so finish runs there after 2000
        // ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }
}
