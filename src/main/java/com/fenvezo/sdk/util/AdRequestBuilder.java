/*
 * Assembles the JSON body of an ad request from app metadata, device identifiers, screen metrics,
 * network state with cell and nearby Wi-Fi data, a client version and a single ad slot. Slot
 * width, height, ad type and capacity are registered beforehand in the static slotParams map by
 * slot id, then looked up when a request is built. App and channel ids, a non-empty IMEI and the
 * display metrics are kept in static fields after their first successful read, so later calls
 * reuse them. Both builders catch any exception and return whatever was filled in up to that
 * point.
 */
package com.fenvezo.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** SDK 参数初始化 */
public class AdRequestBuilder {

	/**
	 * Cache for getImei. It is returned only while non-empty, so an empty value makes every call
	 * query the telephony service again.
	 */
	private static String sImei = "";
	private static String sWifiMac = "";
	/**
	 * Holds the result of the most recent parseVersion call, whichever string it parsed. Each
	 * builder parses the client version after the OS version, so after a build it holds the client
	 * one.
	 */
	private static JSONObject versionInfo;
	/**
	 * Loaded lazily from the manifest meta-data; while the lookup yields null, it is retried on
	 * every getAppId call.
	 */
	private static String sAppId;
	/**
	 * Loaded lazily from the manifest meta-data unless setChannelId has already stored a value.
	 */
	private static String sChannelId;

	public static String getAppId(Context context) {
		if (sAppId == null) {
			sAppId = AdUtil.getMetaData(context, "FENVEZO_SDK_APP_ID");
		}
		return sAppId;
	}

	public static String getChannelId(Context context) {
		if (sChannelId == null) {
			sChannelId = AdUtil.getMetaData(context, "FENVEZO_SDK_CHANNEL_ID");
		}
		return sChannelId;
	}

	/**
	 * Overrides the cached channel id; passing null makes the next getChannelId read the meta-data
	 * again.
	 */
	public static void setChannelId(Context context,String channelId){
		sChannelId = channelId;
	}

	/** 广告位参数（宽高、类型、数量） */
	public static HashMap<String, JSONObject> slotParams = new HashMap<String, JSONObject>();

	public static boolean debugMode = false;
	/** 保留广告位参数 */
	public static void putSlotSize(String slotId, int width, int height) {
		// An existing entry is changed in place, so adtype and capacity stored earlier for the
		// same slot survive; only the first call for a slot creates the object. Calling
		// putSlotSize("s1", 320, 50) after putCapacity("s1", 3) leaves {capacity:3, width:320,
		// height:50}.
		JSONObject slotSize = slotParams.get(slotId);
		if (slotSize != null) {
			try {
				slotSize.put("width", width);
				slotSize.put("height", height);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			slotSize = new JSONObject();
			try {
				slotSize.put("width", width);
				slotSize.put("height", height);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		AdRequestBuilder.slotParams.put(slotId, slotSize);
	}

	public static void putAdType(String slotId, int adType) {
		// Same merge as putSlotSize, writing only the adtype key; the builders read it with 273 as
		// the default.
		JSONObject slotAdtype = slotParams.get(slotId);
		if (slotAdtype != null) {
			try {
				slotAdtype.put("adtype", adType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			slotAdtype = new JSONObject();
			try {
				slotAdtype.put("adtype", adType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		AdRequestBuilder.slotParams.put(slotId, slotAdtype);
	}

	public static void putCapacity(String slotId, int count) {
		// Same merge as putSlotSize, writing only the capacity key; the builders read it with 1 as
		// the default.
		JSONObject slotCapacity = slotParams.get(slotId);
		if (slotCapacity != null) {
			try {
				slotCapacity.put("capacity", count);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			slotCapacity = new JSONObject();
			try {
				slotCapacity.put("capacity", count);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		AdRequestBuilder.slotParams.put(slotId, slotCapacity);
	}

	/**
	 * 解析版本号
	 */
	public static JSONObject parseVersion(String ver) {
		// Splits on dots and keeps at most four numeric parts; parts that are missing or not plain
		// integers stay 0. ver must not be null, because split runs outside any try. For example,
		// "8.1.0" gives major 8, minor 1, micro 0, build 0, and "4.4W" gives major 4, minor 0.
		JSONObject jsonVersion = new JSONObject();
		int[] verArray = { 0, 0, 0, 0 };
		String[] ary = ver.split("\\.");
		for (int i = 0; i < ary.length && i < verArray.length; i++) {
			try {
				verArray[i] = Integer.parseInt(ary[i]);
			} catch (Exception e) {
				// The logged text is always the OS release string, not the part that failed to
				// parse.
				AdLog.error("version:" + Build.VERSION.RELEASE);
			}
		}
		try {
			jsonVersion.put("major", verArray[0]);
			jsonVersion.put("minor", verArray[1]);
			jsonVersion.put("micro", verArray[2]);
			jsonVersion.put("build", verArray[3]);
		} catch (Exception e) {
			AdLog.error(e);
		}
		versionInfo = jsonVersion;
		return jsonVersion;
	}

	/*
	 * 获取小区信息
	 */
	public static JSONObject getCellularInfo(Context context) {
		// Never returns null: with no cell location, a phone type other than GSM or CDMA, or any
		// exception such as a refused permission, the object stays empty. GSM fills type 0 with
		// cell id and area code; CDMA fills type 1 with the base station id as cid and the network
		// id as lac.
		JSONObject jsonCells = new JSONObject();
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getApplicationContext().getSystemService(
							Context.TELEPHONY_SERVICE);
			CellLocation location = tm.getCellLocation();
			AdLog.debug(new Object[] { "getLocation cell:",
					location + "" });
			int phoneType = tm.getPhoneType();
			if (location != null) {
				String mcc = "", mnc = "";
				if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
					GsmCellLocation cell = (GsmCellLocation) location;
					jsonCells.put("type", 0);
					jsonCells.put("cid", cell.getCid());
					jsonCells.put("lac", cell.getLac());
				} else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
					CdmaCellLocation cell = (CdmaCellLocation) location;
					jsonCells.put("type", 1);
					jsonCells.put("cid", cell.getBaseStationId());
					jsonCells.put("lac", cell.getNetworkId());
				}
			}
		} catch (Exception e) {
			AdLog.error(e);
		}
		return jsonCells;
	}

	/** 获取IMEI（设备ID） */
	public static String getImei(Context context) {
		// Tries in order the cached value, getDeviceId, the slot-1 read from DeviceIdHelper and,
		// for a 14-character result only, per-slot reflection looking for a 15-character value.
		// Any other non-empty value is returned as found, and null or empty becomes "".
		if (AdUtil.isNotEmpty(sImei))
			return sImei;
		TelephonyManager tm = (TelephonyManager) context
				.getApplicationContext().getSystemService(
						Context.TELEPHONY_SERVICE);

		// Refused without the phone-state permission and on recent systems; then the slots are read.
		String imei = null;
		try {
			imei = tm.getDeviceId();
		} catch (SecurityException e) {
			AdLog.error(e);
		}
		// Set only when the getImei(int) loop finds a 15-character value; it decides whether the
		// getDeviceId(int) loop runs.
		boolean getimei = false;

		// 未获取到时按卡槽读取
		if (imei == null) {
			imei = DeviceIdHelper.readDeviceId(context.getApplicationContext(),
					1);
		}
		if (imei != null && !imei.equals("")) {
			// 反射之前检查一下imei长度，14位时尝试读取各卡槽的15位imei
			if (imei.length() == 14) {
				try {
					// The runtime class of the manager is resolved by name, and getMethod finds
					// the public methods it declares or inherits. Every exception is caught, so a
					// failed lookup just leaves the 14-character value in place.
					Class<?> telephonyClass = Class.forName(tm.getClass()
							.getName());
					// 获得卡槽个数
					Method getPhoneCountMethod = telephonyClass
							.getMethod("getPhoneCount");
					getPhoneCountMethod.setAccessible(true);
					int phoneCount = (Integer) getPhoneCountMethod.invoke(tm);
					// 获得所有卡槽的IMEI
					Method getImeiMethod = telephonyClass.getMethod("getImei",
							int.class);
					getImeiMethod.setAccessible(true);
					// Null or empty values and values of other lengths are skipped, and the first
					// slot with exactly 15 characters wins. If slot 0 gives "" and slot 1 gives a
					// 15-character value, slot 1's value is used.
					for (int i = 0; i < phoneCount; i++) {

						String imei2 = (String) getImeiMethod.invoke(tm, i);
						if (imei2 != null && !imei2.equals("")) {
							if (imei2.length() == 15) {
								imei = imei2;
								getimei = true;
								break;
							}
						} else {
							continue;
						}
					}

				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// getImei 未取到时改用 getDeviceId(int)
				if (!getimei) {
					// 获得卡槽个数
					Method getPhoneCountMethod;
					try {
						// The slot count again comes from the runtime class, while
						// getDeviceId(int) is looked up on TelephonyManager itself; the same
						// first-15-character rule ends the loop.
						getPhoneCountMethod = Class.forName(tm.getClass().getName())
								.getMethod("getPhoneCount");
						getPhoneCountMethod.setAccessible(true);
						int phoneCount = (Integer) getPhoneCountMethod.invoke(tm);
						// 获得所有卡槽的IMEI
						for (int i = 0; i < phoneCount; i++) {

							Method getImeiMethod = TelephonyManager.class.getMethod(
								    "getDeviceId", int.class);
							getImeiMethod.setAccessible(true);

							String imei2 = (String) getImeiMethod.invoke(tm, i);
							if (imei2 != null && !imei2.equals("")) {
								if (imei2.length() == 15) {
									imei = imei2;
									break;
								}
							} else {
								continue;
							}
						}

					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// Null and empty both become "", so callers never see null.
			imei = "";
		}

		// Cached even when empty; an empty cache is ignored by the check at the top, so the lookup
		// repeats on the next call.
		sImei = imei;

		return imei;
	}

	/** 获取WIFI MAC */
	public static String getWifiMacAddress(Context context) {
		// Returns "" when ACCESS_WIFI_STATE is not granted or when reading the connection info
		// throws. Otherwise it returns whatever the system reports, read again on every call.
		String macAddress = "";
		if (AdUtil.hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
			try {
				WifiManager wifiMgr = (WifiManager) context
						.getApplicationContext().getSystemService(
								Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
				sWifiMac = wifiInfo.getMacAddress();
				macAddress = wifiInfo.getMacAddress();
			} catch (Exception e) {

			}
		}
		return macAddress;
	}

	/** 网络 */
	public static JSONObject getNetworkInfo(Context context) throws JSONException {
		// The type key appears only for an available, connected network. Wi-Fi gets 1. A mobile
		// connection gets 3 for 1xRTT, CDMA, EDGE, GPRS and iDEN, 4 for the EHRPD, EVDO,
		// HSPA-family and UMTS types, 5 for LTE and 2 for anything else. Any other connection type
		// also gets 2. A JSONException from put goes to the caller, where the builders' catch
		// handles it.
		TelephonyManager teleManager = (TelephonyManager) context
				.getApplicationContext().getSystemService(
						Context.TELEPHONY_SERVICE);
		// If reading the network type is refused, it stays unknown, which maps to 2 for a mobile
		// connection.
		int netType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
		try {
			netType = teleManager.getNetworkType();
		} catch (SecurityException e) {
			AdLog.error(e);
		}

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		JSONObject jsonNetwork = new JSONObject();
		if (networkInfo != null && networkInfo.isAvailable()
				&& networkInfo.isConnected()) {
			int type = networkInfo.getType();
			if (type == ConnectivityManager.TYPE_WIFI) {
				jsonNetwork.put("type", 1);
			} else if (type == ConnectivityManager.TYPE_MOBILE) {
				switch (netType) {
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					jsonNetwork.put("type", 3);
					break;
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_UMTS:
					jsonNetwork.put("type", 4);
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					jsonNetwork.put("type", 5);
					break;
				default:
					jsonNetwork.put("type", 2);
				}
			} else {
				jsonNetwork.put("type", 2);
			}
		}
		String mImsi = null;
		try {
			// The imsi key is added only when the read succeeds and returns a value; a refused
			// read is logged.
			mImsi = teleManager.getSubscriberId();
		} catch (SecurityException e) {
			AdLog.error(e);
		}
		if (mImsi != null) {
			jsonNetwork.put("imsi", mImsi);
		}
		// getCellularInfo never returns null, so cellular is always present, possibly as an empty
		// object.
		if (getCellularInfo(context) != null) {
			jsonNetwork.put("cellular", getCellularInfo(context));
		}
		// Always present; it is an empty array when scan data cannot be read.
		jsonNetwork.put("wifis", getWifiScanList(context));
		return jsonNetwork;
	}

	/** WIFI是否已连接 */
	public static boolean isWifiConnected(Context context) {
		// True when any reported network whose type name is exactly "WIFI" is connected. With no
		// connectivity service or no network list, the result is false.
		boolean isConnected = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
			if (networkInfos != null) {
				for (int i = 0; i < networkInfos.length; i++) {
					if (networkInfos[i].getTypeName().equals("WIFI")
							&& networkInfos[i].isConnected()) {
						isConnected = true;
						break;
					}
				}
			}
		}
		return isConnected;
	}

	/** 屏幕参数 */
	private static DisplayMetrics displayMetrics = null;

	/**
	 * Filled once from the default display reached through the first context passed, then reused.
	 * Later size or orientation changes are not reflected, so a 1080x1920 reading taken in
	 * portrait stays 1080x1920.
	 */
	public static DisplayMetrics getDisplayMetrics(Context context) {
		if (displayMetrics == null) {
			displayMetrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) context.getApplicationContext()
					.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(displayMetrics);
		}
		return displayMetrics;
	}

	/**
	 * 获取wifi列表
	 * 按信号强度降序排列，取前5个
	 */
	public static JSONArray getWifiScanList(Context context) {
		// Sorts the scan results strongest first and keeps at most five, each as a lowercase BSSID
		// with the absolute signal level, so -45 becomes 45. Without the permission, with Wi-Fi
		// off, or on any exception, the array is empty or holds only the entries added before the
		// failure.
		JSONArray ary = new JSONArray();
		try {
			if (AdUtil.hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
				WifiManager wifi = (WifiManager) context.getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);
				if (wifi.isWifiEnabled()) {
					List<ScanResult> wifiScanResult = wifi.getScanResults();
					// 按信号强度降序排列
					Collections.sort(wifiScanResult, new Comparator<ScanResult>() {

	                    public int compareLevel(ScanResult result1,
	                                            ScanResult result2) {
	                        // Sorts descending by level: comparing -40 with -70 gives -70 - (-40)
	                        // = -30, so the -40 network sorts first.
	                        return result2.level - result1.level;
	                    }

	                    @Override
	                    public int compare(ScanResult obj1, ScanResult obj2) {

	                        return compareLevel(obj1, obj2);

	                    }
	                });
					for (int i = 0; i < wifiScanResult.size() && i < 5; i++) {
						ScanResult result = wifiScanResult.get(i);
						String mac = result.BSSID.toLowerCase();
						JSONObject obj = new JSONObject();
						obj.put("mac", mac);
						obj.put("rssi", Math.abs(result.level));
						ary.put(obj);
					}
				}
			}
		} catch (Exception e) {
			AdLog.error(e);
		}

		return ary;
	}
	
	// 为JS广告请求请求头赋值
		public static JSONObject buildJsAdRequest(Context context, int adType,
				String mediaId, String adId, int capacity) {
			// If either id is empty, both are replaced by the pair stored in SdkPrefs for this ad
			// type and capacity: index 0 as media id, index 1 as slot id. Null is returned when
			// nothing is stored or a stored id is still empty. Unlike buildAdRequest, the media id
			// sent is this mediaId rather than the app id.
			if (!AdUtil.isNotEmpty(mediaId) || !AdUtil.isNotEmpty(adId)) {
				String[] storedIds = SdkPrefs.getSlotIds(context, adType,
						capacity);
				if (storedIds == null) {
					AdLog.error("js ad id is null.......");
					return null;
				}
				mediaId = storedIds[0];
				adId = storedIds[1];
				if (!AdUtil.isNotEmpty(mediaId) || !AdUtil.isNotEmpty(adId)) {
					AdLog.error("js ad id is null.......");
					return null;
				}
			}

			JSONObject jsonRequest = new JSONObject();

			// All three reads hit the same cached metrics object, so width, height and density
			// come from one reading.
			int actWidth = AdRequestBuilder.getDisplayMetrics(context).widthPixels;
			int actHeight = AdRequestBuilder.getDisplayMetrics(context).heightPixels;

			float density = AdRequestBuilder.getDisplayMetrics(context).density;

			try {
				// media object
				JSONObject jsonMedia = new JSONObject();
				jsonMedia.put("id", mediaId);

				// The channel key is skipped when the id is exactly "Unknown". A null channel id
				// leaves the key out as well, since org.json removes a key put with null.
				if (!"Unknown".equals(AdRequestBuilder.getChannelId(context))) {
					jsonMedia.put("channel_id",
							AdRequestBuilder.getChannelId(context));
				}
				jsonMedia.put("type", 1);
				// Application object
				JSONObject jsonApp = new JSONObject();
				jsonApp.put("package_name", context.getPackageName());
				// A missing package throws here, and the outer catch then returns the request
				// still empty, since media is attached only afterwards.
				PackageInfo pi = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				jsonApp.put("version_id", pi.versionName);
				jsonApp.put("versioncode_id", pi.versionCode);
				jsonMedia.put("app", jsonApp);
				jsonRequest.put("media", jsonMedia); // Media

				// device object
				JSONObject jsonDevice = new JSONObject();

				// ids object
				JSONArray jsonIdsArray = new JSONArray();
				// 增加imei校验
				String deviceid = ImeiUtils
						.appendImeiCheckDigit(AdRequestBuilder
								.getImei(context));

				// The IMEI entry (type 1) is added only when it is non-empty after the check digit
				// step. The Wi-Fi MAC (type 2) and Android id (type 4) entries are always added,
				// even with empty ids.
				if (deviceid != null && !deviceid.equals("")) {
					JSONObject jsonDeviceId = new JSONObject();
					jsonDeviceId.put("type", 1); // Integer
					jsonDeviceId.put("id", deviceid);
					jsonIdsArray.put(jsonDeviceId);
				}
				{
					JSONObject jsonWifiMac = new JSONObject();
					jsonWifiMac.put("type", 2); // Integer
					jsonWifiMac
							.put("id", AdRequestBuilder.getWifiMacAddress(context));
					jsonIdsArray.put(jsonWifiMac);
				}
				JSONObject jsonAndroidId = new JSONObject();
				jsonAndroidId.put("type", 4); // Integer
				jsonAndroidId.put("id", AdUtil.getAndroidId(context));
				jsonIdsArray.put(jsonAndroidId);
				// os_version is parsed from the release string, so "10" becomes major 10 with the
				// other three parts 0.
				jsonDevice
						.put("type", 1)
						.put("ids", jsonIdsArray)
						.put("os_type", 1) // Integer: 1: android
						// Android 版本
						.put("os_version", AdRequestBuilder.parseVersion(Build.VERSION.RELEASE))
						// JSONObject: major: 主版本, minor: 次版本, micro: 小版本,
						// build:build
						.put("brand", Build.BRAND)
						.put("model", Build.MODEL)
						.put("screen_size",
								new JSONObject()
										.put("width", actWidth) // Integer
										.put("height", actHeight)) // Integer
						.put("screen_density", density);
				jsonRequest.put("device", jsonDevice);

				// network object
				jsonRequest.put("network", AdRequestBuilder.getNetworkInfo(context));

				// client
				JSONObject jsonClient = new JSONObject();
				// Client version "1.0" becomes major 1 with the rest 0; this call also overwrites
				// versionInfo.
				jsonClient
						.put("type", 1).put("version", AdRequestBuilder.parseVersion("1.0"));
				jsonRequest.put("client", jsonClient);
				jsonRequest.put("geo", new JSONObject());
				// adslot object
				JSONArray adslots = new JSONArray();

				JSONObject adslot = new JSONObject();
				adslot.put("id", adId);

				// Slot settings are looked up by this slot id, so they apply only if the put
				// methods were called with the same id.
				JSONObject slotSize = slotParams.get(adId);

				// The screen in dp: 1080 px at density 3.0 gives 360.
				int adWidth = (int) (actWidth / density);
				int adHeight = (int) (actHeight / density);

				int slotAdType = 273;
				JSONArray styles = new JSONArray();
				int slotCapacity = 1;

				// Stored settings win key by key, with missing keys falling back to the screen
				// size in dp. With no stored entry, adType 1 gets 800x120 and other types the full
				// screen in dp. For adType 1 with only width 640 stored, on a 1080x1920 screen at
				// density 3.0, the slot is 640x640, not 640x120.
				if (slotSize != null) {
					adWidth = slotSize.optInt("width", (int) (actWidth / density));
					adHeight = slotSize.optInt("height",
							(int) (actHeight / density));
					slotAdType = slotSize.optInt("adtype", 273);
					slotCapacity = slotSize.optInt("capacity", 1);

				} else {
					if (adType == 1) {
						adWidth = 800;
						adHeight = 120;
					} else {
						adWidth = (int) (actWidth / density);
						adHeight = (int) (actHeight / density);
					}
				}
				// Only adType 1 asks for need_render 1; styles is always sent as an empty array.
				if (adType == 1) {
					adslot.put("size",
							new JSONObject().put("width", adWidth).put("height",
									adHeight)).put("styles", styles)
							.put("capacity", slotCapacity).put("need_render", 1);
				} else {
					adslot.put("size",
							new JSONObject().put("width", adWidth).put("height",
									adHeight)).put("styles", styles)
							.put("capacity", slotCapacity).put("need_render", 0);
				}
				adslots.put(adslot);

				jsonRequest.put("adslots", adslots);
				// The debug flag comes from SdkPrefs, not from the debugMode field.
				jsonRequest.put("debug", SdkPrefs.isDebug(context));

			} catch (Exception e) {
				// Any failure is logged and the partly built request is still returned, so callers
				// cannot assume every key is present.
				AdLog.error(e);
			}
			return jsonRequest;
		}

	/**
	 * 为广告请求请求头赋值
	 * 根据广告位ID找到广告位参数，定制参数约束和赋值
	 */
	public static JSONObject buildAdRequest(Context context, int adType,
			String adId) {
		// Same layout as buildJsAdRequest, with three differences: the media id comes from the app
		// id or its fallback rather than a parameter, it never returns null, and failures are
		// logged only at debug level.
		JSONObject jsonRequest = new JSONObject();

		int actWidth = AdRequestBuilder.getDisplayMetrics(context).widthPixels;
		int actHeight = AdRequestBuilder.getDisplayMetrics(context).heightPixels;

		float density = AdRequestBuilder.getDisplayMetrics(context).density;

		try {
			// media object
			JSONObject jsonMedia = new JSONObject();
			// Uses the app id from the meta-data unless it is "Unknown". In that case
			// AdUtil.getFenvezoId is used, and if that is empty too, id is left out.
			if (!"Unknown".equals(AdRequestBuilder.getAppId(context))) {
				jsonMedia.put("id", AdRequestBuilder.getAppId(context));
			} else {
				if (null != AdUtil.getFenvezoId(context)
						&& !"".equals(AdUtil.getFenvezoId(context))) {
					jsonMedia.put("id", AdUtil.getFenvezoId(context));
				}
			}

			if (!"Unknown".equals(AdRequestBuilder.getChannelId(context))) {
				jsonMedia.put("channel_id",
						AdRequestBuilder.getChannelId(context));
			}
			jsonMedia.put("type", 1);
			// Application object
			JSONObject jsonApp = new JSONObject();
			jsonApp.put("package_name", context.getPackageName());
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			jsonApp.put("version_id", pi.versionName);
			jsonApp.put("versioncode_id", pi.versionCode);
			jsonMedia.put("app", jsonApp);
			jsonRequest.put("media", jsonMedia); // Media

			// device object
			JSONObject jsonDevice = new JSONObject();

			// ids object
			JSONArray jsonIdsArray = new JSONArray();
			String deviceid = null;
			// 增加imei校验
			deviceid = ImeiUtils.appendImeiCheckDigit(AdRequestBuilder
					.getImei(context));
			// Same id rules as in buildJsAdRequest: the IMEI is added only when non-empty, while
			// the MAC and Android id are always added.
			if (deviceid != null && !deviceid.equals("")) {
				JSONObject jsonDeviceId = new JSONObject();
				jsonDeviceId.put("type", 1); // Integer
				jsonDeviceId.put("id", deviceid);
				jsonIdsArray.put(jsonDeviceId);
			}
			{
				JSONObject jsonWifiMac = new JSONObject();
				jsonWifiMac.put("type", 2); // Integer
				jsonWifiMac.put("id", AdRequestBuilder.getWifiMacAddress(context));
				jsonIdsArray.put(jsonWifiMac);
			}
			JSONObject jsonAndroidId = new JSONObject();
			jsonAndroidId.put("type", 4); // Integer
			jsonAndroidId.put("id", AdUtil.getAndroidId(context));
			jsonIdsArray.put(jsonAndroidId);
			jsonDevice
					.put("type", 1)
					.put("ids", jsonIdsArray)
					.put("os_type", 1) // Integer: 1: android
					// Android 版本
					.put("os_version", AdRequestBuilder.parseVersion(Build.VERSION.RELEASE))
					// JSONObject: major: 主版本, minor: 次版本, micro: 小版本, build:
					// build
					.put("brand", Build.BRAND)
					.put("model", Build.MODEL)
					.put("screen_size",
							new JSONObject()
									.put("width", actWidth) // Integer
									.put("height", actHeight)) // Integer
					.put("screen_density", density);
			jsonRequest.put("device", jsonDevice);

			// network object
			jsonRequest.put("network", AdRequestBuilder.getNetworkInfo(context));

			// client
			JSONObject jsonClient = new JSONObject();
			jsonClient
					.put("type", 1).put("version", AdRequestBuilder.parseVersion("1.0"));
			jsonRequest.put("client", jsonClient);

			jsonRequest.put("geo", new JSONObject());

			// adslot object
			JSONArray adslots = new JSONArray();

			JSONObject adslot = new JSONObject();
			adslot.put("id", adId);

			JSONObject slotSize = slotParams.get(adId);
			// Logs the whole slot map on every build.
			AdLog.debug(slotParams+"");
			int adWidth = (int) (actWidth / density);
			int adHeight = (int) (actHeight / density);

			int slotAdType = 273;
			JSONArray styles = new JSONArray();
			int slotCapacity = 1;
			// Same size choice as in buildJsAdRequest: stored values key by key, else 800x120 for
			// adType 1, else the full screen in dp.
			if (slotSize != null) {
				adWidth = slotSize.optInt("width", (int) (actWidth / density));
				adHeight = slotSize.optInt("height", (int) (actHeight / density));
				slotAdType = slotSize.optInt("adtype", 273);
				slotCapacity = slotSize.optInt("capacity", 1);
			} else {
				if (adType == 1) {
					adWidth = 800;
					adHeight = 120;
				} else {
					adWidth = (int) (actWidth / density);
					adHeight = (int) (actHeight / density);
				}
			}
			if(adType==1){
				adslot.put("size",
						new JSONObject().put("width", adWidth).put("height",
								adHeight)).put("styles", styles)
						.put("capacity", slotCapacity).put("need_render", 1);
			}else{
				adslot.put("size",
						new JSONObject().put("width", adWidth).put("height",
								adHeight)).put("styles", styles)
						.put("capacity", slotCapacity).put("need_render", 0);
			}

			adslots.put(adslot);

			jsonRequest.put("adslots", adslots);
			jsonRequest.put("debug", SdkPrefs.isDebug(context));

		} catch (Exception e) {
			// Only a debug log records the failure, and the partly filled request is returned
			// below.
			AdLog.debug(new Object[] { "core", "params" + e.toString() });
		}
		return jsonRequest;
	}

	/**
	 * Converts dp to pixels, rounding half up for positive input, using the context's current
	 * resources rather than the cached metrics; 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
	 */
	public static int dipToPx(Context context, float dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

}
