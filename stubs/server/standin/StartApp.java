/*
 * The start command (see README): runs the app under Robolectric as a device would, from the
 * launcher intent, or from the link given by -Durl as a tap on it would, against StandInServer
 * serving stubs/www, on a device with a browser for http and https links. It lets the main looper
 * run, follows the activities the app starts, presses each dialog's positive button as a user who
 * accepts would, and prints what each screen shows. Once guagua is up it plays the Lua game's
 * part: it makes the calls listed in the file named by -Dcalls (a call a line: the function name,
 * then its JSON argument array) and prints every reply that reaches the Lua side and every
 * activity that a call starts.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import com.valtaren.jpsangoku.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import net.calleto.common.GameHelper;
import net.calleto.handgame.myacts.guagua;
import net.calleto.handgame.myacts.mainActivity;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private AlertDialog handledDialog;
    private String lastToast;

    @Test
    public void start() throws Exception {
        StandInServer.serve(new File("stubs/www"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ComponentName browser = new ComponentName("com.browser", "com.browser.Main");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("http");
        links.addDataScheme("https");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, links);
        String url = System.getProperty("url");
        Intent launcher = url != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(mainActivity.class, launcher).setup().get();
        System.out.println("screen: mainActivity, splash logo "
                + (screen.findViewById(R.id.splash_screen_logo) != null ? "shown" : "missing"));
        long end = System.currentTimeMillis() + 60000;
        while (!(screen instanceof guagua) && !Cocos2dxHelper.processTerminated && System.currentTimeMillis() < end) {
            run(100);
            Intent next = nextStarted();
            if (next != null) {
                // Only guagua is created; any other activity started on the way is printed and
                // dropped, so its code never runs as it would on a device.
                if (next.getComponent() != null && next.getComponent().getClassName().equals(guagua.class.getName())) {
                    screen = Robolectric.buildActivity(guagua.class, next).setup().get();
                    System.out.println("screen: guagua, the game activity");
                }
            }
        }
        if (!(screen instanceof guagua)) {
            System.out.println("the game activity was not reached");
            return;
        }
        String calls = System.getProperty("calls", "stubs/calls.txt");
        for (String line : Files.readAllLines(new File(calls).toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String name = space < 0 ? line : line.substring(0, space);
            String args = space < 0 ? "[]" : line.substring(space + 1).trim();
            System.out.println("Lua -> " + name + " " + args);
            GameHelper.onLuaCallFunc(screen, name, args);
            run(300);
            // Activities that a call starts are printed but never created.
            while (nextStarted() != null) {
                // each is printed as it is taken
            }
        }
    }

    /** The next activity that the app started, printed, or null when there is none. */
    private static Intent nextStarted() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            System.out.println("started: " + next);
        }
        return next;
    }

    /** Lets the app run for about ms milliseconds, showing and answering what comes up. */
    private void run(long ms) throws InterruptedException {
        // Each step moves the main looper's clock 50 ms but sleeps only 10 ms, so app timers see
        // up to five times the time that really passes: run(100) gives the app 100 ms in about 20
        // ms of real time, while other threads run on real time.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            lastToast = toast;
            System.out.println("toast: " + toast);
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != handledDialog && dialog.isShowing()) {
            handledDialog = dialog;
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage());
            Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positive != null && positive.getText().length() > 0) {
                System.out.println("  pressed: " + positive.getText());
                positive.performClick();
            }
        }
    }
}
