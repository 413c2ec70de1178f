package com.fenvezo.sdk.core;

import android.content.Context;
import android.os.Looper;

import com.fenvezo.sdk.AdView;
import com.fenvezo.sdk.util.DeviceUtils;
import com.fenvezo.sdk.util.Logger;
import com.fenvezo.sdk.util.NetUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdLoader {
	AdView adView;
	JSONObject data = new JSONObject();
	JSONArray adEntries = new JSONArray();
	
	public NativeAdLoader(final AdView adView) {
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
                int storageHeight=DeviceUtils.getDisplayMetrics(adView.getContext()).heightPixels;
                int storageWidth=DeviceUtils.getDisplayMetrics(adView.getContext()).widthPixels;
                // sizes are sent as a ratio of the screen width
                float divisor=DeviceUtils.getDisplayMetrics(adView.getContext()).widthPixels;

				adView.adSize.setHeight((int) (storageHeight/divisor));
                adView.adSize.setWidth((int) (storageWidth/divisor));
                adView.adSize.setNeedRender(false);

				JSONObject data=DeviceUtils.buildAdRequest(adView.getContext(), adView.adSize);

				String result = NetUtils.postJson(adView.getContext(), "http://api.adserver.example/v1/json", data);
				result = result.replaceAll("[\\t\\n\\r]", " ");
				try {
					JSONObject res = new JSONObject(result);					
					Logger.log("NativeAds res:" + res);
					JSONArray array = new JSONArray();
					if(res.isNull("Ads")){
						Logger.logAll("zzb>>>","Ads is null");
					}else{
						JSONArray adsArray = res.getJSONArray("Ads");
						for (int i = 0; i < adsArray.length(); i++) {
							JSONObject ad = new JSONObject(adsArray.get(i).toString());
							ad = ad.getJSONObject("Native_material");

							NativeMaterial material = new NativeMaterial();
							material.parse(ad);
							adEntries.put(new JSONObject().put("id", i + "").put("impression", material.getImpressions()).put("click", material.getClick()));
                            //取图片Size
                            JSONObject image_size = ad.optJSONObject("Image_size");
                            if(image_size==null){
                                image_size=new JSONObject();
                            }
                            array.put(new JSONObject().put("title", ad.optString("AppName", "")).put("id", i + "").put("desc1", ad.optString("Description1", "")).put("desc2", ad.optString("Description2", "")).put("imgurl", ad.optString("Image_url", "")).put("logourl", ad.optString("Logo_url", "")).put("account", ad.optString("AdName", "")).put("w",  image_size.optInt("Width",1)).put("h",  image_size.optInt("Height",1)));

						}
						Logger.logAll("zzb>>>","Ads is not null");
					}
					adView.listener.onEvent(new JSONObject().put("nativeAds", array).toString());
				} catch (Exception e) {
					Logger.logError(e);
				}
			}
		});
		t.start();
	}
	
	public void setAdImpression(final Context context, final String id) {
		try {
			Logger.log("NativeAds.setAdImpression id:" + id);
			for (int i = 0; i < adEntries.length(); i++) {
				final JSONObject entry = adEntries.getJSONObject(i);
				if (entry.getString("id").equals(id)) {
					Thread t = new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
								JSONArray impressions = entry.getJSONArray("impression");
								for (int j = 0; j < impressions.length(); j++) {
									NetUtils.sendTrackingRequest(context, impressions.get(j).toString());
								}
							} catch (JSONException e) {
								Logger.logError(e);
							}
						}
					});
					t.start();
				}
			}
		} catch (Exception e) {
			Logger.log("NativeAds.setAdImpression error:" + e);
		}
	}
	
	public void setNativeAdClick(final Context context, final String id) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			System.err.println("需在UI线程中调用该方法！");
			System.exit(-1);

		}
		try {
			for (int i = 0; i < adEntries.length(); i++) {
				final JSONObject entry = adEntries.getJSONObject(i);
				if (entry.getString("id").equals(id)) {
					JSONObject click = entry.getJSONObject("click");
					NetUtils.handleClick(context, adView, click);
				}
			}
		} catch (Exception e) {
			Logger.log("NativeAds.setNativeAdClick error:" + e);
		}
	}
	
}
