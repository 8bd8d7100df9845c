/*
 * Reads the device's total RAM through ActivityManager.MemoryInfo and formats it as text.
 */
package com.talrobex.dualspacepro.util;

import android.app.ActivityManager;
import android.content.Context;

import com.talrobex.framework.utils.ContextUtils;
import com.talrobex.framework.utils.SizeUtils;

public class MemoryUtils {

    /**
     * Total RAM of the device as readable text, e.g. "3.64GB".
     */
    public static String getRamSize() {
        ActivityManager am = (ActivityManager) ContextUtils.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills the passed object, and totalMem is in bytes.
        am.getMemoryInfo(info);
        return SizeUtils.formatSize(info.totalMem);
    }
}
