/*
 * Checks list rules on the shared singletons BoostAppManager, AppBoostManager and
 * RecommendAppManager, using hand-built AppInfo items and engine clone maps. They cover a single
 * trailing "+" tile, in-place replacement of equal items, moves, merging of engine clones, and the
 * order of apps offered for cloning. Each test first starts the test server and waits for the
 * device-app scan.
 */
package app.boost;

import com.lody.virtual.remote.InstalledAppInfo;
import com.talrobex.dualspacepro.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.talrobex.dualspacepro.AppTestSupport.installDeviceApp;
import static com.talrobex.dualspacepro.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of the clone grid's list and of the add-app list's order. */
@RunWith(RobolectricTestRunner.class)
public class CloneListRulesTest {

    @Before
    public void waitForPreload() throws Exception {
        AppTestSupport.startServer();
        waitFor(AppBoostManager.getInstance()::isInstalledScanned);
    }

    /**
     * Builds a bare item; replaceItems treats two items as equal when package and user match.
     */
    private static AppInfo item(String pkg, int userId, String title) {
        AppInfo item = new AppInfo();
        item.packageName = pkg;
        item.userId = userId;
        item.title = title;
        return item;
    }

    private static List<String> names(List<AppInfo> items) {
        List<String> names = new ArrayList<>();
        for (AppInfo item : items) {
            // Falls back to the package name when no title is set, so untitled items still show.
            names.add(item.locked ? "+" : item.title != null ? item.title : item.packageName);
        }
        return names;
    }

    private static List<String> packages(List<AppInfo> items) {
        List<String> packages = new ArrayList<>();
        for (AppInfo item : items) {
            packages.add(item.packageName);
        }
        return packages;
    }

    private static List<InstalledAppInfo> clones(String... packages) {
        List<InstalledAppInfo> clones = new ArrayList<>();
        for (String pkg : packages) {
            clones.add(new InstalledAppInfo(pkg));
        }
        return clones;
    }

    @Test
    public void gridKeepsOnePlusTileLastThroughReplaceMoveAndUpdate() throws Exception {
        BoostAppManager grid = BoostAppManager.getInstance();
        // Passing null with true clears the grid down to the lone "+" tile.
        grid.replaceItems(null, true);
        assertEquals(Arrays.asList("+"), names(grid.getItems()));

        // an equal item (same package and user) is replaced in place, others go before the "+"
        grid.replaceItems(Arrays.asList(item("p.a", 0, "A"), item("p.b", 0, "B"), item("p.c", 0, "C")), false);
        // p.b for user 0 replaces B in its slot, while p.b for user 1 is new and goes before the
        // "+".
        grid.replaceItems(Arrays.asList(item("p.b", 0, "B2"), item("p.b", 1, "B(2)")), false);
        assertEquals(Arrays.asList("A", "B2", "C", "B(2)", "+"), names(grid.getItems()));

        // a move shifts the items in between by one place, either way
        grid.moveItem(0, 2);
        assertEquals(Arrays.asList("B2", "C", "A", "B(2)", "+"), names(grid.getItems()));
        grid.moveItem(3, 0);
        assertEquals(Arrays.asList("B(2)", "B2", "C", "A", "+"), names(grid.getItems()));
        // Index 4 is the "+" and index 5 is past the end; both count as placeholders, while index
        // 3 is a real item.
        assertFalse(grid.isPlaceholder(3));
        assertTrue(grid.isPlaceholder(4));
        assertTrue(grid.isPlaceholder(5));

        // an added app goes before the "+", which stays the only one
        grid.onAppAdded(item("p.d", 0, "D"));
        // replaceItems(null, false) while a "+" is present must not add a second one.
        grid.replaceItems(null, false);
        assertEquals(Arrays.asList("B(2)", "B2", "C", "A", "D", "+"), names(grid.getItems()));
        // Removes D again, so the next block starts from four items.
        grid.onAppRemoved(grid.getItem(4));

        // the engine's clones of launchable device apps join the list once; entries of users the
        // engine no longer reports are dropped
        installDeviceApp("com.example.notes", "Notes");
        UserAppMap<List<InstalledAppInfo>> installed = new UserAppMap<>();
        installed.put(0, clones("com.example.notes", "com.example.absent"));
        installed.put(1, clones("com.example.notes"));
        // Called twice to show that a repeat adds no duplicates; com.example.absent is not
        // installed on the device and never appears.
        grid.updateItems(installed);
        grid.updateItems(installed);
        // The user 0 clone is Notes(1) and the user 1 clone takes the next number, Notes(2).
        assertEquals(Arrays.asList("B(2)", "B2", "C", "A", "Notes(1)", "Notes(2)", "+"), names(grid.getItems()));
        installed.remove(0);
        // With user 0 gone, every user 0 entry is dropped, the hand-made A, B2 and C included,
        // while B(2) and Notes(2) of user 1 remain.
        grid.updateItems(installed);
        assertEquals(Arrays.asList("B(2)", "Notes(2)", "+"), names(grid.getItems()));
    }

    @Test
    public void recommendedAppsLeadTheAddListInTheirListOrder() throws Exception {
        AppBoostManager boost = AppBoostManager.getInstance();
        RecommendAppManager recommend = RecommendAppManager.getInstance();
        // apps installed on the device become offerable; recommended ones keep the list order
        for (String pkg : new String[]{"com.example.notes", "com.facebook.katana", "com.whatsapp"}) {
            installDeviceApp(pkg, pkg);
            boost.addPackage(pkg);
        }
        installDeviceApp("com.talrobex.superclean", "Clean");
        boost.addPackage("com.talrobex.superclean");
        // Recommended packages lead in the recommendation list's order, not in the order they were
        // added, and com.talrobex.superclean is never offered even when installed.
        List<AppInfo> offered = boost.getBoostItems();
        assertEquals(Arrays.asList("com.whatsapp", "com.facebook.katana", "com.example.notes"),
                packages(offered).subList(0, 3));
        assertTrue(offered.get(1).isRecommend);
        assertFalse(packages(offered).contains("com.talrobex.superclean"));

        // a server list replaces the defaults, without repeats
        recommend.setPkgNames(Arrays.asList("com.example.notes", "com.whatsapp", "com.example.notes"));
        assertEquals(Arrays.asList("com.example.notes", "com.whatsapp"), recommend.getPkgNames());
        offered = boost.getBoostItems();
        assertEquals(Arrays.asList("com.example.notes", "com.whatsapp", "com.facebook.katana"),
                packages(offered).subList(0, 3));
        assertTrue(offered.get(0).isRecommend);
        // one the new list leaves out is among the others
        assertFalse(offered.get(2).isRecommend);
    }
}
