/*
 * Shows a full-screen popup with a cached recommendation image. It closes at once if no image is
 * cached, and otherwise records a show statistic named for how it was opened and counts the
 * showing. The ad button records a click statistic, launches the recommended app and closes; the
 * close button just closes.
 */
package com.talrobex.dualspacepro.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.talrobex.dualspacepro.R;
import com.talrobex.dualspacepro.ads.RecommendImageAds;
import com.talrobex.dualspacepro.base.BaseActivity;
import com.talrobex.dualspacepro.util.AppActionUtils;

import app.boost.AppPrefs;
import app.boost.ViewId;
import app.boost.ViewInjector;
import app.boost.StatisticsManager;

public class ShortCutInsertCleanRecommendActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Tells whether the popup was opened on entry or on exit, which picks the statistic names
     * below.
     */
    private static final String EXTRA_ON_RESUME = "key_on_resume";

    @ViewId(value = R.id.iv_bg)
    ImageView bgImage;
    @ViewId(value = R.id.btn_ad)
    Button adButton;
    @ViewId(value = R.id.iv_easy_clean_close)
    ImageView closeButton;

    private boolean fromOnResume = false;


    public static void launch(@NonNull Context context, boolean fromOnResume) {
        Intent intent = new Intent();
        intent.setClass(context, ShortCutInsertCleanRecommendActivity.class);
        // NEW_TASK lets a non-activity context start the popup; SINGLE_TOP keeps another launch
        // from stacking a second copy on top of one already shown.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_ON_RESUME, fromOnResume);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // remove Title and StatusBar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        fromOnResume = getIntent().getBooleanExtra(EXTRA_ON_RESUME, false);
        setContentView(R.layout.activity_shortcut_insert_easyclean_recommend);

        // Fills the @ViewId fields from the inflated layout, so it has to come after
        // setContentView and before setupViews uses the fields.
        ViewInjector.inject(this);

        setupViews();
    }

    private void setupViews() {
        adButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        final Bitmap bitmap = RecommendImageAds.loadCachedBitmap("icon_popup_shortcut");
        // With no cached image the popup closes without recording a statistic or counting a
        // showing.
        if (bitmap == null) {
            finish();
        } else {
            bgImage.setImageBitmap(bitmap);
            if(fromOnResume) {
                StatisticsManager.getInstance().sendStatistic("RECOMMEND_CLEAN",
                        "recommend_clean_show_enter_shortcut", false);
            } else {
                StatisticsManager.getInstance().sendStatistic("RECOMMEND_CLEAN",
                        "recommend_clean_show_exit_shortcut", false);
            }
            // Counted only when the image is actually shown.
            AppPrefs.incrementShortcutInsertAdShowCount();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ad:
                if(fromOnResume) {
                    StatisticsManager.getInstance().sendStatistic("RECOMMEND_CLEAN",
                            "recommend_clean_click_enter_shortcut", false);
                } else {
                    StatisticsManager.getInstance().sendStatistic("RECOMMEND_CLEAN",
                            "recommend_clean_click_exit_shortcut", false);
                }
                AppActionUtils.launchRecommendApp(this, "icon_popup_shortcut");
                finish();
                break;
            case R.id.iv_easy_clean_close:
                finish();
                break;
            default:
                break;
        }
    }
}
