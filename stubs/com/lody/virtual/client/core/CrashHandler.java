package com.lody.virtual.client.core;

/**
 * Stand-in for VirtualApp's CrashHandler: handleUncaughtException(Thread, Throwable) for a crash
 * in a clone's process, handleException(Throwable) for an error the engine caught.
 */
public interface CrashHandler {
    void handleUncaughtException(Thread thread, Throwable e);

    void handleException(Throwable e);
}
