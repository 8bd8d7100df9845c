/*
 * Typed get and put wrappers over SharedPreferences that resolve the file through prefs on every
 * call and write with apply. Overloads without a file name pass DEFAULT_FILE. Strings and maps
 * only ever live in the default file, and maps travel as JSON text through putString and
 * getString.
 */
package com.talrobex.dualspacepro.util.pref;

import android.content.Context;
import android.content.SharedPreferences;

import com.talrobex.framework.utils.ContextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Shared preferences read and written from every process of the app: the files are opened with
 * MODE_MULTI_PROCESS, so a value written in one process is seen by the others. Without a file
 * name the default file is used.
 */
public class PrefUtils {

    /**
     * Every overload without a fileName uses this file, so renaming it leaves values saved under
     * the old name unread.
     */
    private static final String DEFAULT_FILE = "sp_default_file";

    /**
     * Looked up on each call rather than cached; ContextUtils.init must have run first, or the
     * null context throws NullPointerException.
     */
    @SuppressWarnings("deprecation")
    private static SharedPreferences prefs(String fileName) {
        return ContextUtils.getContext().getSharedPreferences(fileName, Context.MODE_MULTI_PROCESS);
    }

    public static void putBoolean(String key, boolean value) {
        putBoolean(key, value, DEFAULT_FILE);
    }

    public static void putBoolean(String key, boolean value, String fileName) {
        // apply updates the in-memory copy at once and writes the file in the background, so a
        // read right after in this process already sees the new value.
        prefs(fileName).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean def) {
        return getBoolean(key, def, DEFAULT_FILE);
    }

    public static boolean getBoolean(String key, boolean def, String fileName) {
        return prefs(fileName).getBoolean(key, def);
    }

    public static void putInt(String key, int value) {
        putInt(key, value, DEFAULT_FILE);
    }

    public static void putInt(String key, int value, String fileName) {
        prefs(fileName).edit().putInt(key, value).apply();
    }

    public static int getInt(String key, int def) {
        return getInt(key, def, DEFAULT_FILE);
    }

    public static int getInt(String key, int def, String fileName) {
        return prefs(fileName).getInt(key, def);
    }

    public static void putLong(String key, long value) {
        putLong(key, value, DEFAULT_FILE);
    }

    public static void putLong(String key, long value, String fileName) {
        prefs(fileName).edit().putLong(key, value).apply();
    }

    /**
     * Throws ClassCastException when the key holds a value of another type, e.g. an int.
     */
    public static long getLong(String key, long def) {
        return getLong(key, def, DEFAULT_FILE);
    }

    public static long getLong(String key, long def, String fileName) {
        return prefs(fileName).getLong(key, def);
    }

    public static void putString(String key, String value) {
        // There is no fileName overload for strings, so they are only in DEFAULT_FILE.
        prefs(DEFAULT_FILE).edit().putString(key, value).apply();
    }

    public static String getString(String key, String def) {
        return prefs(DEFAULT_FILE).getString(key, def);
    }

    /**
     * The map is kept as one JSON object under key.
     */
    public static void putMap(String key, HashMap<String, String> map) {
        // For example a map with a=1 is stored as the text {"a":"1"}, and putting again replaces
        // the whole stored map.
        putString(key, new JSONObject(map).toString());
    }

    /**
     * The map stored under key; empty when none is stored.
     */
    public static HashMap<String, String> getMap(String key) {
        HashMap<String, String> map = new HashMap<>();
        String json = getString(key, null);
        if (json != null) {
            try {
                JSONObject object = new JSONObject(json);
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String name = keys.next();
                    // optString returns the text form of any non-string value, so a number stored
                    // by hand still reads back as a string.
                    map.put(name, object.optString(name));
                }
            } catch (JSONException e) {
                // Only the JSONObject constructor can throw here, before any entry is put, so
                // malformed text yields an empty map.
                e.printStackTrace();
            }
        }
        return map;
    }
}
