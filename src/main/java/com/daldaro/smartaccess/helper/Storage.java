/*
 * Wraps one private SharedPreferences file behind static typed getters and setters. Each setter
 * opens its own editor and calls apply, so every write is committed on its own.
 */
package com.daldaro.smartaccess.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.daldaro.smartaccess.SmartAccessApplication;

import java.util.HashSet;
import java.util.Set;

public class Storage {
    /**
     * The class's simple name doubles as the preferences file name, so renaming the class would
     * point it at a new, empty file.
     */
    private static final String TAG = Storage.class.getSimpleName();
    /**
     * The context is read once at class initialization and then reused by every call.
     */
    private static Context appContext = SmartAccessApplication.getAppContext();

    public static SharedPreferences getPrefs() {
        return appContext.getSharedPreferences(
                TAG, Context.MODE_PRIVATE);
    }

    /**
     * Returns a fresh editor each time, so edits made on separate getEditor calls are not batched
     * together.
     */
    public static SharedPreferences.Editor getEditor() {
        SharedPreferences prefs = getPrefs();
        return prefs.edit();
    }

    public static void clear() {
        // apply updates the in-memory values at once and writes to disk asynchronously.
        getEditor().clear().apply();
    }

    public static void remove(String key) {
        getEditor().remove(key).apply();
    }

    public static boolean getBoolean(String key, boolean default_value) {
        return getPrefs().getBoolean(key, default_value);
    }

    public static float getFloat(String key, float default_value) {
        return getPrefs().getFloat(key, default_value);
    }

    public static int getInt(String key, int default_value) {
        return getPrefs().getInt(key, default_value);
    }

    public static long getLong(String key, long default_value) {
        return getPrefs().getLong(key, default_value);
    }

    /**
     * Returns default_value only when the key is absent. A key stored under another type makes
     * SharedPreferences throw ClassCastException.
     */
    public static String getString(String key, String default_value) {
        return getPrefs().getString(key, default_value);
    }

    public static void putBoolean(String key, boolean value) {
        getEditor().putBoolean(key, value).apply();
    }

    public static void putFloat(String key, float value) {
        getEditor().putFloat(key, value).apply();
    }

    public static void putInt(String key, int value) {
        getEditor().putInt(key, value).apply();
    }

    public static void putLong(String key, long value) {
        getEditor().putLong(key, value).apply();
    }

    public static void putString(String key, String value) {
        getEditor().putString(key, value).apply();
    }

    /**
     * SharedPreferences does not permit changing a set after storing it, so callers should pass a
     * new set instead of editing the one they read.
     */
    public static void putStringSet(String key, Set<String> value) {
        getEditor().putStringSet(key, value).apply();
    }

    public static Set<String> getStringSet(String key) {
        // A missing key yields a new empty set rather than null.
        return getPrefs().getStringSet(key, new HashSet<String>());
    }
}
