/*
 * Stand-in for the platform's login SDK: a login makes a guest account with a session, and an
 * account's transfer code moves it to this device. State 1 is logged in, 0 logged out.
 */
package com.valtaren.sdk;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PlatformSdk {
    public interface Callback {
        void onResult(int state, String userId, String sessionId);
    }

    private static final Map<String, String> accountsByCode = new HashMap<String, String>();
    private static String userId = null;
    public static boolean centerShown = false;
    public static boolean forumOpened = false;

    public static void login(Callback callback) {
        if (userId == null) {
            userId = "guest" + UUID.randomUUID().toString().substring(0, 8);
        }
        callback.onResult(1, userId, UUID.randomUUID().toString());
    }

    public static void logout(Callback callback) {
        userId = null;
        callback.onResult(0, "", "");
    }

    public static void showCenter(boolean show) { centerShown = show; }

    public static void openForum() {
        forumOpened = true;
        Log.d("PlatformSdk", "forum");
    }

    public static String getTransferCode() {
        if (userId == null) {
            return "";
        }
        String code = Integer.toHexString(userId.hashCode()).toUpperCase();
        accountsByCode.put(code, userId);
        return code;
    }

    public static boolean setTransferCode(String code) {
        String account = accountsByCode.get(code);
        if (account == null) {
            return false;
        }
        userId = account;
        return true;
    }
}
