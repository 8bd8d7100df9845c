package app.boost;

import com.lody.virtual.client.core.g;

public class VirtualAppConfig extends g {
    @Override
    public String a() {
        return "com.acme.dualspacepro"; // 宿主包名
    }

    @Override
    public String b() {
        return "com.acme.dualspacepro.addon.arm64"; // arm64插件包名
    }

    @Override
    public boolean c() {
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

    @Override
    public boolean a(String packageName) {
        // Only these two package names give true. Any other name, including null, gives false.
        return "com.tencent.tmgp.cf".equals(packageName)
                || "com.tencent.tmgp.pubgmhd".equals(packageName); // cf 和 吃鸡特殊处理
    }

    @Override
    public g.a b(String packageName) {
        // Returns the same value for every package, and the argument is not used.
        return g.a.UseRealLib;
    }
}
