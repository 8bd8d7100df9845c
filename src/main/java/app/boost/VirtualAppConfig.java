/*
 * Supplies the settings the virtualization engine asks for: host and 64-bit addon package names,
 * whether the host finished splash setup, and per-app data-directory and library choices.
 */
package app.boost;

import com.lody.virtual.client.core.SettingConfig;

public class VirtualAppConfig extends SettingConfig {
    @Override
    public String getHostPackageName() {
        return "com.acme.dualspacepro"; // 宿主包名
    }

    @Override
    public String get64bitEnginePackageName() {
        return "com.acme.dualspacepro.addon.arm64"; // arm64插件包名
    }

    @Override
    public boolean isHostInitialized() {
        return AppPrefs.getSplashInitFlag();
    }

    @Override
    public boolean g() {
        return super.g();
    }

    @Override
    public boolean h() {
        return false;
    }

    /**
     * Only the two listed packages use their real data directory; this returns false for every
     * other name.
     */
    @Override
    public boolean isUseRealDataDir(String packageName) {
        return "com.tencent.tmgp.cf".equals(packageName)
                || "com.tencent.tmgp.pubgmhd".equals(packageName); // cf 和 吃鸡特殊处理
    }

    @Override
    public AppLibConfig getAppLibConfig(String packageName) {
        // Every package gets the same library mode, whatever its name.
        return AppLibConfig.UseRealLib;
    }
}
