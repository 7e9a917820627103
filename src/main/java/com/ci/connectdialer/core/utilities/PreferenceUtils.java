/*
 * Thin static wrappers over the app's default SharedPreferences for reading and writing strings,
 * ints, longs, booleans and string sets. Every getter returns the caller's default when the
 * context is null and every setter then does nothing. Each write is saved with commit, which
 * blocks until the change is stored.
 */
package com.ci.connectdialer.core.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public class PreferenceUtils {
    public static String getStringPref(Context context, String key, String defValue){
        if(context == null) return defValue;
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    public static void putIntPref(Context context, String key, int value){
        if(context == null) return;
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        e.putInt(key, value);
        e.commit();
    }

    public static long getLongPref(Context context, String key, long defValue){
        if(context == null) return defValue;
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defValue);
    }

    public static void putStringPref(Context context, String key, String value){
        if(context == null) return;
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        e.putString(key, value);
        e.commit();
    }

    /**
     * Copies the stored set into a new HashSet before adding, since the set returned by
     * getStringSet must not be modified in place; adding a value already present leaves the set
     * unchanged but still commits.
     */
    public static void addStringToSet(Context context, String key, String value){
        if(context == null) return;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = preferences.edit();
        Set<String> set = preferences.getStringSet(key, null);
        Set<String> newSet = new HashSet<String>();
        if(set != null)
            newSet.addAll(set);
        newSet.add(value);
        e.putStringSet(key, newSet);
        e.commit();
    }

    public static void putLongPref(Context context, String key, long value){
        if(context == null) return;
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        e.putLong(key, value);
        e.commit();
    }

    public static boolean getBooleanPref(Context context, String key, boolean defValue){
        if(context == null) return defValue;
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static void putBooleanPref(Context context, String key, boolean value){
        if(context == null) return;
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        e.putBoolean(key, value);
        e.commit();
    }

    public static int getIntPref(Context context, String key, int defValue){
        if(context == null) return defValue;
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
    }
}
