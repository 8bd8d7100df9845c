/*
 * Sends work either to one static cached pool that creates and reuses threads as tasks arrive, or
 * to the main Looper through a new Handler on each call.
 */
package com.talrobex.framework.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread on a shared pool, or on the main thread through its Handler.
 */
public class ThreadUtils {

    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    public static void runInBackground(Runnable runnable) {
        // Tasks run concurrently with no order between them, and the pool is never shut down.
        BACKGROUND.execute(runnable);
    }

    /**
     * Runs at once when already on the main thread, otherwise posts it there.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static void runOnMainThreadDelayed(Runnable runnable, long delayMillis) {
        // Always posts, even from the main thread, so the runnable runs no sooner than delayMillis
        // later.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
