/*
 * Opens the app's screens through Robolectric controllers as the system would and keeps the ones
 * still open so closeAll can end them. open runs the main looper for a second after every start,
 * so posted work settles before the test looks. nextStarted and openNext follow the app's own
 * start requests while skipping permission prompts. titles and tap see the grid only through its
 * child views, the way a user does.
 */
package com.talrobex.dualspacepro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Opens the app's screens as Android does and reads and taps the clone grid as a user does. */
final class Screens {

    /**
     * Holds only the controllers of activities that did not finish in onCreate; those are the ones
     * closeAll has to end.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** One that finishes in onCreate is destroyed unseen, as Android does. */
    <T extends Activity> T open(Class<T> type, Intent intent) {
        // Only create runs first, so an activity that finishes in onCreate never reaches start or
        // resume.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (controller.get().isFinishing()) {
            controller.destroy();
        } else {
            // The rest of the lifecycle runs in the system's order, ending with window focus so
            // that focus-dependent UI appears.
            controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
            opened.add(controller);
        }
        // Runs the main looper for a second so delayed posts, such as a splash handing over,
        // happen before the activity is returned.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return controller.get();
    }

    /** The next activity the app started, past the system's permission prompts. */
    static Intent nextStarted() {
        Intent next;
        // Permission-request intents are taken and dropped; the result is null when nothing else
        // was started.
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
        return next;
    }

    <T extends Activity> T openNext(Class<T> expected) {
        Intent next = nextStarted();
        // Fails the test when the next start is some other activity.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return open(expected, next);
    }

    /** Ends what the test opened: the app's singletons outlive the test and keep listeners. */
    void closeAll() {
        for (ActivityController<?> controller : opened) {
            // Each controller is taken through pause, stop and destroy, so listeners registered
            // with the app's singletons are removed before the next test.
            controller.pause().stop().destroy();
        }
    }

    static GridView grid(Activity main) {
        return main.findViewById(R.id.drag_grid_view);
    }

    /** The grid's tiles as shown: clone titles, "+" for the add tile. */
    static List<String> titles(Activity main) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid(main).getChildCount(); i++) {
            View tile = grid(main).getChildAt(i);
            // The add tile carries Boolean.TRUE under plus_sign_tag; every other tile shows its
            // clone title in tv_appname.
            titles.add(tile.getTag(R.id.plus_sign_tag) == Boolean.TRUE ? "+"
                    : ((TextView) tile.findViewById(R.id.tv_appname)).getText().toString());
        }
        return titles;
    }

    static void tap(Activity main, String title) {
        // The title's index among the children is used as the item position and also as the row
        // id.
        int position = titles(main).indexOf(title);
        grid(main).performItemClick(grid(main).getChildAt(position), position, position);
    }
}
