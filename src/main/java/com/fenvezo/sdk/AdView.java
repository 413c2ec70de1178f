/*
 * Implements the public ad container. Each AdView is built for one ad type and slot ID, creates
 * the matching controller (banner, splash, interstitial, or a video player on the code-6 path) and
 * forwards lifecycle, visibility and touch events to it. Static methods configure shared state
 * before or alongside views: preLoad captures the app context and fetches the WebView user agent
 * on the main looper, while the slot, debug and JS-slot setters store settings through
 * AdRequestBuilder, SdkPrefs or SharedPreferences. The static main-thread handler is shared by
 * every view, drives banner rotation, and also polls the request-log writer that writeJsLog starts
 * until its queues drain.
 */
package com.fenvezo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.fenvezo.sdk.core.AdInterstitialView;
import com.fenvezo.sdk.core.BannerAdController;
import com.fenvezo.sdk.core.SplashAdView;
import com.fenvezo.sdk.core.VideoAdPlayer;
import com.fenvezo.sdk.util.AdLog;
import com.fenvezo.sdk.util.AdRequestBuilder;
import com.fenvezo.sdk.util.AdUtil;
import com.fenvezo.sdk.util.LogQueue;
import com.fenvezo.sdk.util.RequestLogWriter;
import com.fenvezo.sdk.util.SdkPrefs;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class AdView extends RelativeLayout {
	/**
	 * Gates writeJsLog: JS request and response pairs are queued only while this is true.
	 */
	public static boolean logSwitch = false;
	/**
	 * Formats the time field of each queued JS log entry.
	 */
	static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private BannerAdController bannerController;
	private AdInterstitialView interstitialController;
	private SplashAdView splashController;
	private VideoAdPlayer nativeController;
	private AdViewListener adListener;
	private String adId;
	/**
	 * Reset in the constructor to the creation time of this view.
	 */
	long startTime = System.currentTimeMillis();
	private static boolean initialized = false;
	/**
	 * Last context given to preLoad or to any AdView constructor. setDebug, setJsAdId and the
	 * screen-size lookup in setLayoutParams read it, so one of those must have run first.
	 */
	private static Context appContext;
	private int videoType = 0;

	/**
	 * Holds the AdSize integer code, not the enum, and every switch in this class branches on it.
	 * No AdSize constant has code 6, so the video-player branches run only when this public field
	 * is set to 6 directly.
	 */
	public int adSize;

	/**
	 * 在application或者首屏等初始化位置调用
	 * 
	 */
	public static void preLoad(Context context) {

		try {
			AdLog.warn("preLoad init");
			appContext = context;
			String id = null;
			if (id != null) {
				initWithConfig(context, id);
			} else {
				initWithoutConfig(context);
			}
		} catch (Exception e) {
			AdLog.error(e);
		}

	}

	private void setVideoType(int videoType) {
		this.videoType = videoType;
	}

	/**
	 * 设置广告监听事件
	 */
	public void setListener(AdViewListener adListener) {
		this.adListener = adListener;

		// For code 6 this call is what creates the player. Any existing VideoAdPlayer is
		// destroyed, a new one is built from appContext and videoType, and play-or-download
		// starts. Other ad types only store the listener.
		if (adSize == 6) {
			try {
				Activity act = (Activity) appContext;
				if (nativeController != null) nativeController.destroy();
				nativeController = new VideoAdPlayer(appContext, this, false, videoType);
			} catch (Exception e) {
				AdLog.error(e);
			}
			if (nativeController != null)
				nativeController.playOrDownload();
		}
	}

	public AdViewListener getListener() {
		return this.adListener;
	}

	private static void initWithoutConfig(Context context) {
		setUa(context);
	}

	private static void initWithConfig(Context context, String id) {
		setUa(context);
		AdRequestBuilder.setChannelId(context, id);

	}

	/**
	 * WebView work belongs on the main thread, so the HandlerThread serves only as a 200 ms timer.
	 * Its message posts fetchUserAgent to the static main-looper handler, and the thread is quit
	 * once that has run.
	 */
	private static void setUa(final Context context) {
		final HandlerThread thread = new HandlerThread("getUA");
		thread.start(); // 创建一个HandlerThread并启动它
		Handler handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					AdView.handler.post(new Runnable() {
						@Override
						public void run() {
							fetchUserAgent(context);
							thread.quit();
						}
					});
				} catch (Exception e) {
					AdLog.error(e);
				}
			}
		};
		handler.sendEmptyMessageDelayed(1, 200);
	}

	/**
	 * Creates a throwaway WebView only to read its default user-agent string, saves it through
	 * AdUtil, then hides and destroys the view.
	 */
	static void fetchUserAgent(Context context) {
		WebView webView = new WebView(context);
		webView.layout(0, 0, 0, 0);
		WebSettings settings = webView.getSettings();
		String ua = settings.getUserAgentString();
		AdLog.debug("User Agent:  " + ua);
		AdUtil.saveUserAgent(context, ua);
		webView.setVisibility(View.GONE);
		webView.stopLoading();
		webView.destroy();
	}

	/**
	 * Writes to the same fenvezo_poly_config preferences file that setJsAdId uses; commit writes
	 * synchronously.
	 */
	public static void setAppId(Context context, String appid) {
		SharedPreferences sp = context.getSharedPreferences("fenvezo_poly_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("adroiid", appid);
		edit.commit();
	}

	/**
	 * 根据广告控件的尺寸和广告位ID构建一个广告控件
	 */
	public AdView(Context context, AdSize adSize, String adId) {
		super(context);
		appContext = context;
		startTime = System.currentTimeMillis();
		this.adSize = adSize.getValue();
		this.adId = adId;
		// Picks the controller from the integer code: 1 is banner, 2 splash, 3 interstitial, and 6
		// none (setListener creates it later). Any other code, including NativeAd's 4, falls back
		// to a banner controller.
		switch (this.adSize) {
		case 1:
			bannerController = new BannerAdController(this,adId);
			break;
		case 2:
			try {
				// A failing splash constructor is logged and splashController stays null.
				splashController = new SplashAdView(context,this,adId);
			} catch (Exception e) {
				AdLog.error(e);
			}
			break;
		case 3:
			try {
				// Interstitials need an Activity. With any other context the cast throws, the
				// error is logged and interstitialController stays null, so the show methods only
				// log.
				Activity act = (Activity) context;
				interstitialController = new AdInterstitialView(act, this,adId);
			} catch (Exception e) {
				AdLog.error(e);
			}
			break;
		case 6:

			break;
		default:
			bannerController = new BannerAdController(this,adId);
			break;
		}

		requestFocus();
		setEnabled(true);
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		AdLog.debug("AdView.setLayoutParams", params.width, params.height, this.getWidth(), this.getHeight());
		int screenW = AdRequestBuilder.getDisplayMetrics(appContext).widthPixels;
		int screenH = AdRequestBuilder.getDisplayMetrics(appContext).heightPixels;
		AdLog.debug("screen width=   " + screenW);
		// Only banners are resized. For every other type the caller's params pass through
		// unchanged. The params object itself is modified before being applied.
		switch (adSize) {
		case 1:
			// Width is the screen width unless setBannerWidth gave a positive value. Example:
			// screen 1080, bannerWidth 0 and maxBannerWidth 720 give w = 720.
			int w=screenW;
			if(bannerWidth>0){
				w = bannerWidth;
			}
			// A positive maxBannerWidth caps the width, before the height is derived from it.
			if (maxBannerWidth > 0 && w > maxBannerWidth) {
				w = maxBannerWidth;
			}
			int h = 0;
			// With slot params the height keeps the slot's aspect ratio, defaulting to 800x120
			// when a key is missing; without them it is 15% of the width. Example: slot 640x100
			// and w 720 give rate 0.15625 and h 112; with no slot params h is 108.
			JSONObject jsonObject = AdRequestBuilder.slotParams.get(this.adId);
			if (jsonObject != null) {
				int slotWidth = jsonObject.optInt("width", 800);
				int slotHeight = jsonObject.optInt("height", 120);
				float rate = (float) slotHeight / (float) slotWidth;
				h = (int) (w * rate);
			} else {
				h = (int) (0.15f * w);
			}
			// A positive bannerHeight overrides the derived height.
			if (bannerHeight > 0) {
				h = bannerHeight;
			}
			params.width = w;
			params.height = h;
			
			AdLog.debug("set banner width=   " + params.width + "   height=   " + params.height);
			break;
		default:
			break;
		}
		super.setLayoutParams(params);
	}

	/**
	 * Zero means unset in setLayoutParams. These take effect only if set before the layout params
	 * are applied.
	 */
	private int bannerWidth = 0;
	private int maxBannerWidth = 0;
	private int bannerHeight = 0;

	public void setBannerWidthHeight(int w, int h) {
		this.bannerWidth = w;
		this.bannerHeight = h;
	}

	public void setBannerWidth(int w, int maxW) {
		this.bannerWidth = w;
		this.maxBannerWidth = maxW;
	}

	public void setBannerWidth(int w) {

		this.bannerWidth = w;
	}

	/**
	 * handler is static and shared by every AdView and by logCheckTask, so only this view's own
	 * tasks are removed from it.
	 */
	public void onDestroyAd() {
		AdLog.debug("remote adview ondestroy!!");
		switch (this.adSize) {
		case 1:
			if (bannerController != null) {
				// The pending rotation is removed before the banner is destroyed, so the shared
				// handler cannot run switchTask afterwards.
				handler.removeCallbacks(this.bannerController.switchTask);
				bannerController.destroy();
			}
			break;
		case 2:
			// Splash, interstitial and video controllers are set to null after release, so a
			// second onDestroyAd call does nothing more for them.
			if (splashController != null) {
				splashController.destroy();
				splashController = null;
			}
			break;
		case 3:
			if (interstitialController != null) {
				interstitialController.release();
				interstitialController = null;
			}
			break;
		case 6:
			if (nativeController != null) {
				nativeController.destroy();
				nativeController = null;
			}
			break;
		default:

			break;
		}
	}

	public void showInterstialAd() {
		if (this.adSize != 3) {
			AdLog.debug("showInterstialAd type confict! adsize =" + adSize + ":AdSize.InterstitialAd="
					+ AdSize.InterstitialAd);
			System.err.println("only interstial ad can use this");
			System.exit(-1);
		}
		// Calls showInline(true) on the interstitial controller. Any exception from it is logged,
		// not thrown.
		try {
			if (interstitialController != null) {
				AdLog.debug("interstialAds.show()");
				interstitialController.showInline(true);
			} else {
				AdLog.debug("other type can't show()");
			}
		} catch (Exception e) {
			AdLog.error(e);
		}

	}
	
	/**
	 * Closes the ad the same way it was shown: popupMode selects dismiss(false), otherwise
	 * close(). It does nothing when no interstitial controller exists.
	 */
	public void closeInterstialAd(){
		try {
			if(interstitialController!=null){
				if(interstitialController.popupMode){
					interstitialController.dismiss(false);
				}else{
					interstitialController.close();
				}
				
			}
		} catch (Exception e) {
			AdLog.error(e);
		}
		
	}

	public void showInterstialAdByPopup() {
		if (this.adSize != 3) {
			AdLog.debug("showInterstialAd type confict! adsize =" + adSize + ":AdSize.InterstitialAd="
					+ AdSize.InterstitialAd);
			System.err.println("only interstial ad can use this");
			System.exit(-1);
		}
		try {
			if (interstitialController != null) {
				AdLog.debug("interstialAds.show()");
				interstitialController.showPopup(true);
			} else {
				AdLog.debug("other type can't show()");
			}
		} catch (Exception e) {
			AdLog.error(e);
		}
	}

	/**
	 * Main-looper handler shared by every AdView for banner rotation, by setUa and by
	 * logCheckTask. Because it is static, it outlives any single view.
	 */
	public static Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Per-slot settings are handed to AdRequestBuilder keyed by slot ID. Failures are logged
	 * rather than thrown, as in setAdType and setAdCapacity.
	 */
	public static void setAdSize(String adslotId, final int w, final int h) {
		try {
			AdRequestBuilder.putSlotSize(adslotId, w, h);
		} catch (Exception e) {
			AdLog.error(e);
		}
	}

	public static void setAdType(String adslotId, final int adType) {
		try {

			AdRequestBuilder.putAdType(adslotId, adType);
		} catch (Exception e) {
			AdLog.error(e);
		}
	}

	public static void setAdCapacity(String adslotId, final int capacity) {
		try {

			AdRequestBuilder.putCapacity(adslotId, capacity);
		} catch (Exception e) {
			AdLog.error(e);
		}
	}

	/**
	 * 对应后台工具中的调试模式
	 */
	public static void setDebug(boolean debug) {
		// Needs appContext, which preLoad or a constructed AdView sets.
		try {
			SdkPrefs.setDebug(appContext, debug);
		} catch (Exception e) {
			AdLog.error(e);
		}
	}

	/**
	 * 开发者在此将调用方式为Js代码调用的广告位的相关信息设置给sdk
	 * 
	 * @param adSize
	 *            广告类型
	 * @param jsAdAppid
	 *            聚合js对应的AppId
	 * @param slotIdMaps
	 *            聚合js对应的广告位id
	 */
	public static void setJsAdId(AdSize adSize, String jsAdAppid, Map<Integer, String> slotIdMaps) {
		// Merges into one JSON string stored under fenvezo_jsslotid, so settings for other ad
		// types survive. A stored value that fails to parse is replaced by an empty object.
		// Nothing is saved while appContext is null.
		try {
			if (appContext != null) {
				SharedPreferences preferences = appContext.getSharedPreferences("fenvezo_poly_config",
						Context.MODE_PRIVATE);
				JSONObject js = new JSONObject();
				String slotStr = preferences.getString("fenvezo_jsslotid", "");
				if (!("".equals(slotStr))) {
					try {
						js = new JSONObject(slotStr);
					} catch (Exception e) {
						js = new JSONObject();
					}
				}

				Set<Integer> keys = slotIdMaps.keySet();
				JSONObject slotIdMap = new JSONObject();
				// Integer keys become JSON string keys, and the inner map is stored as a string
				// nested inside the outer object. Example: {1: "a"} becomes the string value
				// {"1":"a"}.
				for (int key : keys) {
					slotIdMap.put(String.valueOf(key), slotIdMaps.get(key));
				}
				switch (adSize.getValue()) {
				case 1:
					js.put("fenvezo_jsslotid_banner", slotIdMap.toString());
					break;
				case 2:
					js.put("fenvezo_jsslotid_splash", slotIdMap.toString());
					break;
				case 3:
					js.put("fenvezo_jsslotid_interstial", slotIdMap.toString());
					break;
				case 4:
					js.put("fenvezo_jsslotid_native", slotIdMap.toString());
					break;
				}

				// The JS app ID is overwritten on every call, whatever ad type is given.
				SharedPreferences.Editor edit = preferences.edit();
				edit.putString("fenvezo_jsappid", jsAdAppid);
				edit.putString("fenvezo_jsslotid", js.toString());

				edit.commit();
			}
		} catch (Exception e) {
			AdLog.error(e);
		}
		return;
	}

	private static String proxyPackName = "com.fenvezo.sdk";

	public static String getProxyPackName() {
		return proxyPackName;
	}

	/**
	 * Reports the window visibility last seen by onWindowVisibilityChanged, not the view's own
	 * flag. It is INVISIBLE until the first callback.
	 */
	@Override
	public int getVisibility() {
		return visibility;
	}

	int visibility = View.INVISIBLE;

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		// Logs the previous value, because the field is updated on the next line.
		AdLog.debug("onWindowVisibilityChanged :v =" + this.visibility);
		this.visibility = visibility;
		super.onWindowVisibilityChanged(this.visibility);
		switch (this.adSize) {
		case 1:
			if (bannerController != null) {
				if (this.visibility == View.VISIBLE) {
					// Removing before posting keeps at most one pending switchTask. Rotation
					// restarts 200 ms after the window becomes visible and stops while it is
					// hidden.
					handler.removeCallbacks(this.bannerController.switchTask);
					handler.postDelayed(this.bannerController.switchTask, 200);
				} else {
					handler.removeCallbacks(this.bannerController.switchTask);
				}
			}

			break;
		default:

			break;

		}

	}

	/**
	 * Last touch-down and touch-up positions in this view's coordinates, read by the coordinate
	 * getters. They stay 0 until a touch occurs.
	 */
	double downX;
	double downY;
	double upX;
	double upY;

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			AdLog.debug("down X= " + downX + "    down Y = " + downY);
			break;
		case MotionEvent.ACTION_UP:
			upX = event.getX();
			upY = event.getY();
			AdLog.debug("up X= " + upX + "    up Y = " + upY);
			break;
		default:
			break;
		}
		// Always passes the event on, so recording positions never consumes touches meant for
		// child views.
		return super.dispatchTouchEvent(event);
	}

	public String getAbsoluteCoord() {
		String coordJsonString = "";
		JSONObject coordJson = new JSONObject();
		try {
			// Coordinates are truncated to whole pixels and stored as strings.
			coordJson.put("down_x", String.valueOf((int) downX));
			coordJson.put("down_y", String.valueOf((int) downY));
			coordJson.put("up_x", String.valueOf((int) upX));
			coordJson.put("up_y", String.valueOf((int) upY));
			coordJsonString = coordJson.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return coordJsonString;
	}

	public String getRelativeCoord() {
		String coordJsonString = "";
		JSONObject coordJson = new JSONObject();
		try {
			double width = this.getWidth();
			double height = this.getHeight();
			AdLog.debug("Adview width= " + width + " height= " + height);
			// Scales each axis to 0–1000 of the view's current size. Example: width 540 and downX
			// 270 give 270 × 1000/540 = 500.
			coordJson.put("down_x", String.valueOf((int) (downX * (1000.0 / width))));
			coordJson.put("down_y", String.valueOf((int) (downY * (1000.0 / height))));
			coordJson.put("up_x", String.valueOf((int) (upX * (1000.0 / width))));
			coordJson.put("up_y", String.valueOf((int) (upY * (1000.0 / height))));
			coordJsonString = coordJson.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return coordJsonString;
	}

	/**
	 * cp SDK开发者用此接口获取广告请求json
	 * 
	 * @param jsAdAppid
	 *            聚合上的appId
	 * @param jsAdSlotId
	 *            聚合上的广告位id
	 * @return 返回广告请求的json（json为字符串）
	 */
	public static String getJSRequest(Context context, String jsAdAppid, String jsAdSlotId, int flag) {
		// Requests type 4 from AdRequestBuilder; a null result is returned as an empty string.
		JSONObject jsRequest = AdRequestBuilder.buildJsAdRequest(context,4, jsAdAppid, jsAdSlotId,flag);
		return jsRequest == null ? "" : jsRequest.toString();
	}

	/**
	 * Set log switch
	 * @param logSwitch Set as 'true' to get logs
	 */
	public static void setLogSwitch(boolean logSwitch) {
		AdView.logSwitch = logSwitch;
	}

	/**
	 * Polls every 5 s. Once both the writer's queue and LogQueue are empty it stops the writer;
	 * otherwise it reschedules itself, removing first so only one run is pending.
	 */
	static Runnable logCheckTask = new Runnable() {
		@Override
		public void run() {
			try {
				if (RequestLogWriter.getInstance(appContext).isQueueEmpty()
						&& LogQueue.getInstance().isEmpty()) {
					RequestLogWriter.getInstance(appContext).stop();
					AdLog.warn("FenveZo write runable has removed now!!");
				} else {
					handler.removeCallbacks(this);
					handler.postDelayed(this, 5000);
				}
			} catch (Exception e) {
				AdLog.error(e);
			}

		}
	};

	
	/**
	 * Writes the request json and the response json of a JS ad to the log
	 *@param context Android Context
	 *@param jsRequest Request json of JS Ad type
	 *@param jsResponse Response json of JS Ad type
	 */
	public static void writeJsLog(Context context, String jsRequest, String jsResponse) {
		try {
			//\t and \n are illegal in json, so replace them
			jsResponse = URLDecoder.decode(jsResponse, "UTF-8");
			String formatJS = jsResponse.replaceAll("[\\t\\n\\r]", " ");
			if (logSwitch) {
				JSONObject responseJson = null;
				// An empty response still logs an entry, with an empty JSON object in place of the
				// response.
				if (AdUtil.isNotEmpty(formatJS)) {
					responseJson = new JSONObject(formatJS);
					LogQueue.getInstance()
							.push(new JSONObject().put("time", timeFormat.format(System.currentTimeMillis()))
									.put("type", "JS广告").put("request json", jsRequest)
									.put("response json", responseJson).toString());
				} else {
					LogQueue.getInstance()
					.push(new JSONObject().put("time", timeFormat.format(System.currentTimeMillis()))
							.put("type", "JS广告").put("request json", jsRequest)
							.put("response json", new JSONObject()).toString());
				}

				// Starts a writer thread only when none is running and schedules logCheckTask to
				// stop it after the queues drain. A response that is not valid JSON throws before
				// anything is queued.
				if (!RequestLogWriter.isRunning()) {
					new Thread(RequestLogWriter.getInstance(context)).start();
					handler.postDelayed(logCheckTask, 5000);
				}
			}
		} catch (Exception e) {
			AdLog.error(e);
		}
	}

}
