/*
 * Startup activity that builds a per-launch key from channel metadata, a device string and the
 * launch time, reports progress steps to a status URL, registers for push and plays a
 * fade-in/fade-out splash. The end of the fade-out starts the update check, then records the
 * launch intent's data and an open counter in shared preferences. Static fields such as ctx,
 * m_receiveState and m_uniqueKey are set in onCreate and read by the static helpers, so
 * connectUrl, getR and PrecheckR depend on onCreate having run. initSDK sends a final step and
 * hands off to the guagua activity.
 */
package net.calleto.handgame.myacts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.valtaren.jpsangoku.R;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.xsj.crasheye.Crasheye;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import net.calleto.common.ConnectUrl;
import net.calleto.common.GameHelper;
import net.calleto.common.UpdateManager;

public class mainActivity extends FragmentActivity {

    /**
     * Set in onCreate; the static helpers reach resources, the package manager and system services
     * through it.
     */
    public static mainActivity ctx = null;

    /**
     * Filled by PrecheckR from the installed APK archive; getR resolves identifiers against it, so
     * it stays empty until PrecheckR runs.
     */
    public static String m_strApkPackageName="";
    private static String m_strJPushRegisterationID="";
    /**
     * Holds the token from a successful push registration and stays empty if registration fails or
     * has not yet answered.
     */
    private static String m_strXgPushRegID="";
    public static String  m_strGtPushRegID="";

    public static String m_launchTime = "";

    //请求状态码
    private static final int MY_PHONE_PERMISSIONS_REQUEST = 101;

    public static ConnectUrl m_connect = null;

    /**
     * Base status URL from the SENDRECEIVESTATEURL manifest metadata; connectUrl appends query
     * parameters to it.
     */
    public static String m_receiveState = "";

    public static String m_valtarenChannel = "";

    /**
     * Channel, device string and launch time joined by '|', for example channel "abc", device
     * "1234-aa:bb" and time T give "abc|1234-aa:bb|T".
     */
    public static  String m_uniqueKey = "";

    public static  String m_uniqueKey_url = "";

    /**
     * One message obtained in initXgPush and sent from whichever registration callback fires.
     */
    private Message m_pushMessage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx=mainActivity.this;
        // The launch time is taken first because m_uniqueKey embeds it.
        m_launchTime = refFormatDate();
        initCrasheye("YOUR_CRASHEYE_APP_KEY");

        // Both metadata values must be read before the key and URL are built and before the first
        // connectUrl call, which prefixes every request with m_receiveState.
        m_receiveState = getMetadata("SENDRECEIVESTATEURL");
        m_valtarenChannel = getMetadata("VALTAREN_CHANNEL");
        String deviceStr = getUDID();
        m_uniqueKey = m_valtarenChannel + "|" + deviceStr + "|" + m_launchTime;
        m_uniqueKey_url = m_receiveState + "?uniqueKey=" + m_uniqueKey;
        // First progress report; ts carries the current time in milliseconds.
        connectUrl("step=Lunchtime&uniqueKey="+ m_uniqueKey +"&ts="+System.currentTimeMillis());
        // This policy only logs disk and network access on the main thread; penaltyLog does not
        // stop the operation.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
        StrictMode.setThreadPolicy(policy);
        // Resolves the APK's package name before any getR lookup can use it.
        PrecheckR();

        initXgPush();

        setContentView(R.layout.splash_screen);
        final ImageView logoImage = (ImageView) findViewById(R.id.splash_screen_logo);
        // The fade-in runs from 10% to full opacity over 1000 ms after a 500 ms delay, and its end
        // starts the 1000 ms fade-out, so the splash lasts about 2.5 s.
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.1f, 1.0f);
        fadeInAnimation.setDuration(1000);
        fadeInAnimation.setStartOffset(500);
        logoImage.startAnimation(fadeInAnimation);
        final AlphaAnimation fadeOutAnimation = new AlphaAnimation( 1.0f, 0.0f);
        fadeOutAnimation.setDuration(1000);
        fadeInAnimation.setAnimationListener(new AlphaAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                logoImage.startAnimation(fadeOutAnimation);
            }
        });
        fadeOutAnimation.setAnimationListener(new AlphaAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Keeps the logo hidden after the fade-out, because an animation without fillAfter
                // returns the view to its own alpha when it ends.
                logoImage.setAlpha(0);
                // The update check and URL-scheme handling run only after the whole splash has
                // played.
                UpdateManager manager = new UpdateManager(mainActivity.this);
                connectUrl("step=CheckUpdate&uniqueKey="+ m_uniqueKey +"&ts="+System.currentTimeMillis());
                // 检查软件更新
                manager.checkUpdate();
                checkUrlScheme();
            }
        });
    }

    /**
     * 获取当前时间格式化为 yyyy-MM-dd HH:mm:ss
     *
     * @return String
     */
    public String refFormatDate() {
        Date nowTime = new Date(System.currentTimeMillis());
        SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdFormatter.format(nowTime);
    }

    /**
     * Registers the Java and native crash handlers with the same key and tags reports with a
     * getUDID string; since getUDID can fall back to a random UUID, this identifier can differ
     * from the one in m_uniqueKey.
     */
    public  void initCrasheye(String appKey){
        Crasheye.init(this, appKey);
        Crasheye.initWithNativeHandle(this, appKey);
        String deviceStr= getUDID();
        Crasheye.setUserIdentifier(deviceStr);
    }

    /**
     * Builds "deviceId-mac" from the telephony ID, or a fresh random UUID when none is read,
     * followed by '-' and the Wi-Fi MAC when available; ID "1234" and MAC "aa:bb" give
     * "1234-aa:bb". Failures in either lookup are swallowed, and with no telephony ID each call
     * returns a different value.
     */
    private String getUDID(){
        String deviceId = null;
        String mac=null;
        String uuid="";
        try{
            deviceId = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)). getDeviceId();
        }catch(Exception ex){

        }
        try{
            WifiManager wifi = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            mac=info.getMacAddress();
        }catch(Exception ex){

        }

        if(deviceId==null) {
            deviceId = UUID.randomUUID().toString();
        }

        if (deviceId != null) {
            uuid += deviceId;
        }

        if (mac != null) {
            uuid += ("-"+mac);
        }
        // After the fallback above deviceId is non-null, so uuid is empty here only when the
        // telephony ID was an empty string and no MAC was read.
        if(uuid.equals("")) {
            uuid = UUID.randomUUID().toString();
        }

        return uuid;
    }

    /**
     * Reads a string from the application's manifest meta-data and returns an empty string if the
     * package lookup fails.
     */
    public String getMetadata(String metadataName) {
        Log.e("connect", "metadataName:"+metadataName);
        ApplicationInfo appInfo;
        String data = "";
        try {
            appInfo = ctx.getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
            data = appInfo.metaData.getString(metadataName);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        return data;
    }

    /**
     * Each call creates and starts a new ConnectUrl, and m_connect keeps only the latest one. An
     * empty param targets the bare m_receiveState URL.
     */
    public static void connectUrl(String param){
        String sendUrl = m_receiveState;
        if( param.equals("") || param == null ){

        }else{
            sendUrl = m_receiveState + "?" + param;
        }


        m_connect = new ConnectUrl(sendUrl);

        m_connect.start();

    }

    /**
     * Looks up a resource ID by name and type in m_strApkPackageName; getIdentifier returns 0 when
     * nothing matches, as in getR("soft_update_no", "string").
     */
    public static int getR(String name,String strType)
    {
        int id=ctx.getResources().getIdentifier(name, strType, m_strApkPackageName);
        Log.e("R",strType+"."+name+" = "+id);
        return id;
    }

    /**
     * Finds the installed APK path, parses that archive for its package name into
     * m_strApkPackageName, then logs the soft_update_no string ID as a lookup check. When no
     * archive info is returned, the package name keeps its previous value.
     */
    public static void PrecheckR(){

        String path = "";

        PackageManager pm = ctx.getPackageManager();
        try {

            ApplicationInfo AI = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_SHARED_LIBRARY_FILES);
            path = AI.sourceDir;

        }catch(PackageManager.NameNotFoundException e){

        }

        PackageInfo info = pm.getPackageArchiveInfo(path , PackageManager.GET_ACTIVITIES);
        if (info!=null) {

            ApplicationInfo appInfo = info.applicationInfo;
            m_strApkPackageName = appInfo.packageName;
        }
        Log.e("R", "apk "+m_strApkPackageName);

        Resources res = ctx.getResources();
        int id=res.getIdentifier("soft_update_no", "string", m_strApkPackageName);
        Log.e("R", "soft_update_no id: " + id);
    }

    /**
     * Sends the APK's MD5, the telephony device ID and the channel fields from setting.cfg to a
     * check URL and fetches the response; network errors leave the content empty.
     */
    public static void PrecheckUrl(){
        String sendUrl = "http://games.example/allgames/alipay/KSH/android/check_test.php";

        String path = "";

        try{

            PackageManager PM = ctx.getPackageManager();
            ApplicationInfo AI = PM.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_SHARED_LIBRARY_FILES);
            path = AI.sourceDir;

        }catch (PackageManager.NameNotFoundException e){

        }

        String apkMd5 = GameHelper.getFileMD5(path);

        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String strSerial = telephonyManager.getDeviceId();

        String strResult = GameHelper.ReadLocalFile(ctx,"setting.cfg");
        // setting.cfg must hold at least four ':'-separated fields; for "a:b:ch:cls" the channel
        // is "ch" and the channel class is "cls".
        String[] strarray = strResult.split(":");
        String strChannel = strarray[2];
        String strChannelClass = strarray[3];

        String urlParam = "&serial=" + strSerial + "&channel=" + strChannel + "&channelclass=" + strChannelClass + "&apkmd5=" + apkMd5;
        String strUrl = sendUrl + "?" + urlParam;
        String strUrlContent = "";
        try{

            strUrlContent = GameHelper.getUrlContent(strUrl);

        }catch (Exception e){

        }
        if (strUrlContent.contains("192.168.1.103")) {

        }
    }

    /**
     * Returns the stored ID even when it is empty.
     */
    public static final String getGtPushRegisterationID() {
        if (m_strGtPushRegID.equals("")) {

        }
        return m_strGtPushRegID;
    }

    public static final String getXgPushRegisterationID(){

        return m_strXgPushRegID;
    }

    /**
     * Registers with the push service using the application context; the callbacks pass a log text
     * to HandlerExtension through the message obtained beforehand.
     */
    public void initXgPush() {
        Handler handler = new HandlerExtension(this);
        m_pushMessage = handler.obtainMessage();

        XGPushManager.registerPush(getApplicationContext(), new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.w("TPush", "+++ register push sucess. token:" + data);

                m_pushMessage.obj = "+++ register push sucess. token:" + data;
                m_pushMessage.sendToTarget();

                // Stored after the message is sent; getXgPushRegisterationID returns empty until
                // this runs.
                m_strXgPushRegID = data.toString();
            }
            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.w("TPush", "+++ register push fail. token:" + data
                        + ", errCode:" + errCode + ",msg:"
                        + msg);

                m_pushMessage.obj = "+++ register push fail. token:" + data
                        + ", errCode:" + errCode + ",msg:"
                        + msg;
                m_pushMessage.sendToTarget();

            }
        });
    }

    /**
     * Handler that logs the message text; it holds the activity weakly, so a queued message does
     * not keep a finished activity alive.
     */
    private static class HandlerExtension extends Handler{
        WeakReference<mainActivity> mActivity;

        HandlerExtension(mainActivity activity) {
            mActivity = new WeakReference<mainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            mainActivity theActivity = mActivity.get();
            if (null == theActivity) {
                theActivity = new mainActivity();
            }
            if (msg != null) {
                Log.w("TPush", msg.obj.toString());
            }
        }
    }

    /**
     * Reports the InitGame step, opens guagua and finishes through ctx, so it relies on the
     * activity stored in onCreate.
     */
    public void initSDK(){
        Log.e("pp", "main activity initSDK");
        connectUrl("step=InitGame&uniqueKey="+ m_uniqueKey +"&ts="+System.currentTimeMillis());
        Intent intent=new Intent(ctx,guagua.class);
        ctx.startActivity(intent);
        ctx.finish();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Push service is told of foreground and background changes, paired across onResume and
        // onPause.
        XGPushManager.onActivityStarted(this);

    }

    @Override
    protected void onPause(){
        super.onPause();
        XGPushManager.onActivityStoped(this);

    }

    /**
     * Counts launches in the cdkey preferences, so a stored count of 2 becomes 3. A launch data
     * URI is written to both cdkey_cache and cdkey; without one, only cdkey_cache is cleared and
     * an earlier cdkey stays.
     */
    public void checkUrlScheme(){
        String schemeData = getIntent().getDataString();

        SharedPreferences sharedPreferences = getSharedPreferences("cdkey", Context.MODE_PRIVATE);
        int open_count=sharedPreferences.getInt("open_count",0);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("open_count",++open_count);
        if(schemeData != null){
            editor.putString("cdkey_cache",schemeData);
            editor.putString("cdkey",schemeData);
        }else{
            editor.putString("cdkey_cache","");
        }
        // commit writes synchronously, so the values are saved before the method returns.
        editor.commit();
    }
}
