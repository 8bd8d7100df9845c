/*
 * Single entry point for reading a clone's package info from the VirtualCore engine, looked up by
 * package name and virtual user id rather than through the device's PackageManager.
 */
package app.boost;

import android.content.pm.PackageInfo;

import com.lody.virtual.client.core.VirtualCore;

/**
 * Package info of clones, as the engine installed them (not the device's current copy).
 */
public class PackageInfoClient {
    private static final PackageInfoClient instance = new PackageInfoClient();

    public static PackageInfoClient getInstance() {
        return instance;
    }

    /**
     * Null when the user holds no clone of the package. The engine keeps no more than the
     * package name and version, whatever the flags ask for.
     */
    public PackageInfo getPackageInfo(String packageName, int flags, int userId) {
        return VirtualCore.get().getPackageInfo(packageName, userId);
    }
}
