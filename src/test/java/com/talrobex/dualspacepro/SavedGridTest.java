/*
 * Robolectric tests that start the app over state a previous run left and check the clone grid it
 * restores, the launches from its tiles and the updates that come before them. PreviousRun builds
 * that state inside attachBaseContext, before the application's own setup runs. It registers three
 * device apps with the shadow package manager, installs them into the VirtualCore engine and
 * serializes the saved tiles. Every test goes through start(), which follows the splash into
 * MainActivity and empties the started-activity queue, so waitForLaunch sees only starts caused by
 * later taps. The test server is started once per class, and tearDown closes every screen that was
 * opened.
 */
package com.talrobex.dualspacepro;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lody.virtual.client.core.VirtualCore;
import com.talrobex.dualspacepro.ads.AdMgr;
import com.talrobex.dualspacepro.application.SuperBoostApplication;
import com.talrobex.dualspacepro.ui.activity.SplashActivity;
import com.talrobex.dualspacepro.util.SerializeUtils;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.boost.AppInfo;
import app.boost.AppPrefs;
import app.boost.VirtualAppConfig;
import boost.PluginDialog;

import static com.talrobex.dualspacepro.AppTestSupport.waitFor;
import static com.talrobex.dualspacepro.Screens.tap;
import static com.talrobex.dualspacepro.Screens.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A returning start over what a previous run saved, and opening the clones. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SavedGridTest.PreviousRun.class)
public class SavedGridTest {

    /**
     * The app as a previous run left it, before it starts: three device apps cloned in the
     * engine, the grid saved with Beta first and Alpha renamed "Work", storage granted.
     */
    public static class PreviousRun extends SuperBoostApplication {
        @Override
        protected void attachBaseContext(Context base) {
            // Everything is prepared before super.attachBaseContext runs, so the application's own
            // setup finds the clones and the saved grid already in place.
            ArrayList<AppInfo.AppInfoSnapshot> grid = new ArrayList<>();
            // The engine is started on the base context first, because every installPackage call
            // below goes through it.
            VirtualCore.get().startup(base, new VirtualAppConfig());
            // Each row holds a package name, its device label and the title saved for its tile.
            // Only alpha's saved title differs from its label, which lets the grid test tell a
            // saved rename from a regenerated title. The grid keeps array order, so Beta comes
            // first.
            String[][] apps = {{"com.example.beta", "Beta", "Beta(1)"}, {"com.example.alpha", "Alpha", "Work"},
                    {"com.whatsapp", "WhatsApp", "WhatsApp(1)"}};
            for (String[] app : apps) {
                PackageInfo info = new PackageInfo();
                info.packageName = app[0];
                info.versionCode = 1;
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = app[0];
                info.applicationInfo.nonLocalizedLabel = app[1];
                try {
                    // Each app gets a real temporary file as its APK path, so the engine install
                    // has a file to open. Since attachBaseContext cannot throw the checked
                    // IOException, it is rethrown as an AssertionError.
                    info.applicationInfo.sourceDir = File.createTempFile(app[0], ".apk").getPath();
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
                // The engine installs from the sourceDir that deviceApp returns, with the option
                // value 40.
                VirtualCore.get().installPackage(deviceApp(base.getPackageManager(), info), 40);
                // The snapshot keeps app[2] as the tile's saved title; its other arguments are the
                // same for all three apps.
                grid.add(new AppInfo.AppInfoSnapshot(app[0], true, false, 0, app[2]));
            }
            // The snapshots are serialized, in array order, under va_pkg_info_serial.cfg in the
            // base context.
            SerializeUtils.writeObject(base, "va_pkg_info_serial.cfg", grid);
            super.attachBaseContext(base);
            // Set after super.attachBaseContext, together with the granted storage permissions, so
            // the start is a returning one rather than a first run.
            AppPrefs.setSplashInitFlag();
            shadowOf(this).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /** As AppTestSupport.installDeviceApp, also before the app exists and for updates. */
    private static String deviceApp(PackageManager packageManager, PackageInfo info) {
        // Registers the package, then adds a MainActivity with a MAIN/LAUNCHER filter so launcher
        // queries and clone launches find it. Calling this again with a changed PackageInfo
        // replaces the device copy, which is how the tests make a newer version.
        // addActivityIfNotPresent keeps such repeated calls from adding the activity twice.
        ShadowPackageManager pm = shadowOf(packageManager);
        pm.installPackage(info);
        ComponentName main = new ComponentName(info.packageName, info.packageName + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        return info.applicationInfo.sourceDir;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Screens screens = new Screens();

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        screens.closeAll();
    }

    /** Starts the app from the launcher; the splash hands over to the grid. */
    private MainActivity start() {
        // The splash is expected to finish during onCreate, so Screens.open destroys it unseen,
        // and openNext then follows the intent it started.
        SplashActivity splash = screens.open(SplashActivity.class, null);
        assertTrue(splash.isFinishing());
        MainActivity main = screens.openNext(MainActivity.class);
        // Four tiles are the three saved clones plus the "+" add tile.
        waitFor(() -> titles(main).size() == 4);
        // Empties the queue so that later launch checks see only activities started by taps.
        shadowOf(app).clearNextStartedActivities();
        return main;
    }

    /** The open tip's text while it shows. */
    private static String tips(MainActivity main) {
        View layout = main.findViewById(R.id.ll_open_tips);
        // Null while the tip layout is missing or not visible, so waitFor(tips == null) waits for
        // the tip to go away.
        return layout == null || layout.getVisibility() != View.VISIBLE ? null
                : ((TextView) main.findViewById(R.id.tv_open_tips)).getText().toString();
    }

    private void waitForLaunch(String pkg) {
        // The start is only peeked here, so the wait does not consume it. Then it is taken and
        // checked against the launcher activity that deviceApp registered for the package.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(pkg + ".MainActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void returningStartShowsTheSavedGridOverTheWallpaper() throws Exception {
        MainActivity main = start();
        // The titles and their order come from the saved snapshots: Beta first, and Alpha shown as
        // "Work" rather than its device label.
        assertEquals(Arrays.asList("Beta(1)", "Work", "WhatsApp(1)", "+"), titles(main));
        // A BitmapDrawable on the decor view is what shows the wallpaper behind the grid.
        assertTrue(main.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);

        // A tile's corner mark drawn again after a resize draws its new ribbon only.
        View mark = Screens.grid(main).getChildAt(0).findViewById(R.id.tv_corner_mark);
        List<RectF> ribbons = new ArrayList<>();
        // The canvas records the bounds of every path drawn on it instead of drawing it, so each
        // draw() of the mark adds one entry per ribbon path.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                RectF bounds = new RectF();
                path.computeBounds(bounds, true);
                ribbons.add(bounds);
            }
        };
        mark.layout(0, 0, 100, 100);
        mark.draw(canvas);
        mark.layout(0, 0, 40, 40);
        mark.draw(canvas);
        // The first draw, at 100x100, records ribbons[0]. The second, at 40x40, must record
        // exactly 0,0,40,40 in ribbons[1], which shows the path was built for the new size and not
        // kept from the 100x100 one.
        assertEquals(new RectF(0, 0, 40, 40), ribbons.get(1));

        // A grid closed before its ads are set up leaves that to the next one.
        Field initialized = AdMgr.class.getDeclaredField("initialized");
        // AdMgr's private initialized flag is cleared through reflection to recreate a grid whose
        // ads are not yet set up.
        initialized.setAccessible(true);
        initialized.set(AdMgr.getInstance(), false);
        try {
            // A second MainActivity is created and torn down at once, and the looper runs a second
            // so its posted work happens. The check is that none of this throws.
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        } finally {
            // The flag is restored even on failure, because AdMgr's singleton outlives this test.
            initialized.set(AdMgr.getInstance(), true);
        }
    }

    @Test
    public void tappingACloneLaunchesItOrTellsItFailed() {
        MainActivity main = start();
        tap(main, "Work");
        // The tip names the device label "Alpha", not the tile title "Work".
        assertEquals("Starting Alpha…", tips(main));
        waitForLaunch("com.example.alpha");
        waitFor(() -> tips(main) == null);

        // The engine lost Beta's clone.
        VirtualCore.get().uninstallPackage("com.example.beta");
        tap(main, "Beta(1)");
        waitFor(() -> "Failed to start Beta.".equals(tips(main)));
        // The next tip shows its spinner again.
        tap(main, "Work");
        // The spinner iv_circle is visible again on the tip shown after the failure text.
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_circle).getVisibility());
    }

    @Test
    public void anUpdateTheWhatsAppCopyOrThePluginComesBeforeTheLaunch() throws Throwable {
        MainActivity main = start();
        // The device copy was updated: the clone is reinstalled from it, then launched. An update
        // that fails says so, and the grid still takes taps.
        PackageInfo alpha = app.getPackageManager().getPackageInfo("com.example.alpha", 0);
        // The device copy becomes version 2 with no APK path, so reinstalling the clone from it
        // has to fail.
        alpha.versionCode = 2;
        String sourceDir = alpha.applicationInfo.sourceDir;
        alpha.applicationInfo.sourceDir = null;
        deviceApp(app.getPackageManager(), alpha);
        tap(main, "Work");
        waitFor(() -> tips(main) == null);
        // The failure arrives as a toast naming the device label, and the tip has already gone, so
        // the grid takes the next tap.
        assertEquals(app.getString(R.string.app_install_failed, "Alpha"), ShadowToast.getTextOfLatestToast());
        // With the path back, the same tap shows the update tip, and the launch only follows the
        // reinstall, after which the engine reports version 2.
        alpha.applicationInfo.sourceDir = sourceDir;
        deviceApp(app.getPackageManager(), alpha);
        tap(main, "Work");
        assertEquals("Updating Alpha…", tips(main));
        waitForLaunch("com.example.alpha");
        assertEquals(2, VirtualCore.get().getPackageInfo("com.example.alpha", 0).versionCode);

        // WhatsApp runs from the system copy, downloaded and installed first; a broken download
        // is not installed, and the next tap fetches it again.
        AppTestSupport.whileServing("files/hw/download/whats.apk", "broken".getBytes("UTF-8"), () -> {
            tap(main, "WhatsApp(1)");
            waitFor(() -> tips(main) == null);
        });
        // The server serves the real file again, so this tap downloads it again, installs it and
        // launches. The engine's setting for the package then has appMode 0.
        tap(main, "WhatsApp(1)");
        assertEquals("Updating WhatsApp…", tips(main));
        waitForLaunch("com.whatsapp");
        assertEquals(0, VirtualCore.get().getPackageSetting("com.whatsapp").appMode);

        // A 64-bit app needs the engine's plugin: the dialog offers it from the market.
        PackageInfo beta = app.getPackageManager().getPackageInfo("com.example.beta", 0);
        // A native library directory under arm64 marks the device copy as 64-bit, so the tap opens
        // the plugin dialog instead of launching.
        beta.applicationInfo.nativeLibraryDir = "/data/app/com.example.beta/lib/arm64";
        deviceApp(app.getPackageManager(), beta);
        tap(main, "Beta(1)");
        PluginDialog plugin = (PluginDialog) ShadowDialog.getLatestDialog();
        assertTrue(plugin.isShowing());
        plugin.findViewById(R.id.btn_plugin_install).performClick();
        // The dialog's install button starts a market intent for the plugin package.
        assertEquals("market://details?id=com.acme.dualspacepro.addon.arm64", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
