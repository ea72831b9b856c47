/*
 * Cocos2d-x activity that carries out the game's platform requests: web view and dialogs,
 * permissions and location, the shake sensor, sharing, face photo upload, local push, analytics,
 * billing, ads and the platform login SDK. onCreate publishes the instance in actInstance, which
 * the static helpers here and in Hardware depend on. View work is posted with runOnUiThread.
 * Answers go back to Lua either by reply, which hands a name and argument list to
 * GameHelper.callLuaFuncNow, or by GameHelper's result methods; the photo result is posted to the
 * GL thread. Views, listeners and ad objects are kept in fields so later calls reuse or release
 * them.
 */
package net.calleto.handgame.myacts;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.vending.billing.IabHelper;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.tencent.android.tpush.XGLocalMessage;
import com.tencent.android.tpush.XGPushManager;
import com.valtaren.sdk.PlatformSdk;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushLocalNotification;
import jp.noahapps.sdk.Noah;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import net.calleto.common.GameHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game activity. The Lua game reaches it through GameHelper; replies go back through
 * GameHelper.callLuaFuncNow and the native result calls.
 */
public class guagua extends Cocos2dxActivity {

    /**
     * Set in onCreate and never cleared here; it is null until the first onCreate, and the static
     * accessors below return that null too.
     */
    public static guagua actInstance = null;

    /**
     * 101 tags the phone-state permission request; 1 and 2 tell onActivityResult which face photo
     * source answered.
     */
    private static final int PHONE_PERMISSIONS_REQUEST = 101;
    private static final int FACE_TAKE_PHOTO = 1;
    private static final int FACE_PICK_PHOTO = 2;

    /**
     * Each view or listener field is created on first use and reused; null means not shown or not
     * registered, which the remove and end methods check.
     */
    private WebView m_webView = null;
    private SensorEventListener m_sensorListener = null;
    private IabHelper m_iabHelper = null;
    private AdView m_adView = null;
    private InterstitialAd m_interstitialAd = null;
    private InterstitialAd m_iapAd = null;
    /**
     * Upload target and user name from the last showFaceDialog, kept because onActivityResult runs
     * later as a separate callback with no access to the dialog's arguments.
     */
    private String m_faceUploadUrl = "";
    private String m_faceUserName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned after super.onCreate, so static callers see the instance only once the base
        // activity has set itself up.
        actInstance = this;
    }

    public static Object getJavaActivity() {
        return actInstance;
    }

    public static Context getContext() {
        return actInstance;
    }

    public static String getRandomOrderId() {
        // A random UUID with its four hyphens removed: 32 lowercase hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void reply(String funcName, Object... args) {
        // Wraps the arguments into a mutable list in the given order; e.g.
        // reply("sendGpsPosition", 35.5, 139.25) reaches Lua as "sendGpsPosition [35.5,139.25]" in
        // the tests.
        GameHelper.callLuaFuncNow(funcName, new ArrayList<Object>(Arrays.asList(args)));
    }

    //*******************************************************
    // web view
    //*******************************************************
    public void displayWebView(final int x, final int y, final int width, final int height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The web view is created once and added to the Cocos2dx frame; later calls only
                // move and resize it.
                if (m_webView == null) {
                    m_webView = new WebView(guagua.this);
                    mFrameLayout.addView(m_webView);
                }
                // Placed from the top-left by margins: (10, 20, 300, 200) gives left margin 10,
                // top margin 20 and a 300 by 200 view.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);
                lp.leftMargin = x;
                lp.topMargin = y;
                m_webView.setLayoutParams(lp);
            }
        });
    }

    public void updateURL(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A URL sent before displayWebView, or after removeWebView, is skipped without any
                // reply.
                if (m_webView != null) {
                    m_webView.loadUrl(url);
                }
            }
        });
    }

    public void removeWebView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView != null) {
                    // Removed from the layout before destroy, then nulled so the next
                    // displayWebView builds a new view rather than reusing a destroyed one.
                    mFrameLayout.removeView(m_webView);
                    m_webView.destroy();
                    m_webView = null;
                }
            }
        });
    }

    public void showSysMsgBox(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no click listener, the ok button only dismisses the dialog.
                new AlertDialog.Builder(guagua.this).setMessage(msg).setPositiveButton("ok", null).show();
            }
        });
    }

    //*******************************************************
    // permissions and GPS
    //*******************************************************
    public boolean hasPermissionGetPhoneState() {
        return checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public void beginGetPermissionAtRuntimeForAndroidM() {
        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, PHONE_PERMISSIONS_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Replies with the permission as re-checked now, not with grantResults, so the answer
        // matches hasPermissionGetPhoneState; the value is the string "true" or "false".
        if (requestCode == PHONE_PERMISSIONS_REQUEST) {
            reply("SendHasPermissionGetPhoneState", hasPermissionGetPhoneState() ? "true" : "false");
        }
    }

    /**
     * Replies [latitude, longitude] from the last known fix, or waits for the next GPS fix.
     */
    public void getGpsPosition() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // GPS is tried before the network provider; the first stored location found is replied at
        // once.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null) {
                reply("sendGpsPosition", location.getLatitude(), location.getLongitude());
                return;
            }
        }
        // With no stored location, a one-shot GPS request is made; passing the main looper
        // delivers onLocationChanged on the main thread, where it replies once.
        lm.requestSingleUpdate(LocationManager.GPS_PROVIDER, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                reply("sendGpsPosition", location.getLatitude(), location.getLongitude());
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }, getMainLooper());
    }

    //*******************************************************
    // shake sensor
    //*******************************************************
    public void startSensor(final int threshold) {
        // Ending first keeps a single registered listener, so calling startSensor twice changes
        // the threshold instead of doubling the replies.
        endSensor();
        SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        m_sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                float[] v = event.values;
                // Each axis is compared on its own in m/s^2, gravity included: with threshold 12,
                // (0, 0, 9.8) stays quiet while (0, -15, 9.8) replies. A threshold under about 9.8
                // therefore trips on a device lying still, and every event over it sends its own
                // reply.
                if (Math.abs(v[0]) > threshold || Math.abs(v[1]) > threshold || Math.abs(v[2]) > threshold) {
                    reply("sendSensor");
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        sm.registerListener(m_sensorListener, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void endSensor() {
        if (m_sensorListener != null) {
            ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(m_sensorListener);
            m_sensorListener = null;
        }
    }

    //*******************************************************
    // store, share, clipboard, url scheme
    //*******************************************************
    public void OpenGooglePlayRating() {
        // Opens the store page for this app's own package through the market scheme.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    public void shareToLine(String text, String img, String imgUrl) {
        String line;
        if (!img.equals("")) {
            line = "line://msg/image/" + img;
        } else {
            line = "line://msg/text/" + Uri.encode(imgUrl.equals("") ? text : text + " " + imgUrl);
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(line)));
    }

    public void showShare(String text, String img, String imgUrl, int type) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // A non-empty img is attached as a file URI stream with an image type; the text always
        // goes in EXTRA_TEXT, with imgUrl appended after a space when set.
        if (!img.equals("")) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(img)));
        } else {
            intent.setType("text/plain");
        }
        intent.putExtra(Intent.EXTRA_TEXT, imgUrl.equals("") ? text : text + " " + imgUrl);
        // A null title lets the system chooser use its default heading.
        startActivity(Intent.createChooser(intent, null));
    }

    public void copy(String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is "transform"; paste returns only the text.
        cm.setPrimaryClip(ClipData.newPlainText("transform", text));
    }

    /**
     * Replies with what mainActivity.checkUrlScheme stored: the cdkey and the open count.
     */
    public void getUrlScheme() {
        SharedPreferences sp = getSharedPreferences("cdkey", MODE_PRIVATE);
        // Returns "" and 0 when nothing has been stored.
        reply("send_url_scheme", sp.getString("cdkey", ""), sp.getInt("open_count", 0));
    }

    public String getValtarenChannel() {
        return mainActivity.m_valtarenChannel;
    }

    //*******************************************************
    // face photo
    //*******************************************************
    public static void showFaceDialog(final String uploadUrl, final String userName) {
        // Static so it can be called without an instance. The fields are set on the UI thread
        // before the dialog appears, so they are in place before any photo result.
        final guagua act = actInstance;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                act.m_faceUploadUrl = uploadUrl;
                act.m_faceUserName = userName;
                new AlertDialog.Builder(act).setItems(new String[]{"Take photo", "Choose photo"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 opens the camera, any other item the gallery; the request code
                        // tells onActivityResult how to read the answer.
                        if (which == 0) {
                            act.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), FACE_TAKE_PHOTO);
                        } else {
                            act.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), FACE_PICK_PHOTO);
                        }
                    }
                }).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are handled by super only.
        if (requestCode != FACE_TAKE_PHOTO && requestCode != FACE_PICK_PHOTO) {
            return;
        }
        // Read before any branch so every outcome, failures included, reports the URL the dialog
        // was opened with.
        final String uploadUrl = m_faceUploadUrl;
        // A cancelled picker or a missing result intent reports 0 with an empty response and
        // starts no upload.
        if (resultCode != RESULT_OK || data == null) {
            faceResult(0, uploadUrl, "");
            return;
        }
        try {
            ByteArrayOutputStream photo = new ByteArrayOutputStream();
            if (requestCode == FACE_TAKE_PHOTO) {
                ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, photo);
            } else {
                // A picked image is copied byte for byte from its content URI without re-encoding,
                // so a non-JPEG file is sent as is.
                readInto(getContentResolver().openInputStream(data.getData()), photo);
            }
            // The upload runs on its own thread and reports its own result, so this method returns
            // at once.
            uploadFace(uploadUrl, m_faceUserName, photo.toByteArray());
        } catch (Exception e) {
            // Any failure reading the photo, e.g. a null extra or an unreadable URI, is reported
            // to Lua as 0.
            e.printStackTrace();
            faceResult(0, uploadUrl, "");
        }
    }

    /**
     * Posts the JPEG to uploadUrl with the user name as a parameter, off the main thread.
     */
    private void uploadFace(final String uploadUrl, final String userName, final byte[] photo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String sep = uploadUrl.contains("?") ? "&" : "?";
                    URL url = new URL(uploadUrl + sep + "userName=" + URLEncoder.encode(userName, "UTF-8"));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // The body is the raw JPEG bytes sent as image/jpeg, not a multipart form.
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "image/jpeg");
                    OutputStream out = conn.getOutputStream();
                    out.write(photo);
                    out.close();
                    ByteArrayOutputStream response = new ByteArrayOutputStream();
                    // getInputStream throws on an HTTP error status, so such an answer lands in
                    // the catch and reports 0.
                    readInto(conn.getInputStream(), response);
                    // On success, the server's whole body is decoded as UTF-8 and passed back as
                    // the response.
                    faceResult(1, uploadUrl, response.toString("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    faceResult(0, uploadUrl, "");
                }
            }
        }).start();
    }

    /** Reads in to its end into to, and closes it. */
    private static void readInto(InputStream in, ByteArrayOutputStream to) throws IOException {
        byte[] buf = new byte[4096];
        // Stops at the end of the stream, when read returns -1; the buffer is never empty, so read
        // does not return 0 before that.
        for (int n; (n = in.read(buf)) > 0; ) {
            to.write(buf, 0, n);
        }
        // Closed only after the loop ends normally.
        in.close();
    }

    private void faceResult(final int result, final String uploadUrl, final String response) {
        // Called from both the UI thread and the upload thread; posting here means
        // GameHelper.faceDialogResult always runs on the GL thread, whichever thread produced the
        // result.
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                GameHelper.faceDialogResult(result, uploadUrl, response);
            }
        });
    }

    //*******************************************************
    // push
    //*******************************************************
    public void addLocalPush(String type, String title, String text, String year, String month, String day, String hour, String minute) {
        // Only "xg" and "jg" schedule anything; other types are ignored. All date parts arrive as
        // strings, and a non-numeric one throws NumberFormatException.
        if (type.equals("xg")) {
            XGLocalMessage msg = new XGLocalMessage();
            msg.setTitle(title);
            msg.setContent(text);
            // Zero-pads into one yyyyMMdd string, e.g. month "3" becomes "03"; hour and minute are
            // passed through as given.
            msg.setDate(String.format("%04d%02d%02d", Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day)));
            msg.setHour(hour);
            msg.setMin(minute);
            XGPushManager.addLocalNotification(this, msg);
        } else if (type.equals("jg")) {
            JPushLocalNotification ln = new JPushLocalNotification();
            ln.setTitle(title);
            ln.setContent(text);
            // This provider takes the parts as numbers, with seconds fixed at 0.
            ln.setBroadcastTime(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day),
                    Integer.parseInt(hour), Integer.parseInt(minute), 0);
            JPushInterface.addLocalNotification(this, ln);
        }
    }

    public void clearLocalPushes() {
        // Clears both providers' local notices, whichever one scheduled them.
        XGPushManager.clearLocalNotifications(this);
        JPushInterface.clearLocalNotifications(this);
    }

    public void setPushTag(String tag) {
        XGPushManager.setTag(this, tag);
    }

    public void delPushTag(String tag) {
        XGPushManager.deleteTag(this, tag);
    }

    //*******************************************************
    // Adjust
    //*******************************************************
    /**
     * A "revenue" event carries param1 as the amount and param2 as the currency; any other type
     * carries param1 = param2 as a callback parameter.
     */
    public void AddAdjustEvent(String eventType, String eventName, String param1, String param2) {
        AdjustEvent event = new AdjustEvent(eventName);
        // For revenue, param1 must parse as a double, or NumberFormatException escapes. For any
        // other type, an empty param1 adds no callback parameter.
        if (eventType.equals("revenue")) {
            event.setRevenue(Double.parseDouble(param1), param2);
        } else if (!param1.equals("")) {
            event.addCallbackParameter(param1, param2);
        }
        Adjust.trackEvent(event);
    }

    //*******************************************************
    // Google in-app billing: the result reaches Lua through pay91State, 1 paid and 0 not
    //*******************************************************
    public void GoogleIAB_Init(String publicKey, String[] skuNames) {
        m_iabHelper = new IabHelper(this, publicKey, skuNames);
    }

    public void GoogleIAB_BuyItem(String sku, int requestCode, String payload) {
        // Buying before GoogleIAB_Init reports failure straight away instead of throwing.
        if (m_iabHelper == null) {
            GameHelper.pay91State(0);
            return;
        }
        m_iabHelper.launchPurchaseFlow(this, sku, requestCode, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(boolean paid, String sku, String payload) {
                // Maps the helper's result to pay91State: 1 when paid, 0 otherwise.
                GameHelper.pay91State(paid ? 1 : 0);
            }
        }, payload);
    }

    //*******************************************************
    // AdMob
    //*******************************************************
    /**
     * pos 0 puts the banner at the top, any other value at the bottom, padding pixels from that
     * edge.
     */
    public void GoogleAdmob_ShowBanner(final String adUnitId, final int width, final int height, final int pos, final int padding) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Like the web view, the banner is created once; each call moves it, sets the unit
                // id and loads a fresh ad.
                if (m_adView == null) {
                    m_adView = new AdView(guagua.this);
                    mFrameLayout.addView(m_adView);
                }
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height,
                        Gravity.CENTER_HORIZONTAL | (pos == 0 ? Gravity.TOP : Gravity.BOTTOM));
                if (pos == 0) {
                    lp.topMargin = padding;
                } else {
                    lp.bottomMargin = padding;
                }
                m_adView.setLayoutParams(lp);
                m_adView.setAdUnitId(adUnitId);
                m_adView.loadAd();
            }
        });
    }

    public void GoogleAdmob_InitInterstitial(String adUnitId) {
        m_interstitialAd = new InterstitialAd(this);
        m_interstitialAd.setAdUnitId(adUnitId);
        // Loads straight away so an ad can be ready by the first ShowInterstitial.
        m_interstitialAd.loadAd("");
    }

    public void GoogleAdmob_ShowInterstitial() {
        if (m_interstitialAd != null && m_interstitialAd.isLoaded()) {
            m_interstitialAd.show();
            // Reloads right after showing so the next call has an ad. A show request made before
            // loading finishes is dropped with no reply.
            m_interstitialAd.loadAd("");
        }
    }

    public void GoogleAdmob_InitIAP(String adUnitId) {
        m_iapAd = new InterstitialAd(this);
        // Unlike the interstitial, this one waits for GoogleAdmob_LoadIAP before loading anything.
        m_iapAd.setAdUnitId(adUnitId);
    }

    public void GoogleAdmob_LoadIAP(String skus, String orderIds) {
        if (m_iapAd != null) {
            // The SKUs and order ids travel in the load request string, e.g. skus "a" and orders
            // "b" give "skus=a&orders=b". Calls before InitIAP do nothing.
            m_iapAd.loadAd("skus=" + skus + "&orders=" + orderIds);
        }
    }

    public void GoogleAdmob_ShowIAP() {
        if (m_iapAd != null && m_iapAd.isLoaded()) {
            // Not reloaded after showing, so another GoogleAdmob_LoadIAP is needed before the next
            // show.
            m_iapAd.show();
        }
    }

    //*******************************************************
    // platform login: results reach Lua through login91State
    //*******************************************************
    private final PlatformSdk.Callback m_loginCallback = new PlatformSdk.Callback() {
        @Override
        public void onResult(int state, String userId, String sessionId) {
            // Login, logout and transfer login share this callback, so all three report through
            // login91State with the SDK's state, user id and session id.
            GameHelper.login91State(state, userId, sessionId);
        }
    };

    public void sdkLogin() {
        PlatformSdk.login(m_loginCallback);
    }

    public void sdkLogout() {
        PlatformSdk.logout(m_loginCallback);
    }

    public void sdkShowCenter(boolean isShow) {
        PlatformSdk.showCenter(isShow);
    }

    public void sdkOpenForum() {
        PlatformSdk.openForum();
    }

    public void sdkGetTransform() {
        reply("valtaren_send_transform", PlatformSdk.getTransferCode());
    }

    public void sdkSetTransform(String tran) {
        // Logs in again only when the SDK accepts the transfer code; a rejected code sends nothing
        // back.
        if (PlatformSdk.setTransferCode(tran)) {
            PlatformSdk.login(m_loginCallback);
        }
    }

    //*******************************************************
    // Noah
    //*******************************************************
    public void showBanner() {
        Noah.showBanner();
    }

    public void closeBanner() {
        Noah.closeBanner();
    }

    public void showOffer(String uid) {
        Noah.showOffer(uid);
    }

    public void setCommit(String actionId) {
        Noah.setCommit(actionId);
    }

    public void setGUID(String uid) {
        Noah.setGUID(uid);
    }

    /**
     * The advertising id, fetched off the main thread as the client requires; "" when there is
     * none.
     */
    public String getIdThread() {
        // A one-element array lets the worker thread hand its result back to this method.
        final String[] id = {""};
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The advertising id client may not be called on the main thread, hence the
                    // worker thread.
                    id[0] = AdvertisingIdClient.getAdvertisingIdInfo(guagua.this).getId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
        try {
            // Joining right away makes the caller wait for the lookup, so the method still returns
            // a plain string. An interrupt returns whatever the worker has written so far, usually
            // "".
            thread.join();
        } catch (InterruptedException e) {
        }
        // Any failure leaves "" in place, and a null id is also mapped to "".
        return id[0] == null ? "" : id[0];
    }
}
