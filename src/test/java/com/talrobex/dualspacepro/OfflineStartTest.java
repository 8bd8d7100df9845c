/*
 * A Robolectric test of the start-up path while the statistics and config server cannot be
 * reached, and of recovery once it can. Before the test the real test server is started and its
 * address saved, then the boost.server system property is pointed at a local port that was bound
 * and closed. The test checks that the install statistic is queued unsent, that no request time is
 * recorded and that no update appears. It then restores the address and drives the retry by
 * advancing the main looper a minute at a time.
 */
package com.talrobex.dualspacepro;

import android.os.Looper;

import com.talrobex.dualspacepro.ads.AdConfigFetcher;
import com.talrobex.dualspacepro.util.pref.PrefUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import app.boost.AppPrefs;
import app.boost.AppTasks;

import static com.talrobex.dualspacepro.AppTestSupport.receivedCount;
import static com.talrobex.dualspacepro.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The statistics and config error path: the app starts while its server is unreachable (a closed local port). */
@RunWith(RobolectricTestRunner.class)
public class OfflineStartTest {

    /**
     * Preference flag for the install statistic having been reported; false means it is still
     * queued for retry.
     */
    private static final String INSTALL_REPORTED = "sp_cache_report_prefix_app_new_install";
    private static String server;

    @BeforeClass
    public static void pointAtClosedPort() throws IOException {
        AppTestSupport.startServer();
        // The real server address, restored once the test goes back online.
        server = System.getProperty("boost.server");
        int closedPort;
        // Port 0 gets a free port, and closing the socket at the end of the try leaves nothing
        // listening there, so connections are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("boost.server", "http://127.0.0.1:" + closedPort);
    }

    @Test
    public void failedRequestsKeepStatisticsForRetryAndLeaveTheConfigStale() {
        // A missing key reads as the default true, so this waits until the app has written false
        // after its failed send.
        waitFor(() -> !PrefUtils.getBoolean(INSTALL_REPORTED, true));
        waitFor(() -> true);
        assertEquals(0, receivedCount("statistics", "\"app_new_install\""));
        // 0 means no config request has ever succeeded.
        assertEquals(0, AppPrefs.getLastHttpReqTime());
        assertFalse(AppTasks.getInstance().isUpdateAvailable());

        // Back online: the queued statistic goes out on the retry after the backoff.
        System.setProperty("boost.server", server);
        waitFor(() -> {
            // Each turn advances the looper clock a minute, so the backoff elapses without real
            // waiting.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
            return PrefUtils.getBoolean(INSTALL_REPORTED, false);
        });
        assertEquals(1, receivedCount("statistics", "\"app_new_install\""));
        // The stale config is fetched by hand; success sets the request time and makes an update
        // available.
        AdConfigFetcher.fetchIfStale();
        waitFor(() -> AppPrefs.getLastHttpReqTime() > 0);
        assertTrue(AppTasks.getInstance().isUpdateAvailable());
    }
}
