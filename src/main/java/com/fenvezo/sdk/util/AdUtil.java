package com.fenvezo.sdk.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.fenvezo.sdk.AdView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdUtil {

	/** 组件检查结果缓存：-1 未检查，0 不存在，1 存在 **/
	static int activityState = -1;
	static int serviceState = -1;

    public static String getFenvezoId(Context context){
        SharedPreferences sp = context.getSharedPreferences("fenvezo_poly_config", Context.MODE_PRIVATE);
        return sp.getString("adroiid", "");
	}

	public static int dp2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public static boolean hasFenveZoService(Context context) {

		if (serviceState == 0) {
			return false;
		} else if (serviceState == 1) {
			return true;
		} else {
			try {
				PackageManager packageManager = context.getPackageManager();
				PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);

				ServiceInfo[] services = packageInfo.services;
				String serviceName =  "com.fenvezo.sdk.FenveZoService";
				for (int i = 0; i < services.length; i++) {
					String name = services[i].name;
					if (name.equals(serviceName)) {
						serviceState = 1;
						return true;
					}
				}
			} catch (Exception e) {
				AdLog.debug(e);
			}
		}
		serviceState = 0;
		AdLog.debug("hasFenveZoService:" + (activityState != 0));
		return false;
	}

	public static boolean hasAppActivity(Context context) {

		if (activityState == 0) {
			return false;
		} else if (activityState == 1) {
			return true;
		} else {
			try {
				PackageManager packageManager = context.getPackageManager();
				PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

				ActivityInfo[] activities = packageInfo.activities;
				String className = getProxyActivityName();
				for (int i = 0; i < activities.length; i++) {
					String name = activities[i].name;
					if (name.equals(className)) {
						activityState = 1;
						return true;
					}
				}
			} catch (Exception e) {
				AdLog.debug(e);
			}
		}

		activityState = 0;
		AdLog.debug("hasAppActivity:" + (activityState != 0));
		return false;
	}

	private static final Proxy wapProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
			"10.0.0.172", 80));
	private static final Proxy ctWapProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
			"10.0.0.200", 80));

	public static HttpURLConnection openConnection(Context context, String reqUrl, int connectTimeout, int readTimeout) {
		try {
			URL url = new URL(reqUrl);
			HttpURLConnection conn = null;
			ConnectivityManager cManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileNetworkInfo = cManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo activeNetworkInfo = cManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
				AdLog.debug("", "WIFI is available");
				conn = (HttpURLConnection) url.openConnection();
			} else if (mobileNetworkInfo != null
					&& mobileNetworkInfo.isAvailable()) {
				String apn = mobileNetworkInfo.getExtraInfo();
				if (apn != null)
					apn = apn.toLowerCase();
				else
					apn = "";
				AdLog.debug("current APN", apn);
				if (apn.startsWith("cmwap") || apn.startsWith("uniwap")
						|| apn.startsWith("3gwap")) {
					conn = (HttpURLConnection) url.openConnection(wapProxy);
				} else if (apn.startsWith("ctwap")) {
					conn = (HttpURLConnection) url.openConnection(ctWapProxy);
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}

			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
            conn.setRequestProperty("User-Agent", getUserAgent(context));
            
			return conn;
		} catch (Throwable e) {
			throw AdUtil.<RuntimeException>sneakyThrow(e);
		}
	}
	
    public static void saveUserAgent(Context context, String newUA) {
        if (newUA == null) {
            return;
        }
        SharedPreferences sh = context.getSharedPreferences("fenvezo.sdk.ua", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sh.edit();
        e.putString("User-Agent", newUA);
        e.commit();
    }
    private static String getUserAgent(Context context){
        SharedPreferences sh = context.getSharedPreferences("fenvezo.sdk.ua", Context.MODE_PRIVATE);
        String ua = sh.getString("User-Agent", "");
        return ua;
    }

	public static void httpGet(final Context context, final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AdLog.debug("AdUtil.httpGet  reqUrl=" + url);
					HttpURLConnection conn = null;
					StringBuilder builder = new StringBuilder();

					conn = openConnection(context, url, 6000, 60000);
					conn.connect();

					// 接收服务器的返回数据
					BufferedReader ins = new BufferedReader(new InputStreamReader(conn.getInputStream()));

					String line = null;
					while ((line = ins.readLine()) != null) {
						builder.append(line);
					}
					AdLog.debug(
							"AdUtil.get",
							String.format("Header: %d/%d %d %s \t%s",
							builder.length(), conn.getContentLength(),
							conn.getResponseCode(), conn.getResponseMessage(),
							builder));
					if (ins != null) {
						ins.close();
					}
					if (conn.getContentLength() < 0) {
						builder = new StringBuilder("{error}");
					}
					conn.disconnect();
				} catch ( Exception e) {
					AdLog.error(e);
				}
			}
		}).start();
	}

	public static String httpPostJson(Context context, String reqUrl, JSONObject adReq) {
		String jsonText = "{}";
		HttpPost httpPost = new HttpPost(reqUrl);
		httpPost.addHeader("Content-Type", "application/json");
        httpPost.addHeader("User-Agent", getUserAgent(context));
		HttpResponse httpResponse;
		try {
			httpPost.setEntity(new StringEntity(adReq.toString()));
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter("http.connection.timeout", 6000);
			httpClient.getParams().setParameter("http.socket.timeout", 6000);
			httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				jsonText = EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
			AdLog.debug(e.toString());
		}
		return jsonText;
	}
	
	public static boolean hasPermission(Context context, String permission) {
		boolean res = context.getApplicationContext().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_DENIED;
		AdLog.debug("hasPermission ", (res + " | " + permission));
		return res;
	}
	
	public static ClassLoader classLoader = null;
	private static boolean initialized = false;

	/**
	 * 读取AndroidManifest.xml配置文件中meta-data节点的值
	 * 
	 * @param context
	 *            上下文
	 * @param key
	 *            需要获取值的Key
	 */
	public static String getMetaData(Context context, String key) {
		String value = "Unknown";
		try {
			PackageManager manager = context.getPackageManager();
			ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), 
					                  PackageManager.GET_META_DATA);
			if (info != null && info.metaData != null) {
                Object obj = info.metaData.get(key);
                if (obj != null) {
                    String tt = obj.toString();
                    if (tt != null) {
                        value = tt;
                    } else {
                        AdLog.debug("Could not read " + key + " meta-data from AndroidManifest.xml.");
                    }
                }
            }
		} catch (Exception e) {
			AdLog.error("Could not read " + key + " meta-data from AndroidManifest.xml.");
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * 判断网络是否连接/接入
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkConnected(Context context) {
		boolean b = false;
		try {
			ConnectivityManager conManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conManager != null) {
				NetworkInfo net = conManager.getActiveNetworkInfo();
				if (net != null && net.isConnected()) {
					b = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			AdLog.error("The android.permission.ACCESS_NETWORK_STATE needed!");
			b = false;
		}
		return b;
	}

	public static boolean isPackageInstalled(final Context context, String pkg) {
		boolean res = true;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pkg, 0);
			res = appInfo != null;
			if (res) {
				res = pkg.equals(appInfo.packageName);
			}
		} catch (Exception e) {
			AdLog.error(e);
			res = false;
		}
		return res;
	}
	
	public static boolean isApkUpdateNeeded(Context context, String apkFilePath) {
        boolean res = true;
        String pkgName = getApkPackageName(context, apkFilePath);
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pkgName, 0);

            res = appInfo == null || !pkgName.equals(appInfo.packageName);
            if (!res) {
                int versionCode = -1;
                PackageInfo packInfo = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_CONFIGURATIONS);
                versionCode = packInfo.versionCode;
                AdLog.debug("apkfile version code:  " + getApkVersionCode(context , apkFilePath) + "   installed version code: "+"  " + versionCode);
                if (versionCode != getApkVersionCode(context , apkFilePath)) {
        	        res = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            AdLog.error(e);
        }
        return res;
    }
	public static void openUrl(Context context, String url, int action, 
			JSONObject extra ) {
        if (action == 2) {
            Intent intent = new Intent();
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (action == 1) {
            Intent intent = null;
            if (isPackageInstalled(context, "com.google.android.browser")) {
                intent = context.getPackageManager().getLaunchIntentForPackage("com.google.android.browser");
            } else if (isPackageInstalled(context, "com.android.browser")) {
                intent = context.getPackageManager().getLaunchIntentForPackage("com.android.browser");
            } 
            if(!(url.startsWith("http://") || url.startsWith("https://") )){
            	url = "http://" + url;
            }
            if (intent == null) {
                intent = new Intent();
            }

            Uri uri = Uri.parse(url);
            intent.setData(uri);
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           
            context.startActivity(intent);
        }
	}
	


	private static void startApkDownload(Context context, JSONObject extra, String url, String url_old, JSONObject monitorUrls) {
		StorageHelper.isComplete(context, StorageHelper.md5(url));
		pendingApkUrl = url;
		if (!hasFenveZoService(context)) {
			ToastUtil.showToast(context, "下载失败", Toast.LENGTH_SHORT);
			AdLog.error("You must configure '" 
			        + "com.fenvezo.sdk.FenveZoService" + "' in the file AndroidManifest.xml");
			return;
		}
		Intent intent = new Intent();
		intent.setClassName(context, "com.fenvezo.sdk.FenveZoService");
		intent.putExtra("video_url", url);
		intent.putExtra("old_url", url_old);
		intent.putExtra("CMD", "CMD_NEW");
		AdLog.debug("monitors:  " + monitorUrls.toString());
		
		intent.putExtra("download_ms", monitorUrls.toString());
		
		intent.putExtra("isApk", true);
		
		context.startService(intent);
		AdLog.debug("download apk file ");
	}
	
	public static String decodeUrl(final String url) 
	{
		String decodeUrl = "";
		String ENCODE = "UTF-8";
		if (url.startsWith("http%3A%2F%2F")) {
			try {
				decodeUrl = URLDecoder.decode(url, ENCODE);
				return decodeUrl;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		return url;
	}
	
	public static JSONArray handleActionUrl(final Context context,  JSONObject actionUrlObj,  String xloc, String yloc, boolean isImpress) {
		int action = -1;
		String url = "";
		JSONArray jsurl = new JSONArray();
		JSONObject extra;
		JSONObject monitorUrls = new JSONObject();
		JSONArray dm_url;
		JSONArray im_url;
		JSONArray am_url;
		String act_url = "";
		String firstUrl = "";
		
		try {		
			 jsurl = actionUrlObj.optJSONArray("url");
			 for ( int i=0;jsurl.length()>0&& i<jsurl.length(); i ++ )
			 {
				 String urlnew = jsurl.getString(i);
				 urlnew = decodeUrl(urlnew);
				 if(i==0){
					 firstUrl = urlnew;
				 }
				 if (isNotEmpty(xloc) && isNotEmpty(yloc)) {
					 if (urlnew.contains("__ABSOLUTE_COORD__")) {
						 urlnew = urlnew.replace("__ABSOLUTE_COORD__", xloc);
					 }
					 if (urlnew.contains("__RELATIVE_COORD__")) {
						 urlnew = urlnew.replace("__RELATIVE_COORD__", yloc);
					 }
				 }
				 jsurl.put(i,urlnew);
			 }
		} catch (Exception e) {
			
			url = actionUrlObj.optString("url");
			url = decodeUrl(url);
			firstUrl = url;
			if (isNotEmpty(xloc) && isNotEmpty(yloc)) {
				if (url.contains("__ABSOLUTE_COORD__")) {
					 url = url.replace("__ABSOLUTE_COORD__", xloc);
				}
				if (url.contains("__RELATIVE_COORD__")) {
					url = url.replace("__RELATIVE_COORD__", yloc);
				}
			}
		}
		JSONObject reason = new JSONObject();
		try {
			if ( jsurl!=null&&jsurl.length()>0) {
				url = jsurl.getString(0);
			} 
			extra = new JSONObject(actionUrlObj.optString("extra", "{}"));
			AdLog.debug( "handleActionUrl extra:" + extra +" actionJson:" + actionUrlObj  );
			// 点击监控
			JSONArray cmUrls = extra.optJSONArray("cmurl");
			action = extra.optInt("act");
			dm_url = extra.optJSONArray("durl");
			im_url = extra.optJSONArray("iurl");
			am_url = extra.optJSONArray("aurl");
			act_url = url;
			monitorUrls = monitorUrls.put("download", dm_url).put("install", im_url).put("active", am_url);
			boolean inApp = extra.optBoolean("inapp", true);
			
			switch (action) {
			case 0:
				break;
			case 1:
			sendTrackingUrls(context, cmUrls, xloc, yloc);
				if (!isImpress)
				try {
					AdLog.debug("handleActionUrl LP" );
					if (inApp && hasAppActivity(context)) {
						Intent intent = new Intent();
						intent.setClassName(context, getProxyActivityName());
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if(!(url.startsWith("http://") || url.startsWith("https://") )){
							url = "http://" + url;
						}
						intent.putExtra("url", url);
						intent.putExtra("extra", extra.toString());
						context.startActivity(intent);
					} else {
						openUrl(context, url, action, extra);
					}
				} catch (Exception e) {
					 AdLog.debug("devuser", "lp failed:" + e);
					openUrl(context, url, action, extra);
				}
				break;
			case 2:
				sendTrackingUrls(context, cmUrls, xloc, yloc);
				if (!isImpress) {
					if (inApp ) {
						if(downloadMode == 1){
							if(pendingApkUrl != "" && (pendingApkUrl == "" || pendingApkUrl.equals(url)) ){
								AdLog.debug("ignore repeating download!!");
								canDownload = true;
							}else{
								canDownload = true;
							}
						}else if(downloadMode == 2){
							boolean isChanged = SdkPrefs.getBoolean(context, "DOWNLOAD_HAS_NEW");
							if(downloadList == null || isChanged){
								downloadList = SdkPrefs.getJsonArray(context, "DOWNLIST");
								SdkPrefs.saveBoolean(context, "DOWNLOAD_HAS_NEW",false);
							}
							if(downloadList.length() == 0){
								canDownload = true;
							}
							if(downloadList.length() > 0){	
								canDownload = true;
								for(int ii = 0; ii < downloadList.length(); ii ++ ){
									DownloadInfo download = new DownloadInfo(downloadList.getJSONObject(ii));
									String listedUrl = download.getUrl();
									if (listedUrl.equals(url)) {
										canDownload = false;
									}
								}
							}
						}else if(downloadMode == 3){
							canDownload = true;
						}
						AdLog.debug("handleActionUrl DL: candown ="+ canDownload );
						if (canDownload && isNetworkConnected(context)) {
							if(AdRequestBuilder.isWifiConnected(context)){	
								startApkDownload(context, extra, url, firstUrl, monitorUrls);
							}else{
								 ToastUtil.showToast(context, "请切换至WIFI模式后下载", Toast.LENGTH_SHORT);
							}
						}
					} else {
						openUrl(context, url, action, extra);
					}
				}
				break;
			default:
				AdLog.error("no action found");
				reason.put("reason", "no action found");
				break;
			}
			// 曝光时只返回替换后的链接，不执行动作
			if (isImpress) {
				if(jsurl!=null&&jsurl.length()!=0){
					return jsurl;
				}else{
					JSONArray actUrls = new JSONArray();
					actUrls.put(act_url);
					return  actUrls;
				}
			}
		} catch ( Exception e) {
			AdLog.debug("handleActionUrl exception:" + e);
			try {
				reason.put("reason", "action failed:" + actionUrlObj.optString("url"));
			} catch ( Exception e1) {
				AdLog.error(e1);
			}
		}

		return new JSONArray();
	}

	public static File getDownloadedFile(Context context, long downloadID) 
	{
		File apk = null;
		DownloadManager df = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		
		if (downloadID != -1) {
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadID);
			query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
			Cursor cur = df.query(query);

			if (cur != null) {
				if (cur.moveToFirst()) {
					String localFilename = cur
							.getString(cur
									.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					
					if (isNotEmpty(localFilename))
					{
						AdLog.debug("COLUMN_LOCAL_URI " + localFilename);
						Uri uri = Uri.parse(localFilename);
						apk = new File(uri.getPath());
					}
				}
				cur.close();
			}
		}
		
		return apk;
	}

	public static Bitmap loadResBitmap(String dir) {
		InputStream is = AdUtil.class.getResourceAsStream("/res/" + dir);
		return BitmapFactory.decodeStream(is);
	}

	public static Bitmap downloadBitmap(String picUrl, int conTimeout) {
		InputStream is = null;
		Bitmap bitmap = null;
		try {
			URL url = new URL(picUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(conTimeout);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			AdLog.error(e);
		}
		return bitmap;
	}

    public static Bitmap downloadBitmap(String picUrl) {
        int conTimeout = 6000; // 6秒
        return downloadBitmap(picUrl, conTimeout);
    }

	/**
	 * 获取 Android ID，取不到时返回空字符串
	 * 
	 * @param context
	 * @return
	 */
	public static String getAndroidId(Context context) {

		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		if (androidId == null) {
			androidId = "";
		}

		AdLog.debug("android id== " + androidId);

		return androidId;
	}

	
	/**
	 * 生成32位MD5摘要
	 * 
	 * @param string
	 * @return md5值 , 32位字符串
	 */
	public static String md5(String string) {
		byte[] hash = string.getBytes();
		String md5Str = null;
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(hash);
			byte tmp[] = md.digest(); // MD5 的计算结果是一个 128 位的长整数，用字节表示就是 16 个字节
			char str[] = new char[16 * 2]; // 每个字节用 16 进制表示的话，使用两个字符，所以表示成 16 进制需要 32 个字符
			int k = 0; // 表示转换结果中对应的字符位置
			for (int i = 0; i < 16; i++) { // 从第一个字节开始，对 MD5 的每一个字节转换成 16 进制字符的转换
				byte byte0 = tmp[i]; // 取第 i 个字节
				str[k++] = hexDigits[byte0 >>> 4 & 0xf]; // 取字节中高 4 位的数字转换
				str[k++] = hexDigits[byte0 & 0xf]; // 取字节中低 4 位的数字转换
			}
			md5Str = new String(str); // 换后的结果转换为字符串

		} catch (NoSuchAlgorithmException e) {
			AdLog.error(e);
		}

		return md5Str;
	}
	
	/**
	 * 获得ProxyActivity名称
	 * 
	 * @return
	 */
	public static String getProxyActivityName() {
		return AdView.getProxyPackName() + ".AppActivity";
	}
	
	public static void sendTrackingUrls(final Context context, final JSONArray urls, final String xloc, final String yloc) {
		if (urls == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < urls.length(); i++) {
					try {
						String url = decodeUrl(urls.get(i).toString());
						if (isNotEmpty(xloc) && isNotEmpty(yloc)) {
							if (url.contains("__ABSOLUTE_COORD__")) {
								
								 url = url.replace("__ABSOLUTE_COORD__", xloc);
							}
							if (url.contains("__RELATIVE_COORD__")) {
								url = url.replace("__RELATIVE_COORD__", yloc);
							}
						}
						httpGet(context,url);
					} catch (JSONException e) {
						AdLog.error(e);
					}
				}
			}
		}).start();
	}

	/**
	 * 判断横竖屏
	 * 
	 * @param context
	 * @return true: 竖屏 , false: 横屏
	 */
	public static boolean isPortrait(Context context) {
		int ori = context.getResources().getConfiguration().orientation;
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			return false;
		} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
			return true;
		}
		return true;
	}

	public static Bitmap loadAdIcon() {
		try {
			InputStream is = AdUtil.class.getResourceAsStream("/res/adicon.png");
			Bitmap adImage = BitmapFactory.decodeStream(is);
			is.close();
			return adImage;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static final AtomicInteger sequence = new AtomicInteger(1);
	public static int nextId() {
		for (;;) {
			int val = sequence.get();
			int nextValue = val + 1;
			if (nextValue > 0xffffff) {
				nextValue = 1;
			}
			if (sequence.compareAndSet(val, nextValue)) {
				return val;
			}
		}
	}
	
	public static boolean isNotEmpty(String str)  {  
        if ((str==null) || ("".equals(str.trim())))  {  
            return false;  
        }  else  {  
            return true;  
        }    
     }

	public static boolean installApk(final Context context, final File apkfile) {

		boolean res = false;
		try {
			AdLog.debug(" installAPK " + apkfile.toString());
			String infomation = execCommand( new String[] { "pm", "install", "-r", 
					apkfile.getPath() });
			if (infomation!= null && infomation.startsWith("Success")) {
			
				AdLog.debug(" installAPK " + apkfile.getPath() + " success.");
				res = true;
			}
		} catch (Exception e) {
		}
		if (!res) {
			AdLog.debug("is file exist??  "+   apkfile.exists() +" file path == " + apkfile.getAbsolutePath());
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (apkfile.exists()) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(Uri.fromFile(apkfile),
							"application/vnd.android.package-archive");
					context.startActivity(intent);
					AdLog.debug(" installAPK fail.");
				}
			}}, 500);
		}
	
		return res;
	}
	
	 private static String execCommand(String[] command) {
         InputStream in = null;
         InputStream es = null;
         Process process = null;
         String result = null;
         int readed = -1;
         try {
        	 ByteArrayOutputStream baos = new ByteArrayOutputStream();
             process = new ProcessBuilder(command).start();
             es = process.getErrorStream();
             while ((readed = es.read()) != -1) {
                 baos.write(readed);
             }
             baos.write('\n');
             in = process.getInputStream();
	         while ((readed = in.read()) != -1) {
		         baos.write(readed);
	         }
	        
	        byte[] data = baos.toByteArray();
	        result = new String(data);	   
         } catch (Exception e) {
        	 
         } finally {
             try {
                 if (es != null)
                     es.close();
                 if (in != null)
                     in.close();
             } catch (Exception e) {
             }
             if (process != null)
                 process.destroy();
         }
         return result;
     }

		public final static boolean pingBaidu() {
	           String strResult = null;
	           try {
	               String strPing = "ping -c 1 -w 3 " + "www.baidu.com";
	               Process p = Runtime.getRuntime().exec(strPing);
	               
	               InputStream input = p.getInputStream();
	               BufferedReader in = new BufferedReader(new InputStreamReader(input));
	               StringBuffer stringBuffer = new StringBuffer();
	               String content = "";
	               
	               while ((content = in.readLine()) != null) {
	                   stringBuffer.append(content);
	               }
	               AdLog.debug("------ping-----", "result content : " + stringBuffer.toString());
	               int status = p.waitFor();
	               
	               if (status == 0) {
	                   strResult = "success";
	                   return true;
	               } else {
	                   strResult = "failed";
	               }
	           } catch (IOException e) {
	               strResult = "IOException";
	           } catch (InterruptedException e) {
	               strResult = "InterruptedException";
	           } finally {
	               AdLog.debug("----result---", "result = " + strResult);
	           }
	           return false;
	       }
      
       public static String getApkPackageName(Context context, String filePath) {
    	   String pkgName = "";
    	   PackageManager pm = context.getPackageManager();
    	       PackageInfo info = pm.getPackageArchiveInfo(filePath,
    	       PackageManager.GET_ACTIVITIES);
    	       ApplicationInfo appInfo = null;
    	       if (info != null) {
    	    	   appInfo = info.applicationInfo;
    	           pkgName = appInfo.packageName;
    	           AdLog.debug("apk pkgname:  " + pkgName);
    	       }
    	       return pkgName;
    	   }
       
       public static int getApkVersionCode(Context context, String filePath) {
    	   int versionCode = -1;
    	   
    	   PackageManager pm = context.getPackageManager();
    	       PackageInfo info = pm.getPackageArchiveInfo(filePath,
    	       PackageManager.GET_ACTIVITIES);
    	       if (info != null) {
    	    	   versionCode = info.versionCode;
    	           AdLog.debug("versionCode:  " + versionCode);
    	       }
    	       return versionCode;
    	   }
       
       public static int getInstalledVersionCode(Context context, String pkgName) {
    	   int versionCode = -1;
    	   try {
    		   
		    	   versionCode = context.getPackageManager().getPackageInfo(pkgName, 
		    			   0).versionCode;
    	   } catch (Exception e) {
    		   AdLog.error(e);
    	   }
    	   AdLog.debug( pkgName+" versionCode== "+ versionCode);
    	   
    	   return versionCode;
       }

		/**
		 * 读取文件
		 */
		static String readFileToString(String filename) {
			File file = new File(filename);
			if (!(file.exists() && file.isFile()))
				return "";
			FileInputStream inStream = null;
			ByteArrayOutputStream outStream = null;
			byte[] buffer = new byte[1024];
			int len = -1;
			try {
				inStream = new FileInputStream(file);
				outStream = new ByteArrayOutputStream();
				while ((len = inStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
				String dtStr = outStream.toString("UTF-8");
				return dtStr;
			} catch (Exception e) {
				return "";

			} finally {
				try {
					if (inStream != null)
						inStream.close();
					if (outStream != null)
						outStream.close();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * 将txt 写入到文件中
		 */
		static void saveStringToFile(String txt, String filePath) {
			FileOutputStream fos = null;
			ByteArrayInputStream sbs = null;
			byte[] buffer = new byte[1024];
			int len = -1;
			try {
				File newFile = new File(filePath);
				if (!newFile.exists()) {// 如果文件不存在则创建文件
					newFile.createNewFile();
				} else if (!newFile.isFile()) { // 如果存在同名的文件夹则删除文件夹
					newFile.delete();
					newFile.createNewFile();
				}
				fos = new FileOutputStream(newFile);
				sbs = new ByteArrayInputStream(txt.getBytes());
				while ((len = sbs.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				fos.flush();
				AdLog.debug("save STRING success!!!");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fos != null)
						fos.close();
					if (sbs != null)
						sbs.close();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public static boolean ensureDebugDir(Context context) {
			boolean success = ensureRootDir(context);
			String ROOT_DIR = "";
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() +"/.fenvezo.sdk"
                        +"/fenvezo.debug";
			} else {
				ROOT_DIR = context.getFilesDir().getAbsolutePath() +"/.fenvezo.sdk"
                        +"/fenvezo.debug";
			}

			AdLog.debug("check fenvezo sdk debug dir: " + ROOT_DIR);
			File f = new File(ROOT_DIR);
			boolean bf1 = f.exists();
			if (bf1 && f.isFile()) { // 如果存在同名的文件
				f.delete(); // 删除文件
				f.mkdirs(); // 创建目录
			}
			if (!bf1) {
				f.mkdirs();
			}
			return success;
		}
		
		public static boolean ensureLogDir(Context context) {
			boolean success = ensureRootDir(context);
			String ROOT_DIR = "";
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() +"/.fenvezo.sdk"
                        +"/fenvezo.ad.log";
			} else {
				ROOT_DIR = context.getFilesDir().getAbsolutePath() +"/.fenvezo.sdk"
                        +"/fenvezo.ad.log";
			}

			AdLog.debug("check fenvezo sdk Log dir: " + ROOT_DIR);
			File f = new File(ROOT_DIR);
			boolean bf1 = f.exists();
			if (bf1 && f.isFile()) { // 如果存在同名的文件
				f.delete(); // 删除文件
				f.mkdirs(); // 创建目录
			}
			if (!bf1) {
				f.mkdirs();
			}
			return success;
		}

		public static boolean ensureRootDir(Context context) {
			String ROOT_DIR = "";
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() +"/.fenvezo.sdk";
			} else {
				ROOT_DIR = context.getFilesDir().getAbsolutePath() +"/.fenvezo.sdk";
			}

			AdLog.debug("check fenvezo sdk root dir: " + ROOT_DIR);
			File f = new File(ROOT_DIR);
			boolean bf1 = f.exists();
			if (bf1 && f.isFile()) { // 如果存在同名的文件
				f.delete(); // 删除文件
				f.mkdirs(); // 创建目录
			}
			if (!bf1) {
				f.mkdirs();
			}
			return true;
		}
    static int downloadMode = 1;
    static JSONArray downloadList = null;
    static String pendingApkUrl = "";
    static boolean canDownload = false;
    
    static boolean adEnabled = true ;
    
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }
}
