/*
 * Gives the tests one local HTTP server per JVM and ways to watch and steer it, plus ways to wait
 * for the app's asynchronous work. startServer copies the checked-in data into a temp directory,
 * starts the server there and points boost.server at its port. received and receivedCount read
 * what the server recorded, while serve and whileServing swap module files under it. The static
 * server and serverData are shared by every test class, and startServer must run before the other
 * server helpers. waitFor drives the main looper so that results posted by the background threads,
 * which waitForBackgroundWork watches, actually get delivered.
 */
package com.talrobex.dualspacepro;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.talrobex.framework.utils.ThreadUtils;

import org.junit.function.ThrowingRunnable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import replacement.ReplacementServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the replacement server from stubs/server on a free local port (the app's
 * requests go there through the boost.server setting), device apps for the package manager, and
 * waiting for the app's background threads while the main looper runs.
 */
public final class AppTestSupport {

    /**
     * Null until the first startServer, then reused, so data recorded by earlier tests in the same
     * JVM stays visible to later ones.
     */
    private static HttpServer server;
    private static File serverData;

    private AppTestSupport() {
    }

    /** Starts the replacement server once per test JVM, on a copy of stubs/server/data. */
    public static synchronized File startServer() throws IOException {
        if (server == null) {
            // Working on a copy leaves stubs/server/data unchanged when tests replace modules or
            // the server records requests.
            serverData = Files.createTempDirectory("server-data").toFile();
            Path source = Paths.get("stubs/server/data");
            try (Stream<Path> paths = Files.walk(source)) {
                // Files.walk lists a directory before its contents, so each target directory
                // exists before files are copied into it; the first path is the source itself,
                // whose empty relative path resolves to serverData.
                for (Path path : paths.collect(Collectors.toList())) {
                    Path target = serverData.toPath().resolve(source.relativize(path).toString());
                    if (Files.isDirectory(path)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(path, target);
                    }
                }
            }
            // Port 0 lets the system pick a free port, which is read back below.
            server = ReplacementServer.start(0, serverData);
        }
        // Set on every call, not only the first, so each test class that calls this points the app
        // at the running server.
        System.setProperty("boost.server", "http://127.0.0.1:" + server.getAddress().getPort());
        return serverData;
    }

    /** The lines the server stored for KIND (statistics, feedback, crashes), oldest first. */
    public static List<String> received(String kind) throws IOException {
        File file = new File(serverData, "received/" + kind + ".jsonl");
        // No file yet means the server stored nothing of that kind, so the result is an empty list
        // rather than an exception.
        return file.isFile() ? Files.readAllLines(file.toPath()) : new ArrayList<String>();
    }

    /** How many of the lines the server stored for KIND contain TEXT. */
    public static long receivedCount(String kind, String text) {
        try {
            return received(kind).stream().filter(line -> line.contains(text)).count();
        } catch (IOException e) {
            // Wrapped as an AssertionError so callers can use this inside lambdas without a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    /** Serves MODULE with FROM replaced by TO, replacing the file whole so the server never reads half of it. */
    public static void serve(String module, String from, String to) throws IOException {
        Path file = serverData.toPath().resolve("modules/" + module + ".json");
        // Unlike whileServing, this change stays in place for the rest of the JVM; when FROM is
        // absent, the file is rewritten unchanged.
        replace(file, new String(Files.readAllBytes(file), "UTF-8").replace(from, to).getBytes("UTF-8"));
    }

    /**
     * Once the app's own requests are done, serves MODULE with FROM replaced by TO while BODY runs,
     * and puts the file back whatever BODY does.
     */
    public static void whileServing(String module, String from, String to, ThrowingRunnable body) throws Throwable {
        String file = "modules/" + module + ".json";
        byte[] original = Files.readAllBytes(serverData.toPath().resolve(file));
        whileServing(file, new String(original, "UTF-8").replace(from, to).getBytes("UTF-8"), body);
    }

    /** As whileServing above, for the whole content of the served FILE (a path under the server's data). */
    public static void whileServing(String file, byte[] content, ThrowingRunnable body) throws Throwable {
        // Letting requests already under way finish first means none of them sees the swapped
        // file.
        waitForBackgroundWork();
        Path path = serverData.toPath().resolve(file);
        byte[] original = Files.readAllBytes(path);
        replace(path, content);
        try {
            body.run();
        } finally {
            // Restores the bytes read just before the swap, so a nested whileServing unwinds to
            // its own starting content.
            replace(path, original);
        }
    }

    private static void replace(Path file, byte[] content) throws IOException {
        // The temp file sits in the same directory so the move can be atomic, and a reader sees
        // either the whole old file or the whole new one.
        Path next = file.resolveSibling(file.getFileName() + ".next");
        Files.write(next, content);
        Files.move(next, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Waits until the app's background threads (its requests among them) are done and their results are in. */
    public static void waitForBackgroundWork() throws ReflectiveOperationException {
        // The pool comes from a private static field by reflection, so renaming or retyping that
        // field in ThreadUtils breaks every test that waits here.
        java.lang.reflect.Field field = ThreadUtils.class.getDeclaredField("BACKGROUND");
        field.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
        // Both checks are needed, because a task can sit in the queue while no thread is active
        // yet.
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    /** Runs the main looper until CONDITION holds, failing after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, while idleFor only advances the looper's simulated
        // clock.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("condition not reached in time");
            }
            // Each round runs 50 ms of main-looper time, then sleeps 20 ms so background threads
            // get real time to make progress.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs whatever the final check left posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts a launchable app on the device, with a real APK file as its source dir. */
    public static PackageInfo installDeviceApp(String packageName, String label) throws IOException {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = 1;
        info.versionName = "1.0";
        info.firstInstallTime = System.currentTimeMillis();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // createTempFile leaves an empty file on disk, so code that opens or measures the source
        // dir finds a file at that path.
        File apk = File.createTempFile(packageName, ".apk");
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        pm.installPackage(info);
        // The launcher filter lets launcher-intent queries for the package resolve to this
        // activity.
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        return info;
    }
}
