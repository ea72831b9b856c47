/*
 * Drives mainActivity, the launcher screen, through its splash and update check against
 * StandInServer. The server serves a temporary folder, and each test writes its own update.xml
 * there to pick a path. The same version shows a message and then starts guagua. A newer version
 * offers an APK download whose "Later" button ends the process. Listed bins are fetched when they
 * are stale or missing. The activity reports its steps as GET /state requests, which reported()
 * looks for in the server's request log.
 */
package net.calleto.handgame.myacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.valtaren.jpsangoku.R;
import com.xsj.crasheye.Crasheye;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.calleto.common.GameHelper;
import net.calleto.common.UpdateManager;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lua.LuaScripts;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String HOST = "http://127.0.0.1:" + StandInServer.PORT;
    private File www;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // A new document root for each test. A test that writes no update.xml gets the server's
        // plain "ok" answer.
        www = Files.createTempDirectory("www").toFile();
        server = StandInServer.serve(www);
        // External storage is marked as mounted because downloads are expected under /sdcard.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This static flag outlives a test, so it is reset before laterEndsTheProcess checks it.
        Cocos2dxHelper.processTerminated = false;
    }

    static void run(long ms) throws InterruptedException {
        // Each step moves the looper 50 ms and sleeps 20 ms so that background threads can
        // progress. For example, run(3500) takes 70 steps: 3.5 s of looper time and about 1.4 s of
        // real time.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private void answer(int version, String message, String bins) throws Exception {
        Files.writeString(new File(www, "update.xml").toPath(), "<update><version>" + version + "</version><url>"
                + HOST + "/update.apk</url><message>" + message + "</message>" + bins + "</update>");
    }

    /** Launches mainActivity and lets it run through the splash and the update check. */
    private mainActivity launch(Intent intent) throws Exception {
        mainActivity activity = Robolectric.buildActivity(mainActivity.class, intent).setup().get();
        run(3500);
        return activity;
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Whether the step report reached the server within about two seconds. */
    private boolean reported(String step) throws InterruptedException {
        // A prefix match, because the logged request line carries more after the key.
        String report = "GET /state?step=" + step + "&uniqueKey=" + mainActivity.m_uniqueKey;
        for (int i = 0; i < 100; i++, Thread.sleep(20)) {
            if (server.requests.stream().anyMatch(r -> r.startsWith(report))) {
                return true;
            }
        }
        return false;
    }

    private static Intent nextStarted() {
        // Takes the next started intent off the shadow application's queue. Each call consumes one
        // intent and returns null when none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void zip(File file, String ver) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Each bin is a zip holding a single entry, ver.txt, that contains its version.
            out.putNextEntry(new ZipEntry("ver.txt"));
            out.write(ver.getBytes());
        }
    }

    @Test
    public void launchShowsSplashReportsStepsAndKeepsPushToken() throws Exception {
        answer(1, "", "");
        // Built directly rather than through launch() so that the splash logo can be checked
        // before any time passes.
        mainActivity activity = Robolectric.buildActivity(mainActivity.class, launcher()).setup().get();
        ImageView logo = activity.findViewById(R.id.splash_screen_logo);
        assertNotNull(logo.getDrawable());
        // The Crasheye key the activity is expected to pass is this placeholder text.
        assertEquals("YOUR_CRASHEYE_APP_KEY", Crasheye.appKey);
        run(500);
        assertFalse(mainActivity.getXgPushRegisterationID().isEmpty());
        assertTrue(reported("Lunchtime"));
        run(3000);
        assertTrue(reported("CheckUpdate"));
    }

    @Test
    public void noNewerVersionShowsMessageThenOpensGame() throws Exception {
        answer(1, "Welcome", "");
        launch(launcher());
        assertEquals("Already the latest version", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Welcome", shadowOf(dialog).getMessage());
        // InitGame must not be reported until the message dialog is confirmed.
        assertFalse(reported("InitGame"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        assertEquals(guagua.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(reported("InitGame"));
    }

    @Test
    public void unreadableAnswerStillOpensGame() throws Exception {
        // With no update.xml the server answers "ok", which is no XML.
        launch(launcher());
        assertEquals(guagua.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void newerVersionDownloadsApkAndInstalls() throws Exception {
        answer(2, "", "");
        Files.writeString(new File(www, "update.apk").toPath(), "apk bytes");
        mainActivity activity = launch(launcher());
        AlertDialog update = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update", shadowOf(update).getTitle());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled once so that the progress dialog opened by the click exists before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog download = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(download.findViewById(R.id.update_progress));
        run(1000);
        // The APK is expected at the /sdcard prefix followed by the app's files directory path.
        File apk = new File("/sdcard" + activity.getFilesDir().getAbsolutePath() + "/update.apk");
        assertEquals("apk bytes", Files.readString(apk.toPath()));
        Intent install = nextStarted();
        // The install intent must carry the APK MIME type and a file Uri for the downloaded file.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertTrue(reported("InstallApkStart"));
    }

    @Test
    public void laterEndsTheProcess() throws Exception {
        answer(2, "", "");
        launch(launcher());
        AlertDialog update = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The negative button is the "Later" choice named by this test.
        update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(200);
        // The activity marks the process end through this flag.
        assertTrue(Cocos2dxHelper.processTerminated);
        assertTrue(reported("CancelDownloadApk"));
    }

    @Test
    public void staleAndMissingBinsAreDownloaded() throws Exception {
        zip(new File(www, "data1.bin"), "2");
        zip(new File(www, "data2.bin"), "2");
        // Both bins zip the same one-character version, so they have equal sizes and one size
        // serves for both listings.
        long size = new File(www, "data1.bin").length();
        answer(1, "", "<bin name=\"data1.bin\" ver=\"2\" url=\"" + HOST + "/data1.bin\" size=\"" + size + "\"/>"
                + "<bin name=\"data2.bin\" ver=\"2\" url=\"" + HOST + "/data2.bin\" size=\"" + size + "\"/>");
        File sd = new File("/sdcard" + RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath());
        sd.mkdirs();
        // The local data1.bin holds version 1 against the listed 2, and data2.bin is absent, so
        // both are expected to be downloaded.
        zip(new File(sd, "data1.bin"), "1");
        launch(launcher());
        // The list is comma-terminated and may begin with names from earlier runs, hence endsWith.
        assertTrue(UpdateManager.getDownloadedBinFiles().endsWith("data1.bin,data2.bin,"));
        // A matching length shows that the old local file was replaced by the server copy.
        assertTrue(Files.readAllBytes(new File(sd, "data1.bin").toPath()).length == size);
        assertEquals(guagua.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void urlLaunchStoresCdkeyThatLuaGetsBack() throws Exception {
        answer(1, "", "");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cdkey", 0);
        // Read first so the test checks for an increase of one rather than an absolute count.
        int opened = prefs.getInt("open_count", 0);
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("jpsangoku:ABC123")));
        assertEquals("jpsangoku:ABC123", prefs.getString("cdkey", ""));
        assertEquals(opened + 1, prefs.getInt("open_count", 0));
        // guagua is started with the intent mainActivity issued.
        guagua game = Robolectric.buildActivity(guagua.class, nextStarted()).setup().get();
        GameHelper.onLuaCallFunc(game, "get_url_scheme", "[]");
        // The reply is a JSON array of the stored URL followed by the open count.
        assertEquals("send_url_scheme [\"jpsangoku:ABC123\"," + (opened + 1) + "]",
                LuaScripts.received.get(LuaScripts.received.size() - 1));
    }

    @Test
    public void main2ActivityOpensMainActivityOnlyWhenEngineNotInited() {
        ActivityController<guagua> game = Robolectric.buildActivity(guagua.class).setup();
        // Discards whatever the guagua setup started so that the next check sees only
        // main2Activity's start.
        nextStarted();
        Robolectric.buildActivity(main2Activity.class).setup();
        // While a guagua exists, main2Activity starts nothing.
        assertEquals(null, nextStarted());
        game.destroy();
        main2Activity re = Robolectric.buildActivity(main2Activity.class).setup().get();
        assertEquals(mainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Once the game is destroyed, main2Activity opens mainActivity and finishes itself.
        assertTrue(re.isFinishing());
    }

    @Test
    public void precheckUrlSendsChannelFieldsOfSettingCfg() throws Exception {
        answer(1, "", "");
        // READ_PHONE_STATE is granted before launch so that phone-state permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildActivity(mainActivity.class, launcher()).setup();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(StandInServer.PORT));
        try {
            mainActivity.PrecheckUrl();
        } finally {
            // Cleared in finally so that later HTTP calls in this JVM are not proxied.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith(
                "GET http://games.example/allgames/alipay/KSH/android/check_test.php?&serial=")
                && r.contains("&channel=google&channelclass=official&apkmd5=")));
    }
}
