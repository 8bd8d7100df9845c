/*
 * Hashes strings and file contents with MessageDigest MD5, which toHex renders as 32 lower-case
 * hex digits, and Base64-encodes bytes with NO_WRAP so the result has no line breaks.
 */
package com.talrobex.framework.utils;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * MD5 hashes (lower-case hex) and the request encoding: encrypt turns the text into UTF-8 bytes and
 * encode turns those into Base64, which the server decodes back to the same text.
 */
public class HashUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String md5(String text) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8)));
        } catch (Exception e) {
            // getInstance fails only where MD5 is unavailable; any exception yields an empty
            // string.
            return "";
        }
    }

    /**
     * Hash of the file's content; "" when it can't be read.
     */
    public static String md5(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Streams the file in 8 KB chunks so it is never held whole in memory; the finally
            // closes the stream even when a read throws.
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            return "";
        }
    }

    public static byte[] encrypt(String text) {
        return text.getBytes(UTF_8);
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff turns a negative byte such as -1 into 255, printed as ff rather
            // than as a sign-extended value.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
