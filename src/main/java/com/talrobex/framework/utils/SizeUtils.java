/*
 * Divides a byte count by 1024 until it is under 1024 or the last unit is reached, and prints it
 * with two decimals.
 */
package com.talrobex.framework.utils;

import java.util.Locale;

/**
 * Byte counts as readable text.
 */
public class SizeUtils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * For example 1536 gives "1.50KB".
     */
    public static String formatSize(long bytes) {
        double size = bytes;
        int unit = 0;
        // The cap keeps TB for anything larger, e.g. 2048 TB gives 2048.00TB.
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.ENGLISH, "%.2f%s", size, UNITS[unit]);
    }
}
