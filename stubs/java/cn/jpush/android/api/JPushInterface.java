/*
 * Stand-in for JPush's JPushInterface (the SDK is not served by Maven Central): local
 * notifications are kept in memory.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class JPushInterface {
    public static final List<JPushLocalNotification> localNotifications = new ArrayList<JPushLocalNotification>();

    /**
     * This stub only records and logs the notification, whereas JPush itself schedules a device
     * notification.
     */
    public static void addLocalNotification(Context context, JPushLocalNotification notification) {
        localNotifications.add(notification);
        Log.d("JPush", "local notification " + notification);
    }

    public static void clearLocalNotifications(Context context) {
        localNotifications.clear();
    }
}
