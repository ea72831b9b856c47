/*
 * Checks a server for a newer APK or newer data bin archives and downloads them before handing
 * control back to the main activity. checkUpdate asks isUpdate, which reads local config assets,
 * builds a query from device id, APK size, model and channel, and parses the reply into mHashMap
 * and mDownloadMap. If the server version is higher, the user must download and install the APK;
 * otherwise tryDownloadBins walks data1.bin to dataN.bin and fetches the first missing or stale
 * one. DownloadFileThread does the transfer and reports through mHandler, whose afterDownload
 * either resumes the bin check or opens the installer. The strBin* fields describe the single bin
 * in flight, and an empty strBinFilename means the APK is being downloaded.
 */
package net.calleto.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.calleto.handgame.myacts.mainActivity;

import org.cocos2dx.lib.Cocos2dxHelper;

public class UpdateManager {

	/**
	 * Message codes the download thread posts to mHandler: DOWNLOAD refreshes the progress bar,
	 * DOWNLOAD_FINISH runs afterDownload.
	 */
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	/**
	 * Top-level values of the server reply (read keys: message, version, url); null until isUpdate
	 * has parsed a non-empty reply.
	 */
	HashMap<String, String> mHashMap;
	HashMap<String, HashMap<String ,String> > mDownloadMap = new HashMap<String, HashMap<String ,String> >();	// 各个bin文件的下载信息（ver、url、size）
	/**
	 * Static, so it outlives single instances: every bin downloaded in this process, each followed
	 * by a comma, e.g. "data1.bin,data3.bin,".
	 */
	private static String strDownloadedBinFileNames = "";
	private String mSavePath;
	/**
	 * Percentage written by the download thread and read on the handler's thread.
	 */
	private int progress;
	/**
	 * Set by the cancel button; the download loop checks it only after writing each chunk.
	 */
	private boolean cancelUpdate = false;
	private Context mContext;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;
	private String strBinFilename = "";		// 当前下载的.bin文件名
	private String strBinUrl = "";			// 下载.bin的url
	private String strBinSavePath = "";		// 保存.bin的路径
	private String strCurrTotal = "";		// 当前进度，如 1/3
	private String strSDPath;				// SD卡内文件夹目录
	
	public static String getDownloadedBinFiles(){
		return strDownloadedBinFileNames;
	}
	
	/**
	 * Reads an asset as text in 512-char chunks; on any failure, including a missing asset, it
	 * returns what was read so far, usually "".
	 */
	private String ReadLocalFile(String strLocalFilePath){
		char[] inputBuffer = new char[512];
		String strReturn = "";
		try{
			InputStreamReader isr = new InputStreamReader(mContext.getResources().getAssets().open(strLocalFilePath));            
			int iReadLength;
			while ((iReadLength = isr.read(inputBuffer)) > 0) {
				char[] acReal = new char[iReadLength];
				System.arraycopy(inputBuffer, 0, acReal, 0, iReadLength);
				strReturn += new String(acReal);
			}
			isr.close();
		}catch(Exception err){
		}
		return strReturn;
	}
	
	/**
	 * Gives 0 for a missing path or a directory, so an unresolved APK path is reported as size
	 * "0".
	 */
	private long GetFileSize( String sPath ){  
        File f = new File(sPath);  
        if (f.exists() && f.isFile()){
        	return f.length();  
        }  
        return 0;  
	}
	
	/**
	 * Returns the id stored in shared preferences if present; otherwise builds it from the
	 * telephony device id and Wi-Fi MAC joined by "-" (e.g. "abc" and "m" give "abc-m"), uses a
	 * random UUID when the device id is unavailable, and stores the result so later calls return
	 * the same value.
	 */
	public String getUDID(){
		String gank_device_id = null;
		if(gank_device_id == null){
			synchronized(UpdateManager.class){
				if(gank_device_id == null){
					String PREFS_FILE = "gank_device_id.xml";
					String PREFS_DEVICE_ID = "gank_device_id";
					final SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
					String id = prefs.getString(PREFS_DEVICE_ID, null);
					if(id != null){
						gank_device_id = id;
					}else{
						// 设备号
						String device_id = null;
						try{
							TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
							device_id = tm.getDeviceId();
						}catch(Exception e){
						}

						// mac地址
						String mac = null;
						try{
							WifiManager wifi =(WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
							WifiInfo info = wifi.getConnectionInfo();
							mac = info.getMacAddress();
						}catch(Exception e){
						}

						gank_device_id = "";
						if(device_id == null) device_id = UUID.randomUUID().toString();					//非空;
						if(device_id != null) gank_device_id += device_id;
						if(mac != null) gank_device_id += "-"+mac;
						if(gank_device_id.equals("")) gank_device_id = UUID.randomUUID().toString();			//非空;

						// commit writes synchronously, so the id is persisted before it is
						// returned.
						prefs.edit().putString(PREFS_DEVICE_ID, gank_device_id).commit();
					}
				}
			}
		}
		
		return gank_device_id;
	}

	 // 尝试下载各个二进制包
	private void tryDownloadBins(){
		// Requires the map keys to be exactly data1.bin through dataN.bin, since entries are
		// looked up by that generated name.
		int nSize = mDownloadMap.size();
		// Removes only the bin just past the list, e.g. with 3 entries data4.bin is deleted.
		File bin = new File(strSDPath + "data" + (nSize+1) + ".bin" );	// 删除列表之外的下一个bin
		bin.delete();
		// Stops at the first bin failing a check; afterDownload calls this method again, so bins
		// are fetched one per pass until all match.
		for (int i=1;i<=nSize;++i){
			String currTotal = i+"/"+nSize;
			String filename = "data" + i + ".bin" ;
			HashMap<String ,String> map = mDownloadMap.get(filename);
			String ver = map.get("ver");
			String url = map.get("url");
			String size = map.get("size");
			File file=new File(strSDPath+filename);
			if (!file.exists()){
				downloadNextFile(filename, url , strSDPath+filename , currTotal );	// 下载下一个bin
				return;
			}
			// The server size is compared as a decimal string against the file length in bytes.
			if ( !size.equals(""+file.length())){
				downloadNextFile(filename, url , strSDPath+filename , currTotal);	// 下载下一个bin
				return;
			}
			String fileVer = "";
        	// The version is the first line of ver.txt inside the archive; if it can't be read,
        	// fileVer stays empty and mismatches any non-empty server version, forcing a
        	// re-download.
        	try (ZipFile zfile = new ZipFile(new File(strSDPath+filename))) {  
        		ZipEntry entry= zfile.getEntry("ver.txt");  
        		BufferedReader br = new BufferedReader(new InputStreamReader(zfile.getInputStream(entry)));  
        		fileVer = br.readLine();
            }catch (Exception e) {  
                e.printStackTrace();  
            }  
            if (!fileVer.equals(ver)){
            	downloadNextFile( filename , url , strSDPath+filename , currTotal );	// 下载下一个bin
            	return;
            }
		}
		
		// all bins already has down
		backToMainActivity();				// 返回到Java中
	}
	
	 // 返回到Java原生语言中
	private void backToMainActivity(){
		// Shows the no-update toast, then either a non-cancelable dialog with the server's message
		// whose OK starts initSDK, or initSDK directly when the message is empty or no reply was
		// parsed.
		int noUpdateId = mainActivity.getR("soft_update_no", "string");
		Toast.makeText(mContext, noUpdateId, Toast.LENGTH_LONG).show();
		// 检查服务器拉回来的信息
		if ( mHashMap != null ) {
			String msg = mHashMap.get("message");
		    
		    if (!msg.equals("")) {
		        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		        builder.setMessage(msg);	
		        int titleId = mainActivity.getR("soft_tips_str", "string");
		        builder.setTitle(titleId);
		        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		                mainActivity.ctx.initSDK();
		            }
		        });
		       	Dialog noticeDialog = builder.create();
		       	noticeDialog.setCancelable(false);												// 设置无法通过返回键取消对话框
		        noticeDialog.show();
		    }else{
		    	mainActivity.ctx.initSDK();
			}
		}else{
			mainActivity.ctx.initSDK();
		}
	}
	
	
	public void checkUpdate() {
				try{
					if (isUpdate()) {
						// The step is reported to the server before the user is prompted.
						mainActivity.connectUrl("step=DownloadApkFile&uniqueKey="+mainActivity.m_uniqueKey+"&ts="+System.currentTimeMillis());
						showNoticeDialog();
					} else {
						tryDownloadBins();
					}
				}catch(Exception e){
					// the check failed: carry on into the game as when there is no update
					backToMainActivity();
				}
	}

	/**
	 * True only when the server's version exceeds the local one; an empty reply or a null parse
	 * result gives false, and any exception while building the query or parsing is rethrown so
	 * checkUpdate falls back to backToMainActivity.
	 */
	public boolean isUpdate() throws Exception{
		int versionCode = getVersionCode(mContext);
		try{
			// Base URL of the update service, taken from an asset.
			String strUrl = ReadLocalFile("setting_apk.cfg");
			Log.e("URL!!!! ", strUrl);
			String apkPath="";
			try 
			{
				PackageManager PM = mContext.getPackageManager();
				ApplicationInfo AI = PM.getApplicationInfo(mContext.getPackageName(),PackageManager.GET_SHARED_LIBRARY_FILES | PackageManager.GET_META_DATA);
				apkPath = AI.sourceDir;
			} 
			catch (PackageManager.NameNotFoundException e) 
			{

			}
            String apkSize = String.valueOf(GetFileSize(apkPath));
            
            String strDevice = getUDID();
            strDevice = URLEncoder.encode(strDevice, "UTF-8");
            
            String strModel = GameHelper.getPhoneModel();
            strModel =  URLEncoder.encode(strModel, "UTF-8");

            String strAdChannel = ReadLocalFile("kuniu/adChannel.png");
            if (strAdChannel.equals("")){
                Log.e("ERR","adChannel.png not exists!");
            }

            // Takes the text after the marker up to the next quote; 11 and 19 are the marker
            // lengths, e.g. {"channel":"abc"} yields "abc".
            int index1 = strAdChannel.indexOf("\"channel\":\"");
            int index2 = strAdChannel.indexOf("\"" , index1+11);
            String strChannel = strAdChannel.substring( index1+11 , index2);

            index1 = strAdChannel.indexOf("\"version_channel\":\"");
            index2 = strAdChannel.indexOf("\"" , index1+19);
            
            String strVersionChannel = strAdChannel.substring( index1+19 , index2);
            // d is the device id, z the installed APK size, m the model, c the channel and vc the
            // version channel; only the device id and model are URL-encoded.
            String finalUrl = String.format("%s?d=%s&z=%s&m=%s&c=%s&vc=%s",strUrl,strDevice,apkSize,strModel,strChannel,strVersionChannel);
			// 连接web
			String content = GameHelper.getUrlContent( finalUrl );
			if (content.equals("")){
				return false;
			}
			ParseXmlService service = new ParseXmlService();
			mHashMap = service.parseXml(content , mDownloadMap );
			if (null != mHashMap) {
				// A non-numeric version throws and ends in the rethrow below.
				int serviceCode = Integer.valueOf(mHashMap.get("version"));
				if (serviceCode > versionCode) {
					return true;
				}
			}
		}catch(Exception ee){
			ee.printStackTrace();
			throw new Exception("aaa");
		}
		return false;
	}

	// 获取本地配置中的apk版本号
	private int getVersionCode(Context context) {
		int versionCode = 0;
		
		
		try{
			String strConfigContent = ReadLocalFile("setting_version.cfg");
			strConfigContent = strConfigContent.replace("\r\n","\n");	// 一些硬盘上保存的文件，如win下的记事本，文件中的回车为 \r\n
			String[] aLineString = strConfigContent.split("\n");
			versionCode = Integer.parseInt(aLineString[0].split("=")[1]);
		}catch (Exception e) {
		}

		return versionCode;
	}

	// 显示更新通知对话框
	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		int titleId = mainActivity.getR("soft_update_title", "string");
		builder.setTitle( titleId  );
		int infoId = mainActivity.getR("soft_update_info", "string");
		builder.setMessage( infoId );
		int buttonId = mainActivity.getR("soft_update_updatebtn", "string");
		builder.setPositiveButton(buttonId, new DialogInterface.OnClickListener() {		// 更新
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mainActivity.connectUrl("step=ClickUpdateApkStart&uniqueKey="+mainActivity.m_uniqueKey+"&ts="+System.currentTimeMillis());
				dialog.dismiss();
				// 显示下载对话框
				showDownloadDialog();
			}
		});
		buttonId = mainActivity.getR("soft_update_later", "string");
		builder.setNegativeButton(buttonId, new DialogInterface.OnClickListener() {		// stop
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mainActivity.connectUrl("step=CancelDownloadApk&uniqueKey="+mainActivity.m_uniqueKey+"&ts="+System.currentTimeMillis());
				dialog.dismiss();
				Cocos2dxHelper.terminateProcess();
			}
		});
		Dialog noticeDialog = builder.create();
		noticeDialog.setCancelable(false);												// 设置无法通过返回键取消对话框
		noticeDialog.show();
	}

	/**
	 * 
	 显示下载对话框并开始下载
	 */
	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("正在更新 "+strCurrTotal);
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		int layoutId = mainActivity.getR("softupdate_progress", "layout");
		View v = inflater.inflate(layoutId, null);
		int progressId = mainActivity.getR("update_progress", "id");
		// mProgress is replaced for each dialog so the handler always updates the one on screen.
		mProgress = (ProgressBar) v.findViewById(progressId);
		builder.setView(v);
		// 取消更新
		int cancel = mainActivity.getR("soft_update_cancel", "string");
		builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mainActivity.connectUrl("step=DiscontinueDownloadApk&uniqueKey="+mainActivity.m_uniqueKey+"&ts="+System.currentTimeMillis());
				dialog.dismiss();
				// 设置取消状态
				cancelUpdate = true;
				Cocos2dxHelper.terminateProcess();
			}
		});
		mDownloadDialog = builder.create();
		mDownloadDialog.setCancelable(false);						// 设置无法通过返回键取消对话框
		mDownloadDialog.show();
		// 下载文件
		downloadFile();
	}
	
	// 开始下载下一个bin文件
	private void downloadNextFile( String filename , String url , String savePath , String currTotal ){
		if (!strBinFilename.equals("")){
			System.out.println(strBinFilename + " not download complete!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!11");
		}
		strBinFilename = filename;
		strBinUrl = url;
		strBinSavePath = savePath;
		strCurrTotal = currTotal;
		showDownloadDialog();
	}
	
	private void downloadFile() {
		mainActivity.connectUrl("step=UpdateApkStart&uniqueKey="+mainActivity.m_uniqueKey+"&ts="+System.currentTimeMillis());
		new DownloadFileThread().start();
	}
	
	/**
	 * Created without a Looper argument, so handleMessage runs on the thread that constructed this
	 * UpdateManager, which is what lets it touch the dialogs.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				// 设置进度条
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				afterDownload();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Clearing strBinFilename before tryDownloadBins lets the next bin start cleanly; with no bin
	 * in flight, it opens the installer on update.apk via a file URI, or returns silently if the
	 * file is missing.
	 */
	private void afterDownload(){
		if (!strBinFilename.equals("")){
			strDownloadedBinFileNames = strDownloadedBinFileNames + strBinFilename ;
			strDownloadedBinFileNames = strDownloadedBinFileNames + ",";
			strBinFilename = "";
			strBinUrl = "";
			strBinSavePath = "";

			// 继续检查下一个bin
			tryDownloadBins();
		}else{
			// 取下载文件名
			File apkfile = new File(mSavePath);
			if (!apkfile.exists()) {
				return;
			}
			// 通知服务器开始安装
			mainActivity.connectUrl("step=InstallApkStart&uniqueKey="+mainActivity.m_uniqueKey+"&ts="+System.currentTimeMillis());
			// 通过Intent安装APK文件
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
			mContext.startActivity(i);
		}
	}
	
	
	/**
	 * 
	 下载文件线程
	 */
	private class DownloadFileThread extends Thread {
		@Override
		public void run() {
			try {
				// 判断SD卡是否存在，并且是否具有读写权限
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					// 创建文件流保存的文件名

					mSavePath = strSDPath + "update.apk";
					String strUrl = mHashMap.get("url");
					String strSavePath = mSavePath;
					if (!strBinFilename.equals("")){
						strUrl = strBinUrl;
						strSavePath = strBinSavePath;
					}
					URL url = new URL(strUrl);
					// 创建连接
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					// 获取文件大小
					int length = conn.getContentLength();
					// 创建输入流
					InputStream is = conn.getInputStream();
					File apkFile = new File(strSavePath);
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					// 缓存
					byte buf[] = new byte[1024];
					// 写入到文件中
					do {
						int numread = is.read(buf);
						count += numread;
						// 计算进度条位置
						progress = (int) (((float) count / length) * 100);
						// 更新进度
						mHandler.sendEmptyMessage(DOWNLOAD);

						// The finish message is sent only here, so a cancelled download never
						// reaches afterDownload.
						if (numread <= 0) {
							// 下载完成
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
							break;
						}

						// 写入文件
						fos.write(buf, 0, numread);
					} while (!cancelUpdate);// 点击取消就停止下载.
					fos.close();
					is.close();
					mainActivity.connectUrl("step=UpdateApkFinish&uniqueKey="+mainActivity.m_uniqueKey+"&ts="+System.currentTimeMillis());
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 取消下载对话框显示
			mDownloadDialog.dismiss();
		}
	};

	/**
	 * Saves under "/sdcard" followed by the internal files path, e.g. "/data/data/pkg/files"
	 * becomes "/sdcard/data/data/pkg/files/", creating the folder if absent.
	 */
	public UpdateManager(Context context) {
		this.mContext = context;
		strSDPath = "/sdcard"+ context.getFilesDir().getAbsolutePath() + "/";
		File folder = new File(strSDPath);
		if (!folder.exists()){
			folder.mkdirs();
		}
	}
}
