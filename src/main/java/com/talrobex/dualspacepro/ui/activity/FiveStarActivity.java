/*
 * Hosts the rating dialog inside an activity so it can be opened from an application context.
 * shouldShowRating allows it only after enough app launches, once enough days have passed since
 * the last showing, while the store app is installed, and until the user has submitted. onCreate
 * registers a receiver for close-system-dialogs broadcasts and then shows the dialog. Every dialog
 * button and the back key dismiss the dialog and finish the activity; a home-key or recents
 * broadcast finishes it after a short delay.
 */
package com.talrobex.dualspacepro.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.talrobex.dualspacepro.R;
import com.talrobex.dualspacepro.base.BaseActivity;
import com.talrobex.dualspacepro.feedback.FeedbackActivity;
import com.talrobex.dualspacepro.util.AppActionUtils;
import com.talrobex.framework.utils.ContextUtils;

import java.util.concurrent.TimeUnit;

import app.boost.AppPrefs;
import app.boost.RatingDialog;
import app.boost.StatisticsManager;
import com.talrobex.framework.utils.AppUtils;

public class FiveStarActivity extends BaseActivity {
    /**
     * Minimum value of the app's enter count before a rating prompt is allowed.
     */
    private static final int MIN_LAUNCH_COUNT = 10;
    private RatingDialog ratingDialog;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private HomeKeyReceiver homeReceiver = new HomeKeyReceiver();

    /**
     * The context from ContextUtils is not an activity, so NEW_TASK is needed to start one from
     * it.
     */
    public static void launch() {
        // FLAG_ACTIVITY_NEW_TASK is needed because the context from ContextUtils is not an
        // activity.
        Intent intent = new Intent(ContextUtils.getContext(), FiveStarActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ContextUtils.getContext().startActivity(intent);
    }

    /**
     * 应该显示5星评论界面
     */
    public static boolean shouldShowRating() {
        boolean allowedShowRatingDialog = false;
        if (AppPrefs.getEnterAppCount() >= MIN_LAUNCH_COUNT) {
            long lastShow = AppPrefs.getLastShowFiveStarTime();
            int fiveStarIntervalDay = AppPrefs.getFiveStarIntervalDay();
            // Example: an enter count of 12, an interval of 3 days, last shown 4 days ago, the
            // store app installed and no earlier submit gives true. If any one of these fails, the
            // result is false.
            allowedShowRatingDialog =
                    System.currentTimeMillis() - lastShow >= TimeUnit.DAYS.toMillis(fiveStarIntervalDay) &&
                            AppUtils.isAppInstalled("com.android.vending") && !AppPrefs.getFiveStartSubmit();
        }
        return allowedShowRatingDialog;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerHomeReceiver();
        showRatingDialog();
    }

    /**
     * 显示5星评论对话框
     */
    public void showRatingDialog() {
        ratingDialog = new RatingDialog(FiveStarActivity.this);
        ratingDialog.setSubmitListener(new View.OnClickListener() { //启动google play
            @Override
            public void onClick(View view) {
                // The submit listener picks its action from the clicked view's text: the submit
                // label opens the store page, and any other label opens feedback. The view must be
                // a TextView for this cast.
                if (TextUtils.equals(((TextView) view).getText(), getString(R.string.submit))) {
                    StatisticsManager.getInstance().sendStatistic("five_star_praise",
                            "five_star_submit", false);
                    // Stored before the store opens, so shouldShowRating returns false from then
                    // on.
                    AppPrefs.setFiveStartSubmit(true);
                    AppActionUtils.openAppStore(FiveStarActivity.this, "com.talrobex.dualspacepro", "google");
                } else {
                    StatisticsManager.getInstance().sendStatistic("five_star_praise",
                            "five_star_feedback", false);
                    startActivity(FeedbackActivity.createIntent()); // open feed back
                }
                ratingDialog.dismiss();
                finish();
            }
        });
        ratingDialog.setCloseListener(new View.OnClickListener() { //关闭按钮
            @Override
            public void onClick(View view) {
                StatisticsManager.getInstance().sendStatistic("five_star_praise",
                        "five_star_close", false);
                ratingDialog.dismiss();
                finish();
            }
        });
        ratingDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatisticsManager.getInstance().sendStatistic("five_star_praise",
                        "five_star_cancel", false);
                ratingDialog.dismiss();
                finish();
            }
        });
        // Outside taps do nothing, so the dialog closes only through a path that also finishes the
        // activity.
        ratingDialog.setCanceledOnTouchOutside(false);
        ratingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts only on the first key event of a back press, ignoring auto-repeats, and
                // returns true to consume it.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    ratingDialog.dismiss();
                    finish();
                    return true;
                }
                return false;
            }
        });
        StatisticsManager.getInstance().sendStatistic("five_star_praise",
                "five_star_praise_show", false);
        // The time is stored when the dialog is shown, so the interval restarts even if the user
        // closes the dialog without acting.
        AppPrefs.setLastShowFiveStarTime();
        ratingDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(homeReceiver);
        super.onDestroy();
    }

    private void registerHomeReceiver() {
        // This broadcast carries a reason extra that tells home, recents and lock apart.
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeReceiver, filter);
    }




    private class HomeKeyReceiver extends BroadcastReceiver {
        private static final String TAG = "HomeWatcherReceiver";

        private static final String EXTRA_REASON = "reason";

        private static final String REASON_RECENT_APPS = "recentapps";
        private static final String REASON_HOME_KEY = "homekey";
        private static final String REASON_LOCK = "lock";
        private static final int FINISH_DELAY_MS = 200;


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive: action: " + action);
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(EXTRA_REASON);
                Log.i(TAG, "from: " + reason);
                // Home and recents finish the activity after a delay; lock is only logged and
                // leaves the activity open.
                if (REASON_HOME_KEY.equalsIgnoreCase(reason)) {
                    Log.i(TAG, "Home Key");
                    finishActivityDelayed();
                } else if (REASON_RECENT_APPS.equalsIgnoreCase(reason)) {
                    Log.i(TAG, "long press home key or activity switch");
                    finishActivityDelayed();
                } else if (REASON_LOCK.equalsIgnoreCase(reason)) {
                    Log.i(TAG, "lock");
                }
            }
        }

        private void finishActivityDelayed() {
            // Posted on the main looper; finish here resolves to the outer activity's finish.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, FINISH_DELAY_MS);
        }
    }
}
