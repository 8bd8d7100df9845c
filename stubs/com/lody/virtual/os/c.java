package com.lody.virtual.os;

import com.lody.virtual.client.core.VirtualCore;

import java.io.File;

/**
 * Stand-in for the virtualization engine's storage paths.
 */
public class c {
    /**
     * The engine's own copy of a clone's APK, for clones installed from an APK file.
     */
    public static File a(String packageName) {
        return new File(VirtualCore.b().k().getFilesDir(), "virtual/data/app/" + packageName + "/base.apk");
    }
}
