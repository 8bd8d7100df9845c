/*
 * Stores any Serializable object in a file of that name under getFilesDir, using Java object
 * streams. Both methods catch every exception and return null or false rather than throw.
 */
package com.talrobex.dualspacepro.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one serialized object per file in the app's files directory.
 */
public class SerializeUtils {

    /**
     * The object stored in fileName; null when there is none or it can't be read.
     */
    public static Object readObject(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        // A missing file, or a directory of that name, returns null without attempting a read.
        if (!file.isFile()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean writeObject(Context context, String fileName, Object object) {
        // Opening the stream truncates any existing file, so a write that fails partway leaves a
        // partial file that readObject will turn into null.
        try (ObjectOutputStream out = new ObjectOutputStream(
                new FileOutputStream(new File(context.getFilesDir(), fileName)))) {
            out.writeObject(object);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
