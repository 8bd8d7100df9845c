package com.lody.virtual.client.core;

/**
 * Stand-in for the virtualization engine's crash hook: a(Thread, Throwable) for a crash in a
 * clone's process, a(Throwable) for an error the engine caught.
 */
public interface c {
    void a(Thread thread, Throwable e);

    void a(Throwable e);
}
