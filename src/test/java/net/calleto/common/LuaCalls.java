/*
 * Base class for Robolectric tests that act as the Lua side of guagua. Before each test, setUpGame
 * builds a new guagua and empties LuaScripts.received. A test then sends a name and a JSON array
 * string through GameHelper.onLuaCallFunc and inspects the replies that list collects.
 */
package net.calleto.common;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.calleto.handgame.myacts.guagua;

import org.cocos2dx.lua.LuaScripts;
import org.junit.Before;
import org.robolectric.Robolectric;

/** Plays the Lua game's part against a fresh guagua: makes its calls and reads its replies. */
abstract class LuaCalls {
    guagua game;

    @Before
    public void setUpGame() {
        game = Robolectric.buildActivity(guagua.class).setup().get();
        // Emptied so that a reply from setup or from an earlier test cannot satisfy reply().
        LuaScripts.received.clear();
    }

    void call(String name, String args) {
        GameHelper.onLuaCallFunc(game, name, args);
    }

    /** The last reply of that name that reached the Lua side, as "name args", or null. */
    static String reply(String name) {
        synchronized (LuaScripts.received) {
            for (int i = LuaScripts.received.size() - 1; i >= 0; i--) {
                // The trailing space stops a name from matching a longer reply name that begins
                // with the same text.
                if (LuaScripts.received.get(i).startsWith(name + " ")) {
                    return LuaScripts.received.get(i);
                }
            }
        }
        return null;
    }

    static String awaitReply(String name) throws InterruptedException {
        // Polls up to 200 times at 10 ms each and idles the main looper between checks so posted
        // work can run. If no reply comes, the result is null.
        for (int i = 0; i < 200 && reply(name) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply(name);
    }
}
