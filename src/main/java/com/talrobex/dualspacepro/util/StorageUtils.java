/*
 * Reports storage space through StatFs: free bytes for a path, walking up to the nearest existing
 * directory first, and the total size of the internal data volume.
 */
package com.talrobex.dualspacepro.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtils {

    /**
     * Free bytes on the volume holding path; a path not made yet counts by its nearest existing
     * parent.
     */
    public static long getAvailableSize(String path) {
        File file = new File(path);
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        // The loop leaves file null only when no ancestor of the path exists, as for a relative
        // path whose top part is missing, and then 0 is reported.
        return file == null ? 0 : new StatFs(file.getPath()).getAvailableBytes();
    }

    /**
     * Size in bytes of the internal data volume.
     */
    public static long getTotalSize() {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }
}
