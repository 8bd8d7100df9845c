package com.lody.virtual.os;

import com.lody.virtual.client.core.VirtualCore;

import java.io.File;

/**
 * Stand-in for VirtualApp's VEnvironment, the engine's storage paths.
 */
public class VEnvironment {
    /**
     * The engine's own copy of a clone's APK, for clones installed from an APK file.
     */
    public static File getPackageResourcePath(String packageName) {
        return new File(VirtualCore.get().getContext().getFilesDir(), "virtual/data/app/" + packageName + "/base.apk");
    }
}
