/*
 * Drives the clone grid on MainActivity as a user would, one long-press menu action per test. Each
 * test checks the result in the UI, in AppBoostManager's item list, in the VirtualCore engine and
 * in the broadcasts the app sends. cloneDeviceApp puts a device app into the manager and waits
 * until getItems lists it. openMain then builds the activity so the grid shows it, and menuAction
 * presses the tile and taps a menu entry. indexOf links a package to its tile position, and the
 * static helpers are reused by FeedbackRatingTest.
 */
package com.talrobex.dualspacepro;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lody.virtual.client.core.VirtualCore;
import com.talrobex.dualspacepro.ui.widget.DragGridView;
import com.talrobex.dualspacepro.util.SerializeUtils;
import com.talrobex.dualspacepro.util.ShortcutHandleActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.boost.AppBoostManager;
import app.boost.AppInfo;
import app.boost.AppPrefs;
import app.boost.VirtualAppManager;

import static com.talrobex.dualspacepro.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The long-press menu of a clone on MainActivity's grid. */
@RunWith(RobolectricTestRunner.class)
public class CloneMenuTest {

    /**
     * The server must be up before any activity starts, since the app's requests go to the address
     * this sets.
     */
    @BeforeClass
    public static void startServer() throws IOException {
        AppTestSupport.startServer();
    }

    /** A device app cloned through AppBoostManager, as the add-app screen does. */
    static PackageInfo cloneDeviceApp(String pkg, String label) throws IOException {
        // Both flags are polled with the main looper running, so the manager's start-up has
        // finished before the clone is added.
        waitFor(() -> AppBoostManager.getInstance().isLoaded() && AppBoostManager.getInstance().isInstalledScanned());
        PackageInfo info = AppTestSupport.installDeviceApp(pkg, label);
        AppBoostManager.getInstance().install(Collections.singletonList(new AppInfo(info, false, 0)));
        // The new item is polled for rather than assumed, so callers always get a clone already
        // present in getItems.
        waitFor(() -> indexOf(pkg) >= 0);
        return info;
    }

    /**
     * Linear search of the manager's list, whose order the tests take as the grid's tile order; -1
     * when the package is absent.
     */
    static int indexOf(String pkg) {
        List<AppInfo> items = AppBoostManager.getInstance().getItems();
        for (int i = 0; i < items.size(); i++) {
            if (pkg.equals(items.get(i).packageName)) {
                return i;
            }
        }
        return -1;
    }

    /** The grid screen of a returning user, permissions granted. */
    static ActivityController<MainActivity> openMain() {
        return openMain(null);
    }

    static ActivityController<MainActivity> openMain(Intent intent) {
        // Granted before the activity is built, so its start sees both storage permissions already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppPrefs.setSplashInitFlag();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup().visible();
        // The grid is polled for because it may appear only after posted start-up work; the extra
        // second of looper time then lets remaining posted work, tile layout included, finish.
        waitFor(() -> controller.get().findViewById(R.id.drag_grid_view) != null);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return controller;
    }

    /** Holds a finger on the tile of PKG until the menu pops up, lifts it and taps ITEM. */
    static Dialog menuAction(MainActivity activity, String pkg, int item) {
        DragGridView grid = activity.findViewById(R.id.drag_grid_view);
        // Grid children exist only for visible positions, so the list index is offset by the first
        // visible one; for example, item 5 with position 3 first visible is child 2.
        View tile = grid.getChildAt(indexOf(pkg) - grid.getFirstVisiblePosition());
        float x = tile.getLeft() + tile.getWidth() / 2f;
        float y = tile.getTop() + tile.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding past the long-press timeout, with a 200 ms margin, lets the grid's pending
        // long-press callback run before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getLongPressTimeout() + 200, TimeUnit.MILLISECONDS);
        now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The menu is a PopupWindow, not a dialog, so it is found through the application shadow.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog after the tap; if the tapped item opens none, this may be an older
        // dialog, which the shortcut test ignores.
        return ShadowDialog.getLatestDialog();
    }

    private static String rename(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.et_rename)).setText(name);
        dialog.findViewById(R.id.btn_rename_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest toast carries the dialog's verdict, and after a refusal the dialog stays open
        // for the next try.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void renameFromTheMenuShowsAndKeepsTheNewName() throws Exception {
        cloneDeviceApp("com.example.chat", "Chat");
        MainActivity activity = openMain().get();
        Dialog dialog = menuAction(activity, "com.example.chat", R.id.layout_rename);
        // The dialog starts with the clone's current title, which is the device label with (1)
        // appended.
        assertEquals("Chat(1)", ((EditText) dialog.findViewById(R.id.et_rename)).getText().toString());

        rename(dialog, "Work chat");
        assertFalse(dialog.isShowing());
        assertEquals("Work chat", AppBoostManager.getInstance().getItem(indexOf("com.example.chat")).title);
        DragGridView grid = activity.findViewById(R.id.drag_grid_view);
        // No first-visible offset is applied here, since with so few tiles the grid is taken to
        // start at position 0.
        View tile = grid.getChildAt(indexOf("com.example.chat"));
        assertEquals("Work chat", ((TextView) tile.findViewById(R.id.tv_appname)).getText().toString());
        // The home-screen shortcut under the old name is removed.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the most recent broadcast is checked, and it must remove the shortcut that carries
        // the old title.
        Intent removal = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", removal.getAction());
        assertEquals("Chat(1)", removal.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    }

    @Test
    public void renameRefusesEmptyTooLongAndDuplicateNames() throws Exception {
        cloneDeviceApp("com.example.mail", "Mail");
        cloneDeviceApp("com.example.maps", "Maps");
        MainActivity activity = openMain().get();
        Dialog dialog = menuAction(activity, "com.example.mail", R.id.layout_rename);

        assertEquals(activity.getString(R.string.rename_not_empty), rename(dialog, ""));
        // 21 characters are refused and the 20-character name below is accepted, so 20 is the most
        // a title may have.
        assertEquals(activity.getString(R.string.rename_length_limit), rename(dialog, "123456789012345678901"));
        // Maps(1) is the other clone's title, so it counts as already taken.
        assertEquals(activity.getString(R.string.rename_repeated), rename(dialog, "Maps(1)"));
        assertTrue(dialog.isShowing());
        // After three refusals, the stored title is still the original one.
        assertEquals("Mail(1)", AppBoostManager.getInstance().getItem(indexOf("com.example.mail")).title);

        rename(dialog, "12345678901234567890");
        assertFalse(dialog.isShowing());
        assertEquals("12345678901234567890", AppBoostManager.getInstance().getItem(indexOf("com.example.mail")).title);
    }

    @Test
    public void deleteFromTheMenuRemovesTheCloneEverywhere() throws Exception {
        cloneDeviceApp("com.example.notes", "Notes");
        ActivityController<MainActivity> controller = openMain();
        MainActivity activity = controller.get();
        DragGridView grid = activity.findViewById(R.id.drag_grid_view);
        // Tile count before the delete, so the check below can confirm that exactly one tile goes.
        int tiles = grid.getAdapter().getCount();
        Dialog dialog = menuAction(activity, "com.example.notes", R.id.layout_delete);
        dialog.findViewById(R.id.btn_delete_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.app_deleted, "Notes(1)"), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, indexOf("com.example.notes"));
        assertEquals(tiles - 1, grid.getAdapter().getCount());
        assertFalse(VirtualCore.get().isAppInstalled("com.example.notes"));
        // The saved list is read after pause; a missing or null result counts as empty, and any
        // snapshot present must not name the deleted package.
        controller.pause();
        List<?> saved = (List<?>) SerializeUtils.readObject(activity, "va_pkg_info_serial.cfg");
        for (Object snapshot : saved == null ? Collections.emptyList() : saved) {
            assertNotEquals("com.example.notes", ((AppInfo.AppInfoSnapshot) snapshot).pkgName);
        }
    }

    @Test
    public void shortcutFromTheMenuInstallsTheCloneFirstWhenTheEngineLostIt() throws Exception {
        cloneDeviceApp("com.example.camera", "Camera");
        // Removed from the engine only: the manager still lists the clone, so its tile is there to
        // long-press.
        VirtualAppManager.getInstance().uninstallApp("com.example.camera");
        MainActivity activity = openMain().get();
        menuAction(activity, "com.example.camera", R.id.layout_shortcut);
        // The toast is polled for, not idled once, because the clone has to be installed again
        // before the shortcut is made.
        waitFor(() -> activity.getString(R.string.create_short_cut_success).equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(VirtualCore.get().isAppInstalled("com.example.camera"));
        // reduce keeps the last matching broadcast, which is the one this action sent.
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction()))
                .reduce((first, second) -> second).get();
        assertEquals("Camera(1)", broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent target = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ShortcutHandleActivity.class.getName(), target.getComponent().getClassName());
        // The shortcut opens ShortcutHandleActivity and carries an intent as a URI string in that
        // extra; parsing it must yield the cloned package.
        assertEquals("com.example.camera", Intent.parseUri(target.getStringExtra("_VA_|_uri_"), 0).getPackage());
    }
}
