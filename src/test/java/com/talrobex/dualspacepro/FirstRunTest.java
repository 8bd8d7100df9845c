/*
 * Robolectric tests that drive the first run from the splash screen's storage-permission request
 * to the add-app screen and the clone grid, then adding clones through the plus tile and
 * reordering the grid by drag. Each test starts from three device apps installed in setUp. Each of
 * them is announced with a package-added broadcast, and the main looper is idled so the app's
 * package list sees it. tearDown removes only the packages the test installed, so state held by
 * the app's singletons, such as the splash flag, carries over between tests. Screens opens
 * activities and closes them all afterwards, while helpers tick add-app rows by label and dispatch
 * synthetic touches at tile centres.
 */
package com.talrobex.dualspacepro;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lody.virtual.client.core.VirtualCore;
import com.lody.virtual.client.stub.KeepAliveService;
import com.talrobex.dualspacepro.ui.activity.AddAppActivity;
import com.talrobex.dualspacepro.ui.activity.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.boost.AppBoostManager;
import app.boost.AppInfo;
import app.boost.AppPrefs;
import app.boost.PkgInfoCache;
import app.boost.RationaleDialog;

import static com.talrobex.dualspacepro.AppTestSupport.waitFor;
import static com.talrobex.dualspacepro.Screens.nextStarted;
import static com.talrobex.dualspacepro.Screens.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first run and the first clones, adding more, reordering them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class FirstRunTest {

    /**
     * Both storage permissions the splash screen asks for; openGrid and the no-tick test grant
     * them up front so they skip the permission prompt.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Application app = RuntimeEnvironment.getApplication();
    private final Screens screens = new Screens();
    /**
     * Records packages added through installApp, so tearDown removes exactly these; setUp's three
     * come first, which the drag test relies on for its Alpha, Beta, Gamma order.
     */
    private final List<String> installed = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.startServer();
    }

    @Before
    public void setUp() throws Exception {
        // Waits for AppBoostManager's scan of installed packages, so the apps below reach it as
        // package-added events after the scan.
        waitFor(() -> AppBoostManager.getInstance().isInstalledScanned());
        installApp("com.example.alpha", "Alpha");
        installApp("com.example.beta", "Beta");
        installApp("com.example.gamma", "Gamma");
    }

    /** The device apps go with the test; the app's singletons stay. */
    @After
    public void tearDown() {
        screens.closeAll();
        for (String pkg : installed) {
            AppBoostManager.getInstance().removePackage(pkg);
        }
    }

    /** A device app, with the broadcast Android sends for it. */
    private void installApp(String pkg, String label) throws Exception {
        AppTestSupport.installDeviceApp(pkg, label);
        installed.add(pkg);
        // The package-added broadcast is how the app hears of a new device app; idling the main
        // looper delivers it to receivers before the test goes on.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", pkg, null)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the add-app row showing LABEL when its tick differs from WANTED. */
    private static void tick(Activity screen, String label, boolean wanted) {
        // Only rows the RecyclerView has laid out are its children, so a row that is off screen
        // ends in the AssertionError below.
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // App rows are ViewGroups with the label as child 1 and the checkbox as child 2;
            // header rows are plain TextViews, which the instanceof check skips.
            if (row instanceof ViewGroup && label.equals(((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString())) {
                if (((CheckBox) ((ViewGroup) row).getChildAt(2)).isChecked() != wanted) {
                    // Clicking the row itself toggles the tick; idling lets the adapter update, or
                    // a refusal toast appear, before the next assertion.
                    row.performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                }
                // Returns at the first matching row even when it already has the wanted state, so
                // repeated calls are harmless.
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private MainActivity openGrid() {
        shadowOf(app).grantPermissions(STORAGE);
        // Sets the state a finished first run leaves: storage granted and the splash init flag
        // set.
        AppPrefs.setSplashInitFlag();
        MainActivity main = screens.open(MainActivity.class, new Intent(app, MainActivity.class));
        // The grid fills asynchronously, so this waits until the '+' tile shows; later assertions
        // always find it as the last title.
        waitFor(() -> titles(main).contains("+"));
        return main;
    }

    @Test
    public void firstRunAsksForStorageThenClonesTheTickedApps() throws Exception {
        // Denied with "never ask again": the settings dialog leads to the app's settings page.
        SplashActivity splash = screens.open(SplashActivity.class, null);
        // Before the system prompt the splash shows a RationaleDialog, and its confirm button
        // makes the permission request that the shadow activity captures.
        RationaleDialog rationale = (RationaleDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        rationale.findViewById(R.id.btn_rationale_confirm).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Both permissions are reported denied, which leads to an AlertDialog whose positive
        // button opens the app-details settings page.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // nextStarted returns the next activity intent the app launched, and the splash finishes
        // instead of staying behind the settings page.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
        assertTrue(splash.isFinishing());

        // The next start goes straight to the system prompt; granted, the add-app screen opens.
        installApp("com.whatsapp", "WhatsApp");
        // This package was installed after setUp's three yet is listed first among the recommended
        // apps, so recommendation decides the top rows, not install order.
        splash = screens.open(SplashActivity.class, null);
        request = shadowOf(splash).getLastRequestedPermission();
        // Granting on the shadow before the callback keeps any later permission check by the app
        // in line with the GRANTED results passed in.
        shadowOf(app).grantPermissions(STORAGE);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // openNext opens the activity the splash started, and it must be AddAppActivity.
        AddAppActivity add = screens.openNext(AddAppActivity.class);
        // Recommended apps come first, the first of them ticked.
        RecyclerView list = add.findViewById(R.id.recycler_view);
        assertEquals(add.getString(R.string.add_app_recomend_title), ((TextView) list.getChildAt(0)).getText());
        // Child 0 is the section header, so child 1 is the first recommended app, and it starts
        // ticked.
        ViewGroup first = (ViewGroup) list.getChildAt(1);
        assertEquals("WhatsApp", ((TextView) first.getChildAt(1)).getText());
        assertTrue(((CheckBox) first.getChildAt(2)).isChecked());
        // Unticking the preselected app and ticking Alpha and Gamma leaves exactly two to clone;
        // Beta stays unticked and must not be installed.
        tick(add, "WhatsApp", false);
        tick(add, "Alpha", true);
        tick(add, "Gamma", true);
        add.findViewById(R.id.btn_clone).performClick();
        // Cloning runs in the background, and the screen finishes when it is done.
        waitFor(add::isFinishing);

        assertTrue(VirtualCore.get().isAppInstalled("com.example.alpha"));
        assertFalse(VirtualCore.get().isAppInstalled("com.example.beta"));
        // Finishing the first clone sets the splash init flag, which openGrid otherwise sets by
        // hand.
        assertTrue(AppPrefs.getSplashInitFlag());
        List<String> services = new ArrayList<>();
        // Drains every service start the app recorded, in order; KeepAliveService only has to be
        // among them.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            services.add(service.getComponent().getClassName());
        }
        assertTrue(services.contains(KeepAliveService.class.getName()));
        MainActivity main = screens.openNext(MainActivity.class);
        // Two clones plus the '+' tile make three titles: each clone is titled with its label and
        // a (1) suffix, and the plus tile comes last.
        waitFor(() -> titles(main).size() == 3);
        assertEquals("+", titles(main).get(2));
        assertTrue(titles(main).containsAll(Arrays.asList("Alpha(1)", "Gamma(1)")));
    }

    @Test
    public void cloningWithNothingTickedOnlyWarns() {
        shadowOf(app).grantPermissions(STORAGE);
        // Opened directly, skipping the splash; the extra tells AddAppActivity that it came from
        // the first-run flow.
        Intent intent = new Intent(app, AddAppActivity.class).putExtra("key_from_type", AddAppActivity.FROM_FIRST_INIT);
        AddAppActivity add = screens.open(AddAppActivity.class, intent);
        // All three are unticked, whatever the screen preselected.
        for (String label : new String[]{"Alpha", "Beta", "Gamma"}) {
            tick(add, label, false);
        }
        // Resetting toasts ensures the one asserted below comes from this click.
        ShadowToast.reset();
        add.findViewById(R.id.btn_clone).performClick();
        assertEquals(add.getString(R.string.add_app_not_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertFalse(VirtualCore.get().isAppInstalled("com.example.alpha"));
    }

    @Test
    public void thePlusTileAddsUpToNineMoreClones() throws Exception {
        // Seven more device apps make ten in all, one more than the nine allowed.
        for (int i = 1; i <= 7; i++) {
            installApp("com.example.app" + i, "App" + i);
        }
        MainActivity main = openGrid();
        // Screens.tap clicks the grid tile titled '+', which opens AddAppActivity.
        Screens.tap(main, "+");
        AddAppActivity add = screens.openNext(AddAppActivity.class);
        // Nine ticks reach the limit exactly.
        for (String label : new String[]{"Alpha", "Beta", "Gamma", "App1", "App2", "App3", "App4", "App5", "App6"}) {
            tick(add, label, true);
        }
        ShadowToast.reset();
        // A tenth tick is refused with a toast and App7 stays unticked, as the grid checks below
        // confirm.
        tick(add, "App7", true);
        assertEquals("You can add at most 9 apps.", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.btn_clone).performClick();
        waitFor(add::isFinishing);

        // Nine clones plus the '+' tile give ten titles, with '+' at index 9.
        waitFor(() -> titles(main).size() == 10);
        assertEquals("+", titles(main).get(9));
        assertTrue(titles(main).contains("App6(1)"));
        assertFalse(titles(main).contains("App7(1)"));
        assertTrue(VirtualCore.get().isAppInstalled("com.example.app6"));
    }

    @Test
    public void draggingACloneReordersTheGridAndSavesTheOrder() throws Exception {
        // Builds AppInfo for setUp's three packages and installs them as clones directly,
        // bypassing the add-app screen.
        List<AppInfo> apps = new ArrayList<>();
        for (String pkg : installed) {
            apps.add(new AppInfo(app.getPackageManager().getPackageInfo(pkg, 0), false, 0));
        }
        AppBoostManager.getInstance().install(apps);
        // Four items, matching the three clones and the '+' tile in the titles below.
        waitFor(() -> AppBoostManager.getInstance().getItems().size() == 4);
        MainActivity main = openGrid();
        assertEquals(Arrays.asList("Alpha(1)", "Beta(1)", "Gamma(1)", "+"), titles(main));

        // Long-press Alpha, drag it onto Beta and let go.
        ViewGroup grid = Screens.grid(main);
        View from = grid.getChildAt(0), to = grid.getChildAt(1);
        // A down event held for a second on the main looper's clock counts as a long press and
        // lifts Alpha's tile.
        touch(grid, MotionEvent.ACTION_DOWN, from);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // Moving to Beta's centre puts Alpha in Beta's place, and the up event drops the tile
        // there.
        touch(grid, MotionEvent.ACTION_MOVE, to);
        touch(grid, MotionEvent.ACTION_UP, to);
        // The second idle lets the drop settle before the titles are read.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        assertEquals(Arrays.asList("Beta(1)", "Alpha(1)", "Gamma(1)", "+"), titles(main));
        // What the next start reads back.
        PkgInfoCache.getInstance().reload();
        List<String> saved = new ArrayList<>();
        for (AppInfo item : PkgInfoCache.getInstance().getPkgInfos()) {
            saved.add(item.packageName);
        }
        assertEquals(Arrays.asList("com.example.beta", "com.example.alpha", "com.example.gamma"), saved);

        // A drag the system cancels ends as well: the lifted tile shows again.
        touch(grid, MotionEvent.ACTION_DOWN, grid.getChildAt(0));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // While lifted, the original tile is INVISIBLE.
        assertEquals(View.INVISIBLE, grid.getChildAt(0).getVisibility());
        touch(grid, MotionEvent.ACTION_CANCEL, grid.getChildAt(0));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, grid.getChildAt(0).getVisibility());
    }

    /** A touch at the centre of TILE, in the grid's coordinates. */
    private static void touch(ViewGroup grid, int action, View tile) {
        // Down time and event time are the same instant, and the meta state is 0; the long press
        // comes from idling the looper, not from these times.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action,
                tile.getLeft() + tile.getWidth() / 2f, tile.getTop() + tile.getHeight() / 2f, 0);
        grid.dispatchTouchEvent(event);
        // recycle returns the pooled event, so nothing may use it after dispatch returns.
        event.recycle();
    }
}
