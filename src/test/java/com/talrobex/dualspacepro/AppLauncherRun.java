/*
 * Walks the app's screens from its launcher activity and writes a PNG of each screen and open
 * dialog. It resolves the launcher activity, then repeatedly builds whatever activity the previous
 * one started, lets its main looper settle and captures its decor view and any showing dialogs.
 * shot lays a view out at a fixed pixel size, draws it into a bitmap and saves the file. A shared
 * counter keeps file names in capture order.
 */
package com.talrobex.dualspacepro;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): Robolectric creates the Application from the manifest, then this
 * starts the manifest's launcher activity as Android would and follows each activity the app opens,
 * writing a PNG of every screen and dialog to target/screens/. It clicks and asserts nothing.
 * Not a test: its name keeps it out of the test run; `-Dtest=AppLauncherRun` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncherRun {

    /**
     * Relative to the working directory of the run; start creates it before the first capture.
     */
    private final File out = new File("target/screens");
    /**
     * Counts captures across the whole run, so file names sort in the order screens were reached.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        out.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Looks up the launcher activity the manifest declares for the app's own package; with
        // none, get(0) throws and the run stops.
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        Intent intent = launch.setClassName(app, launchers.get(0).activityInfo.name);
        // Follows at most eight activities, so an app that keeps opening screens still ends;
        // intent turns null once nothing explicit was started.
        for (int i = 0; intent != null && i < 8; i++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            // Window focus plus two seconds of main-looper time let posted work and delayed UI
            // settle before the capture.
            controller.windowFocusChanged(true);
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
            Activity activity = controller.get();
            shot(type.getSimpleName(), activity.getWindow().getDecorView());
            // Dialogs stay in the shown list after they close, so only those still showing are
            // captured, each named after its activity.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    shot(type.getSimpleName() + "-dialog", dialog.getWindow().getDecorView());
                }
            }
            // Intents without a component, such as implicit view intents, can't be built as
            // activities here and are skipped.
            intent = shadowOf(app).getNextStartedActivity();
            while (intent != null && intent.getComponent() == null) {
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
    }

    private void shot(String name, View view) throws Exception {
        // 720 by 1280 pixels is the configured 360 by 640 dp screen at xhdpi's density of 2.
        int width = 720, height = 1280;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // For example, the third capture overall, taken on MainActivity, becomes
        // 03-MainActivity.png.
        File file = new File(out, String.format("%02d-%s.png", ++shots, name));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen: " + file);
    }
}
