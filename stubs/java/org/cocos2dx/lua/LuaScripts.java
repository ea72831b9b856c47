/*
 * Stand-in for the game's Lua scripts: stubs/native/game.c hands it every call that
 * GameHelper's native methods make. It logs each call and keeps it, as "name args", for the
 * start command and the tests to read.
 */
package org.cocos2dx.lua;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LuaScripts {
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public static void javaCallLuaFunc(String funcName, String argsJson) {
        receive(funcName + " " + argsJson);
    }

    public static void login91State(int state, String userId, String sessionId) {
        receive("login91State " + state + "," + userId + "," + sessionId);
    }

    public static void pay91State(int state) {
        receive("pay91State " + state);
    }

    public static void faceDialogResult(int result, String uploadUrl, String response) {
        receive("faceDialogResult " + result + "," + uploadUrl + "," + response);
    }

    private static void receive(String call) {
        System.out.println("Lua <- " + call);
        received.add(call);
    }
}
