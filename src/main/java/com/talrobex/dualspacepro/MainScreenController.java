/*
 * Drives the main screen of MainActivity by holding its views, showing and hiding loading
 * spinners, and inflating four ViewStubs on demand (main content, app wall, add-flag guide, open
 * tips). bindViews must run before the loading methods, and inflateMainContent before
 * setGridAdapter, setMainContentVisibility, showAddFlagGuide, showLauncherMenu and
 * setContentAlpha, since these read gridView, mainContentLayout or titleLayout. The add-flag guide
 * is placed on screen next to the grid's last cell. The shortcut popup dims everything but the
 * pressed item through setContentAlpha. Clicks on views tagged with an Integer go to the
 * activity's handleMenuAction, and release drops the activity reference, so it should be the last
 * call.
 */
package com.talrobex.dualspacepro;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrobex.dualspacepro.ads.MintegralManager;
import com.talrobex.dualspacepro.base.InstallPrefs;
import com.talrobex.dualspacepro.dualspace.adapter.LauncherAdapter;
import com.talrobex.dualspacepro.dualspace.custom.AnimFrameLayout;
import com.talrobex.dualspacepro.ui.widget.DeepShortcutPopup;
import com.talrobex.dualspacepro.ui.widget.DragGridView;
import com.talrobex.dualspacepro.ui.widget.LauncherItemView;
import com.talrobex.framework.utils.DensityUtils;

import app.boost.AppPrefs;
import app.boost.StatisticsManager;

/**
 * Main UI controller.
 */
public class MainScreenController implements View.OnClickListener{
    /**
     * Integer tags passed to MainActivity.handleMenuAction through onClick; only TAG_MORE is
     * attached to a view here, the more button.
     */
    public static final int TAG_MORE = 1;
    public static final int TAG_APPWALL = 2;

    public static final int TAG_OPEN_TIPS = 3;
    public static final int TAG_ADD_FLAG = 4;
    public static final int TAG_LOADING = 5;
    public static final int TAG_CONTENT = 6;

    //============================ views in activity ==============================

    // frame root view
    AnimFrameLayout frameRoot;

    /**
     * Once a stub is inflated it is taken out of the view tree, so a later findViewById for its id
     * returns null and the inflate methods skip it, keeping the fields found the first time.
     */
    ViewStub openTipsStub;
    ViewStub addFlagGuideStub;
    ViewStub appWallStub;
    ViewStub mainContentStub;

    DragGridView gridView;
    ImageView moreButton;
    RelativeLayout titleLayout;
    View openTipsLayout;
    ImageView openCircleIcon;  //locate at openTipsStub
    TextView openTipsText;     //locate at openTipsStub
    View mainContentLayout;
    View addFlagTopView;       //locate at addFlagGuideStub
    View addFlagBottomView;    //locate at addFlagGuideStub
    View addFlagTipsView;      //locate at addFlagGuideStub
    ImageView appWallIcon;     //locate at appWallStub
    LinearLayout appWallRegion;
    RelativeLayout appWallContainer;    //locate at appWallStub

    ImageView loadingIcon;
    LinearLayout initLoadingLayout;

    /**
     * Screen coordinates of the add-flag arrow and bottom panel, read before any translation is
     * set on them, so offsets are worked out from their laid-out positions.
     */
    private int[] topLocation = new int[2];
    private int[] bottomLocation = new int[2];

    //============================ data in activity ==============================

    private MainActivity activity;
    /**
     * Created lazily on the first showLauncherMenu call and reused after that.
     */
    private DeepShortcutPopup menuPopup;

    public MainScreenController(MainActivity activity){
        this.activity = activity;
    }

    // =========================== base actions =================================

    public void bindViews(Bundle savedInstanceState){
        // Only these three views exist before any stub is inflated; the rest are looked up by the
        // inflate methods.
        frameRoot = activity.findViewById(R.id.frame_root);
        loadingIcon = activity.findViewById(R.id.iv_loading);
        initLoadingLayout = activity.findViewById(R.id.layout_init_loading);
    }

    public void onStart(){

    }

    public void onStop(){

    }

    public void release(){
        // After this, any method that touches activity (inflating, strings, popups, onClick) would
        // throw, so it must come last.
        activity = null;
    }

    // ============================= loading ====================================

    public void showInitLoading(){
        initLoadingLayout.setVisibility(View.VISIBLE);
    }

    public void hideInitLoading(){
        initLoadingLayout.setVisibility(View.GONE);
    }

    //show loading icon while app list is not ready
    public void showLoading(){
        loadingIcon.setVisibility(View.VISIBLE);
        // The spinner is a rotation animation on a static image, started here and stopped in
        // hideLoading.
        loadingIcon.setImageResource(R.drawable.icon_app_list_loading);
        loadingIcon.startAnimation(createLoadingAnimation());
    }

    //hide loading icon
    public void hideLoading(){
        // The animation is cleared as well as the view hidden, so it does not keep running on a
        // view that is GONE.
        loadingIcon.clearAnimation();
        loadingIcon.setVisibility(View.GONE);
    }

    public void inflateMainContent(){
        mainContentStub = activity.findViewById(R.id.viewstub_main_content);
        if (mainContentStub != null) {
            mainContentStub.inflate();
            titleLayout = activity.findViewById(R.id.rl_top_title);
            mainContentLayout = activity.findViewById(R.id.ll_main_content);
            gridView = activity.findViewById(R.id.drag_grid_view);
            moreButton = activity.findViewById(R.id.dots_more);
            // The Integer tag is what onClick forwards to the activity; without it the click would
            // be ignored.
            moreButton.setTag(TAG_MORE);
            moreButton.setOnClickListener(this);
        }
    }

    private void inflateAppWall(){
        appWallStub = activity.findViewById(R.id.viewstub_appwall);
        if (appWallStub != null) {
            appWallStub.inflate();
            appWallRegion = activity.findViewById(R.id.ll_appwall_region);
            appWallContainer = activity.findViewById(R.id.rl_appwall_container);
            appWallIcon = activity.findViewById(R.id.iv_appwall_icon);
        }
    }

    private void inflateAddFlagGuide(){
        addFlagGuideStub = activity.findViewById(R.id.viewstub_add_flag_guide_tips);
        if (addFlagGuideStub != null) {
            addFlagGuideStub.inflate();
            addFlagTopView = activity.findViewById(R.id.iv_addflag_guide_top);
            addFlagBottomView = activity.findViewById(R.id.rl_addflag_guide_bottom);
            addFlagTipsView = activity.findViewById(R.id.rl_add_flag_guide_tips);
        }
    }

    private void inflateOpenTips(){
        openTipsStub = activity.findViewById(R.id.viewstub_open_tips);
        if(openTipsStub != null){
            openTipsStub.inflate();
            openTipsLayout = activity.findViewById(R.id.ll_open_tips);
            openCircleIcon = activity.findViewById(R.id.iv_circle);
            openTipsText = activity.findViewById(R.id.tv_open_tips);
        }
        // Each tip that calls this runs the spinner, which showStartFailed may have hidden.
        openCircleIcon.setVisibility(View.VISIBLE);
    }

    // ============================= add flag ===================================

    public void dismissAddFlagGuideIfShowing(){
        if(addFlagTipsView != null && addFlagTipsView.getVisibility() == View.VISIBLE){
            hideAddFlagGuide();
        }
    }

    public void showAddFlagGuide(){
        // Runs at most once: on a first install (not an update), and only while the preference is
        // unset, which is set at once, before the guide is laid out.
        if(!AppPrefs.getFirstOpenShowAddFlag() && !InstallPrefs.hasBeenUpdated()){
            AppPrefs.setFirstOpenShowAddFlag();
            AppPrefs.setStartupDialogShown(true);

            inflateAddFlagGuide();
            // Posted so it runs after layout, when grid children and getLocationOnScreen hold real
            // positions.
            addFlagTipsView.post(new Runnable() {
                @Override
                public void run() {
                    int itemCount = gridView.getAdapter() == null ? 0 : gridView.getAdapter().getCount();
                    // Only 1 to 12 items are handled; an empty grid or a longer list skips the
                    // guide and leaves it hidden.
                    if(itemCount > 0 && itemCount <= 12){
                        View lastView = gridView.getChildAt(gridView.getChildCount() - 1);
                        if(lastView != null){
                            int[] location = new int[2];
                            lastView.getLocationOnScreen(location);

                            // The positions are read once, while both arrays are still zero, so a
                            // later run does not pick up translations set below.
                            if(topLocation[0] == 0 || bottomLocation[0] == 0){
                                addFlagTopView.getLocationOnScreen(topLocation);
                                addFlagBottomView.getLocationOnScreen(bottomLocation);
                            }

                            // Arrow offset is cell position minus arrow position plus a fixed dp
                            // nudge; e.g. cell x 300, arrow x 100, 23dp at density 2 (46px) gives
                            // translationX 246.
                            int topDiffX = location[0] - topLocation[0] + DensityUtils.dip2px(activity,23);
                            int topDiffY = location[1] - topLocation[1] + DensityUtils.dip2px(activity,50);

                            addFlagTopView.setTranslationX(topDiffX);
                            addFlagTopView.setTranslationY(topDiffY);

                            // The bottom panel moves down by the same amount as the arrow so the
                            // two stay together vertically.
                            addFlagBottomView.setTranslationY(topDiffY);

                            int[] containerLocation = new int[2];
                            mainContentLayout.getLocationOnScreen(containerLocation);
                            // A cell lying wholly in the left half pulls the panel to the
                            // content's left edge, and one wholly in the right half aligns the
                            // right edges. A cell that straddles the middle leaves the panel's X
                            // where the layout put it.
                            if(lastView.getRight() < gridView.getWidth() / 2){
                                //align to the left edge of the content
                                addFlagBottomView.setTranslationX(containerLocation[0] - bottomLocation[0]);
                            }else if(lastView.getLeft() > gridView.getWidth() / 2){
                                //align to the right edge of the content
                                addFlagBottomView.setTranslationX(
                                        containerLocation[0] + mainContentLayout.getWidth() - (bottomLocation[0] + addFlagBottomView.getWidth()));
                            }

                            addFlagTipsView.setVisibility(View.VISIBLE);
                            // Tapping anywhere on the guide dismisses it.
                            addFlagTipsView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    hideAddFlagGuide();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    public void hideAddFlagGuide(){
        addFlagTipsView.setVisibility(View.GONE);
    }

    public void setMainContentVisibility(int visibility){
        mainContentLayout.setVisibility(visibility);
    }

    // ============================= app wall ===================================

    public void hideAppWall(){
        // Null until showAppWallIfEnabled has inflated the wall, so these calls do nothing when
        // ads are off.
        if(appWallContainer != null){
            appWallContainer.setVisibility(View.GONE);
        }
    }

    public void showAppWall(){
        if(appWallContainer != null){
            appWallContainer.setVisibility(View.VISIBLE);
        }
    }

    public void showAppWallIfEnabled(){
        // When ads are off nothing is inflated and no statistic is sent.
        if(MintegralManager.getInstance().isAdEnabled()){
            inflateAppWall();
            appWallRegion.setVisibility(View.VISIBLE);
            appWallRegion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While the add-flag guide is visible, the first tap only dismisses it; the
                    // wall opens and the click is counted on a later tap.
                    if(addFlagTipsView != null && addFlagTipsView.getVisibility() == View.VISIBLE){
                        hideAddFlagGuide();
                    }else{
                        StatisticsManager.getInstance().sendStatistic("ad_appwall", "appwall_click", false);
                        MintegralManager.getInstance().showWall(activity);
                    }
                }
            });

            startAppWallIconAnimation();
            // Counted on every call, even when the stub was already inflated earlier.
            StatisticsManager.getInstance().sendStatistic("ad_appwall", "appwall_show", false);
        }
    }

    private void startAppWallIconAnimation(){
        if(appWallIcon != null){
            // Swings between -25 and 25 degrees around a pivot at the horizontal centre and 10%
            // down from the top, reversing every second, forever.
            RotateAnimation animation = new RotateAnimation(-25, 25, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.1f);
            animation.setDuration(1000);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setInterpolator(new LinearInterpolator());
            appWallIcon.startAnimation(animation);
        }
    }

    // ============================= main content ===============================

    public Animation createLoadingAnimation(){
        // One full turn about the view's centre per second, repeated forever, with a linear
        // interpolator so the speed stays even.
        RotateAnimation animation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        return animation;
    }

    //show app install tips
    public void showInstalling(String appName){
        // The same sequence as showUpdating, showStarting and showUpdatingWithProgress: inflate or
        // reuse the tips, show the layout, set the formatted text, start the spinner.
        inflateOpenTips();
        openTipsLayout.setVisibility(View.VISIBLE);
        String text = String.format(activity.getString(R.string.app_installing), appName);
        openTipsText.setText(text);
        // The spinner starts only if none is attached, so repeated calls while it runs do not
        // restart it; hideOpenTips clears it so the next call starts a new one.
        if(openCircleIcon.getAnimation() == null){
            openCircleIcon.startAnimation(createLoadingAnimation());
        }
    }

    public void showUpdating(String appName){
        inflateOpenTips();
        openTipsLayout.setVisibility(View.VISIBLE);
        String text = String.format(activity.getString(R.string.update_app), appName);
        openTipsText.setText(text);
        if(openCircleIcon.getAnimation() == null){
            openCircleIcon.startAnimation(createLoadingAnimation());
        }
    }

    //show app start tips
    public void showStarting(String appName){
        inflateOpenTips();
        openTipsLayout.setVisibility(View.VISIBLE);
        String text = String.format(activity.getString(R.string.app_start), appName);
        openTipsText.setText(text);
        if(openCircleIcon.getAnimation() == null){
            openCircleIcon.startAnimation(createLoadingAnimation());
        }
    }

    public void showUpdatingWithProgress(String appName, String progress){
        inflateOpenTips();
        openTipsLayout.setVisibility(View.VISIBLE);
        String text = String.format(activity.getString(R.string.update_app), appName);
        String percent = "";
        // Null or empty progress adds nothing; otherwise progress "42" appends " 42%" to the
        // update text.
        if(!TextUtils.isEmpty(progress)){
            percent += " ";
            percent += progress;
            percent += "%";
        }
        text += percent;
        openTipsText.setText(text);
        if(openCircleIcon.getAnimation() == null){
            openCircleIcon.startAnimation(createLoadingAnimation());
        }
    }

    //hide open tips
    public void hideOpenTips(){
        // Both checks allow a call before the tips were ever inflated.
        if(openCircleIcon != null){
            openCircleIcon.clearAnimation();
        }
        if(openTipsLayout != null){
            openTipsLayout.setVisibility(View.GONE);
        }
    }

    //show app start failed tips
    public void showStartFailed(String appName){
        // The tips layout stays visible with the failure text while the spinner is stopped and
        // hidden; the next show call makes it visible again through inflateOpenTips.
        if(openCircleIcon != null){
            openCircleIcon.clearAnimation();
            openCircleIcon.setVisibility(View.GONE);
        }
        // Needs openTipsText, which exists only after one of the show methods has inflated the
        // tips.
        openTipsText.setText(String.format(activity.getString(R.string.app_start_failed), appName));
    }

    public void setGridAdapter(LauncherAdapter adapter, DragGridView.DragListener dragListener,
                               AdapterView.OnItemClickListener itemClickListener){
        gridView.setAdapter(adapter);
        // The adapter itself handles long presses, while drag moves and taps go to the listeners
        // the caller passes in.
        gridView.setOnItemLongClickListener(adapter);
        gridView.setDragMoveListener(dragListener);
        gridView.setOnItemClickListener(itemClickListener);
    }

    //==================== top menu ===================================

    public void showLauncherMenu(View anchor, int rawX, int rawY,
                                 int position, DeepShortcutPopup.ShortcutActionListener listener){
        // Only long presses on a LauncherItemView open the menu; other anchors are ignored.
        if(anchor != null && anchor instanceof LauncherItemView){
            LauncherItemView launcherItem = (LauncherItemView)anchor;

            if(menuPopup == null){
                menuPopup = new DeepShortcutPopup(activity);
                menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Closing the popup by any means restores full alpha on all content and
                        // resets the popup for the next use.
                        setContentAlpha(1.0f, null);
                        menuPopup.reset();
                    }
                });
                // Measured once, at creation, with the popup's own width and height, before any
                // location is calculated from it.
                menuPopup.getContentView().measure(DeepShortcutPopup.toMeasureSpec(menuPopup.getWidth()),
                        DeepShortcutPopup.toMeasureSpec(menuPopup.getHeight()));
            }

            DeepShortcutPopup.PopupLocation location = menuPopup.calculateLocation(
                    rawX, rawY, launcherItem);
            menuPopup.setAnimationStyle(location.animationStyle);
            menuPopup.setSelectedPosition(position);
            menuPopup.setListener(listener);
            // All content except the pressed item is dimmed to half alpha while the menu is open.
            setContentAlpha(0.5f, launcherItem);
            menuPopup.showAsDropDown(launcherItem, location.x, location.y);
        }
    }

    public void dismissLauncherMenu(){
        if(menuPopup != null && menuPopup.isShowing()){
            menuPopup.dismiss();
        }
    }

    public void setContentAlpha(float alpha, LauncherItemView excepView){
        // Children are only the grid's current child views, so items not on screen keep their
        // alpha until they are bound again.
        if (gridView.getChildCount() > 0) {
            for (int i = 0; i < gridView.getChildCount(); i++) {
                View child = gridView.getChildAt(i);
                // excepView is left at its current alpha; passing null changes every child.
                if (child != excepView) {
                    child.setAlpha(alpha);
                }
            }
        }
        if(titleLayout != null){
            titleLayout.setAlpha(alpha);
        }
        if(appWallContainer != null){
            appWallContainer.setAlpha(alpha);
            // The app wall swing stops whenever the content is dimmed and restarts only at full
            // alpha.
            if(alpha < 1){
                appWallIcon.clearAnimation();
            }else{
                startAppWallIconAnimation();
            }
        }
    }

    //============================= listeners ==========================================

    @Override
    public void onClick(View v) {
        // Views with no tag or a non-Integer tag are ignored, so only tagged views such as the
        // more button reach the activity.
        if(v.getTag() != null && v.getTag() instanceof Integer){
            int tag = (Integer) v.getTag();
            activity.handleMenuAction(tag);
        }
    }
}
