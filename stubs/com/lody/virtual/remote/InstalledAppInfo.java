package com.lody.virtual.remote;

/**
 * Stand-in for the virtualization engine's record of one cloned app: c_3 is its package name.
 */
public class InstalledAppInfo {
    public String c_3;

    public InstalledAppInfo(String packageName) {
        c_3 = packageName;
    }
}
