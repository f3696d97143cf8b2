/*
 * Wraps Android SharedPreferences with static typed getters and setters keyed by strings. Every
 * setter funnels into putDataInternal, which chooses the editor call from the value's runtime
 * type, and each getter reads directly with a fixed fallback for missing keys. The class keeps no
 * state, so each call looks up the preferences file again from the given Context.
 */
package com.brilaro.twicall.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import java.util.Set;

/**
 * The plain put/get methods use the "TwilioSettings" file opened with MODE_PRIVATE. The SP methods
 * use the app's default preferences file, so keys written by one set are not read by the other.
 */
public class SharedPreferencesUtil {

    private static final String TAG = SharedPreferencesUtil.class.getSimpleName();

    public SharedPreferencesUtil() {
    }

    public static void putInt(Context context, String key, int data) {
        SharedPreferences settings = context.getSharedPreferences("TwilioSettings", Context.MODE_PRIVATE);
        putDataInternal(settings, key, data);
    }

    public static int getIntData(Context context,String key) {
        SharedPreferences settings = context.getSharedPreferences("TwilioSettings", Context.MODE_PRIVATE);
        // Returns -1 when the key is absent, so a stored -1 can't be told apart from a missing
        // value. A key holding a non-int value makes getInt throw ClassCastException.
        return settings.getInt(key,-1);
    }

    public static void putBoolean(Context context, String key, boolean bool) {
        SharedPreferences settings = context.getSharedPreferences("TwilioSettings", Context.MODE_PRIVATE);
        putDataInternal(settings, key, bool);
    }

    public static boolean getBooleanData(Context context,String key) {
        SharedPreferences settings = context.getSharedPreferences("TwilioSettings", Context.MODE_PRIVATE);
        return settings.getBoolean(key,false);
    }


    public static void putData(Context context, String key, String str) {
        SharedPreferences settings = context.getSharedPreferences("TwilioSettings", Context.MODE_PRIVATE);
        // A null str fails every instanceof test and reaches the null branch of putDataInternal,
        // which deletes the key.
        putDataInternal(settings, key, str);
    }

    public static String getData(Context context,String key) {
        SharedPreferences settings = context.getSharedPreferences("TwilioSettings", Context.MODE_PRIVATE);
        return settings.getString(key,null);
    }

    /**
     * Picks the editor call from the runtime type of data, so an Integer lands as an int and a
     * Long as a long, while a value of any other type, such as a Double, writes nothing. Each
     * branch opens its own editor, and apply() updates memory at once and writes to disk in the
     * background. A null is passed to putString, which SharedPreferences treats as removing the
     * key.
     */
    private static <T> void putDataInternal(final SharedPreferences preferences, final String key, final T data) {
        Log.d(TAG, " value = " + data);
        Log.d(TAG, " is String = " + (data instanceof String));
        if(data instanceof String){
            preferences.edit().putString(key, (String)data).apply();
        }else if(data instanceof Boolean){
            preferences.edit().putBoolean(key,(Boolean) data).apply();
        }else if(data instanceof Float){
            preferences.edit().putFloat(key,(Float) data).apply();
        }else if(data instanceof Integer){
            preferences.edit().putInt(key, (Integer) data).apply();
        }else if(data instanceof Long){
            preferences.edit().putLong(key, (Long) data).apply();
        }else if(data instanceof Set){
            preferences.edit().putStringSet(key, (Set) data).apply();
        }else //noinspection ConstantConditions
            if(data == null){
            preferences.edit().putString(key, null).apply();
        }
        preferences.edit().apply();
    }

    /**
     * A null data removes the key instead of storing false.
     */
    public static void putSPBooleanData(Context context, String key, Boolean data) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        putDataInternal(settings, key, data);
    }

    public static void putSPData(Context context, String key, String data) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        putDataInternal(settings, key, data);
    }

    public static String getSPStringData(Context context,String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString(key,null);
    }

    public static boolean getSPBooleanData(Context context,String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike getBooleanData, a missing key reads as true here.
        return settings.getBoolean(key,true);
    }

    public static boolean getSPBooleanData(Context context,String key, boolean defaultValue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(key,defaultValue);
    }

}
