/*
 * Loads native ads for one slot on a background thread and then serves impression and click
 * tracking for them. loadTask posts a request and can queue the request and response for
 * RequestLogWriter. It turns each returned native material into a flat ad object for the host's
 * result handler and keeps each ad's impression URLs and click data in pendingImpressions by id.
 * recordImpression fires an id's impression URLs and starts capturing touches on a view.
 * handleClick, run on the UI thread, sends that id's click data with the captured coordinates to
 * AdUtil.handleActionUrl.
 */
package com.fenvezo.sdk.core;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.fenvezo.sdk.AdView;
import com.fenvezo.sdk.NativeAdsBridge;
import com.fenvezo.sdk.util.AdLog;
import com.fenvezo.sdk.util.AdRequestBuilder;
import com.fenvezo.sdk.util.AdUtil;
import com.fenvezo.sdk.util.LogQueue;
import com.fenvezo.sdk.util.RequestLogWriter;

import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeAd {
	private boolean impressionPending = true;
	String adSlotId;
	NativeAdsBridge host;
	/**
	 * Guards loadTask against overlap: a load that finds it already true returns at once.
	 */
	AtomicBoolean refreshing = new AtomicBoolean(false);
	JSONObject extraData = new JSONObject();
	JSONArray currentImpressions = new JSONArray();
	JSONArray pendingImpressions = new JSONArray();
	/**
	 * True while a load is in progress, so handleClick reads currentImpressions, the list from
	 * before the load, rather than the pendingImpressions being rebuilt.
	 */
	boolean fromCache = false;
	double downX;
	double downY;
	double upX;
	double upY;
	static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	View touchTarget;
	View nativeView;
	/**
	 * Re-runs every 5 seconds on the host handler until both the writer's queue and LogQueue are
	 * empty. Then it stops the writer and is not posted again.
	 */
	Runnable writeTask = new Runnable() {
		@Override
		public void run() {
			if (RequestLogWriter.getInstance(host.getContext()).isQueueEmpty()
					&& LogQueue.getInstance().isEmpty()) {
				RequestLogWriter.getInstance(host.getContext()).stop();
				AdLog.warn("FenveZo write runable has removed now!!");
			} else {
				// Removing any queued copy first keeps only one pending run of this task.
				host.ads.handler.removeCallbacks(this);
				host.ads.handler.postDelayed(this, 5000L);// time 时间后执行这个线程run里面的内容
			}
		}
	};

	Runnable loadTask = new Runnable() {
		@Override
		public void run() {
			
			// getAndSet returns the old value, so only the first of several concurrent loads
			// proceeds. The batch-abort return and the end of the run clear the flag again.
			if (refreshing.getAndSet(true)) {
				return;
			}
			// Keeps the previous list available for clicks made while this load runs.
			fromCache = true;
			currentImpressions = pendingImpressions;
			
			JSONObject adrequest = AdRequestBuilder.buildAdRequest(host.getContext(), 4, adSlotId);
			AdLog.debug("NativeRq: " + adrequest);
			String ret = AdUtil.httpPostJson(host.getContext(), "http://ads.adserver.example/search.shtml", adrequest);
			ret = ret.replaceAll("[\\t\\n\\r]", " ");
			try {
				if (AdView.logSwitch) {
					// An empty response is logged with an empty JSON object, so the entry still
					// records the request.
					if(!AdUtil.isNotEmpty(ret)){
						LogQueue.getInstance()
								.push(new JSONObject()
										.put("time", dateFormat.format(System.currentTimeMillis()))
										.put("type", "原生广告")
										.put("request json",adrequest)
										.put("response json",new JSONObject())
										.toString());
					}else{
						LogQueue.getInstance()
								.push(new JSONObject()
										.put("time", dateFormat.format(System.currentTimeMillis()))
										.put("type", "原生广告")
										.put("request json",adrequest)
										.put("response json",new JSONObject(ret))
										.toString());
					}
					// The writer thread is started only when it is not already running. writeTask
					// is scheduled 5 seconds later to stop the writer once the queues drain.
					if (!RequestLogWriter.isRunning()) {
						new Thread(RequestLogWriter.getInstance(host.getContext())).start();// 写文件最终执行的任务RequestLogWriter.run()
						host.ads.handler.postDelayed(writeTask, 5000L);
					}
				}
			} catch (Exception e1) {
				AdLog.error(e1);
			}
			try {
				JSONObject resObj = new JSONObject(ret);
				AdLog.debug("response>>>:" + resObj);
				if (resObj.optBoolean("success")) {
					JSONArray adList = resObj.getJSONArray("ads");
					if(adList!=null&&adList.length()>0){
						JSONArray nativeAds = new JSONArray();//为了按照固定的格式封装队列
						pendingImpressions = new JSONArray();
						for(int i = 0 ;i<adList.length();i++){
							// Any ad whose type is not 4 aborts the whole batch with a failure and
							// no ready callback. fromCache stays true, so clicks keep using the
							// previous list.
							if(((JSONObject)adList.get(i)).optInt("type")!=4){
								host.createResultHandler().dispatchAdFailed("returned ad is not Native type!");
								refreshing.set(false);
								return;
							}
							JSONObject native_material = new JSONObject(adList.get(i).toString()).getJSONObject("native_material");
							AdClickData clickData = new AdClickData();
							clickData.parseAdJson(native_material);
							// An ad without an id gets its index as text; for example, the third
							// ad gets "2". The ad object below uses the same fallback, so ids
							// match in recordImpression and handleClick.
							pendingImpressions.put(new JSONObject().put("id", native_material.optString("id", i+ ""))
									.put("impression", clickData.getImpressionLogUrls())
									.put("click", clickData.getClickData())
							);
							AdLog.debug("impressionAndClickArray ="+pendingImpressions.toString());
							
							// A missing image_size leaves w and h at 1.
							JSONObject imageSize = native_material.optJSONObject("image_size");
							if(imageSize == null){
								imageSize = new JSONObject();
							}
							// type reads act from the click data's extra field, which is a JSON
							// string. When extra is absent, "{}" is parsed and type becomes 0. A
							// malformed extra makes the whole load fail.
							nativeAds.put(new JSONObject()
									.put("title", native_material.opt("title"))
									.put("titles", native_material.opt("titles"))
									.put("id", native_material.optString("id", i + ""))
									.put("desc1",native_material.opt("description") )
									.put("descs",native_material.opt("descriptions") )
									.put("imgurl", native_material.opt("image_url"))
									.put("logourl", native_material.opt("logo_url"))
									.put("logourls", native_material.opt("logo_urls"))
									.put("extra_url",native_material.opt("ext_image_url"))
                                    .put("appname",native_material.optString("app_name",""))
									.put("w", imageSize.optInt("width", 1))
									.put("h", imageSize.optInt("height", 1))
									.put("type", new JSONObject(clickData.getClickData().optString("extra", "{}")).optInt("act"))
									
							);
						}
						// Delivered as an object holding one nativeAds array. Only after this do
						// clicks switch to pendingImpressions.
						host.createResultHandler().dispatchAdReady(new JSONObject().put("nativeAds", nativeAds));
						fromCache = false;
						impressionPending = false;
					}else{
						// A successful response that carries no ads is still reported as a
						// failure, with the server's error_code.
						String error_code = resObj.optString("error_code");
						host.createResultHandler().dispatchAdFailed("no ad returned,error_code:  " + error_code);
					}
					 
				} else {
					String error_code = resObj.optString("error_code");
					host.createResultHandler().dispatchAdFailed("request ad failed,error_code:  " + error_code);
				}

			} catch (Exception e) {
				host.createResultHandler().dispatchAdFailed("no ad returned!!");
				AdLog.error(e);
			}
			refreshing.set(false);
		}
	};

	/**
	 * Creating the object immediately starts the first load on a new thread.
	 */
	public NativeAd(NativeAdsBridge host, String adid) {
		this.host = host;
		this.adSlotId = adid;
		new Thread(loadTask).start();
	}

	public void refresh() {
		// Returns early only when both host and slot id are null. Otherwise another load starts,
		// which loadTask drops if one is already running.
		if (this.host == null && this.adSlotId == null) {
			return;
		}
		AdLog.debug("nativead beging refresh ad");
		new Thread(loadTask).start();
	}

	/**
	 * The touch listener only records the last down and up positions and returns false, so the
	 * view's own click handling still runs.
	 */
	public void recordImpression(final Context context, String id,View touchTarget) {
		if(touchTarget!=null){
			this.touchTarget = touchTarget;
			touchTarget.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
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
					}
					return false;
				}
			});
		}
		try {
			impressionPending =true;
			AdLog.debug("NativeAds.setAdImpression id:" + id);
			// Every entry with a matching id gets its own thread, which requests each impression
			// URL in turn. An unknown id sends nothing.
			for (int i = 0; i < pendingImpressions.length(); i++) {
				final JSONObject adObject = pendingImpressions.getJSONObject(i);
				if(adObject.getString("id").equals(id)){//曝光埋点
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								JSONArray impressionUrls = adObject.getJSONArray("impression");
									for(int j = 0 ;j<impressionUrls.length();j++){
										AdUtil.httpGet(context, impressionUrls.get(j).toString());
									}
 							} catch (JSONException e) {
								AdLog.error(e);
							}
						}
					}).start();
				}
			}
			
		} catch (Exception e) {
			AdLog.debug("NativeAds.setAdImpression error:" + e);
		}
	}

	/**
	 * Raw view-local touch positions, truncated to whole pixels and written as strings. Before any
	 * touch, all four are 0.
	 */
	public String getAbsoluteCoord() {
		String coord = "";
		JSONObject coordObj = new JSONObject();
		try {
			coordObj.put("down_x", String.valueOf((int) downX));
			coordObj.put("down_y", String.valueOf((int) downY));
			coordObj.put("up_x", String.valueOf((int) upX));
			coordObj.put("up_y", String.valueOf((int) upY));
			
			coord = coordObj.toString();
		} catch (Exception e) {
			AdLog.error(e);
		}
		return coord;
	}
	 
	/**
	 * Scales positions to the range 0 to 1000 of the touch view's size; for example, a down x of
	 * 150 in a 300-pixel-wide view gives 500. If no touch view was ever passed, the exception is
	 * logged and an empty string is returned.
	 */
	public String getRelativeCoord() {
		String coord = "";
		JSONObject coordObj = new JSONObject();
		try {
			
			double adviewWidth = touchTarget.getWidth();
			double adviewHeight =touchTarget.getHeight();
			AdLog.debug("Adview width= "+adviewWidth+" height= "+adviewHeight);
			// 坐标按视图尺寸归一化到0~1000
			coordObj.put("down_x", String.valueOf((int)(downX*(1000.0/adviewWidth))));
			coordObj.put("down_y", String.valueOf((int)(downY*(1000.0/adviewHeight))));
			coordObj.put("up_x", String.valueOf((int)(upX*(1000.0/adviewWidth))));
			coordObj.put("up_y", String.valueOf((int)(upY*(1000.0/adviewHeight))));
			
			coord = coordObj.toString();
		} catch (Exception e) {
			AdLog.error(e);
		}
		 
		return coord;
	}
	public JSONArray handleClick(Context context, String adId , View nativeView) {
		// Off the main thread, it prints an error and returns an empty array without acting.
		if(Looper.myLooper()!=Looper.getMainLooper()){
			System.err.println("需在UI线程中调用该方法！");
			return new JSONArray();
		}
		if(nativeView!=null){
			this.nativeView = nativeView;
		}
		JSONArray retArray = new JSONArray();
		AdLog.debug("NativeAds.setNativeAdClick id:" + adId);
		JSONArray imAndClickArray ;
		if(fromCache){
			imAndClickArray = currentImpressions;
		}else{
			imAndClickArray = pendingImpressions;
			AdLog.debug("setNativeAdClick   imAndClickArray==   "+ imAndClickArray);
		}
		
		try {
			// The first entry whose id matches decides the result. If nothing matches, the empty
			// array is returned.
			for (int i = 0; i < imAndClickArray.length(); i++) {
				JSONObject adObject = imAndClickArray.getJSONObject(i);
				AdLog.debug("id ==     "+adId+"  click_id==   "+ adObject.getString("id"));
				if(adObject.getString("id").equals(adId)){//点击跳转
					JSONObject clickAction = adObject.getJSONObject("click");
					AdLog.debug("handleActionUrl!!!");
					String absoluteCoord=getAbsoluteCoord();
					String relativeCoord = getRelativeCoord();
					return AdUtil.handleActionUrl(context, clickAction,absoluteCoord,relativeCoord,true);
				}
			}
		} catch (Exception e) {
			AdLog.debug("NativeAds.setNativeAdClick error:" + e);
		}
	
		return retArray;
	}
}
