/*
 * Whole-file helpers that swallow I/O errors and report them as null or false. writeFile and
 * copyAssetFile create the parent directory first and overwrite the target, while readFile and
 * copyAssetFile share the private copy loop with its 8 KB buffer. Text is always UTF-8.
 */
package com.talrobex.framework.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Small file helpers: read and write whole text files, make directories, delete, copy assets.
 */
public class FileUtils {

    /**
     * A fixed charset, so the device default never changes the bytes.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Deletes a file, or a directory with everything in it. True when nothing is left.
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        // listFiles is null for a plain file or an unreadable directory, which ends the recursion
        // there; a child that fails to delete is ignored, but it leaves the directory non-empty,
        // so the final delete returns false.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    public static void deleteQuietly(File file) {
        deleteFile(file);
    }

    public static boolean createOrExistsDir(String path) {
        File dir = new File(path);
        // True when the directory already exists or mkdirs made it; a plain file at path gives
        // false, since isDirectory is false and mkdirs fails.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Makes the directory when missing; returns it, or null when it can't be made.
     */
    public static File getOrCreateDir(File dir) {
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }

    /**
     * The whole file as UTF-8 text; null when it is missing or can't be read.
     */
    public static String readFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        // Read to the end rather than by length: files under /proc report a length of 0.
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            copy(in, data);
            return new String(data.toByteArray(), UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes text as the file's whole content, making its directory first.
     */
    public static boolean writeFile(String text, File file) {
        File parent = file.getParentFile();
        if (parent != null) {
            // The mkdirs result is ignored; if the directory is still missing, FileOutputStream
            // throws and false is returned.
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies an asset to dstPath, replacing what is there.
     */
    public static boolean copyAssetFile(Context context, String assetName, String dstPath) {
        File dst = new File(dstPath);
        File parent = dst.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // Ends at end of stream, where read returns -1.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
