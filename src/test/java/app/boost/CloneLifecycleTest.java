/*
 * Runs one long Robolectric scenario against the test server: two device apps are installed,
 * cloned, updated, launched, renamed, moved, deleted, restarted and removed. Each step is checked
 * through the grid's titles and the engine's per-user install lists. Asynchronous steps are
 * awaited by counting onFinished calls in finished and callback outcomes in results, so the steps
 * must run in the order written.
 */
package app.boost;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.lody.virtual.client.core.VirtualCore;
import com.talrobex.dualspacepro.AppTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.talrobex.dualspacepro.AppTestSupport.installDeviceApp;
import static com.talrobex.dualspacepro.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The clone layer: clone, launch, update, rename, move, delete and device uninstall
 * through AppBoostManager and VirtualAppManager into the engine, then a restart that reads the
 * grid (va_pkg_info_serial.cfg) and the engine's clones back. One test: the managers keep the
 * first test's context.
 */
@RunWith(RobolectricTestRunner.class)
public class CloneLifecycleTest {

    /**
     * A synchronized list, so additions made on another thread reach the waiting test; each index
     * is one callback in call order, which the asserts read by position.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());

    private final VirtualAppManager.LaunchCallback callback = new VirtualAppManager.LaunchCallback() {
        @Override
        public void onSuccess() {
            results.add("success");
        }

        @Override
        public void onFailure() {
            results.add("failure");
        }
    };

    /**
     * Renders the grid as titles, with the locked tile as "+", so a whole layout compares in one
     * assert.
     */
    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (AppInfo item : AppBoostManager.getInstance().getItems()) {
            titles.add(item.locked ? "+" : item.getTitle());
        }
        return titles;
    }

    /** Installs AppSelections made from the scanned entries, as AddAppActivity does. */
    private static void clone(AppBoostManager boost, int[] finished, String... packages) {
        List<AppInfo> items = new ArrayList<>();
        for (String pkg : packages) {
            items.add(new AppSelection(SystemInstalledAppManager.getInstance().getItem(pkg)));
        }
        // The count is taken before install so the wait ends at exactly one more onFinished, not
        // at an earlier one.
        int done = finished[0];
        boost.install(items);
        waitFor(() -> finished[0] == done + 1);
    }

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.startServer();
    }

    @Test
    public void clonesRunThroughTheEngineAndComeBackAfterARestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppBoostManager boost = AppBoostManager.getInstance();
        // The device-app scan must be done before addPackage and clone look entries up in
        // SystemInstalledAppManager.
        waitFor(boost::isInstalledScanned);
        PackageInfo chat = installDeviceApp("com.example.chat", "Chat");
        installDeviceApp("com.example.mail", "Mail");
        boost.addPackage("com.example.chat");
        boost.addPackage("com.example.mail");
        int[] finished = {0};
        boost.addListener(new AppBoostManager.BoostListener() {
            @Override
            public void onListChanged(List<AppInfo> items) {
            }

            @Override
            public void onProgress(String msg) {
            }

            @Override
            public void onFinished() {
                finished[0]++;
            }
        });

        // the first clone of a package goes to user 0, a second one to user 1
        clone(boost, finished, "com.example.chat", "com.example.mail");
        clone(boost, finished, "com.example.chat");
        // Clone titles are numbered per package from 1, and "+" is the trailing add tile.
        assertEquals(Arrays.asList("Chat(1)", "Mail(1)", "Chat(2)", "+"), titles());
        assertArrayEquals(new int[]{0, 1}, VirtualCore.get().getPackageInstalledUsers("com.example.chat"));

        // a package that is not on the device does not install, and the engine says why
        AppInfo gone = new AppInfo("com.example.gone", false, 0);
        // With no device copy the source path is null; installPackage rejects it with an error and
        // installApp reports one failure.
        assertNull(gone.getSourceDir());
        assertNotNull(VirtualCore.get().installPackage(gone.getSourceDir(), 40).error);
        VirtualAppManager.getInstance().installApp(gone.getSourceDir(), false, callback);
        waitFor(() -> results.size() == 1);
        assertEquals("failure", results.get(0));

        // an updated device copy is reinstalled before the launch, which starts the app
        AppInfo second = boost.getItem(2);
        // Registering chat again with versionCode 2 makes hasUpdate true for the user of the
        // second clone, and reinstalling through installApp clears it.
        chat.versionCode = 2;
        shadowOf(app.getPackageManager()).installPackage(chat);
        assertTrue(VirtualAppManager.getInstance().hasUpdate("com.example.chat", second.userId));
        VirtualAppManager.getInstance().installApp(second.getSourceDir(), true, callback);
        waitFor(() -> results.size() == 2);
        assertFalse(VirtualAppManager.getInstance().hasUpdate("com.example.chat", second.userId));
        VirtualAppManager.getInstance().launchApp(second, callback);
        waitFor(() -> results.size() == 3);
        assertEquals("success", results.get(2));
        // The launch is the next activity the shadow application recorded, and it belongs to the
        // cloned package.
        assertEquals("com.example.chat", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // rename, move, delete one user's clone
        boost.renameItem(2, "Work chat");
        // After the rename, position 2 holds Work chat; moving it to 0 puts Chat(1), the user 0
        // clone, at index 1, which uninstall removes.
        boost.moveItem(2, 0);
        boost.uninstall(boost.getItem(1));
        waitFor(() -> true);
        assertEquals(Arrays.asList("Work chat", "Mail(1)", "+"), titles());
        assertArrayEquals(new int[]{1}, VirtualCore.get().getPackageInstalledUsers("com.example.chat"));
        boost.commit();

        // a restart reads the engine's clones, the scan and the saved grid back, and a clone
        // still launches
        boost.replaceItems(Collections.<AppInfo>emptyList(), true);
        VirtualAppManager.getInstance().startEngine(app);
        BoostAppManager.getInstance().refresh();
        boost.refresh(boost.queryInstalledApps());
        SystemInstalledAppManager.getInstance().removePackage("com.example.chat");
        SystemInstalledAppManager.getInstance().scan(boost.queryInstalledApps());
        waitFor(() -> true);
        assertEquals(Arrays.asList("Work chat", "Mail(1)", "+"), titles());
        // The renamed tile still points at user 1, the clone that survived the delete.
        assertEquals(1, boost.getItem(0).userId);
        VirtualAppManager.getInstance().launchApp(boost.getItem(0), callback);
        waitFor(() -> results.size() == 4);
        assertEquals("success", results.get(3));

        // after the restart, chat is cloned again for the free user 0, and saved
        clone(boost, finished, "com.example.chat");
        boost.commit();
        BoostAppManager.getInstance().refresh();
        assertEquals(Arrays.asList("Work chat", "Mail(1)", "Chat(1)", "+"), titles());

        // removing mail from the device removes its clones, and its saved entry is not read
        shadowOf(app.getPackageManager()).deletePackage("com.example.mail");
        // The PACKAGE_REMOVED broadcast with a package: URI is what drives removal of the mail
        // clones and of its scan entry.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.mail")));
        waitFor(() -> true);
        assertFalse(VirtualCore.get().isAppInstalled("com.example.mail"));
        assertNull(SystemInstalledAppManager.getInstance().getItem("com.example.mail"));
        assertEquals(Arrays.asList("Work chat", "Chat(1)", "+"), titles());
        // Reading saved state again after the removal must not bring Mail back.
        BoostAppManager.getInstance().refresh();
        assertEquals(Arrays.asList("Work chat", "Chat(1)", "+"), titles());
    }
}
