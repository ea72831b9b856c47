/*
 * Stand-in for the game's native library (the cocos2d-x engine with the game's Lua scripts).
 * It implements GameHelper's four native methods by handing each call to
 * org.cocos2dx.lua.LuaScripts, the Java stand-in for the Lua scripts.
 */
#include <jni.h>
#include <stdarg.h>

static void forward(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass cls = (*env)->FindClass(env, "org/cocos2dx/lua/LuaScripts");
    if (cls == NULL) return;
    jmethodID method = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (method == NULL) return;
    va_list args;
    va_start(args, sig);
    (*env)->CallStaticVoidMethodV(env, cls, method, args);
    va_end(args);
}

JNIEXPORT void JNICALL Java_net_calleto_common_GameHelper_javaCallLuaFunc(JNIEnv *env, jclass c, jstring funcName, jstring argsJson)
{
    forward(env, "javaCallLuaFunc", "(Ljava/lang/String;Ljava/lang/String;)V", funcName, argsJson);
}

JNIEXPORT void JNICALL Java_net_calleto_common_GameHelper_login91State(JNIEnv *env, jclass c, jint state, jstring userId, jstring sessionId)
{
    forward(env, "login91State", "(ILjava/lang/String;Ljava/lang/String;)V", state, userId, sessionId);
}

JNIEXPORT void JNICALL Java_net_calleto_common_GameHelper_pay91State(JNIEnv *env, jclass c, jint state)
{
    forward(env, "pay91State", "(I)V", state);
}

JNIEXPORT void JNICALL Java_net_calleto_common_GameHelper_faceDialogResult(JNIEnv *env, jclass c, jint result, jstring uploadUrl, jstring response)
{
    forward(env, "faceDialogResult", "(ILjava/lang/String;Ljava/lang/String;)V", result, uploadUrl, response);
}
