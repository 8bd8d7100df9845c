package com.talrobex.dualspacepro.util;

import android.text.TextUtils;

import app.boost.Logger;

/**
 * Description: reads the CPU name through the native cpuinfo_x86 library.
 */
public class CpuInfo {

    private static final String TAG = "cpuinfo";

    private static String rawCpuName;
    private static String cpuName;

    public static String getCpuName() {
    	// An empty result is not cached, so every call retries the native read.
    	if (TextUtils.isEmpty(cpuName)) {
    		cpuName = readCpuName();
    		if (!TextUtils.isEmpty(cpuName)) {
    			// For example, "Intel(R) Atom(TM) CPU Z2560 @ 1.60GHz" becomes "Intel Atom Z2560"
    			// after these three replacements.
    			cpuName = cpuName.replaceFirst("\\s*\\(R\\)\\s*", " "); // short of (R)
    			cpuName = cpuName.replaceFirst("\\s*\\(TM\\)\\s*CPU\\s*", " "); // short of (TM) CPU
    			cpuName = cpuName.replaceFirst("\\s*@.*$", ""); // remove @ xx GHZ
    		}
    	}
        return cpuName;
    }
    
    public static String readCpuName() {
        if (TextUtils.isEmpty(rawCpuName)) {
            try {
                // Any failure, including a missing library, is logged and leaves an empty name.
                System.loadLibrary("cpuinfo_x86");
                rawCpuName = getIntelCpuName();
            } catch (Throwable e) {
            	Logger.error(TAG, e);
            }
            if (!TextUtils.isEmpty(rawCpuName)) {
                rawCpuName = rawCpuName.trim();
            } else {
            	rawCpuName = "";
            }
        }
        return rawCpuName;
    }

    private static native String getIntelCpuName();
}
