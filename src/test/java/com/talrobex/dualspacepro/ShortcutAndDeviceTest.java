/*
 * Robolectric tests of the clones' home-screen shortcuts, of device apps being added and removed,
 * and of the first-use guide and update dialog in MainActivity. Clones are made and MainActivity
 * is opened through CloneMenuTest's helpers, and the test server is started once per class.
 * startedActivity moves every started intent into the started list, because reading from the
 * shadow queue consumes it and several checks need the same history. Tests clear that list between
 * their phases.
 */
package com.talrobex.dualspacepro;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.lody.virtual.client.core.VirtualCore;
import com.talrobex.dualspacepro.util.ShortcutHandleActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import app.boost.AppBoostManager;
import app.boost.AppTasks;
import boost.PluginDialog;
import boost.UpdateDialog;

import static com.talrobex.dualspacepro.AppTestSupport.waitFor;
import static com.talrobex.dualspacepro.CloneMenuTest.cloneDeviceApp;
import static com.talrobex.dualspacepro.CloneMenuTest.indexOf;
import static com.talrobex.dualspacepro.CloneMenuTest.openMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home-screen shortcuts, apps coming and going on the device, first-use guides. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutAndDeviceTest {

    /**
     * Every intent the app started in this test, in order, so several predicates can look at the
     * same starts.
     */
    private final List<Intent> started = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws IOException {
        AppTestSupport.startServer();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Whether an activity matching TEST has been started since the test began. */
    private boolean startedActivity(Predicate<Intent> test) {
        // Takes each pending start from the shadow queue and keeps it, since
        // getNextStartedActivity removes it.
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
            started.add(next);
        }
        return started.stream().anyMatch(test);
    }

    private static Predicate<Intent> launchOf(String pkg) {
        // Only intents with an explicit component in PKG count as its launch; implicit intents
        // such as a market view never do.
        return intent -> intent.getComponent() != null && pkg.equals(intent.getComponent().getPackageName());
    }

    /** The home-screen shortcut the engine makes for the clone of PKG (user 0). */
    private static Intent shortcutOf(String pkg) {
        // The listener keeps the engine's icon and name unchanged. The engine sends the shortcut
        // as a broadcast, and the intent it wraps is the last broadcast's EXTRA_SHORTCUT_INTENT.
        VirtualCore.get().createShortcut(0, pkg, null, new VirtualCore.OnEmitShortcutListener() {
            @Override
            public Bitmap getIcon(Bitmap icon) {
                return icon;
            }

            @Override
            public String getName(String name) {
                return name;
            }
        });
        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
    }

    private static ShortcutHandleActivity openShortcut(Intent shortcut) {
        // Storage permissions are granted before the activity is set up, and the looper is run so
        // its posted work finishes.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShortcutHandleActivity activity = Robolectric.buildActivity(ShortcutHandleActivity.class, shortcut).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void shortcutLaunchesTheCloneOrHandsAnUpdateToMainOrAsksForThePlugin() throws Exception {
        cloneDeviceApp("com.example.radio", "Radio");
        ShortcutHandleActivity activity = openShortcut(shortcutOf("com.example.radio"));
        // While the clone matches the device copy, the shortcut launches it directly and finishes.
        assertTrue(activity.isFinishing());
        assertTrue(startedActivity(launchOf("com.example.radio")));

        // The device copy was updated: MainActivity takes over, updates the clone, then launches it.
        started.clear();
        // installDeviceApp returns the PackageInfo, and reinstalling it as version 2 makes the
        // device copy newer than the clone.
        PackageInfo newer = AppTestSupport.installDeviceApp("com.example.radio", "Radio");
        newer.versionCode = 2;
        shadowOf(app().getPackageManager()).installPackage(newer);
        openShortcut(shortcutOf("com.example.radio"));
        // The shortcut does not launch the outdated clone. It hands over to MainActivity with
        // from_shortcut set, and the launch follows there, after the engine holds version 2.
        assertFalse(startedActivity(launchOf("com.example.radio")));
        Intent handOver = started.stream().filter(intent -> intent.getBooleanExtra("from_shortcut", false)).findFirst().get();
        assertEquals(MainActivity.class.getName(), handOver.getComponent().getClassName());
        openMain(handOver);
        waitFor(() -> startedActivity(launchOf("com.example.radio")));
        assertEquals(2, VirtualCore.get().getPackageInfo("com.example.radio", 0).versionCode);

        // A 64-bit clone without the plugin: the plugin dialog, whose install opens the market.
        started.clear();
        PackageInfo arm64 = cloneDeviceApp("com.example.maps64", "Maps");
        // An arm64 library directory marks this device copy as 64-bit, so the shortcut opens the
        // plugin dialog instead of launching.
        arm64.applicationInfo.nativeLibraryDir = "/data/app/com.example.maps64/lib/arm64";
        shadowOf(app().getPackageManager()).installPackage(arm64);
        activity = openShortcut(shortcutOf("com.example.maps64"));
        PluginDialog dialog = (PluginDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_plugin_install).performClick();
        assertTrue(activity.isFinishing());
        // The dialog's install button starts a view intent for the engine's 64-bit plugin package
        // and finishes the shortcut activity, and the clone is never launched.
        assertTrue(startedActivity(intent -> Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getDataString().contains("id=" + com.lody.virtual.client.stub.StubManifest.PACKAGE_NAME_64BIT)));
        assertFalse(startedActivity(launchOf("com.example.maps64")));
    }

    @Test
    public void removingTheDeviceAppRemovesItsCloneAndANewAppBecomesOfferable() throws Exception {
        cloneDeviceApp("com.example.game", "Game");
        // The app is removed from the shadow package manager first, so the PACKAGE_REMOVED
        // broadcast finds it gone. The clone then leaves the list and the engine.
        shadowOf(app().getPackageManager()).deletePackage("com.example.game");
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game")));
        waitFor(() -> indexOf("com.example.game") == -1);
        assertFalse(VirtualCore.get().isAppInstalled("com.example.game"));

        AppTestSupport.installDeviceApp("com.example.music", "Music");
        // An installed app is not offered until its PACKAGE_ADDED broadcast arrives.
        assertFalse(offered("com.example.music"));
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.music")));
        waitFor(() -> offered("com.example.music"));
    }

    private static boolean offered(String pkg) {
        // An app counts as offered while AppBoostManager's boost items hold its package.
        return AppBoostManager.getInstance().getBoostItems().stream().anyMatch(item -> pkg.equals(item.packageName));
    }

    @Test
    public void firstOpenShowsTheAddGuideThenALaterOpenOffersTheUpdate() throws Exception {
        cloneDeviceApp("com.example.clock", "Clock");
        ActivityController<MainActivity> first = openMain();
        View guide = first.get().findViewById(R.id.rl_add_flag_guide_tips);
        // The add guide shows on the first open; the first list change hides it.
        assertEquals(View.VISIBLE, guide.getVisibility());
        // A change of the clone list takes the guide away.
        first.get().onListChanged(AppBoostManager.getInstance().getItems());
        assertEquals(View.GONE, guide.getVisibility());
        first.pause().stop().destroy();

        // Once the update check has found a newer version, the next open shows the update dialog.
        // Its confirm button closes the dialog and starts the APK install intent.
        waitFor(() -> AppTasks.getInstance().isUpdateAvailable());
        openMain();
        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_update_confirm).performClick();
        assertFalse(dialog.isShowing());
        waitFor(() -> startedActivity(intent -> "application/vnd.android.package-archive".equals(intent.getType())));
    }
}
