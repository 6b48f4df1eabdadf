/*
 * Wraps one private SharedPreferences file, link_prefs, behind static getters and a put that picks
 * the typed setter and commits at once.
 */
package com.evrebex.liblink.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preference file. {@link #init(Context)} runs from the application's onCreate.
 */
public class PrefsUtil {

    /**
     * Null until init runs; every accessor dereferences it, so any call before init throws a
     * NullPointerException.
     */
    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("link_prefs", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    /**
     * Chooses the setter by runtime class; anything that is not a Boolean, Integer or Long goes to
     * putString, so a Float throws ClassCastException, while null removes the key as
     * putString(key, null) does.
     */
    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, (String) value);
        }
        save(editor);
    }

    public static void remove(String key) {
        save(edit().remove(key));
    }

    /**
     * Lets callers batch several changes and persist them with a single save call.
     */
    public static SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    /**
     * commit writes synchronously and blocks the calling thread until the file is written; its
     * boolean result is dropped.
     */
    public static void save(SharedPreferences.Editor editor) {
        editor.commit();
    }
}
