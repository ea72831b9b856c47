/*
 * Robolectric tests that drive the game's Lua-facing calls and check what comes back. call sends a
 * function name with a JSON argument array. reply returns the latest message received for a name
 * as "name json", or null when there is none. LuaScripts.received holds those messages and is
 * cleared where a test needs to see a fresh one. Other checks call GameHelper or guagua directly
 * against the activity in game and inspect Robolectric shadows: started intents, dialogs, sensors,
 * network state and settings. Network behaviour is tested against local ServerSocket threads and a
 * StandInServer serving temporary files.
 */
package net.calleto.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.cocos2dx.lib.VideoActivity;
import org.cocos2dx.lua.LuaScripts;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GameHelperTest extends LuaCalls {
    /**
     * Pops the next intent the application started; each call consumes one, so tests read them in
     * start order.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void opensUrlInBrowserAndFetchesUrlContent() throws Exception {
        // Registers a browser for this exact VIEW intent so the intent resolves to an activity.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "com.browser.Main";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/news"));
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(view, browser);
        call("callJavaOpenURL", "[\"http://example.com/news\"]");
        assertEquals(Uri.parse("http://example.com/news"), nextStarted().getData());

        File www = Files.createTempDirectory("www").toFile();
        Files.writeString(new File(www, "notice.txt").toPath(), "line one\nline two");
        StandInServer.serve(www);
        call("GetUrlContent", "[\"http://127.0.0.1:" + StandInServer.PORT + "/notice.txt\"]");
        // Each line of the served file is expected back followed by \r\n, the last line included.
        assertEquals("SendUrlContent [\"line one\\r\\nline two\\r\\n\"]", reply("SendUrlContent"));
    }

    @Test
    public void deviceAndAppFactsReplyUnderTheirNames() throws Exception {
        // Pairs each call with the reply name it must produce. The names mix case styles, so the
        // table pins each pair rather than deriving one name from the other.
        String[][] calls = {{"getAndroidVer", "SendAndroidVer"}, {"getDeviceString", "sendDeviceString"},
                {"getPhoneModel", "sendPhoneModel"}, {"getPhoneMemory", "sendPhoneMemory"},
                {"getPhoneMemoryAvailable", "sendPhoneMemoryAvailable"}, {"getAppMemory", "sendAppMemory"},
                {"getTimeZone", "sendTimeZone"}, {"getBeijingTime", "sendBeijingTime"},
                {"get_screen_resolution", "send_screen_resolution"}, {"get_network_type", "send_network_type"},
                {"get_operator", "send_operator"}, {"get_adid", "send_adid"},
                {"getManifestVersion", "sendManifestVersion"}, {"get_launch_time", "send_launch_time"},
                {"getValtarenChannel", "send_valtaren_channel"}, {"get_unique_key", "send_unique_key"}};
        for (String[] c : calls) {
            call(c[0], "[]");
            // The assertion message names the reply that did not arrive.
            assertTrue(c[1], reply(c[1]) != null);
        }
        assertEquals("SendAndroidVer [\"35\"]", reply("SendAndroidVer"));
        assertEquals("sendManifestVersion [\"1.0\"]", reply("sendManifestVersion"));
        // The advertising id reply must be 36 characters of hex digits and hyphens.
        assertTrue(reply("send_adid").matches("send_adid \\[\"[0-9a-f-]{36}\"\\]"));
    }

    @Test
    public void phoneStatePermissionIsCheckedAndRequested() {
        call("getHasPermissionGetPhoneState", "[]");
        // Robolectric grants nothing by default, so the first check answers "false".
        assertEquals("SendHasPermissionGetPhoneState [\"false\"]", reply("SendHasPermissionGetPhoneState"));
        call("askPermissionPhoneState", "[]");
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(game).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Delivers the result by hand, using the request code that was recorded, since Robolectric
        // shows no permission dialog.
        game.onRequestPermissionsResult(shadowOf(game).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("SendHasPermissionGetPhoneState [\"true\"]", reply("SendHasPermissionGetPhoneState"));

        LocationManager lm = (LocationManager) game.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        call("checkGpsPermission", "[]");
        // With GPS off but the network provider on, the GPS permission status is still expected to
        // be true.
        assertEquals("sendGpsPermissionStatus [true]", reply("sendGpsPermissionStatus"));
        call("checkAccountPermission", "[]");
        assertEquals("sendAccountPermissionStatus [true]", reply("sendAccountPermissionStatus"));
    }

    @Test
    public void gpsPositionComesFromTheLastFixOrTheNextOne() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) game.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        call("getGpsPosition", "[]");
        // There is no stored location yet, so getGpsPosition only registers a one-shot request and
        // sends nothing.
        assertEquals(null, reply("sendGpsPosition"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.5);
        fix.setLongitude(139.25);
        shadowOf(lm).simulateLocation(fix);
        // The location reaches the listener through the main looper, so idling the looper runs
        // onLocationChanged.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sendGpsPosition [35.5,139.25]", reply("sendGpsPosition"));
        // Clearing shows that the second answer is newly sent, this time from the stored location
        // without waiting.
        LuaScripts.received.clear();
        call("getGpsPosition", "[]");
        assertEquals("sendGpsPosition [35.5,139.25]", reply("sendGpsPosition"));
    }

    @Test
    public void ratingOpensTheStorePage() {
        call("GooglePlay_OpenRating", "[]");
        // The store link carries the app's package name.
        assertEquals(Uri.parse("market://details?id=com.valtaren.jpsangoku"), nextStarted().getData());
    }

    @Test
    public void playsVideoAndSendsMail() {
        call("playVideo", "[\"/sdcard/opening.mp4\",\"portrait\"]");
        Intent video = nextStarted();
        // Starting the recorded intent shows that the "portrait" argument becomes a portrait
        // orientation and that the path reaches the VideoView.
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        VideoView view = (VideoView) ((FrameLayout) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("/sdcard/opening.mp4", shadowOf(view).getVideoPath());

        call("mailto", "[\"a@b.jp\",\"c@b.jp\",\"d@b.jp\",\"Hi\",\"Body\"]");
        // The mail intent arrives wrapped in a chooser; only the action, type, first recipient and
        // subject are checked.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("a@b.jp", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void shakePastThresholdIsReported() {
        SensorManager sm = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accelerometer);
        call("startSensor", "[\"12\"]");
        // Gravity alone, 9.8 on one axis, stays under the threshold of 12, so no reply is sent.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.8f}).build());
        assertEquals(null, reply("sendSensor"));
        // -15 on one axis exceeds 12 in absolute value, so one reply with no arguments follows.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, -15, 9.8f}).build());
        assertEquals("sendSensor []", reply("sendSensor"));
        call("endSensor", "[]");
        // endSensor must leave no registered listener.
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    @Test
    public void testSocketAndJavaSocketTalkToAServer() throws Exception {
        ServerSocket utf = new ServerSocket(0);
        // Answers two connections, one message each, by prefixing "pong:" to what it read; then it
        // stops accepting.
        new Thread(() -> {
            for (int i = 0; i < 2; i++) {
                try (Socket s = utf.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    new DataOutputStream(s.getOutputStream()).writeUTF("pong:" + in.readUTF());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        call("testSOCKET", "[\"127.0.0.1\"," + utf.getLocalPort() + ",\"ping\"]");
        assertEquals("sendSocketResult [\"pong:ping\"]", reply("sendSocketResult"));
        // The server closed that connection: this call fails, the next one connects again.
        call("testSOCKET", "[\"127.0.0.1\"," + utf.getLocalPort() + ",\"lost\"]");
        // This reconnect is the server's second accepted connection, which answers it.
        call("testSOCKET", "[\"127.0.0.1\"," + utf.getLocalPort() + ",\"again\"]");
        assertEquals("sendSocketResult [\"pong:again\"]", reply("sendSocketResult"));
        utf.close();

        ServerSocket echo = new ServerSocket(0);
        // Reads exactly two bytes and writes them back, then blocks on read, so the connection
        // stays open until the client closes it.
        new Thread(() -> {
            try (Socket s = echo.accept()) {
                byte[] buf = new byte[2];
                new DataInputStream(s.getInputStream()).readFully(buf);
                s.getOutputStream().write(buf);
                s.getInputStream().read();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        call("java_socket", "[\"socket_connect\",\"3\",\"127.0.0.1\"," + echo.getLocalPort() + "]");
        assertEquals("java_socket_cb [\"socket_connect\",1]", reply("java_socket_cb"));
        // The payload goes out base64-encoded; the send reply carries no result value.
        call("java_socket", "[\"socket_send\",\"3\",\"aGk=\"]");
        assertEquals("java_socket_cb [\"socket_send\"]", reply("java_socket_cb"));
        // Receiving is polled every 20 ms, for up to about 2 seconds, until the echoed payload
        // shows up in a reply.
        for (int i = 0; i < 100 && !reply("java_socket_cb").contains("aGk="); i++) {
            Thread.sleep(20);
            call("java_socket", "[\"socket_recv\",\"3\"]");
        }
        // The echoed bytes come back in the same base64 form with two counts, both expected to be
        // 4.
        assertEquals("java_socket_cb [\"socket_recv\",\"aGk=\",4,4]", reply("java_socket_cb"));
        call("java_socket", "[\"socket_close\",\"3\"]");
        assertEquals("java_socket_cb [\"socket_close\"]", reply("java_socket_cb"));
        echo.close();
    }

    @Test
    public void socketRulesMalformedUnknownAndClosedPeer() throws Exception {
        // Truncated JSON and text that is not JSON at all must both be dropped without any reply.
        call("java_socket", "[\"socket_connect\"");
        call("getAndroidVer", "not json");
        assertTrue(LuaScripts.received.isEmpty());
        call("java_socket", "[\"socket_bogus\",\"4\"]");
        // An unknown action is answered with its own name and 0.
        assertEquals("java_socket_cb [\"socket_bogus\",0]", reply("java_socket_cb"));

        ServerSocket peer = new ServerSocket(0);
        new Thread(() -> {
            try {
                // Accepts one connection and closes it at once, so the client sees the peer hang
                // up.
                peer.accept().close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        call("java_socket", "[\"socket_connect\",\"5\",\"127.0.0.1\"," + peer.getLocalPort() + "]");
        ArrayList<String> answers = new ArrayList<String>();
        // Polls until the closed-peer answer, an empty payload with 0,0, appears.
        for (int i = 0; i < 100 && !answers.contains("java_socket_cb [\"socket_recv\",\"\",0,0]"); i++) {
            Thread.sleep(20);
            call("java_socket", "[\"socket_recv\",\"5\"]");
            answers.add(reply("java_socket_cb"));
        }
        call("java_socket", "[\"socket_recv\",\"5\"]");
        answers.add(reply("java_socket_cb"));
        // That answer must come exactly once; the extra call made after it expects 1,0 instead.
        assertEquals(1, Collections.frequency(answers, "java_socket_cb [\"socket_recv\",\"\",0,0]"));
        assertEquals("java_socket_cb [\"socket_recv\",\"\",1,0]", answers.get(answers.size() - 1));
        peer.close();

        ServerSocket live = new ServerSocket(0);
        // SocketClient is driven directly here, without the JSON calls; create with id "6" reports
        // 1 on connect.
        SocketClient client = new SocketClient(0, "127.0.0.1", live.getLocalPort());
        assertEquals(1, client.create("6", "127.0.0.1", live.getLocalPort()));
        Socket mine = client.getSocket("6");
        assertTrue(client.checkSocketConnected("6"));
        live.accept().close();
        // Waits up to about 2 seconds for slot 6 of notifyDisConnect to become 1 after the server
        // closes its end.
        for (int i = 0; i < 100 && client.notifyDisConnect[6] != 1; i++) {
            Thread.sleep(20);
        }
        // By then the client must have closed the socket it handed out.
        assertTrue(mine.isClosed());
        live.close();
    }

    @Test
    public void shareGoesToLineOrTheSystemShare() {
        // Type 1 with no image goes to the line text URI, with the space percent-encoded.
        call("show_share", "[1,\"Join me\",\"\",\"\"]");
        assertEquals(Uri.parse("line://msg/text/Join%20me"), nextStarted().getData());
        // Type 2 goes through the system chooser, with the image URL appended to the text after a
        // space.
        call("show_share", "[2,\"Join me\",\"\",\"http://x.jp/a.png\"]");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Join me http://x.jp/a.png", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void webViewIsShownMovedToAUrlAndRemoved() {
        GameHelper helper = new GameHelper();
        // The first child of the content view is the Cocos2dx frame that the web view is added to.
        FrameLayout content = (FrameLayout) ((FrameLayout) game.findViewById(android.R.id.content)).getChildAt(0);
        // The test runs on the main thread, where runOnUiThread executes at once, so the view can
        // be checked right after each call.
        helper.displayWebView(10, 20, 300, 200);
        // The new web view is the frame's last child.
        WebView web = (WebView) content.getChildAt(content.getChildCount() - 1);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) web.getLayoutParams();
        assertEquals(Arrays.asList(10, 20, 300, 200), Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));
        helper.updateURL("http://example.com/event");
        assertEquals("http://example.com/event", shadowOf(web).getLastLoadedUrl());
        helper.removeWebView();
        // After removal, the view is no longer in the frame.
        assertEquals(-1, content.indexOfChild(web));
    }

    @Test
    public void messageBoxAndFacePhotoUpload() throws Exception {
        GameHelper.showSysMsgBox(game, "Server busy");
        assertEquals("Server busy", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        StandInServer server = StandInServer.serve(Files.createTempDirectory("www").toFile());
        String url = "http://127.0.0.1:" + StandInServer.PORT + "/face";
        GameHelper.showFaceDialog(url, "alice");
        // Item 1 chooses the gallery, so a pick intent is expected rather than the camera.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = File.createTempFile("face", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3, 4, 5});
        // The picked photo is a temp file of five bytes, delivered as the activity result.
        shadowOf(game).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Waits for the reply, since the upload runs on its own thread and the result is posted to
        // the GL thread.
        String result = awaitReply("faceDialogResult");
        String answered = "faceDialogResult 1," + url + ",";
        // The reply is result 1, the upload URL and the server's body. The body must contain the
        // user name and be a URL for the stored upload.
        assertTrue(result, result.startsWith(answered) && result.contains("alice"));
        // The server must log a POST carrying the user name as a query parameter and the five-byte
        // body.
        assertTrue(server.requests.contains("POST /face?userName=alice (5 bytes)"));
        try (InputStream in = new URL(result.substring(answered.length())).openStream()) {
            // Fetching the returned URL must give back exactly the uploaded bytes.
            assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, in.readAllBytes());
        }
    }

    @Test
    public void brightnessWifiAndVibration() {
        GameHelper.startAutoBrightness();
        assertTrue(GameHelper.isAutoBrightness());
        GameHelper.stopAutoBrightness();
        assertFalse(GameHelper.isAutoBrightness());
        GameHelper.setBrightness(128);
        // 128 becomes a window brightness of 128/255 and is read back within 0.5.
        assertEquals(128f, GameHelper.getScreenBrightness(), 0.5f);
        GameHelper.saveBrightness(200);
        // saveBrightness writes the system setting, which is checked directly rather than through
        // the window value.
        assertEquals(200, Settings.System.getInt(game.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));

        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // A connected mobile network is not Wi-Fi.
        assertFalse(GameHelper.isWiFiActive());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(GameHelper.isWiFiActive());
        NetworkInfo tdScdma = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_TD_SCDMA, true, NetworkInfo.State.CONNECTED);
        // The subtype name is set by reflection because the builder takes no name. A TD-SCDMA
        // connection is expected to report network type 2.
        ReflectionHelpers.setField(tdScdma, "mSubtypeName", "TD-SCDMA");
        shadowOf(cm).setActiveNetworkInfo(tdScdma);
        call("get_network_type", "[]");
        assertEquals("send_network_type [2]", reply("send_network_type"));
        WifiManager wifi = (WifiManager) game.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("home", "00:11", "", -50, 2412)));
        // The scan list is the SSIDs as a JSON array.
        assertEquals("[\"home\"]", GameHelper.getWiFiScanList());

        GameHelper.vibrate(300);
        assertEquals(300, ((ShadowVibrator) shadowOf(game.getSystemService(android.os.Vibrator.class))).getMilliseconds());
    }

    @Test
    public void fileMd5AssetOrderIdVersionAndGlThreadCall() throws Exception {
        File file = File.createTempFile("md5", ".txt");
        Files.writeString(file.toPath(), "abc");
        // The digest of "abc" is checked as lowercase hex, and a directory yields null.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", GameHelper.getFileMD5(file.getPath()));
        assertEquals(null, GameHelper.getFileMD5(file.getParent()));
        // ReadLocalFile returns an asset's text, and "" for a file that does not exist.
        assertEquals("jpsangoku:android:google:official", GameHelper.ReadLocalFile(game, "setting.cfg"));
        assertEquals("", GameHelper.ReadLocalFile(game, "missing.cfg"));
        assertTrue(GameHelper.getRandomOrderId().matches("[0-9a-f]{32}"));
        // Two ids in a row must differ.
        assertNotEquals(GameHelper.getRandomOrderId(), GameHelper.getRandomOrderId());
        assertEquals("1.0", GameHelper.getPackageVersion());

        GameHelper.callLuaFunc("onResume", new ArrayList<Object>(Arrays.asList("x", 1)));
        // callLuaFunc queues the call on the main looper, so nothing arrives until the looper is
        // idled.
        assertEquals(null, reply("onResume"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onResume [\"x\",1]", reply("onResume"));
    }
}
