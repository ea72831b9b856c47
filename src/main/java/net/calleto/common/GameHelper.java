/*
 * Bridges a Lua game layer and the Android device. onLuaCallFunc takes a function name and a JSON
 * array of arguments. It reads the arguments by position, then either runs a device query in this
 * class or forwards to the main activity. It answers through callLuaFuncNow, which turns an
 * ArrayList into JSON text and passes it to the native javaCallLuaFunc. Static helpers read device
 * facts (memory, network type, time zone, screen size, identifiers), fetch URLs and hash files.
 * Two socket paths keep static state: testSOCKET holds one blocking connection in m_socket and its
 * streams, and luaSocketAbout routes java_socket requests by index to one lazily created
 * SocketClient.
 */
package net.calleto.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import jp.noahapps.sdk.Noah;

import net.calleto.handgame.myacts.Hardware;
import net.calleto.handgame.myacts.guagua;
import net.calleto.handgame.myacts.mainActivity;

import org.cocos2dx.lib.VideoActivity;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Game Helper Class
 */

public class GameHelper{

    public static native void login91State(int state, String userId, String sessionId);
    public static native void pay91State(int state);
    public static native void faceDialogResult(int result, String uploadUrl, String response);
    /**
     * The one native call the Java side makes here. Every reply from this class reaches Lua
     * through it as a function name plus JSON text, either through callLuaFuncNow and callLuaFunc
     * or directly, as in the send_unique_key branch.
     */
    public static native void javaCallLuaFunc(String funcName, String argsJson);

    /**
     * Created on the first java_socket request and then kept. Every socket index shares this one
     * client.
     */
    private static SocketClient m_socketClient;
    /**
     * State for testSOCKET only: one connection and its two streams, opened on first use and reset
     * to null after a failure. No lock guards these fields, so calls from two threads would share
     * the same streams.
     */
    private static Socket m_socket = null;
    private static DataInputStream m_input = null;
    private static DataOutputStream m_output = null;

    /**
     * Sends one string and waits on the calling thread for one string back, then reports it to Lua
     * as sendSocketResult. writeUTF and readUTF put a two-byte length before the modified UTF-8
     * bytes, so the peer must use the same framing, and no message can exceed 65535 encoded bytes.
     * IP_ADDR and PORT are used only when no socket is open. Later calls reuse the first
     * connection whatever address they pass.
     */
    public static void testSOCKET(String IP_ADDR,int PORT,String strToSend){   
    	    try {
                // 连接只建立一次，之后复用
                if (m_socket == null) {
                    m_socket = new Socket(IP_ADDR, PORT);
                    m_input = new DataInputStream(m_socket.getInputStream());
                    m_output = new DataOutputStream(m_socket.getOutputStream());
                }
                m_output.writeUTF(strToSend);
                // Blocks until a whole length-prefixed reply has arrived. No read timeout is set
                // on the socket, so a silent peer holds this thread.
                String ret = m_input.readUTF();
                System.out.println("服务器端返回过来的是: " + ret);

                // The reply list holds only the server string at index 0, so a server reply of ok
                // reaches Lua as ["ok"].
                ArrayList array = new ArrayList<>();
            	array.add(0, ret);
            	callLuaFuncNow("sendSocketResult", array);
            } catch (Exception e) {
                // Failures are only printed. Lua gets no sendSocketResult for them. The broken
                // connection is dropped, so the next call connects again.
                System.out.println("客户端异常:" + e.getMessage());
                try {
                    if (m_socket != null) m_socket.close();
                } catch (Exception closeError) {
                }
                m_socket = null;
            }
    }

    //*******************************************************
    // 增加方法监听
    //*******************************************************
    public static void addMethodWatch(String className, String methodName){
    }

    //CRC 文件的MD5值
    public static String getFileMD5(String filename) {
        // Stays null, and is returned as null, when the path is not a regular file or when reading
        // or hashing throws.
        String result = null;
        File file = new File(filename);
        if (file.isFile()) {
            MessageDigest digest = null;
            FileInputStream in = null;
            byte buffer[] = new byte[1024];
            int len;
            try {
                digest = MessageDigest.getInstance("MD5");
                in = new FileInputStream(file);
                // Feeds the file through the digest in chunks of at most 1024 bytes, so a large
                // file is never held in memory whole.
                while ((len = in.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, len);
                }
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
                return result;
            }
            // Signum 1 makes the 16 digest bytes a non-negative number. toString(16) drops leading
            // zero digits, so the loop pads the result back to 32 hex characters. For example, a
            // digest whose first byte is 0x0a prints as 31 digits and gets one "0" in front.
            BigInteger bigInt = new BigInteger(1, digest.digest());
            String strResult = bigInt.toString(16), zeroprefix = "";
            for (int i = 0; i < 32 - strResult.length(); i++) {
                zeroprefix += "0";
            }
            result = zeroprefix + strResult;
        }
        return result;
    }

    // 从URL地址中得到内容
    public static String getUrlContent(String path) {
        // Grows line by line as the response is read, and whatever was gathered before a failure
        // is still returned. A failed connect, or an HTTP status of 400 or above (getInputStream
        // throws for those), yields the empty string.
        String content = "";//用来装载网页源码的字符串数据
        try {
            URL server = new URL(path);
            HttpURLConnection connection = (HttpURLConnection) server.openConnection();
            connection.connect();
            InputStream is = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String curLine = "";//用来临时存放每行读出的数据
            while ((curLine = reader.readLine()) != null) {//读取网页
                // Each line gets a "\r\n" ending whatever breaks the server used, so a body with
                // the lines a and b comes back as "a\r\nb\r\n".
                content += curLine + "\r\n";//添加读取的网页的内容
            }
            is.close();
            connection.disconnect();
        } catch (Exception e) {
        }
        return content;//返回网页的源码
    }

    // 读取assets资源文件（最多读取512个字符）
    public static String ReadLocalFile(Context ctx, String fileName) {
        // Makes a single read into a 512-char buffer, so a longer asset comes back cut, and read
        // may return fewer chars than the asset holds. The stream is decoded with the platform
        // default charset. A missing asset throws, and the catch returns the empty string.
        char[] inputBuffer = new char[512];
        int charCount = 0;
        String data = "";
        try {
            InputStreamReader isr = new InputStreamReader(ctx.getResources().getAssets().open(fileName));
            charCount = isr.read(inputBuffer);
            isr.close();
            // For an empty asset, read returns -1, so new char[-1] throws and data stays the empty
            // string. Copying exactly charCount chars keeps the unused buffer slots out of the
            // result.
            char[] actBuff = new char[charCount];
            System.arraycopy(inputBuffer, 0, actBuff, 0, charCount);
            data = new String(actBuff);
        } catch (Exception ex) {
        }
        return data;
    }

//*******************************************************
// 硬件亮度
//*******************************************************

    /***
     Get whether current brightness is automatic or not.

     @return If current brightness is automatic
     */
    public static boolean isAutoBrightness(){
        // This method and the brightness, WiFi and vibration methods below only pass through to
        // Hardware and add no checks of their own.
        return Hardware.isAutoBrightness();
    }

    /***
     Get current brightness.

     @return The number represents current brightness
     */
    public static float getScreenBrightness(){
        return Hardware.getScreenBrightness();
    }

    /***
     Set the current brightness.

     @param brightness The value of brightness.
     */
    public static void setBrightness(int brightness) {
        Hardware.setBrightness(brightness);
    }

    /***
     Stop auto brightness.
     */
    public static void stopAutoBrightness(){
        Hardware.stopAutoBrightness();
    }

    /***
     Start auto brightness.
     */
    public static void startAutoBrightness(){
        Hardware.startAutoBrightness();
    }

//*******************************************************
// 亮度保存
//*******************************************************
    public static void saveBrightness(int brightness) {
        Hardware.saveBrightness(brightness);
    }

//*******************************************************
// WIFI
//*******************************************************

    public static boolean isWiFiActive() {
        return Hardware.isWiFiActive();
    }

//*******************************************************
// 获取搜索列表
//*******************************************************
    public static String getWiFiScanList() {
        return Hardware.getWiFiScanList();
    }

//*******************************************************
// 振动
//*******************************************************
    public static void vibrate(int milliseconds) {
        Hardware.vibrate(milliseconds);
    }

    /**
     * Returns the activity as a plain Object. The other methods cast the same value to guagua
     * before they use it, and that cast throws ClassCastException if it is anything else.
     */
    public static Object getJavaActivity()
    {
        return guagua.getJavaActivity();
    }

    /**
     * displayWebView, updateURL and removeWebView are the only instance methods in the class, so a
     * caller needs a GameHelper object to reach them. Each one forwards to the activity.
     */
    public void displayWebView(int x,int y,int width,int height){
        ((guagua)guagua.getJavaActivity()).displayWebView(x, y, width, height);
    }

    public void updateURL(String url){
        ((guagua)guagua.getJavaActivity()).updateURL(url);
    }

    /**
     * 播放视频
     * 
     * @param file
     * @param orientation
     */

    public static void PlayVideo(String file,String orientation){
        // The file and orientation reach the video activity through static fields of VideoActivity
        // rather than intent extras, so they are assigned before startActivity. A second call made
        // before the launch replaces both.
        VideoActivity.ms_strVideoFile = file;
        VideoActivity.ms_strOrientation = orientation;
        Intent intent = new Intent(((guagua)guagua.getJavaActivity()), VideoActivity.class);
        ((guagua)guagua.getJavaActivity()).startActivity(intent);
    }

    /**
     * 发邮件
     * 
     * @param to
     * @param cc
     * @param bcc
     * @param subject
     * @param body
     */
    public static void MailTo(String to,String cc,String bcc,String subject,String body){
        // ACTION_SEND with the type message/rfc822 (the last type set wins) makes the chooser
        // offer apps that handle mail. Each address goes into a one-element array because the
        // EXTRA_EMAIL, EXTRA_CC and EXTRA_BCC extras take String arrays.
        Intent intent=new Intent(Intent.ACTION_SEND);
        String[] tos={to};
        String[] ccs={cc};
        String[] bccs={bcc};
        intent.putExtra(Intent.EXTRA_EMAIL, tos);
        intent.putExtra(Intent.EXTRA_CC, ccs);
        intent.putExtra(Intent.EXTRA_BCC, bccs);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.setType("image/*");
        intent.setType("message/rfc822");
        ((guagua)guagua.getJavaActivity()).startActivity(Intent.createChooser(intent, "Choose Email Client"));
    }

    /**
     * 打开浏览器
     * @param activityObj
     * @param url
     */
    public static void openUrl(Object activityObj,final String url){
        // Nothing is started when no installed app handles the URI. That case only reaches the
        // log, and Lua is not told.
        Intent intent = new Intent();

        //VIEW：显示用户的数据，打开网页属于显示数据，所以是VIEW
        intent.setAction("android.intent.action.VIEW");

        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        // The handler check uses the package manager of guagua.getJavaActivity(), but the start
        // uses activityObj. Both must be a guagua, or the cast throws.
        if (intent.resolveActivity(((guagua)guagua.getJavaActivity()).getPackageManager()) != null) {
            ((guagua)activityObj).startActivity(intent);
        }
        else {
            Log.e("pp", "此机型没有android.intent.action.VIEW,打不开url。。");
        }
    }

    public void removeWebView(){
        ((guagua)guagua.getJavaActivity()).removeWebView();

    }

    /**
     * 提示对话框
     * @param activityObj
     * @param msg
     */
    public static void showSysMsgBox(Object activityObj, String msg){
        ((guagua)activityObj).showSysMsgBox(msg);
    }


    /**
     * 获取手机型号，机型
     * @return
     */
    public static String getPhoneModel(){
        return android.os.Build.MODEL;
    }

    /**
     * 获取手机厂商
     * @return
     */
    public static String getPhoneManufacturer(){
        return android.os.Build.MANUFACTURER;
    }

    /**
     * 获取手机总内存（单位bytes）
     * @return
     */
    public static String getPhoneMemory(){
        // Reads total RAM from /proc/meminfo, whose first line has the form "MemTotal:  3809036
        // kB". Splitting on whitespace gives ["MemTotal:", "3809036", "kB"], and parts[1] times
        // 1024 gives 3900452864 bytes. An IOException leaves the result at "0".
        String path = "/proc/meminfo";// 系统内存信息文件  
          long totalMemory = 0;
        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader reader = new BufferedReader(fileReader, 8192);  
  
            String line = reader.readLine();// 读取meminfo第一行，系统总内存大小  
            String[] parts = line.split("\\s+");
            for (String partStr : parts) {
                // Logs each field with the whole first line as the tag. This does not change the
                // result.
                Log.i(line, partStr + "\t");
            }
            float totalBytes = Float.valueOf(parts[1])*1024;
            totalMemory = (long) totalBytes;// 获得系统总内存，单位是bytes  
            reader.close();
        } catch (IOException e) {
        }
        return String.valueOf(totalMemory);
    }

    /**
     * 获取手机可用内存
     * @return
     */
    public static String getPhoneMemoryAvailable(){
        // availMem is the free system memory in bytes as ActivityManager reports it, returned as a
        // decimal string.
        ActivityManager activityManager = (ActivityManager)guagua.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        return String.valueOf(mi.availMem);
    }

    public static String getAppMemory() {
        Debug.MemoryInfo mi = new Debug.MemoryInfo();
        Debug.getMemoryInfo(mi);
        // getTotalPss is in kilobytes, so multiplying by 1024 gives bytes, the same unit as
        // getPhoneMemory. For example, 51200 kB becomes "52428800".
        return String.valueOf(mi.getTotalPss()*1024);
    }

    /**
     * 获取设备唯一标识符
     * 由 IMEI（取不到时用随机UUID）与 MAC 地址拼接生成，生成后缓存在 SharedPreferences 中
     * @return
     */
    public static String getUDID() {
        int sSharedDeviceInit = 0;
        String uuid = null;
        if (sSharedDeviceInit == 0) {
            // Locking on guagua.class makes concurrent callers take turns reading and writing the
            // stored preference.
            synchronized (guagua.class) {
                if (sSharedDeviceInit == 0) {
                    // The identifier is saved under the key gank_device_id. Once it is written,
                    // each later call returns the stored text, and the random UUID below is drawn
                    // only when no value is stored yet.
                    final SharedPreferences sharedPref = guagua.getContext().getSharedPreferences("gank_device_id.xml", Context.MODE_PRIVATE);
                    String storedId = sharedPref.getString("gank_device_id", null);
                    if (storedId != null) {
                        uuid = storedId;
                    } else {
                        String deviceId = null;
                        String mac = null;
                        try {
                            final TelephonyManager tm = (TelephonyManager) guagua.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                            // This throws without phone-state permission. The catch leaves deviceId
                            // null, so a random UUID is used in its place.
                            deviceId = tm.getDeviceId();
                        } catch (Exception e) {

                        }
                        try {
                            final WifiManager wifi = (WifiManager) guagua.getContext()
                                    .getSystemService(Context.WIFI_SERVICE);
                            final WifiInfo info = wifi.getConnectionInfo();
                            mac = info.getMacAddress();
                        } catch (Exception e) {
                        }
                        // Builds deviceId, then "-" and the MAC when one was read. An IMEI
                        // 123456789012345 with MAC aa:bb:cc:dd:ee:ff gives
                        // "123456789012345-aa:bb:cc:dd:ee:ff". Without an IMEI, a random UUID
                        // takes its place, and that UUID's own dashes end up in the result too.
                        uuid = "";
                        if (deviceId == null) {
                            deviceId = UUID.randomUUID().toString();
                        }
                        if (deviceId != null) {
                            uuid += deviceId;
                        }
                        if (mac != null) {
                            uuid += "-" + mac;
                        }
                        if (uuid.equals("")) {
                            uuid = UUID.randomUUID().toString();
                        }
                        // commit writes synchronously, so the value is stored before the method
                        // returns.
                        sharedPref.edit().putString("gank_device_id", uuid).commit();
                    }
                }
            }
        }

        return uuid;
    }

    //  获取mac地址
    public static String macAddress() throws SocketException { 
        // Walks every network interface and skips those with no hardware address. It keeps the
        // formatted address of the interface named wlan0 and returns null when no interface has
        // that name.
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        Log.d("TEST_BUG", " interfaceName = " +interfaces );
        String address = null;
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            byte[] hardwareAddress = networkInterface.getHardwareAddress();
            if (hardwareAddress == null || hardwareAddress.length == 0) {
                continue;
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : hardwareAddress) {
                // %02X on a byte prints two uppercase hex digits, printing a negative byte as its
                // unsigned value. So the bytes 0x00, 0x1A, 0xFF build "00:1A:FF:" before the
                // trailing colon is removed.
                builder.append(String.format("%02X:", b));
            }
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
            String mac = builder.toString();
            Log.d("TEST_BUG", "interfaceName=" +networkInterface.getName() + ", mac=" + mac);
            if (networkInterface.getName().equals("wlan0")) {
             Log.d("TEST_BUG", " interfaceName ="+networkInterface.getName() + ", mac=" + mac);
                address =  mac;
            }
        } 

        return address;
    } 

    /**
     * 获取时区ID，如：Asia/Shanghai
     * @return
     */
    public static String getTimeZoneID(){
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }

    /**
     * 获取时区名称（短格式）
     * @return
     */
    public static String getTimeZoneStr(){
        TimeZone tz = TimeZone.getDefault();
        // false asks for the standard-time name, which is returned even while daylight saving is
        // in effect.
        return tz.getDisplayName(false, TimeZone.SHORT);
    }

    /**
     * 获取北京时间
     */
    public static String getBeijingTime(){
        Calendar cd = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.US);//设置日期格式
        // The formatter is pinned to GMT+8, so the text shows the current instant in UTC+8
        // whatever zone the device uses. At 02:00 UTC the hour field reads 10.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8")); 
        String ret = sdf.format(cd.getTime());// 当前系统时间

        return ret;
    }

    /**
     * 获取手机分辨率
     * @return
     */
    public static String getScreenResolution(){
        WindowManager wm = (WindowManager) guagua.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // getWidth and getHeight follow the current rotation, so the same screen can report
        // "1080*1920" in portrait and "1920*1080" in landscape.
        int width = display.getWidth();
        int height = display.getHeight();
        return width + "*" + height;
    }


    /**
     * 获取网络类型
     * @return 7=无网络服务,1=wifi,2=3g,3=3g/移动网络,5=2g,6=4g
     */
    public static int getNetworkType(){
        // Only used in the log line at the end. The caller receives just the numeric code.
        String strNetworkType = "unknown";
        // 7 is also returned when connected over a mobile subtype that none of the cases below
        // list, unless its name is one of the three 3G standards in the default branch.
        int networkTypeCode = 7;//无网络服务


        ConnectivityManager connectMgr = (ConnectivityManager) guagua.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, keeps the code at 7.
        if (networkInfo != null && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                strNetworkType = "WIFI";
                networkTypeCode = 1;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                String subTypeName = networkInfo.getSubtypeName();
                Log.e("cocos2d-x", "Network getSubtypeName : " + subTypeName);
                int networkType = networkInfo.getSubtype();
                // Maps the radio subtype to a code. GPRS, EDGE, CDMA, 1xRTT and iDEN give 5. UMTS,
                // the EVDO variants and eHRPD give 2. The HSPA variants give 3, and LTE gives 6.
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        strNetworkType = "2G";
                        networkTypeCode = 5;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        strNetworkType = "3G";
                        networkTypeCode = 2;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        strNetworkType = "3G/移动网络";
                        networkTypeCode = 3;
                        break;                      
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        strNetworkType = "4G";
                        networkTypeCode = 6;
                        break;
                    // Falls back to the subtype name, compared without case, so a subtype that
                    // matches no case above but is named wcdma still returns 2.
                    default:
                        // 中国移动 联通 电信 三种3G制式
                        if (subTypeName.equalsIgnoreCase("TD-SCDMA")
                            || subTypeName.equalsIgnoreCase("WCDMA")
                            || subTypeName.equalsIgnoreCase("CDMA2000")
                        ) {
                            strNetworkType = "3G";
                            networkTypeCode = 2;
                        } else {
                            strNetworkType = subTypeName;
                        }
                        break;
                }

                Log.e("xxx", "Network getSubtype : " + Integer.valueOf(networkType).toString());
            }
        }
        Log.e("xxx", "Network Type : " + strNetworkType + "  ,networkTypeCode:"+networkTypeCode);
        return networkTypeCode;
    }

    /**
     *  获取运营商信息
     */
    public static String getSimOperatorInfo() {
        TelephonyManager telephonyManager = (TelephonyManager)guagua.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // getSimOperator gives the MCC and MNC digits of the SIM as one string. Only a null result
        // is replaced by "unknown".
        String operatorString = telephonyManager.getSimOperator();
        if (operatorString == null) {
            operatorString = "unknown";
        }else{
            Log.e("xxx", "operatorString : " + operatorString);
        }

        return operatorString;
    }

    /**
     * 判断是否有GPS权限
     */
    public static boolean isOpenGPS(Context context) {
            // True when either the GPS or the network location provider is enabled, so
            // network-only location also counts. It reads provider settings, not whether a
            // permission was granted.
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            return gps || network;
    }

    /**
     *  判断是否有获取账户权限
     */
    public static boolean isOpenAccount(){
        Map<String, Integer> perms = new HashMap<String, Integer>();
        perms.put("android.permission.GET_ACCOUNTS", 0);
        return perms.get("android.permission.GET_ACCOUNTS") == 0;
    }

//*******************************************************
//( 引擎 ) 分发到下层的消息
//*******************************************************
    public static void onLuaCallFunc(Object activityObj, String funcName, String funcArgs){
        try {
            // funcArgs is parsed before the name is checked, so it must be JSON array text even
            // for functions that take no arguments. Bad JSON, or json.get past the last entry,
            // throws JSONException, which is printed and ends the call with no reply. Names that
            // match no branch are ignored. Integer.parseInt failures are NumberFormatException,
            // which this catch does not handle.
            JSONArray json = new JSONArray(funcArgs);
            if (funcName.equals("callJavaOpenURL")){

                String url = json.get(0).toString();            
                openUrl(activityObj, url);

            }else if(funcName.equals("GetUrlContent")){

                String url = json.get(0).toString();            
                // getUrlContent blocks this thread until the whole response has been read. The
                // reply is built afterwards and sent with callLuaFuncNow on this same thread, not
                // posted to the GL thread.
                String content = getUrlContent(url);
                ArrayList array = new ArrayList<>();
                array.add(0, content);
                callLuaFuncNow("SendUrlContent", array);

            }else if(funcName.equals("getAndroidVer")){
                ArrayList array = new ArrayList<>();
                array.add(0, String.valueOf(android.os.Build.VERSION.SDK_INT));
                callLuaFuncNow("SendAndroidVer", array);

            }else if(funcName.equals("getHasPermissionGetPhoneState")){
                boolean bHas = ((guagua)guagua.getJavaActivity()).hasPermissionGetPhoneState();
                ArrayList array = new ArrayList<>();
                array.add(0, bHas?"true":"false");
                callLuaFuncNow("SendHasPermissionGetPhoneState", array);

            }else if(funcName.equals("askPermissionPhoneState")){
                ((guagua)guagua.getJavaActivity()).beginGetPermissionAtRuntimeForAndroidM();

            }else if(funcName.equals("getDeviceString")){

                ArrayList array = new ArrayList<>();
                String deviceStr = getUDID();
                array.add(0, deviceStr);
                callLuaFuncNow("sendDeviceString", array);

            }else if(funcName.equals("getPhoneModel")){

                ArrayList array = new ArrayList<>();
                String phoneModel = getPhoneManufacturer() + " " + getPhoneModel();
                array.add(0, phoneModel);
                callLuaFuncNow("sendPhoneModel", array);
            }else if(funcName.equals("getPhoneMemory")){

                ArrayList array = new ArrayList<>();
                String mem = getPhoneMemory();
                array.add(0, mem);
                callLuaFuncNow("sendPhoneMemory", array);
            }else if(funcName.equals("getPhoneMemoryAvailable")){

                ArrayList array = new ArrayList<>();
                String memav = getPhoneMemoryAvailable();
                array.add(0, memav);
                callLuaFuncNow("sendPhoneMemoryAvailable", array);
            }else if (funcName.equals("getAppMemory")) {
                ArrayList array = new ArrayList<>();
                String appMem = getAppMemory();
                array.add(0, appMem);
                callLuaFuncNow("sendAppMemory", array);
            }else if(funcName.equals("getGpsPosition")){

                ((guagua)guagua.getJavaActivity()).getGpsPosition();
            }else if(funcName.equals("checkGpsPermission")){

                boolean isOpen = isOpenGPS((guagua)guagua.getJavaActivity());
                ArrayList array = new ArrayList<>();
                // The boolean goes in as is, so the JSON reply holds true or false.
                // getHasPermissionGetPhoneState sends the strings "true" and "false" instead.
                array.add(0, isOpen);
                callLuaFuncNow("sendGpsPermissionStatus", array);
            }else if(funcName.equals("getTimeZone")){
                ArrayList array = new ArrayList<>();
                String id = getTimeZoneID();
                String str = getTimeZoneStr();
                // The reply holds two entries: the zone ID at index 0 and the short standard-time
                // name at index 1.
                array.add(0, id);
                array.add(1, str);
                callLuaFuncNow("sendTimeZone", array);
            }else if(funcName.equals("getBeijingTime")){
                ArrayList array = new ArrayList<>();
                String time = getBeijingTime();
                array.add(0, time);
                callLuaFuncNow("sendBeijingTime", array);
            }else if(funcName.equals("addLocalPush_xg")){
                // Takes seven positional values: title, text, year, month, day, hour and minute,
                // each passed on as text. Fewer than seven raise JSONException before anything is
                // scheduled. The xg and jg branches differ only in the first argument to
                // addLocalPush.
                String title = json.get(0).toString();
                String text = json.get(1).toString();
                String year = json.get(2).toString();
                String month = json.get(3).toString();
                String day = json.get(4).toString();
                String hour = json.get(5).toString();
                String minute = json.get(6).toString();
                ((guagua)guagua.getJavaActivity()).addLocalPush("xg",title,text,year,month,day,hour,minute);
            }else if(funcName.equals("addLocalPush_jg")){
                String title = json.get(0).toString();
                String text = json.get(1).toString();
                String year = json.get(2).toString();
                String month = json.get(3).toString();
                String day = json.get(4).toString();
                String hour = json.get(5).toString();
                String minute = json.get(6).toString();
                ((guagua)guagua.getJavaActivity()).addLocalPush("jg",title,text,year,month,day,hour,minute);
            }else if(funcName.equals("clearLocalPushes")){
                ((guagua)guagua.getJavaActivity()).clearLocalPushes();
            }else if(funcName.equals("setPushTag")){
                String tag = json.get(0).toString();
                ((guagua)guagua.getJavaActivity()).setPushTag(tag);
            }else if(funcName.equals("delPushTag")){
                String tag = json.get(0).toString();
                ((guagua)guagua.getJavaActivity()).delPushTag(tag);
            }else if(funcName.equals("getXgPushRegisterationID")){
                ArrayList array = new ArrayList<>();
                String strResult = mainActivity.getXgPushRegisterationID();
                array.add(0, strResult);
                Log.e("XgPUSH", "xg_push_reg_id: "+strResult);
                callLuaFuncNow("sendXgPushRegisterationID", array);
            }else if(funcName.equals("getGtPushRegisterationID")){
                ArrayList array = new ArrayList<>();
                String strResult = mainActivity.getGtPushRegisterationID();
                array.add(0, strResult);
                Log.e("GtPUSH", "gt_push_reg_id: "+strResult);
                callLuaFuncNow("sendGtPushRegisterationID", array);
            }
            else if(funcName.equals("getJoymobeePushID"))
            {
                ArrayList array = new ArrayList<>();
                // The ID is always empty here, so Lua receives [""].
                String id = "";
                array.add(0, id);
                Log.e("Joymobee", "Joymobee_push_id: "+id);
                callLuaFuncNow("sendJoymobeePushID", array);
                
            }else if(funcName.equals("adjust_add_event")){
                String eventType = json.get(0).toString();
                String eventName = json.get(1).toString();
                String param1 = json.get(2).toString();
                String param2 = json.get(3).toString();
                ((guagua) guagua.getJavaActivity()).AddAdjustEvent(eventType, eventName, param1, param2);
            }else if(funcName.equals("GoogleIAB_Init")){
                String strAppPublicKey = json.get(0).toString();
                String strConsumableIabItemNames = json.get(1).toString();// 以逗号分隔的商品名
                // The second argument is one comma-separated string. "coins_10,coins_50" splits
                // into two SKU names, and any spaces around the commas stay in the names.
                String skuNames[] = strConsumableIabItemNames.split(",");
                ((guagua) guagua.getJavaActivity()).GoogleIAB_Init(strAppPublicKey,skuNames);
            }else if(funcName.equals("GoogleIAB_BuyItem")){
                String strSkuName = json.get(0).toString();
                // The request code is read through its text, so both 1001 and "1001" in the JSON
                // parse to the same int. The numeric banner and sensor arguments below work the
                // same way.
                int iRequestCode = Integer.parseInt(json.get(1).toString());
                String strPayload = json.get(2).toString();
                ((guagua) guagua.getJavaActivity()).GoogleIAB_BuyItem(strSkuName,iRequestCode,strPayload);
            }else if(funcName.equals("GoogleAdmob_ShowBanner")){
                String AdUnitId = json.get(0).toString();
                int width = Integer.parseInt(json.get(1).toString());
                int height = Integer.parseInt(json.get(2).toString());
                int pos = Integer.parseInt(json.get(3).toString());
                int padding = Integer.parseInt(json.get(4).toString());
                ((guagua)guagua.getJavaActivity()).GoogleAdmob_ShowBanner(AdUnitId,width,height,pos,padding);
            }else if(funcName.equals("GoogleAdMob_InitInterstitial")){
                String AdUnitId = json.get(0).toString();
                ((guagua)guagua.getJavaActivity()).GoogleAdmob_InitInterstitial(AdUnitId);
            }else if(funcName.equals("GoogleAdMob_ShowInterstitial")){
                ((guagua)guagua.getJavaActivity()).GoogleAdmob_ShowInterstitial();
            }else if(funcName.equals("GoogleAdMob_InitIAP")){
                String AdUnitId = json.get(0).toString();
                ((guagua)guagua.getJavaActivity()).GoogleAdmob_InitIAP(AdUnitId);
            }else if(funcName.equals("GoogleAdMob_LoadIAP")){
                String strSKUs = json.get(0).toString();
                String strOrderIDs = json.get(1).toString();
                ((guagua)guagua.getJavaActivity()).GoogleAdmob_LoadIAP(strSKUs,strOrderIDs);
            }else if(funcName.equals("GoogleAdMob_ShowIAP")){
                ((guagua)guagua.getJavaActivity()).GoogleAdmob_ShowIAP();
            }else if(funcName.equals("GooglePlay_OpenRating")){
                ((guagua)guagua.getJavaActivity()).OpenGooglePlayRating();
            }
            else if(funcName.equals("playVideo")){
                String url = json.get(0).toString(); 
                String orientation = json.get(1).toString(); 
                PlayVideo(url, orientation);
            }else if(funcName.equals("mailto")){

                String to = json.get(0).toString(); 
                String cc = json.get(1).toString(); 
                String bcc = json.get(2).toString(); 
                String subject = json.get(3).toString(); 
                String body = json.get(4).toString();
                MailTo(to, cc, bcc, subject, body);
            }else if (funcName.equals("startSensor")) {
                int threshold = Integer.parseInt(json.get(0).toString());
                ((guagua) guagua.getJavaActivity()).startSensor(threshold);
            }else if (funcName.equals("endSensor")) {
                ((guagua) guagua.getJavaActivity()).endSensor();
            }else if (funcName.equals("testSOCKET")) {
                String ip = json.get(0).toString(); 
                int port = Integer.parseInt(json.get(1).toString());
                String toSend = json.get(2).toString(); 
                // Runs the blocking testSOCKET exchange on this thread. Its reply arrives as
                // sendSocketResult, not as a reply named after this request.
                testSOCKET(ip, port,toSend);
            }else if (funcName.equals("addMethodWatch")) {
                String className = json.get(0).toString(); 
                String methodName = json.get(1).toString();
                addMethodWatch(className,methodName);
            }else if(funcName.equals("getPackageVersion")){
                // Only logs, and Lua gets no reply. The getManifestVersion branch below is the one
                // that sends the version name.
                Log.e("ERROR","java func: getPackageVersion is deprecated!\n");
            }else if(funcName.equals("req_plat_login")){

                ((guagua)guagua.getJavaActivity()).sdkLogin();

            }else if(funcName.equals("req_plat_logout")){
                ((guagua)guagua.getJavaActivity()).sdkLogout();
            }else if(funcName.equals("req_plat_isGuest")){
                // bIsGuest is fixed at false, so the reply is always ["0"].
                boolean bIsGuest = false;
                ArrayList array = new ArrayList<>();
                array.add(0, bIsGuest ? "1" : "0");
                callLuaFuncNow("sendPlatIsGuest", array);
            }else if(funcName.equals("ret_plat_exit") ||
                funcName.equals("ret_plat_entergame"))
            {
                //nothing to do
            }else if(funcName.equals("getManifestVersion")){
                try {
                    // Reads the version name from this package's own PackageInfo. A failure is
                    // printed, and no reply is sent.
                    PackageInfo info = ((guagua)guagua.getJavaActivity()).getPackageManager().getPackageInfo(((guagua)guagua.getJavaActivity()).getPackageName(), 0);
                    String versionName = info.versionName;  // 版本名

                    ArrayList array = new ArrayList<>();
                    array.add(0, versionName);
                    callLuaFuncNow("sendManifestVersion", array);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(funcName.equals("checkAccountPermission")){

                boolean isOpen = isOpenAccount();
                ArrayList array = new ArrayList<>();
                array.add(0, isOpen);
                callLuaFuncNow("sendAccountPermissionStatus", array);
            }else if(funcName.equals("show_share")){
                // A type of 1 goes to shareToLine. Every other value goes to showShare, with the
                // type passed on.
                int type = Integer.parseInt(json.get(0).toString());
                String text = json.get(1).toString();
                String img = json.get(2).toString();
                String imgUrl = json.get(3).toString();

                if (type == 1) {
                    ((guagua)guagua.getJavaActivity()).shareToLine(text,img,imgUrl);
                }else{
                    ((guagua)guagua.getJavaActivity()).showShare(text,img,imgUrl,type);
                }
            }else if(funcName.equals("valtaren_show_suspension")){

                // Boolean.parseBoolean returns true only for "true", ignoring case. Any other
                // text, including "1", becomes false.
                boolean isShow = Boolean.parseBoolean(json.get(0).toString());
                ((guagua)guagua.getJavaActivity()).sdkShowCenter(isShow);
            }else if(funcName.equals("valtaren_open_forum")){

                ((guagua)guagua.getJavaActivity()).sdkOpenForum();
            }else if(funcName.equals("valtaren_get_transform")){

                ((guagua)guagua.getJavaActivity()).sdkGetTransform();
            }else if(funcName.equals("valtaren_set_transform")){

                String transferCode = json.get(0).toString();

                ((guagua)guagua.getJavaActivity()).sdkSetTransform(transferCode);
            }else if(funcName.equals("copy_transform")){

                String transferCode = json.get(0).toString();

                ((guagua)guagua.getJavaActivity()).copy(transferCode);
            }else if(funcName.equals("get_url_scheme")){

                ((guagua)guagua.getJavaActivity()).getUrlScheme();
            }else if(funcName.equals("get_screen_resolution")){

                String screen_resolution = getScreenResolution();
                ArrayList array = new ArrayList<>();
                array.add(0, screen_resolution);
                callLuaFuncNow("send_screen_resolution", array);
            }else if(funcName.equals("get_network_type")){

                int network_type = getNetworkType();
                ArrayList array = new ArrayList<>();
                array.add(0, network_type);
                Log.e("xxx", "network_type:"+network_type);
                callLuaFuncNow("send_network_type", array);
            }else if(funcName.equals("get_operator")){

                String operatorString = getSimOperatorInfo();
                ArrayList array = new ArrayList<>();
                array.add(0, operatorString);
                callLuaFuncNow("send_operator", array);
            }else if(funcName.equals("get_adid")){

                // 依次尝试：广告ID、MAC 地址、设备标识中的一段
                String adid = ((guagua)guagua.getJavaActivity()).getIdThread();
                // The MAC fallback is tried only when the activity returned an empty ID and the
                // API level is 23 or higher. A SocketException is printed and leaves adid empty,
                // so the UDID fallback below still runs.
                if (adid.equals("") && Build.VERSION.SDK_INT >= 23) {
                    try {
                        adid = macAddress();
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                }

                // macAddress gives null when there is no wlan0.
                if (adid == null || adid.equals("")) {
                    // This takes element 1 of the "-" split. When the device ID starts with a
                    // random UUID, that element is the UUID's second group, e.g. "e29b" from
                    // "550e8400-e29b-41d4-...". An IMEI with no MAC has no "-" and is taken whole.
                    String[] udid = getUDID().split("-");
                    adid = udid[udid.length > 1 ? 1 : 0];
                }
                
                ArrayList array = new ArrayList<>();
                array.add(0, adid);
                callLuaFuncNow("send_adid", array);
            }
            // 通过全局变量传出
            else if(funcName.equals("get_launch_time")){
                // Reads the static field at the time of the request and passes it on unchanged.
                String launchTime = mainActivity.m_launchTime;
               
                ArrayList array = new ArrayList<>();
                array.add(0, launchTime);
                callLuaFuncNow("send_launch_time", array);
            }
            else if(funcName.equals("checkPermission")){
                //nothing to do
            }
            else if(funcName.equals("getValtarenChannel")){


                String channel = ((guagua)guagua.getJavaActivity()).getValtarenChannel(); 
                ArrayList array = new ArrayList<>();
                array.add(0, channel);
                Log.e("ppp", "channel:"+channel);
                callLuaFuncNow("send_valtaren_channel", array);
            }
            else if(funcName.equals("get_unique_key")){


                Log.d("connect","get_unique_key:"+mainActivity.m_uniqueKey_url);
                // Unlike the other replies, the URL string goes straight to javaCallLuaFunc
                // without being wrapped in a JSON array, so Lua gets the raw text.
                javaCallLuaFunc("send_unique_key", mainActivity.m_uniqueKey_url);
            }
            else if(funcName.equals("java_socket")){//socket

                // The whole argument array goes to luaSocketAbout. Its first two entries are the
                // operation name and the socket index.
                luaSocketAbout(json);
                
            }

            else if(funcName.equals("show_banner")){
                ((guagua)guagua.getJavaActivity()).showBanner();
            }
            else if(funcName.equals("close_banner")){
                ((guagua)guagua.getJavaActivity()).closeBanner();
            }
            else if(funcName.equals("show_offer")){

                String uid = json.get(0).toString();
                ((guagua)guagua.getJavaActivity()).showOffer(uid);
            }
            else if(funcName.equals("set_commit")){

                String actionId = json.get(0).toString();
                ((guagua)guagua.getJavaActivity()).setCommit(actionId);
            }
            else if(funcName.equals("set_guid")){

                String uid = json.get(0).toString();
                ((guagua)guagua.getJavaActivity()).setGUID(uid);
            }else if(funcName.equals("get_offer_flag")){

                // Asks the SDK class directly, with no activity involved. The boolean is sent as
                // JSON true or false.
                boolean flag = Noah.getOfferFlag();
                ArrayList array = new ArrayList<>();
                array.add(0, flag);
                Log.e("ppp", "get_offer_flag:"+flag);
                callLuaFuncNow("send_offer_flag", array);
            }

        } catch (JSONException e) {
            // Printed to standard error. Lua gets no reply for the failed call.
            e.printStackTrace(System.err);
        }
        
    }
    

//*******************************************************
// Tolua
//*******************************************************
    public static void callLuaFunc(final String funcName, final ArrayList<?> args){ 
        // Posts the call to the GL thread instead of making it on the current one. The list is
        // turned into JSON only when the Runnable runs, so changes made to args after this method
        // returns can still show up in what Lua receives.
        guagua.actInstance.runOnGLThread(new Runnable() {   
            @Override   
            public void run() {
                JSONArray jsonArray = new JSONArray(args);
                javaCallLuaFunc(funcName, jsonArray.toString());
            }
        });
    }

    /**
     * Converts on the current thread. JSONArray wraps each element, so a list holding "abc" and 5
     * becomes the text ["abc",5], and that text goes straight to the native javaCallLuaFunc.
     */
    public static void callLuaFuncNow(final String funcName, final ArrayList<?> args) {
        JSONArray jsonArray = new JSONArray(args);
        javaCallLuaFunc(funcName, jsonArray.toString());
    }

//*******************************************************
// 获取订单号
//*******************************************************
    public static String getRandomOrderId(){
        return  guagua.getRandomOrderId();
    }

    public static String getPackageVersion() {
        // Returns the empty string when the package lookup fails.
        String versionName = "";
        try {
            PackageManager manager = ((guagua)guagua.getJavaActivity()).getPackageManager();
            PackageInfo info = manager.getPackageInfo(((guagua)guagua.getJavaActivity()).getPackageName(), 0);
            versionName = info.versionName;  // 版本名
            return versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionName;
    }

    public static void showFaceDialog(String uploadUrl, String userName){

        guagua.showFaceDialog(uploadUrl,userName);
    }

    /**
     * Handles one java_socket request. Entry 0 is the operation and entry 1 the socket index. The
     * reply goes to java_socket_cb with the operation name first, then values that depend on the
     * operation. socket_send and socket_close reply with just the name, socket_connect adds
     * create's result, and an unknown operation adds 0. A JSONException, such as a missing entry,
     * is printed, and no reply is sent.
     */
    public static void luaSocketAbout(JSONArray json){
        // Created lazily on first use and then shared by every index and every later request.
        if(m_socketClient == null){
            m_socketClient = new SocketClient();
        }

        try {
            ArrayList array = new ArrayList<>();
            String type =json.getString(0);
            String socketIndex = json.getString(1);
            array.add(type);

            if(type.equals("socket_connect")){//连接
                // Entries 2 and 3 are the host and port. The int that create returns is forwarded
                // to Lua unchanged.
                String host = json.getString(2);
                int port = json.getInt(3);

                int res = m_socketClient.create(socketIndex,host,port);
                array.add(res);
                Log.e("java socket","connect :"+res);

            }else if(type.equals("socket_recv")){//接收

                // Checks in order: a pending disconnect notice, then whether the index is running,
                // then the receive queue. The disconnect flag is cleared as it is reported, so Lua
                // sees the notice once, as [socket_recv, "", 0, 0]. A stopped socket and an empty
                // queue both give [socket_recv, "", 1, 0]. The index text is parsed as an int to
                // address the flag arrays, so it must be numeric.
                if(m_socketClient.notifyDisConnect[Integer.parseInt(socketIndex)]==1)
                {
                    m_socketClient.notifyDisConnect[Integer.parseInt(socketIndex)] = 0;
                    
                    array.add("");
                    array.add(0);
                    array.add(0);

                }else if (m_socketClient.isRunning[Integer.parseInt(socketIndex)] !=1) {

                    array.add("");
                    array.add(1);
                    array.add(0);
                }else{
                    byte[] data = m_socketClient.GetQueue_recv(socketIndex);

                    if (data == null) {
                        array.add("");
                        array.add(1);
                        array.add(0);
                    }else{
                        // Received bytes go to Lua as Base64 with no line breaks. num and code are
                        // both the Base64 length, not the byte count: 3 bytes encode to 4
                        // characters, so the reply ends with the text, 4, 4.
                        String res = Base64.encodeToString(data, Base64.NO_WRAP);
                        int num = res.length();
                        int code = num;
                        array.add(res);
                        array.add(num);
                        array.add(code);
                    }
                }

            }else if(type.equals("socket_send")){//发送
                try {
                    // Lua sends Base64 text in entry 2, which is decoded and queued for sending. A
                    // decode or queue failure is printed, and the reply still goes out with only
                    // the operation name.
                    byte[] bytes = Base64.decode(json.getString(2), Base64.NO_WRAP);
                    m_socketClient.SetQueue_send(socketIndex,bytes);

                } catch(Exception e) {
                    e.printStackTrace();
                }

            }else if(type.equals("socket_close")){//关闭
                // String.valueOf on a String returns the same text, so the index reaches
                // socketClose unchanged.
                m_socketClient.socketClose(String.valueOf(socketIndex));

            }else{
                array.add(0);
                Log.e("java socket error","luacosketabout error type:"+type);
            }
                
            callLuaFuncNow("java_socket_cb", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
