package com.lody.virtual.client.core;

/**
 * Stand-in for the virtualization engine's host configuration, which the host subclasses. The
 * stand-in reads a() (host package) and b() (64-bit plugin package); the other answers are the
 * host's to give.
 */
public abstract class g {
    public enum a {
        UseRealLib
    }

    public abstract String a();

    public abstract String b();

    public abstract boolean c();

    public boolean g() {
        return false;
    }

    public abstract boolean h();

    public abstract boolean a(String packageName);

    public abstract a b(String packageName);
}
