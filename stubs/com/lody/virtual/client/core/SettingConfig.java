package com.lody.virtual.client.core;

/**
 * Stand-in for VirtualApp's SettingConfig, the host configuration the host subclasses. The
 * stand-in reads getHostPackageName() and get64bitEnginePackageName() (64-bit plugin package);
 * the other answers are the host's to give. isHostInitialized() tells whether the host's first
 * run is done; g() and h() are two further yes/no settings that nothing here reads, and the host
 * answers false to both.
 */
public abstract class SettingConfig {
    public enum AppLibConfig {
        UseRealLib
    }

    public abstract String getHostPackageName();

    public abstract String get64bitEnginePackageName();

    public abstract boolean isHostInitialized();

    public boolean g() {
        return false;
    }

    public abstract boolean h();

    public abstract boolean isUseRealDataDir(String packageName);

    public abstract AppLibConfig getAppLibConfig(String packageName);
}
