package com.lody.virtual.server.pm;

/**
 * Stand-in for VirtualApp's PackageSetting, the per-package setting. appMode: 1 when the clone
 * runs from the device's own APK, 0 when from the engine's copy of an APK file
 * (VirtualCore.setAppMode sets other values). systemFlag: 1 when the APK came from a system app,
 * else 0.
 */
public class PackageSetting {
    public int appMode;
    public int systemFlag;

    public PackageSetting(int appMode, int systemFlag) {
        this.appMode = appMode;
        this.systemFlag = systemFlag;
    }
}
