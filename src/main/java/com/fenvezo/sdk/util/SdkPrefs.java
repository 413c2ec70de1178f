/*
 * Persists SDK settings: a debug flag kept both in a file and in AdRequestBuilder.debugMode, slot
 * ids from a separate preferences file, a JSON list of downloaded APK records keyed by md5url,
 * plain booleans, and a timestamp that makes a cache check due at most once per seven days. Apart
 * from getSlotIds, every method here uses the preferences file named by prefsName. The three APK
 * getters share one pattern: parse the stored array, return the named field of the first record
 * whose md5url matches, and return an empty string when nothing matches or anything fails.
 */
package com.fenvezo.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkPrefs {
	static String prefsName = "default";

	/**
	 * Writes "true" or "false" to a fenvezo_debug file in a per-package debug directory, first
	 * replacing a plain file at the directory path with a directory; failures are swallowed, but
	 * debugMode is set after the try, so memory always matches b.
	 */
	public static void setDebug(Context context, boolean b) {
		try {
			AdUtil.ensureDebugDir(context);
			String DEBUG_DIR = "";
			if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            	DEBUG_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.fenvezo.sdk" + "/fenvezo.debug"  + File.separator	+ context.getPackageName();
			}else{
		        DEBUG_DIR = context.getFilesDir().getAbsolutePath() + "/.fenvezo.sdk" + "/fenvezo.debug"  + File.separator	+ context.getPackageName();
			}
			File debugDir = new File(DEBUG_DIR);
			if (!debugDir.exists()) {
				debugDir.mkdirs();
			}else {
				if(debugDir.exists() && debugDir.isFile()){
					debugDir.delete();
					debugDir.mkdirs();
				}
			}
			String LOG_FILE = DEBUG_DIR + File.separator + "fenvezo_debug";
			String debug = String.valueOf(b);
			AdUtil.saveStringToFile(debug, LOG_FILE);

		} catch (Exception e) {
		}
		AdRequestBuilder.debugMode = b;
	}

	/**
	 * The file takes precedence over memory: when the directory exists and the file has text, its
	 * value is parsed, and anything but "true" (any case) reads as false; a missing directory,
	 * empty file or exception falls back to debugMode.
	 */
	public static boolean isDebug(Context context) {
		try {
			String DEBUG_DIR = "";
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            	DEBUG_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.fenvezo.sdk" + "/fenvezo.debug"  + File.separator	+ context.getPackageName();
			}else{
		        DEBUG_DIR = context.getFilesDir().getAbsolutePath() + "/.fenvezo.sdk" + "/fenvezo.debug"  + File.separator	+ context.getPackageName();
			}
			File debugDir = new File(DEBUG_DIR);
			if (!debugDir.exists() || !debugDir.isDirectory())
				return AdRequestBuilder.debugMode;
			String LOG_FILE = DEBUG_DIR + File.separator + "fenvezo_debug";
			String debug = AdUtil.readFileToString(LOG_FILE);
			if (!AdUtil.isNotEmpty(debug)) {
				return AdRequestBuilder.debugMode;
			}
			boolean b = Boolean.parseBoolean(debug);
			return b;
		} catch (Exception e) {
			AdLog.error(e);
			return AdRequestBuilder.debugMode;
		}
	}

	/**
	 * Returns {appid, slot id}, where the slot id is found by picking a JSON string by adtype 1 to
	 * 4, parsing it as an object and reading the key equal to random as text, e.g. random 2 reads
	 * key "2". Only an empty stored slot JSON yields null; an adtype outside 1 to 4 leaves slotid
	 * empty, the parse throws, and the array comes back with slotIds[1] still null.
	 */
	public static String[] getSlotIds(Context context, int adtype, int random) {
		String[] slotIds = null;
		try{
			slotIds = new String[2];
			SharedPreferences sp = context.getSharedPreferences("fenvezo_poly_config", Context.MODE_PRIVATE);
			String appid = sp.getString("fenvezo_jsappid", "");
			slotIds[0] = appid;
			String slotids = sp.getString("fenvezo_jsslotid", "");
			if(!AdUtil.isNotEmpty(slotids)){
				return null;
			}
			JSONObject jsonObject = new JSONObject(slotids);
			String slotid = "";
			switch(adtype){
				case 1:
					slotid = jsonObject.optString("fenvezo_jsslotid_banner");
					break;
				case 2:
					slotid = jsonObject.optString("fenvezo_jsslotid_splash");
					break;
				case 3:
					slotid = jsonObject.optString("fenvezo_jsslotid_interstial");
					break;
				case 4:
					slotid = jsonObject.optString("fenvezo_jsslotid_native");
					break;
			}

			JSONObject ads = new JSONObject(slotid);
			String sid = ads.optString(String.valueOf(random));
			slotIds[1] = sid;
		}catch(Exception e){
			AdLog.error(e);
		}
		return slotIds;
	}

	/**
	 * A stored value that is not a JSON array is printed, and an empty array is returned.
	 */
	public static JSONArray getJsonArray(Context context, String key) {
		SharedPreferences shared = context.getSharedPreferences(
				prefsName, Context.MODE_PRIVATE);
		JSONArray array = new JSONArray();
		String stored = shared.getString(key, "");
		if (stored != "") {
			try {
				array = new JSONArray(stored);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return array;
	}

	/**
	 * Rebuilds the list without any record whose md5url equals the new one and appends the new
	 * record last, so a re-save replaces the old entry and moves it to the end.
	 */
	public static void saveApkInfo(Context context, String md5url, String apkpath, String pkg_name, String version_code) {
		try {
			SharedPreferences shared = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			Editor edit = shared.edit();
			JSONArray as = new JSONArray();
			if(AdUtil.isNotEmpty(shared.getString("apk_path",""))){
				as = new JSONArray(shared.getString("apk_path",""));
			}

			if(as.length() == 0){
				as = new JSONArray();
			}

			JSONArray now = new JSONArray();

			for(int i=0;as.length()>0&&i<as.length();i++){
				// An element that is not an object, or that lacks md5url, throws, and the whole
				// save is dropped without writing.
				String temp = ((JSONObject)as.get(i)).getString("md5url");
				if(!temp.equals(md5url)){
					now.put(((JSONObject)as.get(i)));
					}
			}

			JSONObject json = new JSONObject();
			json.put("md5url",md5url);
			json.put("apkpath", apkpath);
			json.put("pkg_name", pkg_name);
			json.put("version_code", version_code);
			now.put(json);


			edit.putString("apk_path", now.toString());
			edit.commit();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * An empty store is turned into an exception that the catch logs, so the result is ""; a null
	 * md5url or a matching record without apkpath ends in "" the same way.
	 */
	public static String getApkPath(Context context, String md5url){

		try {
			String path = "";
			SharedPreferences shared = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			String apkpath_array = shared.getString("apk_path", "");
			if (!AdUtil.isNotEmpty(apkpath_array)) {
				throw new RuntimeException("apk file paths is null");
			}
			JSONArray array = new JSONArray(apkpath_array);
			if (array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject apkinfo = (JSONObject) array.get(i);
					if (md5url.equals(apkinfo.getString("md5url"))) {
						path = apkinfo.getString("apkpath");
						return path;
					}
				}
			}
			return path;
		}catch(Exception e){
			AdLog.error(e);
			return "";
		}
	}

	public static String getApkVersionCode(Context context, String md5url){
		try {
			String code = "";
			SharedPreferences shared = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			String apkpath_array = shared.getString("apk_path", "");
			if (!AdUtil.isNotEmpty(apkpath_array)) {
				throw new RuntimeException("apk file paths is null");
			}
			JSONArray array = new JSONArray(apkpath_array);
			if (array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject apkinfo = (JSONObject) array.get(i);
					if (md5url.equals(apkinfo.getString("md5url"))) {
						code = apkinfo.getString("version_code");
						return code;
					}
				}
			}
			return code;
		}catch(Exception e){
			AdLog.error(e);
			return "";
		}
	}

	public static String getApkPackageName(Context context, String md5url){

		try {
			String packagename = "";
			SharedPreferences shared = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			String apkpath_array = shared.getString("apk_path", "");
			if (!AdUtil.isNotEmpty(apkpath_array)) {
				throw new RuntimeException("apk file paths is null");
			}
			JSONArray array = new JSONArray(apkpath_array);
			if (array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject apkinfo = (JSONObject) array.get(i);
					if (md5url.equals(apkinfo.getString("md5url"))) {
						packagename = apkinfo.getString("pkg_name");
						return packagename;
					}
				}
			}
			return packagename;
		}catch(Exception e){
			AdLog.error(e);
			return "";
		}
	}

	public static void saveBoolean(Context context,
			String key,boolean value){
		SharedPreferences shared = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		Editor edit = shared.edit();
		edit.putBoolean(key,value);
		edit.commit();
	}

	/**
	 * A missing key reads as false.
	 */
	public static boolean getBoolean(Context context, String key){
		SharedPreferences shared = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		return  shared.getBoolean(key,false);
	}

	public static void updateFileCheckTime(Context context) {
		SharedPreferences shared = context.getSharedPreferences(
				prefsName, Context.MODE_PRIVATE);
		Editor edit = shared.edit();
		long value = System.currentTimeMillis();
		edit.putLong("fenvezoSdk_file_check", value);
		edit.commit();
	}

	/**
	 * Due when no check was ever recorded (0), or when more than 7 * 24 * 60 * 60 * 1000 =
	 * 604,800,000 ms (fits in an int) have passed since updateFileCheckTime; a clock set backwards
	 * gives a negative gap and is not due.
	 */
	public static boolean isFileCheckDue(Context context) {
		SharedPreferences shared = context.getSharedPreferences(
				prefsName, Context.MODE_PRIVATE);
		boolean isDue = false;
		long lastPingTimeStamp = shared.getLong("fenvezoSdk_file_check", 0);
		long currentTimeStamp = System.currentTimeMillis();
		if (lastPingTimeStamp == 0
				|| ((currentTimeStamp - lastPingTimeStamp) > 7 * 24 * 60 * 60 * 1000)) {
			isDue = true;
		}

		return isDue;
	}

}
