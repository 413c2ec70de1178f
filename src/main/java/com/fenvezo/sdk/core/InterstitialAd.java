/*
 * Fetches one image ad and shows it as a centered overlay on the activity's decor view, with a
 * close button to its right. The constructor posts loadTask and refreshTask to the AdView's
 * handler. loadTask fetches ad JSON on a new thread, downloads and scales the image into adImage,
 * then calls onAdReady. refreshTask starts a thread that reposts loadTask whenever the last load
 * began over ten minutes ago. show() needs a loaded adImage and an Activity context; dismiss()
 * removes the overlay, clears adImage and queues a reload. A static flag keeps loads from
 * overlapping across all instances.
 */
package com.fenvezo.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvezo.sdk.AdView;
import com.fenvezo.sdk.util.AdLog;
import com.fenvezo.sdk.util.AdRequestBuilder;
import com.fenvezo.sdk.util.AdUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterstitialAd extends RelativeLayout{
	
	/**
	 * Millisecond time at which the latest load thread started, compared against by the refresh
	 * thread.
	 */
	long expireTime;
	Bitmap adImage;
	AdClickData material = new AdClickData();
	Handler handler = new Handler();
	AdView adView;
	/**
	 * Static, so it is shared by every InterstitialAd. loadTask's getAndSet(true) lets only one
	 * load run at a time, and the load thread sets it back to false.
	 */
	static AtomicBoolean loading = new AtomicBoolean(false);
    JSONObject extras=new JSONObject();


    //定时刷新
	Runnable refreshTask = new Runnable() {
		
		@Override
		public void run() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Polls every 60 s until the activity is destroyed. 10*60*1000 = 600,000 ms,
					// and expireTime resets when a load starts, so reloads come roughly every ten
					// minutes.
					while(!((Activity) getContext()).isDestroyed()){
						if(System.currentTimeMillis()-expireTime>10*60*1000){
							adView.handler.post(loadTask);
						}
						try{
							Thread.sleep(60*1000);
						}catch (Exception e) {	}
					}
				}
			}).start();
		}
	};


	public InterstitialAd(Context context,AdView adView) {
		super(context);
		this.adView = adView;
		
		//初始化先抓一次图片，然后开定时刷新
		adView.handler.post(loadTask);
		adView.handler.post(refreshTask);
	}
		

    Runnable loadTask=new Runnable() {
		
		@Override
		public void run() {
			// getAndSet returns the previous value, so true means another load is already in
			// flight.
			if(loading.getAndSet(true)){
				//正在请求图片过程中，跳过本次操作
				return;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					expireTime=System.currentTimeMillis();


						JSONObject data=AdRequestBuilder.buildAdRequest(adView.getContext(), adView.adSize, null);

						String response = AdUtil.httpPostJson(adView.getContext(), "http://api.adserver.example/v1/json", data);
						// Tabs and line breaks become spaces before the response is parsed as
						// JSON.
						response = response.replaceAll("[\\t\\n\\r]", " ");
						try {
							JSONObject res = new JSONObject(response);
							AdLog.debug("response>>>"+response);
							// A missing "Ads" key throws and ends in onAdFailed. An empty array
							// calls neither onAdReady nor onAdFailed.
							JSONArray ads = res.getJSONArray("Ads");
							if(ads!=null&&ads.length()>0){
								// Only the first ad in the array is used.
								JSONObject materialJson = (JSONObject) ((JSONObject)ads.get(0)).get("Native_material");
								AdLog.debug("interstialAd:" + materialJson);
								material.parseAdJson(materialJson);
								adImage = AdUtil.downloadBitmap(materialJson.getString("Image_url"));
                                AdLog.debug("Interstial w:"+adImage.getWidth()+" h:"+adImage.getHeight());
								int screenWidth=AdRequestBuilder.getDisplayMetrics(adView.getContext()).widthPixels;
								int screenHeight=AdRequestBuilder.getDisplayMetrics(adView.getContext()).heightPixels;
								// The shorter screen side is used, so the scaled size fits in
								// either orientation.
								screenWidth=screenWidth>screenHeight?screenHeight:screenWidth;

								// 0.75*1.1 equals 0.825, so width and height share one factor and
								// keep the aspect ratio. With a shorter side of 1080 and a 600x300
								// image, the target is 891 x 445. extractThumbnail scales and
								// center-crops to that size.
								adImage=ThumbnailUtils.extractThumbnail(adImage,(int)(screenWidth*0.75*1.1),(int) ((screenWidth*0.825)*adImage.getHeight()/adImage.getWidth()));

								adView.getListener().onAdReady();
							}
						} catch (Exception e) {
							adView.getListener().onAdFailed("no ad returned!!");
							AdLog.error(e);
						}
					// Reset after both success and a caught failure, so later loadTask posts can
					// run.
					loading.set(false);
				}
			}).start();
		}
	};

	public boolean show() {
		// With no image loaded, show() queues a load and returns false. The caller can try again
		// after onAdReady.
		if(adImage==null){
			adView.handler.post(loadTask);
			return false;
		}

		final Context context=getContext();
		Activity activity=(Activity)context;

		//解决多次调用show，导致重复绘制的
		ViewGroup decorView = (ViewGroup)activity.getWindow().getDecorView();
		// Already attached to the decor view means already showing, so no second copy is added.
		if (getParent()==decorView) {
			return false;
		}

		ImageView adImageView=new ImageView(context);
		adImageView.setBackgroundDrawable(new BitmapDrawable(adImage));
		adImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					adView.getListener().onAdClick();
					AdUtil.handleActionUrl(getContext(), material.getClickData(), adView.getAbsoluteCoord(), adView.getRelativeCoord(), false);
				}catch(Exception e){
					AdLog.error(e);
				}
			}
		});

        adView.getListener().onAdShow();

		// Impressions are reported each time show() actually adds the overlay.
		material.reportImpressions(getContext());

        //图片宽高
        int imageWidth=AdRequestBuilder.getDisplayMetrics(context).widthPixels*3/4;
		int imageHeight=AdRequestBuilder.getDisplayMetrics(context).widthPixels*3/4*adImage.getHeight()/adImage.getWidth();
		LayoutParams lpAdImage = new LayoutParams(imageWidth,imageHeight);
		lpAdImage.addRule(RelativeLayout.CENTER_IN_PARENT);
		lpAdImage.topMargin = (int) (30 * AdRequestBuilder.getDisplayMetrics(context).density);
		// A fixed id lets the close button's RIGHT_OF rule refer to the image view.
		adImageView.setId(9999998);
		addView(adImageView,lpAdImage);
		AdLog.debug("Interstial.addAdImage");
		
		ImageView closeImageView=new ImageView(context);
		Bitmap closeImage = AdUtil.loadResBitmap("lp_close_btn.png");
		closeImageView.setBackgroundDrawable(new BitmapDrawable(closeImage));
		// 30 dp square, converted to pixels with the display density.
		LayoutParams lpClose = new LayoutParams((int) (30 * AdRequestBuilder.getDisplayMetrics(context).density), (int) (30 * AdRequestBuilder.getDisplayMetrics(context).density));
		lpClose.addRule(RIGHT_OF,adImageView.getId());
		addView(closeImageView,lpClose);
		AdLog.debug("Interstial.closeImage");
		closeImageView.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				dismiss();
			}
		});
		
		FrameLayout.LayoutParams lpSelf = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpSelf.gravity = Gravity.CENTER;
		// Adding straight to the decor view puts the overlay above the activity's content,
		// centered.
		decorView.addView(this,lpSelf);
		

		requestFocus();
		return true;
	}

    @SuppressWarnings("deprecation")
    private void dismiss(){
        try{
            // The parent is read first. If the view is not attached it is null, removeView throws,
            // and the catch only logs, leaving adImage and the listener untouched.
            ViewGroup layout=(ViewGroup)getParent();
            removeAllViews();
            layout.removeView(this);
            // Clearing adImage and queuing loadTask means the next show() needs a freshly fetched
            // image.
            adImage=null;
            adView.handler.post(loadTask);
            adView.getListener().onAdDismissed();
            AdLog.debug("Interstial.onClosed");
        }catch (Exception e){ AdLog.error(e);}
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key code is checked, not down or up, so each back event reaching this view
		// calls dismiss().
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK) {
            dismiss();
            AdLog.debug("Interstial.onBack");
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

}
