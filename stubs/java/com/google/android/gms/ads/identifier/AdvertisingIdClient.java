/*
 * Stand-in for Google Play services' AdvertisingIdClient: one advertising id a process, which
 * it refuses to give on the main thread, as the real client does.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final String ID = UUID.randomUUID().toString();

    public static Info getAdvertisingIdInfo(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        // Never fails here, where the real call may throw IOException.
        return new Info();
    }

    public static class Info {
        public String getId() {
            return ID;
        }
    }
}
