package com.talrobex.dualspacepro.util;

import android.text.TextUtils;

import com.talrobex.framework.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.boost.Logger;

/**
 * Description: reads the CPU name through the native cpuinfo_x86 library.
 * The other CPU facts come from /proc/cpuinfo and cpufreq; a fact the device doesn't report is "".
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

    private static Map<String, String> fields;

    /**
     * The "name : value" lines of /proc/cpuinfo, read once; the first value of a name wins.
     */
    private static synchronized String field(String... names) {
        if (fields == null) {
            fields = new HashMap<>();
            String text = FileUtils.readFile(new File("/proc/cpuinfo"));
            if (text != null) {
                for (String line : text.split("\n")) {
                    int colon = line.indexOf(':');
                    if (colon > 0 && !fields.containsKey(line.substring(0, colon).trim())) {
                        fields.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
            }
        }
        for (String name : names) {
            if (fields.containsKey(name)) {
                return fields.get(name);
            }
        }
        return "";
    }

    public static String getCpuId() {
        return field("Serial");
    }

    public static int getCpuCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static String getCpuModel() {
        return field("model name", "Processor");
    }

    /**
     * Highest clock of cpu0 in kHz.
     */
    public static String getCpuFreq() {
        String freq = FileUtils.readFile(new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
        return freq != null ? freq.trim() : "";
    }

    public static String getCpuHd() {
        return field("Hardware");
    }
}
