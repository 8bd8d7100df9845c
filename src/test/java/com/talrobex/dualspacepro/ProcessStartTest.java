/*
 * A Robolectric test of process start with the manifest's Application, SuperBoostApplication,
 * which Robolectric creates and starts before the test runs. It checks that start-up reports the
 * install to the local test server exactly once, even when onCreate runs a second time. It also
 * checks that SuperBoostService is started and that both app-list preload tasks finish. Last, it
 * checks that Logger sends every level to the console under the superboost tag and only errors to
 * a file under external storage.
 */
package com.talrobex.dualspacepro;

import android.os.Environment;

import com.talrobex.dualspacepro.application.SuperBoostApplication;
import com.talrobex.dualspacepro.service.SuperBoostService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import app.boost.AppBoostManager;
import app.boost.Logger;

import static com.talrobex.dualspacepro.AppTestSupport.receivedCount;
import static com.talrobex.dualspacepro.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The process start as Android runs it, the Application from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class ProcessStartTest {

    @BeforeClass
    public static void startServer() throws IOException {
        AppTestSupport.startServer();
    }

    @Test
    public void startTracksTheInstallOnceAndKeepsAFileLog() throws Exception {
        SuperBoostApplication app = (SuperBoostApplication) RuntimeEnvironment.getApplication();
        // The install statistic comes from the start Robolectric ran before the test.
        waitFor(() -> receivedCount("statistics", "\"app_new_install\"") == 1);
        // The keep-alive service is started, and both preload tasks of the app list run.
        assertEquals(SuperBoostService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        waitFor(() -> AppBoostManager.getInstance().isInstalledScanned() && AppBoostManager.getInstance().isLoaded());

        // A second onCreate, as on a later process start; after a pause for its background work
        // the count must still be 1.
        app.onCreate();
        Thread.sleep(1500);
        waitFor(() -> true);
        assertEquals(1, receivedCount("statistics", "\"app_new_install\""));

        // The console gets every level, the file only errors.
        Logger.log("ProcessStartTest", "debug line");
        Logger.error("ProcessStartTest", "file log line");
        assertTrue(ShadowLog.getLogsForTag("superboost").stream().anyMatch(log -> log.msg.endsWith("debug line")));
        // Exactly one log file is expected in superboost/log under external storage.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "superboost/log").listFiles();
        assertEquals(1, logs.length);
        String fileLog = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(fileLog.contains("file log line") && !fileLog.contains("debug line"));
    }
}
