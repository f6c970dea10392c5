// Stand-in for the outside utility library's logger (com.sebbia.utils), which no registry serves:
// one tag for the app, handed on to android.util.Log.
package com.sebbia.utils;

public class Log {
    private static final String TAG = "Cribbage";

    public static void i(String message) { android.util.Log.i(TAG, message); }
    public static void d(String message) { android.util.Log.d(TAG, message); }
    public static void e(String message) { android.util.Log.e(TAG, message); }
    public static void w(String message) { android.util.Log.w(TAG, message); }
    public static void v(String message) { android.util.Log.v(TAG, message); }
}
