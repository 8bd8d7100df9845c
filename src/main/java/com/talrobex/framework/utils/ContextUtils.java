/*
 * Keeps one process-wide Context in a static field; getContext returns null until init has run.
 */
package com.talrobex.framework.utils;

import android.content.Context;

/**
 * Holds the application context for code that has none at hand. SuperBoostApplication calls init
 * first thing in attachBaseContext.
 */
public class ContextUtils {

    private static Context context;

    public static void init(Context ctx) {
        // The application context is preferred so no Activity is kept alive; ctx itself is used
        // when that is null.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static Context getContext() {
        return context;
    }
}
