/*
 * Wraps android.util.Log: error logging passes through unchanged, while both d methods print
 * nothing and return -1.
 */
package com.brilaro.twicall.utils;

public class Log {

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }
    public static int e(String tag, String msg, Throwable tr) {
        return android.util.Log.e(tag, msg, tr);
    }

    // Debug output is disabled
    public static int d(String tag, String msg) {
        return -1;
    }
    public static int d(String tag, String msg, Throwable tr) {
        return -1;
    }

}
