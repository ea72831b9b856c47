/*
 * Stand-in for Tencent XG push's XGPushManager (the SDK is not served by Maven Central).
 * registerPush answers through the callback on the main thread with a token it makes; local
 * notifications and tags are kept in memory, as the push server would keep them.
 */
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class XGPushManager {
    public static final List<XGLocalMessage> localMessages = new ArrayList<XGLocalMessage>();
    public static final Set<String> tags = new LinkedHashSet<String>();

    public static void registerPush(Context context, final XGIOperateCallback callback) {
        final String token = UUID.randomUUID().toString().replace("-", "");
        // Always succeeds; the real registration can call onFail, for instance without network.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(token, 0);
            }
        });
    }

    public static void onActivityStarted(Activity activity) {
        Log.d("XGPush", "started " + activity.getLocalClassName());
    }

    public static void onActivityStoped(Activity activity) {
        Log.d("XGPush", "stopped " + activity.getLocalClassName());
    }

    public static long addLocalNotification(Context context, XGLocalMessage msg) {
        // Nothing is scheduled, where the real SDK shows the notification at its set time.
        localMessages.add(msg);
        Log.d("XGPush", "local notification " + msg);
        return localMessages.size();
    }

    public static void clearLocalNotifications(Context context) {
        localMessages.clear();
    }

    public static void setTag(Context context, String tag) {
        tags.add(tag);
    }

    public static void deleteTag(Context context, String tag) {
        tags.remove(tag);
    }
}
