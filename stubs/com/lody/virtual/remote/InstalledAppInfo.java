package com.lody.virtual.remote;

/**
 * Stand-in for VirtualApp's InstalledAppInfo, the record of one cloned app: packageName is its
 * package name.
 */
public class InstalledAppInfo {
    public String packageName;

    public InstalledAppInfo(String packageName) {
        this.packageName = packageName;
    }
}
