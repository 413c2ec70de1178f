/*
 * Fetches native ads once, on a thread started by the constructor. It keeps each ad's impression
 * URLs and click data under a string id equal to the ad's index. The listener's onAdReady or
 * onAdFailed reports the outcome. Callers then pass an id to setAdImpression to send that ad's
 * impression requests on a background thread, or to setNativeAdClick on the UI thread to run its
 * click action.
 */
package com.fenvezo.sdk.core;

import android.content.Context;
import android.os.Looper;

import com.fenvezo.sdk.AdView;
import com.fenvezo.sdk.util.AdLog;
import com.fenvezo.sdk.util.AdRequestBuilder;
import com.fenvezo.sdk.util.AdUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdLoader {
	AdView adView;
	JSONObject data = new JSONObject();
	/**
	 * Entries get ids "0", "1", "2"… in response order. Lookups made before the load thread adds
	 * an entry match nothing and do nothing.
	 */
	JSONArray adEntries = new JSONArray();
	
	public NativeAdLoader(final AdView adView) {
		this.adView = adView;
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				JSONObject data=AdRequestBuilder.buildAdRequest(adView.getContext(), adView.adSize, null);

				String result = AdUtil.httpPostJson(adView.getContext(), "http://api.adserver.example/v1/json", data);
				result = result.replaceAll("[\\t\\n\\r]", " ");
				try {
					JSONObject res = new JSONObject(result);					
					AdLog.debug("NativeAds res:" + res);
					JSONArray array = new JSONArray();
					// isNull is true when "Ads" is missing or JSON null. In that case no entries
					// are added and onAdReady is still called.
					if(res.isNull("Ads")){
						AdLog.debug("zzb>>>","Ads is null");
					}else{
						JSONArray adsArray = res.getJSONArray("Ads");
						for (int i = 0; i < adsArray.length(); i++) {
							// Each element is re-parsed from its string form. A missing
							// Native_material throws, ending the loop and calling onAdFailed,
							// while entries added so far remain.
							JSONObject ad = new JSONObject(adsArray.get(i).toString());
							ad = ad.getJSONObject("Native_material");

							AdClickData material = new AdClickData();
							material.parseAdJson(ad);
							// The id is the index as a string; for example, the third ad gets "2".
							adEntries.put(new JSONObject().put("id", i + "").put("impression", material.getImpressionLogUrls()).put("click", material.getClickData()));
                            //取图片Size
                            JSONObject image_size = ad.optJSONObject("Image_size");
                            // A missing Image_size becomes an empty object, so w and h fall back
                            // to 1.
                            if(image_size==null){
                                image_size=new JSONObject();
                            }
                            array.put(new JSONObject().put("title", ad.optString("AppName", "")).put("id", i + "").put("desc1", ad.optString("Description1", "")).put("desc2", ad.optString("Description2", "")).put("imgurl", ad.optString("Image_url", "")).put("logourl", ad.optString("Logo_url", "")).put("account", ad.optString("AdName", "")).put("w",  image_size.optInt("Width",1)).put("h",  image_size.optInt("Height",1)));

						}
						AdLog.debug("zzb>>>","Ads is not null");
					}
					adView.getListener().onAdReady();
				} catch (Exception e) {
					adView.getListener().onAdFailed("no ad returned!!");
					AdLog.error(e);
				}
			}
		});
		t.start();
	}
	
	public void setAdImpression(final Context context, final String id) {
		try {
			AdLog.debug("NativeAds.setAdImpression id:" + id);
			// Ids come from unique indexes, so at most one entry matches and at most one thread is
			// started.
			for (int i = 0; i < adEntries.length(); i++) {
				final JSONObject entry = adEntries.getJSONObject(i);
				if (entry.getString("id").equals(id)) {
					Thread t = new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
								JSONArray impressions = entry.getJSONArray("impression");
								for (int j = 0; j < impressions.length(); j++) {
									// URLs are requested one after another on this thread. A
									// JSONException stops the remaining requests.
									AdUtil.httpGet(context, impressions.get(j).toString());
								}
							} catch (JSONException e) {
								AdLog.error(e);
							}
						}
					});
					t.start();
				}
			}
		} catch (Exception e) {
			AdLog.debug("NativeAds.setAdImpression error:" + e);
		}
	}
	
	public void setNativeAdClick(final Context context, final String id) {
		// Called off the main thread, it only prints to stderr and returns without handling the
		// click.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			System.err.println("需在UI线程中调用该方法！");
			return;

		}
		try {
			for (int i = 0; i < adEntries.length(); i++) {
				final JSONObject entry = adEntries.getJSONObject(i);
				if (entry.getString("id").equals(id)) {
					JSONObject click = entry.getJSONObject("click");
					// The click action gets the AdView's absolute and relative coordinates.
					AdUtil.handleActionUrl(context, click, adView.getAbsoluteCoord(), adView.getRelativeCoord(), false);
				}
			}
		} catch (Exception e) {
			AdLog.debug("NativeAds.setNativeAdClick error:" + e);
		}
	}
	
}
