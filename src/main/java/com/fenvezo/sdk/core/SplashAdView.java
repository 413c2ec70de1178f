/*
 * Fetches a splash ad on a worker thread, downloads its image and shows it full screen inside the
 * host AdView for five seconds before removing itself. loadTask fills clickTracker and bitmap and,
 * on success, schedules showTask on handler; showTask shows the image or reports failure, and
 * either way ends in removeTask. With request logging switched on, loadTask also starts the log
 * writer and cleanupTask, which stops the writer once the queues drain.
 */
package com.fenvezo.sdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvezo.sdk.AdView;
import com.fenvezo.sdk.util.AdLog;
import com.fenvezo.sdk.util.AdRequestBuilder;
import com.fenvezo.sdk.util.AdUtil;
import com.fenvezo.sdk.util.LogQueue;
import com.fenvezo.sdk.util.RequestLogWriter;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashAdView extends RelativeLayout {

	ImageView adImageView;
	String slotId;
	AdView adView;
	Bitmap bitmap;
	/**
	 * Created on the thread that builds the view, so tasks posted to it from loadTask's worker
	 * thread run on that thread's looper.
	 */
	Handler handler = new Handler();

	public SplashAdView(final Context context, AdView adView, String slotId) {
		super(context);

		this.slotId = slotId;
		this.adView = adView;

		setBackgroundColor(Color.WHITE);

		adImageView = new ImageView(context);

		Thread thread = new Thread(loadTask);
		thread.start();

		RelativeLayout.LayoutParams adLp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		addView(adImageView, adLp);
		
		// Stays hidden until showTask has a bitmap, but is attached to adView at once so
		// removeTask can find its parent later.
		setVisibility(GONE);
		LayoutParams p = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		adView.addView(this, p);
		
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					AdLog.debug("InitialAd.onClick");
					// The click is reported first, then the ad's click data is handed to AdUtil
					// with the absolute and relative coordinates taken from adView.
					adView.getListener().onAdClick();
					JSONObject clickData = clickTracker.getClickData();
					if(clickTracker.getClickData().optString("url")!=null && clickTracker.getClickData().optString("murl")!=null){
						AdUtil.handleActionUrl(context, clickData,adView.getAbsoluteCoord(),adView.getRelativeCoord(),false);
					}
				} catch (Exception e) {
					AdLog.error(e);
				}
			}
		});
	}

	Runnable showTask = new Runnable() {
		@Override
		public void run() {
			// Reached when no bitmap is available after the wait; failure is reported as JSON with
			// reason 1 and the view is removed at once.
			if (bitmap==null || adView==null) {
				
				try{
					adView.getListener().onAdFailed(
							new JSONObject().put("reason", 1).toString());
					handler.post(removeTask); 
					AdLog.warn("initialAd failed");
				}catch(Exception e){
					
			        AdLog.error(e);
				}
				
				
			} else {
				adImageView.setImageBitmap(bitmap);
				adImageView.setScaleType(ImageView.ScaleType.FIT_XY);
				setVisibility(View.VISIBLE);
				adView.getListener().onAdShow();

				if(adView!=null) showAdIcon(adView);
				
				clickTracker.reportImpressions(getContext());	    
				// The splash stays on screen for 5000 ms before removeTask takes it down.
				handler.postDelayed(removeTask, 5000);
				AdLog.debug("initialAd showed");
			}
		}

	};

	final Runnable removeTask = new Runnable() {
		@Override
		public void run() {
			try {
				ViewGroup parent = (ViewGroup) getParent();
				// If the parent is the AdView, that AdView is first removed from its own parent;
				// this view then leaves the AdView and dismissal is reported, while any exception
				// is only logged and skips onAdDismissed.
				if (parent instanceof AdView) {
					((ViewGroup) parent.getParent()).removeView(parent);
				}
				parent.removeView(SplashAdView.this);
				adView.getListener().onAdDismissed();
			} catch (Exception e) {
				AdLog.error(e);
			}
		}
	}; 	

	static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	
	
	Runnable cleanupTask = new Runnable() {
		
		@Override
		public void run() {
			// Polls every 5000 ms and stops the writer only once both its own queue and LogQueue
			// are empty; removing before reposting keeps at most one pending copy of this task.
			if (RequestLogWriter.getInstance(adView.getContext()).isQueueEmpty() && LogQueue.getInstance().isEmpty()) {
				RequestLogWriter.getInstance(adView.getContext()).stop();
				AdLog.warn("AdKit write runable has removed now!!");
			} else {
				adView.handler.removeCallbacks(this);
				adView.handler.postDelayed(this, 5000);
			}
			
		}
	};
	
	/**
	 * Holds the parsed native material of the current ad, used for click handling and impression
	 * reporting.
	 */
	AdClickData clickTracker = new AdClickData();

	Runnable loadTask = new Runnable() {

		@Override
		public void run() {
			try {

				// Built with 2 and the slot id; the first returned ad must also carry type 2 to be
				// shown.
				JSONObject splashRq = AdRequestBuilder.buildAdRequest(
						adView.getContext(), 2, slotId);
				AdLog.debug("splashRq: " +splashRq);
				
				String response = AdUtil.httpPostJson(adView.getContext()
								.getApplicationContext(),
								"http://ads.adserver.example/search.shtml", splashRq);
				// Tabs, carriage returns and newlines become spaces before the response is logged
				// and parsed.
				response = response.replaceAll("[\\t\\n\\r]", " ");
				
                try {
					if (AdView.logSwitch) {
						if (AdUtil.isNotEmpty(response)) {
							LogQueue.getInstance().push(
									new JSONObject()
											.put("time", dateFormat.format(System.currentTimeMillis()))
											.put("type", "开屏广告")
											.put("request json", splashRq)
											.put("response json", new JSONObject(response)).toString());
					    } else {
					    	LogQueue.getInstance().push(
									new JSONObject()
											.put("time", dateFormat.format(System.currentTimeMillis()))
											.put("type", "开屏广告")
											.put("request json", splashRq)
											.put("response json", new JSONObject()).toString());
					    }
					    // Only a request logged while the writer is not running starts the writer
					    // thread and the cleanup poll; later ones just push to LogQueue.
					    if (!RequestLogWriter.isRunning()) {
					    	new Thread(RequestLogWriter.getInstance(adView.getContext())).start();
					    	adView.handler.postDelayed(cleanupTask, 5000);
					    }
					}
				} catch (Exception e) {
					AdLog.error(e);
				}
                
                JSONObject responseJson = new JSONObject(response);
				AdLog.debug("response>>>"+(responseJson));

				if (responseJson.optBoolean("success")) {
					JSONArray adInfos = responseJson.getJSONArray("ads");
					if (adInfos != null && adInfos.length() > 0) {
						
						JSONObject adInfo = (JSONObject) adInfos.get(0);
						int adType = adInfo.optInt("type");
					
						if(adType !=2){
							adView.getListener().onAdFailed("please check you adslot,it's not splash type!!");
						}else{
							JSONObject nativeInfo = (JSONObject) ((JSONObject) adInfos
									.get(0)).get("native_material");
							AdLog.debug("initialAd:"+nativeInfo);
							
							clickTracker.parseAdJson(nativeInfo);
							String imageUrl = nativeInfo.getString("image_url");
                            // Scheduled before the download starts, so the wait is fixed: after
                            // 1500 ms the image is shown if ready, otherwise showTask runs 2000 ms
                            // later and shows it or reports failure, 3500 ms after scheduling in
                            // all.
                            handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (bitmap==null) {
										 handler.postDelayed(showTask, 2000);
									}else{
										 handler.post(showTask); 
									}

								}
							}, 1500);
                            // Blocking download on this worker thread; onAdReady follows only if
                            // it returns without throwing, otherwise the outer catch reports
                            // failure.
                            bitmap = AdUtil.downloadBitmap(imageUrl);
                            adView.getListener().onAdReady();
						}
					} else {
						String  error_code = responseJson.optString("error_code");
						adView.getListener().onAdFailed("no ad returned,error_code:  " +error_code);
					}

				} else {
					String  error_code = responseJson.optString("error_code");
					adView.getListener().onAdFailed("request ad failed,error_code:  " +error_code);
				}

			} catch (Exception e) {
				adView.getListener().onAdFailed("no ad returned!!");
				AdLog.error(e);
			}
		}
	};
	private ImageView adIconView;

	
	/**
	 * Adds the corner ad badge to the given parent once; later calls do nothing because adIconView
	 * is kept.
	 */
	public void showAdIcon(AdView parent){
    	
		if(adIconView==null){
			
			Bitmap adiconbitmap = AdUtil.loadResBitmap("adicon.png");
			
			adIconView = new ImageView(parent.getContext());
			adIconView.setClickable(false);
			adIconView.setFocusable(false);
			
			adIconView.setImageBitmap(adiconbitmap);
			
			// Size is the bitmap's pixel size divided by 1.5 and converted from dip, so a 60 by 30
			// bitmap becomes 40 by 20 dip.
			LayoutParams layoutParams = new LayoutParams(
					AdRequestBuilder.dipToPx(parent.getContext(), (float) (adiconbitmap.getWidth()/1.5)), 
					AdRequestBuilder.dipToPx(parent.getContext(), (float) (adiconbitmap.getHeight()/1.5)));
			layoutParams.addRule(ALIGN_PARENT_BOTTOM);
			layoutParams.addRule(ALIGN_PARENT_RIGHT);
		
			parent.addView(adIconView, layoutParams);  
			
			AdLog.debug("splash adicon initialized");
		}

	}
	
	
	public void destroy() {

		// A null token removes every pending callback and message, including a scheduled showTask
		// or removeTask.
		handler.removeCallbacksAndMessages(null);
		if(adView!=null) {
			adView.removeAllViews();
			AdLog.debug("splashad ondestroy parentview  remove all view");
		}
	
		if (bitmap != null && bitmap.isRecycled() == false) {
			bitmap.recycle();
			bitmap = null;
			AdLog.debug("splashad ondestroy recycle bitmap!");
		}

		System.gc();

	}
}
