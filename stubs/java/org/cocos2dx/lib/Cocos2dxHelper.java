/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper. Under Robolectric the JVM is not the
 * app's own process, so terminateProcess records the request instead of killing it.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxHelper {
    public static boolean processTerminated = false;

    public static void terminateProcess() {
        Log.w("cocos2d-x", "terminateProcess");
        System.out.println("cocos2d-x: process terminated");
        processTerminated = true;
    }
}
