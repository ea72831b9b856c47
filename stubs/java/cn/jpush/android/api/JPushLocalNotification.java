/*
 * Stand-in for JPush's JPushLocalNotification (the SDK is not served by Maven Central): a local
 * notification's title, text and broadcast time.
 */
package cn.jpush.android.api;

public class JPushLocalNotification {
    private String title = "";
    private String content = "";
    private String broadcastTime = "";

    public void setTitle(String title) { this.title = title; }
    public void setContent(String content) { this.content = content; }

    public void setBroadcastTime(int year, int month, int day, int hour, int minute, int second) {
        broadcastTime = String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
    }

    @Override
    public String toString() {
        return title + "|" + content + "|" + broadcastTime;
    }
}
