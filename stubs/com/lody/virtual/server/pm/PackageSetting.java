package com.lody.virtual.server.pm;

/**
 * Stand-in for the virtualization engine's per-package setting. i: 1 when the clone runs from the
 * device's own APK, 0 when from the engine's copy of an APK file (VirtualCore.g sets other
 * values). k: 1 when the APK came from a system app, else 0.
 */
public class PackageSetting {
    public int i;
    public int k;

    public PackageSetting(int i, int k) {
        this.i = i;
        this.k = k;
    }
}
