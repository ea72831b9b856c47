/*
 * Static helpers that read and change display brightness, Wi-Fi state and vibration through the
 * system services of guagua's current activity. Every call goes through guagua.actInstance or
 * guagua.getContext, so guagua.onCreate must have run first. The brightness setters differ:
 * setBrightness changes only the activity window and runs on the UI thread. saveBrightness and the
 * auto-mode pair write system settings, which the window value overrides.
 */
package net.calleto.handgame.myacts;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Screen brightness, Wi-Fi and vibration for GameHelper's statics. Brightness is 0 to 255; the
 * window's own brightness overrides the system's until set back.
 */
public class Hardware {

    private static ContentResolver getResolver() {
        return guagua.getContext().getContentResolver();
    }

    public static boolean isAutoBrightness() {
        return Settings.System.getInt(getResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    }

    /**
     * A negative window value means the window has no override, so the system setting is returned
     * instead, defaulting to 255 when unset. Otherwise the 0 to 1 window value is scaled back,
     * e.g. 0.5 gives 127.5.
     */
    public static float getScreenBrightness() {
        float brightness = guagua.actInstance.getWindow().getAttributes().screenBrightness;
        if (brightness < 0) {
            return Settings.System.getInt(getResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        }
        return brightness * 255f;
    }

    public static void setBrightness(final int brightness) {
        final Activity activity = guagua.actInstance;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                // Scales to the window's 0 to 1 range: 128 becomes about 0.502, which
                // getScreenBrightness turns back into about 128.
                lp.screenBrightness = brightness / 255f;
                activity.getWindow().setAttributes(lp);
            }
        });
    }

    public static void saveBrightness(int brightness) {
        Settings.System.putInt(getResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    public static void stopAutoBrightness() {
        Settings.System.putInt(getResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    public static void startAutoBrightness() {
        Settings.System.putInt(getResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

    public static boolean isWiFiActive() {
        ConnectivityManager cm = (ConnectivityManager) guagua.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A connected mobile network returns false; only an active, connected Wi-Fi network
        // counts.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Returns the SSIDs of the last scan as a JSON array, and starts a new scan.
     */
    public static String getWiFiScanList() {
        WifiManager wifi = (WifiManager) guagua.getContext().getSystemService(Context.WIFI_SERVICE);
        ArrayList<String> ssids = new ArrayList<String>();
        for (ScanResult result : wifi.getScanResults()) {
            ssids.add(result.SSID);
        }
        // The list comes from the previous scan, so the scan started here only affects later
        // calls; before any scan has finished, the array can be empty.
        wifi.startScan();
        return new JSONArray(ssids).toString();
    }

    public static void vibrate(int milliseconds) {
        Vibrator vibrator = (Vibrator) guagua.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }
}
