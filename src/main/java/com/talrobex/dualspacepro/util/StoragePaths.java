/*
 * Holds the absolute path of the app's folder on external storage, worked out once when the class
 * is first loaded.
 */
package com.talrobex.dualspacepro.util;

import android.os.Environment;

import com.talrobex.dualspacepro.base.AppEnvironment;

import java.io.File;

public class StoragePaths {

    /**
     * The app's folder on external storage.
     */
    public static final String externalDir =
            new File(Environment.getExternalStorageDirectory(), AppEnvironment.APP_FOLDER).getAbsolutePath();
}
