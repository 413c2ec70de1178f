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
import com.fenvezo.sdk.util.DeviceUtils;
import com.fenvezo.sdk.util.Logger;
import com.fenvezo.sdk.util.NetUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterstitialAd extends RelativeLayout{
	
	long expireTime;
	Bitmap adImage;
	NativeMaterial material = new NativeMaterial();
	Handler handler = new Handler();
	AdView adView;
	static AtomicBoolean loading = new AtomicBoolean(false);
    JSONObject extras=new JSONObject();


    //定时刷新
	Runnable refreshTask = new Runnable() {
		
		@Override
		public void run() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					while(true){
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
			if(loading.getAndSet(true)){
				//正在请求图片过程中，跳过本次操作
				return;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					expireTime=System.currentTimeMillis();


						int storageHeight=DeviceUtils.getDisplayMetrics(adView.getContext()).heightPixels;
						int storageWidth=DeviceUtils.getDisplayMetrics(adView.getContext()).widthPixels;
						float density=DeviceUtils.getDisplayMetrics(adView.getContext()).density;
						adView.adSize.setHeight((int) (storageHeight/density));
						adView.adSize.setWidth((int) (storageWidth/density));

						JSONObject data=DeviceUtils.buildAdRequest(adView.getContext(), adView.adSize);

						String response = NetUtils.postJson(adView.getContext(), "http://api.adserver.example/v1/json", data);
						response = response.replaceAll("[\\t\\n\\r]", " ");
						try {
							JSONObject res = new JSONObject(response);
							Logger.log("response>>>"+response);
							JSONArray ads = res.getJSONArray("Ads");
							if(ads!=null&&ads.length()>0){
								JSONObject materialJson = (JSONObject) ((JSONObject)ads.get(0)).get("Native_material");
								Logger.log("interstialAd:" + materialJson);
								material.parse(materialJson);
								adImage = NetUtils.downloadBitmap(materialJson.getString("Image_url"));
                                //裁剪调整
                                adImage=DeviceUtils.cropBitmap(adImage);
                                Logger.log("Interstial w:"+adImage.getWidth()+" h:"+adImage.getHeight());
								int screenWidth=DeviceUtils.getDisplayMetrics(adView.getContext()).widthPixels;
								int screenHeight=DeviceUtils.getDisplayMetrics(adView.getContext()).heightPixels;
								screenWidth=screenWidth>screenHeight?screenHeight:screenWidth;

								adImage=ThumbnailUtils.extractThumbnail(adImage,(int)(screenWidth*0.75*1.1),(int) ((screenWidth*0.825)*adImage.getHeight()/adImage.getWidth()));

								adView.listener.onAdReady();
							}
						} catch (Exception e) {
							Logger.logError(e);
						}
					loading.set(false);
				}
			}).start();
		}
	};

	public boolean show() {
		if(adImage==null){
			adView.handler.post(loadTask);
			return false;
		}

		final Context context=getContext();
		Activity activity=(Activity)context;

		//解决多次调用show，导致重复绘制的
		ViewGroup lp = (ViewGroup)activity.getWindow().getDecorView();
		if (getParent()==lp) {
			return false;
		}

		ImageView adImageView=new ImageView(context);
		adImageView.setBackgroundDrawable(new BitmapDrawable(adImage));
		adImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					adView.listener.onAdClick();
					NetUtils.handleClick(getContext(),adView, material.getClick());
				}catch(Exception e){
					Logger.logError(e);
				}
			}
		});

        adView.listener.onAdShow();

		material.reportImpression(getContext());

        //图片宽高
        int x=DeviceUtils.getDisplayMetrics(context).widthPixels*3/4;
		int y=DeviceUtils.getDisplayMetrics(context).widthPixels*3/4*adImage.getHeight()/adImage.getWidth();
		LayoutParams lpAdImage = new LayoutParams(x,y);
		lpAdImage.addRule(RelativeLayout.CENTER_IN_PARENT);
		lpAdImage.topMargin = (int) (30 * DeviceUtils.getDisplayMetrics(context).density);
		adImageView.setId(9999998);
		addView(adImageView,lpAdImage);
		Logger.log("Interstial.addAdImage");
		
		ImageView closeImageView=new ImageView(context);
		Bitmap closeImage = NetUtils.loadAssetBitmap("lp_close_btn.png");
		closeImageView.setBackgroundDrawable(new BitmapDrawable(closeImage));
		LayoutParams lpClose = new LayoutParams((int) (30 * DeviceUtils.getDisplayMetrics(context).density), (int) (30 * DeviceUtils.getDisplayMetrics(context).density));
		lpClose.addRule(RIGHT_OF,adImageView.getId());
		addView(closeImageView,lpClose);
		Logger.log("Interstial.closeImage");
		closeImageView.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				dismiss();
			}
		});
		
		FrameLayout.LayoutParams lpSelf = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpSelf.gravity = Gravity.CENTER;
		lp.addView(this,lpSelf);
		

		requestFocus();
		return true;
	}

    @SuppressWarnings("deprecation")
    private void dismiss(){
        try{
            ViewGroup layout=(ViewGroup)getParent();
            removeAllViews();
            layout.removeView(this);
            adImage=null;
            adView.handler.post(loadTask);
            adView.listener.onDismiss();
            Logger.log("Interstial.onClosed");
        }catch (Exception e){ Logger.logError(e);}
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK) {
            dismiss();
            Logger.log("Interstial.onBack");
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

}
