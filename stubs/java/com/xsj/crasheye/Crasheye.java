/*
 * Stand-in for the Crasheye crash reporting SDK (not served by Maven Central): it keeps the app
 * key and user it was started with.
 */
package com.xsj.crasheye;

import android.content.Context;
import android.util.Log;

public class Crasheye {
    public static String appKey = null;
    public static boolean nativeHandle = false;
    public static String userIdentifier = null;

    public static void init(Context context, String key) {
        // Only stores the key; the real init installs crash reporting handlers.
        appKey = key;
        Log.d("Crasheye", "init " + key);
    }

    public static void initWithNativeHandle(Context context, String key) {
        appKey = key;
        nativeHandle = true;
    }

    public static void setUserIdentifier(String user) {
        userIdentifier = user;
    }
}
