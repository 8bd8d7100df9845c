package com.talrobex.dualspacepro.util;

import com.talrobex.framework.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * CPU facts from /proc/cpuinfo and cpufreq; a fact the device doesn't report is "".
 */
public class CpuInfo2 {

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
