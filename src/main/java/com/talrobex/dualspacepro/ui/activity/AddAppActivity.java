/*
 * Shows the installed apps as a four-column grid split into recommended and other sections, lets
 * the user tick up to nine of them, and passes the ticked apps to the boost manager for cloning.
 * The list comes either from an earlier scan already held by the manager or from a background scan
 * whose result is posted back to the main thread. populateItems adds the section headers and
 * preselects one app, then setupRecyclerView wires the grid and the tick callback. The activity
 * listens to the boost manager from onCreate until onDestroy: progress messages replace the tip
 * text and onFinished ends the flow. The launch type decides the slide animations, whether a back
 * button shows, and what opens after cloning.
 */
package com.talrobex.dualspacepro.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lody.virtual.client.stub.KeepAliveService;
import com.talrobex.dualspacepro.MainActivity;
import com.talrobex.dualspacepro.R;
import com.talrobex.dualspacepro.application.SuperBoostApplication;
import com.talrobex.dualspacepro.base.BaseActivity;
import com.talrobex.dualspacepro.dualspace.adapter.AppSelectAdapter;
import com.talrobex.dualspacepro.dualspace.adapter.ItemSpaceDecoration;
import com.talrobex.dualspacepro.service.SuperBoostService;
import com.talrobex.dualspacepro.util.CollectionUtils;
import com.talrobex.dualspacepro.util.AppInfoUtils;
import com.talrobex.framework.utils.ThreadUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import app.boost.AppBoostManager;
import app.boost.AppInfo;
import app.boost.AppPrefs;
import app.boost.AppSelection;
import app.boost.VirtualAppManager;
import app.boost.Logger;

public class AddAppActivity extends BaseActivity implements View.OnClickListener, AppSelectAdapter.OnItemCheckListener,
        AppBoostManager.BoostListener {

    /**
     * Limits the fromType argument of launch to the two constants below. SOURCE retention means
     * the check happens only at compile time.
     */
    @IntDef({FROM_FIRST_INIT, FROM_SETTINGS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface FromType {
    }

    public static final int FROM_FIRST_INIT = 1;
    public static final int FROM_SETTINGS = 2;
    private static final String TAG = "AddAppActivity";
    /**
     * Enforced in onItemChecked and also put into the limit toast text.
     */
    private static final int MAX_SELECT_COUNT = 9;
    /**
     * Number of grid columns; header rows take all of them through the span lookup.
     */
    private static final int GRID_SPAN_COUNT = 4;
    /**
     * A missing extra reads as 0, which parseFromType treats as invalid.
     */
    private static final String EXTRA_FROM_TYPE = "key_from_type";

    private RecyclerView recyclerView;
    private Button cloneButton;
    private ImageView circleView;
    private ImageView loadingView;
    private ImageView backButton;
    private TextView cloneTipsText;
    private View cloneTipsLayout;

    /**
     * Flat row list handed to the adapter and indexed by position in the span lookup: each header
     * row is followed by its apps.
     */
    private List<AppSelection> itemModels = new ArrayList<>();
    private AppSelectAdapter adapter;

    /**
     * Set once startClone passes its empty check and never cleared in this class, so ticks stay
     * blocked from then on.
     */
    public boolean cloneStarted = false;
    /**
     * Set in requestClone and cleared in onFinished and onDestroy; while true, clicks, ticks and
     * back presses are ignored.
     */
    public boolean cloneInProgress = false;

    // 选择的个数
    private int selectedCount = 0;
    // 加载成功后的个数
    private int totalItemCount = 0;

    /**
     * Either FROM_FIRST_INIT or FROM_SETTINGS once parseFromType succeeds.
     */
    private int fromType;

    public static void launch(@NonNull Context context, @FromType int fromType) {
        Intent intent = new Intent(context, AddAppActivity.class);
        intent.putExtra(EXTRA_FROM_TYPE, fromType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a valid launch type the activity closes before setContentView, and the return
        // keeps the code below from touching views that were never inflated.
        if (!parseFromType()) {
            finish();
            return;
        }
        if (FROM_SETTINGS == fromType) {
            // The slide-up entry is used only from settings and is paired with the slide-down exit
            // in finish.
            overridePendingTransition(R.anim.bottom_in, R.anim.no_anim);
        }
        setContentView(R.layout.activity_add_app);
        recyclerView = findViewById(R.id.recycler_view);
        loadingView = findViewById(R.id.iv_loading);
        cloneTipsLayout = findViewById(R.id.ll_clone_tips);
        cloneTipsText = findViewById(R.id.tv_clone_tips);
        circleView = findViewById(R.id.iv_circle);
        cloneButton = findViewById(R.id.btn_clone);
        cloneButton.setOnClickListener(this);
        backButton = findViewById(R.id.iv_back);
        // Only the settings flow gets a visible back button; the first-init flow has no back
        // button.
        backButton.setVisibility( FROM_SETTINGS == fromType ? View.VISIBLE : View.GONE);
        backButton.setOnClickListener(this);

        // Registered before loading so that progress and finish callbacks from an install reach
        // this screen; removed again in onDestroy.
        AppBoostManager.getInstance().addListener(this);
        loadInstalledApps();
    }

    private boolean parseFromType() {
        boolean parseOk = false;
        if (getIntent() != null) {
            fromType = getIntent().getIntExtra(EXTRA_FROM_TYPE, 0);
            if (0 != fromType) {
                parseOk = true;
            }
        }
        return parseOk;
    }

    private void loadInstalledApps() {
        // If the manager has already scanned, its items are used at once on the main thread;
        // otherwise the scan runs in the background behind a spinner.
        if(AppBoostManager.getInstance().isInstalledScanned()) {
            populateItems(AppBoostManager.getInstance().getBoostItems());
        } else {
            showLoading();
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    final List<AppInfo> installedApps = AppBoostManager.getInstance().getAllInstalledApps();
                    if(installedApps != null) {
                        Logger.info(TAG, "getSystemInstalledAppsMyWait installedApps " + installedApps.size());
                        ThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // The user may have left while the scan ran, so views are only
                                // updated if the activity is still alive.
                                if ( !isFinishing() && !wasDestroyed()) {
                                    hideLoading();
                                    populateItems(installedApps);
                                }
                            }
                        });
                    } else {
                        Logger.print(TAG, "getSystemInstalledAppsMyWait installedApps empty");
                    }
                }
            });
        }
    }

    /**
     * Builds rows from the scanned apps. For example, 2 recommended and 5 other apps give
     * [recommended header, R1 ticked, R2, others header, O1…O5], which is 9 rows with
     * selectedCount 1. Empty or null data builds nothing and leaves the grid without an adapter.
     */
    private void populateItems(List<AppInfo> data) {
        if (null == data || 0 == data.size()) {
            Logger.print(TAG, "setItemModels data is empty");
        } else {
            Logger.print(TAG, "setItemModels data size " + data.size());

            List<AppSelection> recommendGroup = new ArrayList<>();
            List<AppSelection> otherGroup = new ArrayList<>();
            for (AppInfo app : data) {
                if (app.isRecommend) {
                    recommendGroup.add(new AppSelection(app));
                } else {
                    otherGroup.add(new AppSelection(app));
                }
            }
            selectedCount = 0;
            if (recommendGroup.size() > 0) {
                // Header entry; the span lookup below treats TYPE_SINGLE as a header.
                itemModels.add(new AppSelection(
                        AppSelection.TYPE_SINGLE, getString(R.string.add_app_recomend_title), AppSelection.PRIORITY_RECOMMEND));
                // The first recommended app starts ticked, so the clone button opens in its
                // enabled style.
                recommendGroup.get(0).selected = true;
                itemModels.addAll(recommendGroup);
                totalItemCount += recommendGroup.size();
                selectedCount++;
            }
            if (otherGroup.size() > 0) {
                itemModels.add(new AppSelection(
                        AppSelection.TYPE_SINGLE, getString(R.string.add_app_others_title), AppSelection.PRIORITY_NORMAL));
                // The first other app is preselected only when there was no recommended group to
                // take the default tick.
                if (0 == selectedCount) {
                    selectedCount++;
                    otherGroup.get(0).selected = true;
                }
                itemModels.addAll(otherGroup);
                totalItemCount += otherGroup.size();
            }
            setupRecyclerView();
        }
    }

    private void setupRecyclerView() {
        Logger.debug(TAG, "show List size " + itemModels.size());
        // With 4 spans, a header returns 4 and takes a whole row, while each app returns 1, so
        // four app tiles share a row.
        GridLayoutManager manager = new GridLayoutManager(this, GRID_SPAN_COUNT);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // header rows span the whole grid
                boolean isHeader = itemModels.get(position).state == AppSelection.TYPE_SINGLE;
                return isHeader ? GRID_SPAN_COUNT : 1;
            }
        });
        recyclerView.setLayoutManager(manager);
        adapter = new AppSelectAdapter(itemModels, this);
        adapter.setOnItemCheckListener(AddAppActivity.this);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new ItemSpaceDecoration());
        // disable change animations
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Turning off change animations makes the notifyItemChanged call in onItemChecked redraw a
        // tile in place without a cross-fade.
        if (itemAnimator != null && itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        // Sets the button style for the one app that may have been preselected.
        updateCloneButton();
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.setImageResource(R.drawable.clone_circle_anim);
        // Starts a fresh endless spin; hideLoading stops it with clearAnimation.
        loadingView.startAnimation(createSpinAnimation());
    }

    public void hideLoading() {
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);
    }

    private void showCloneTips() {
        cloneTipsLayout.setVisibility(View.VISIBLE);
        Animation operatingAnim = createSpinAnimation();
        circleView.startAnimation(operatingAnim);
    }

    @NonNull
    private Animation createSpinAnimation() {
        // One full turn around the view's own centre every 1000 ms, restarting forever at constant
        // speed because of the linear interpolator. Each caller gets its own instance.
        RotateAnimation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(1000);
        anim.setRepeatMode(Animation.RESTART);
        anim.setRepeatCount(Animation.INFINITE);
        LinearInterpolator lin = new LinearInterpolator();
        anim.setInterpolator(lin);
        return anim;
    }

    private void hideCloneTips() {
        // The null checks matter because onDestroy calls this even when onCreate finished early
        // before the views were found.
        if (circleView != null) {
            circleView.clearAnimation();
        }
        if (cloneTipsLayout != null) {
            cloneTipsLayout.setVisibility(View.GONE);
        }
    }

    public void setCloneTipText(String txt) {
        cloneTipsText.setText(txt);
    }

    private void updateCloneButton() {
        // Hides the tips and shows the button again. The enabled or disabled background is only a
        // visual cue: the button stays clickable, and startClone shows a toast on zero.
        cloneTipsLayout.setVisibility(View.GONE);
        cloneButton.setVisibility(View.VISIBLE);
        cloneButton.setBackgroundResource(
                selectedCount > 0 ? R.drawable.bg_add_clone_enable : R.drawable.bg_add_clone_disable);
    }

    @Override
    public void onClick(View v) {
        // While an install is running, both the clone button and the back button are ignored.
        if (cloneInProgress) {
            return;
        }
        if (v.getId() == R.id.btn_clone) {
            startClone();
        } else if (v.getId() == R.id.iv_back) {
            finish();
        }
    }

    /**
     * Collects the ticked apps so that those needing a system copy go last. For example, ticked A
     * (needs system copy), B and C give [B, C, A], with isSelected true only on A.
     */
    private void startClone() {
        if (selectedCount == 0) {
            Toast.makeText(this, getString(R.string.add_app_not_empty), Toast.LENGTH_SHORT).show();
        } else {
            cloneStarted = true;
            // 等待系统克隆的放后面
            List<AppInfo> waitToCloneList = new ArrayList<>();
            List<AppInfo> waitSystemCloneList = new ArrayList<>();
            for (AppSelection app : itemModels) {
                if (app.selected) {
                    // needsSystemCopy, 先安装应用，最后抛给系统
                    if (VirtualAppManager.getInstance().needsSystemCopy(app.getPackageName(), app.userId)) {
                        app.isSelected = true;
                        waitSystemCloneList.add(app);
                    } else {
                        app.isSelected = false;
                        waitToCloneList.add(app);
                    }
                }
            }
            waitToCloneList.addAll(waitSystemCloneList);
            if (CollectionUtils.isEmpty(waitToCloneList)) {
                // If no row is actually ticked even though the count is non-zero, the screen
                // simply closes.
                finish();
            } else {
                // Initial tip text; onProgress replaces it with messages from the manager as the
                // install proceeds.
                cloneTipsText.setText(SuperBoostApplication.getInstance().getString(R.string.cloning_application));
                if (!CollectionUtils.isEmpty(waitToCloneList)) {
                    requestClone(waitToCloneList);
                    showCloneTips();
                    // The button stays hidden for the rest of the clone; nothing here calls
                    // updateCloneButton again.
                    cloneButton.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private void requestClone(List<AppInfo> apps) {
        if (null == apps || 0 == apps.size()) {
            return;
        }
        // The flag is set before install is called, so taps and back presses are already blocked
        // while it runs.
        cloneInProgress = true;
        AppBoostManager.getInstance().install(apps);
    }

    @Override
    public void onItemChecked(AppSelection app, int position) {
        // Ticks are frozen once cloning has been requested.
        if (cloneStarted || cloneInProgress) {
            return;
        }
        // The limit applies only to adding a tick. With 9 ticked, tapping a ticked app still
        // unticks it and brings the count down to 8.
        if (selectedCount == MAX_SELECT_COUNT && !app.selected) {
            Toast.makeText(this, String.format(getString(R.string.add_app_count_limit), MAX_SELECT_COUNT),
                    Toast.LENGTH_SHORT).show();
        } else {
            app.selected = !app.selected;
            adapter.notifyItemChanged(position);

            if (app.selected) {
                selectedCount++;
            } else {
                selectedCount--;
            }
            // Keeps the count from going below zero.
            selectedCount = selectedCount >= 0 ? selectedCount : 0;
            updateCloneButton();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the tip spinner and unregisters, so the manager no longer calls back into a
        // destroyed activity.
        cloneInProgress = false;
        hideCloneTips();
        AppBoostManager.getInstance().removeListener(this);
    }

    @Override
    public void onListChanged(List<AppInfo> list) {}

    @Override
    public void onProgress(String msg) {
        setCloneTipText(msg);
    }

    @Override
    public void onFinished() {
        cloneInProgress = false;
        // After the first-run clone, the splash init flag is stored so that SplashActivity goes
        // straight to MainActivity next time. The services are then started and MainActivity opens
        // with the first-init extra set.
        if (FROM_FIRST_INIT == fromType) {
            AppPrefs.setSplashInitFlag();
            KeepAliveService.start(this);
            SuperBoostService.start(this, AppInfoUtils.getStartFlag());

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("key_first_init", true);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while cloning, so the user can't leave in the middle of an install.
        if (cloneInProgress) {
            return;
        }
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the slide-down exit that matches the settings entry animation.
        if (FROM_SETTINGS == fromType) {
            overridePendingTransition(R.anim.no_anim, R.anim.bottom_out);
        }
    }
}
