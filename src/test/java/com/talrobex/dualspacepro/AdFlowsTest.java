/*
 * Runs the app's ad features end to end under Robolectric against the test server, whose JSON
 * answers are edited per endpoint with serve or, inside one step, whileServing. Each test opens
 * screens or services, finds the handler activity or service the app started among the intents the
 * shadow application recorded, drives it, and checks the last-shown times AdConfigCache keeps per
 * key and the counters in AppPrefs. Because these times and preferences persist within a test,
 * order matters there: a second main screen after an insert must start none.
 */
package com.talrobex.dualspacepro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.lody.virtual.client.core.VirtualCore;
import com.talrobex.dualspacepro.ads.AdConfig;
import com.talrobex.dualspacepro.ads.AdConfigCache;
import com.talrobex.dualspacepro.ads.AdConfigFetcher;
import com.talrobex.dualspacepro.ads.AdMgr;
import com.talrobex.dualspacepro.ads.AdProvider;
import com.talrobex.dualspacepro.ads.FbAdClient;
import com.talrobex.dualspacepro.ads.InsertAdHandlerActivity;
import com.talrobex.dualspacepro.ads.MainInsertAdHandlerActivity;
import com.talrobex.dualspacepro.ads.RecommendImageAds;
import com.talrobex.dualspacepro.base.InstallPrefs;
import com.talrobex.dualspacepro.service.alive.MainProcessPullAliveService;
import com.talrobex.dualspacepro.ui.activity.ShortCutInsertCleanRecommendActivity;
import com.talrobex.dualspacepro.util.ShortcutHandleActivity;
import com.talrobex.dualspacepro.util.pref.PrefUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import app.boost.AppPrefs;

import static com.talrobex.dualspacepro.AppTestSupport.serve;
import static com.talrobex.dualspacepro.AppTestSupport.waitFor;
import static com.talrobex.dualspacepro.AppTestSupport.whileServing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The interstitials, native ads, the app wall tile and the shortcut promo popup, each
 * with the ad config the app fetches from the replacement server at start.
 */
@RunWith(RobolectricTestRunner.class)
public class AdFlowsTest {

    @BeforeClass
    public static void startServer() throws IOException {
        // serve swaps the first snippet for the second in the named endpoint's answer.
        AppTestSupport.startServer();
        // The main-screen insert at most every 30 minutes; the shortcut insert from Facebook.
        serve("getGuojiAdChaping", "\"show_interval\": 0", "\"show_interval\": 30");
        serve("getGuojiAdShortcutChaping", "\"google\"", "\"facebook\"");
    }

    /** Fetches again, as the app does once its config is stale. */
    private static void refetch() {
        // Zeroing the last request time makes fetchIfStale treat the config as stale, and the wait
        // ends once the fetch stores a new time.
        AppPrefs.setLastHttpReqTime(0);
        AdConfigFetcher.fetchIfStale();
        waitFor(() -> AppPrefs.getLastHttpReqTime() > 0);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock, running posted and delayed tasks that fall due within
        // millis.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** The grid screen of a returning user, once the fetched config is in. */
    private static ActivityController<MainActivity> openMain() {
        // The screen's ad choices read the fetched config, so the first fetch must have finished.
        waitFor(() -> AppPrefs.getLastHttpReqTime() > 0);
        // Granted storage permissions and the splash flag skip the permission request and the
        // first-run path, as for a returning user.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppPrefs.setSplashInitFlag();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        // The grid view appears only after loading; the idle second then runs the delayed work
        // that may start an insert.
        waitFor(() -> controller.get().findViewById(R.id.drag_grid_view) != null);
        idle(1000);
        return controller;
    }

    /** The last of the intents NEXT hands out that starts CLS, or null. */
    private static Intent last(Supplier<Intent> next, Class<?> cls) {
        Intent found = null;
        // Drains every recorded intent, so a later call sees only newer ones, and the last match
        // wins.
        for (Intent intent = next.get(); intent != null; intent = next.get()) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        return found;
    }

    private static Intent startedActivity(Class<?> cls) {
        return last(shadowOf(app())::getNextStartedActivity, cls);
    }

    @Test
    public void mainInsertShowsOnceThenWaitsItsInterval() {
        openMain();
        Intent handler = startedActivity(MainInsertAdHandlerActivity.class);
        // The handler gets the scene and the unit id as extras, and example-main-insert is the
        // unit the test server returns.
        assertEquals(AdConfig.AdSceneKeys.SCENE_MAIN_INSERT, handler.getStringExtra(MainInsertAdHandlerActivity.EXTRA_INSERT_SCENE));
        assertEquals("example-main-insert", handler.getStringExtra(MainInsertAdHandlerActivity.EXTRA_INSERT_UNIT_ID));
        Activity loading = Robolectric.buildActivity(MainInsertAdHandlerActivity.class, handler).setup().get();
        idle(1000);
        // After one second of idle time the handler has shown the ad, finished, and stamped
        // key_main_insert.
        assertTrue(loading.isFinishing());
        assertTrue(AdConfigCache.getLastShownTime("key_main_insert") > 0);

        openMain();
        // The 30-minute interval blocks a second main insert, and a start of the keep-alive
        // service shows no background insert either.
        assertNull(startedActivity(MainInsertAdHandlerActivity.class));
        Robolectric.buildService(MainProcessPullAliveService.class).create().startCommand(0, 1);
        idle(1000);
        assertEquals(0, AdConfigCache.getLastShownTime("key_background_insert"));
    }

    @Test
    public void resumeAndScreenOnInsertsShowWhenPacingAllows() {
        ActivityController<MainActivity> main = openMain();
        // Pausing and resuming the grid starts the resume insert handler.
        main.pause().resume();
        Intent resume = startedActivity(InsertAdHandlerActivity.class);
        assertEquals(AdConfig.AdSceneKeys.SCENE_RESUME_INSERT, resume.getStringExtra(InsertAdHandlerActivity.EXTRA_INSERT_SCENE));
        Robolectric.buildActivity(InsertAdHandlerActivity.class, resume).setup();
        assertTrue(AdConfigCache.getLastShownTime("key_resume_insert") > 0);
        // The next resume insert waits for the gap between any two inserts.
        main.pause().resume();
        assertNull(startedActivity(InsertAdHandlerActivity.class));

        // A screen event starts the keep-alive service, whose one start shows the screen-on insert
        // as soon as it loads, gap or not.
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // A short idle lets the receiver start MainProcessPullAliveService, whose intent is then
        // taken from the recorded service starts.
        idle(100);
        Intent alive = last(shadowOf(app())::getNextStartedService, MainProcessPullAliveService.class);
        Robolectric.buildService(MainProcessPullAliveService.class, alive).create().startCommand(0, 1);
        // key_background_insert is the stamp of the screen-on insert.
        waitFor(() -> AdConfigCache.getLastShownTime("key_background_insert") > 0);
    }

    @Test
    public void shortcutLaunchesShowThePromoPopupThenTheInsert() throws IOException {
        PackageInfo info = AppTestSupport.installDeviceApp("com.example.chat", "Chat");
        // Chat is cloned into user 0, so the shortcut has a clone to open.
        VirtualCore.get().installPackage(info.applicationInfo.sourceDir, 0);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The shortcut carries the app's launch intent as a URI string in the "_VA_|_uri_" extra,
        // which ShortcutHandleActivity reads.
        Intent shortcut = new Intent(app(), ShortcutHandleActivity.class).putExtra("_VA_|_uri_",
                app().getPackageManager().getLaunchIntentForPackage("com.example.chat").setPackage("com.example.chat").toUri(0));
        // The popup needs both the fetched config and its cached image before the first launch.
        waitFor(() -> AppPrefs.getLastHttpReqTime() > 0 && RecommendImageAds.hasCachedImage(RecommendImageAds.POPUP_SHORTCUT_KEY));

        Robolectric.buildActivity(ShortcutHandleActivity.class, shortcut).setup();
        Intent popupIntent = startedActivity(ShortCutInsertCleanRecommendActivity.class);
        Activity popup = Robolectric.buildActivity(ShortCutInsertCleanRecommendActivity.class, popupIntent).setup().get();
        // The first launch shows the promo popup rather than an insert, and it counts as show one.
        assertFalse(popup.isFinishing());
        assertNotNull(((BitmapDrawable) ((ImageView) popup.findViewById(R.id.iv_bg)).getDrawable()).getBitmap());
        assertEquals(1, AppPrefs.getShortcutInsertAdShowCount());
        popup.findViewById(R.id.btn_ad).performClick();
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The button opens the store page of com.example.cleaner, the package the test server
        // promotes, and closes the popup.
        assertEquals("market://details?id=com.example.cleaner", store.getDataString());
        assertTrue(popup.isFinishing());

        // The next launch, with the Facebook proxy up, shows the insert through it.
        waitFor(() -> {
            // The probe's failure callback clears up, so the wait ends on a try whose failure does
            // not arrive before preloadInterstitial returns.
            boolean[] up = {true};
            FbAdClient.getInstance().preloadInterstitial("probe", "probe", () -> up[0] = false);
            return up[0];
        });
        Robolectric.buildActivity(ShortcutHandleActivity.class, shortcut).setup();
        waitFor(() -> AdConfigCache.getLastShownTime("key_shortcut_insert") > 0);
        // This time no popup is started, and the count reaches 2.
        assertNull(startedActivity(ShortCutInsertCleanRecommendActivity.class));
        assertEquals(2, AppPrefs.getShortcutInsertAdShowCount());
    }

    @Test
    public void nativeAdsRenderIntoTheirLayouts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // A native provider for the resume scene, loading the resume native unit id.
        AdProvider provider = AdMgr.getInstance().getOrCreateAd(AdConfig.AdSceneKeys.SCENE_RESUME_INSERT, AdConfig.AdType.NATIVE, 2, AdConfig.AdmobAdIds.RESUME_NATIVE_UNIT);
        Set<Class<?>> layouts = new HashSet<>();
        int[] shown = {0};
        AdMgr.ShowCallback callback = new AdMgr.ShowCallback() {
            @Override
            public void onSuccess() {
                shown[0]++;
            }
        };
        // A live load renders its ad; the next show renders the one preloaded beside it.
        for (boolean preloadOnly : new boolean[]{false, true}) {
            int before = shown[0];
            assertTrue(provider.showInView(activity, container, preloadOnly, callback));
            // Each show adds one child view and fires onSuccess; its body text holds the unit id.
            waitFor(() -> shown[0] > before && container.getChildCount() == 1);
            View ad = container.getChildAt(0);
            layouts.add(ad.getClass());
            assertFalse(((TextView) ad.findViewById(R.id.ad_headline)).getText().toString().isEmpty());
            assertTrue(((TextView) ad.findViewById(R.id.ad_body)).getText().toString().contains(AdConfig.AdmobAdIds.RESUME_NATIVE_UNIT));
            assertFalse(((TextView) ad.findViewById(R.id.ad_call_to_action)).getText().toString().isEmpty());
        }
        // The two shows must use both layouts, app install and content, so each kind renders once.
        assertEquals(new HashSet<>(Arrays.asList(NativeAppInstallAdView.class, NativeContentAdView.class)), layouts);
        container.findViewById(R.id.ad_call_to_action).performClick();
        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        // Tapping the call-to-action sends the com.google.native.ad.click broadcast, checked as
        // the last one sent.
        assertEquals("com.google.native.ad.click", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void appWallTileShowsOnlyWhenItsConfigSaysIsShow() throws Throwable {
        MainActivity main = openMain().get();
        View tile = main.findViewById(R.id.ll_appwall_region);
        assertEquals(View.VISIBLE, tile.getVisibility());
        // The first tap closes the add-flag guide, the next opens the wall.
        tile.performClick();
        tile.performClick();
        AlertDialog wall = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(wall.isShowing());
        // The wall dialog's message starts with the number of ads it lists.
        assertTrue(shadowOf(wall).getMessage().toString().startsWith("3 ads"));

        // whileServing turns the wall's true into false and refetches, and a freshly opened grid
        // then has no tile at all, not just a hidden one.
        whileServing("getGuojiAdAppWall", "true", "false", AdFlowsTest::refetch);
        assertNull(openMain().get().findViewById(R.id.ll_appwall_region));
    }

    @Test
    public void noInsertWithinTheNewUserAvoidTime() throws Throwable {
        // The global config is refetched with the avoid value set to 60, so a fresh install
        // suppresses both the main insert and the screen-on insert.
        whileServing("getGuojiAdGlobalConfig", "\"new_user_guanggao_pingbi\": 0", "\"new_user_guanggao_pingbi\": 60", AdFlowsTest::refetch);
        openMain();
        assertNull(startedActivity(MainInsertAdHandlerActivity.class));
        Robolectric.buildService(MainProcessPullAliveService.class).create().startCommand(0, 1);
        idle(1000);
        assertEquals(0, AdConfigCache.getLastShownTime("key_background_insert"));

        // Installed two hours ago: past the avoid time.
        PrefUtils.putLong(InstallPrefs.KEY_APP_INSTALL_TIME, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2), InstallPrefs.PREF_FILE_APP);
        openMain();
        // With the install time moved back, the same main screen starts an insert again.
        assertNotNull(startedActivity(MainInsertAdHandlerActivity.class));
    }
}
