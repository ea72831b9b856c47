/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity: a plain Activity whose content view is
 * a FrameLayout, where the engine would draw. It loads the game's native library (its stand-in
 * is stubs/native/game.c) and runs the GL thread's work on the main looper.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    static {
        System.loadLibrary("game");
    }

    private static boolean sInited = false;
    protected FrameLayout mFrameLayout;

    public static boolean getInited() {
        return sInited;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFrameLayout = new FrameLayout(this);
        setContentView(mFrameLayout);
        sInited = true;
    }

    @Override
    protected void onDestroy() {
        sInited = false;
        super.onDestroy();
    }

    public void runOnGLThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
