package com.fenvezo.sdk.core;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.fenvezo.sdk.AdView;
import com.fenvezo.sdk.util.AdLog;
import com.fenvezo.sdk.util.AdRequestBuilder;
import com.fenvezo.sdk.util.AdUtil;
import com.fenvezo.sdk.util.LogQueue;
import com.fenvezo.sdk.util.RequestLogWriter;

import org.json.JSONArray;
import org.json.JSONObject;

class LoadTask implements Runnable {
	final AdInterstitialView owner;

	LoadTask(AdInterstitialView owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (this.owner.loading.getAndSet(true)) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				LoadTask.this.owner.requestTime = System.currentTimeMillis();
				int height = AdRequestBuilder.getDisplayMetrics(LoadTask.this.owner.adView.getContext()).heightPixels;
				int width = AdRequestBuilder.getDisplayMetrics(LoadTask.this.owner.adView.getContext()).widthPixels;
				float density = AdRequestBuilder.getDisplayMetrics(LoadTask.this.owner.adView.getContext()).density;

				JSONObject reqJson = AdRequestBuilder.buildAdRequest(LoadTask.this.owner.adView.getContext(), 3, LoadTask.this.owner.slotId);
				AdLog.debug("InterstialRq: " + reqJson);
				String response = AdUtil.httpPostJson(LoadTask.this.owner.adView.getContext().getApplicationContext(),"http://adserver.example/search.shtml",reqJson).replaceAll("[\\t\\n\\r]", " ");

				try {
					if (AdView.logSwitch) {
						if (AdUtil.isNotEmpty(response)) {
							LogQueue
									.getInstance()
									.push(new JSONObject()
											.put("time",
													AdInterstitialView.dateFormat.format(Long
															.valueOf(System
																	.currentTimeMillis())))
											.put("type", "插屏广告").put("request json", reqJson).put("response json", new JSONObject(response)).toString());
						} else {
							LogQueue
									.getInstance()
									.push(new JSONObject()
											.put("time",
													AdInterstitialView.dateFormat.format(Long
															.valueOf(System
																	.currentTimeMillis())))
											.put("type", "插屏广告").put("request json", reqJson).put("response json", new JSONObject()).toString());
						}
						if (!RequestLogWriter.isRunning()) {
							new Thread(RequestLogWriter.getInstance(LoadTask.this.owner.adView.getContext())).start();
							AdView.handler.postDelayed(LoadTask.this.owner.cleanupTask, 5000L);
						}
					}
				} catch (Exception e) {
					AdLog.error(e);
				}

				try {
					JSONObject jsonRet = new JSONObject(response);
					AdLog.debug("response>>>" + response);

					if (jsonRet.optBoolean("success")) {
						JSONArray ads = jsonRet.getJSONArray("ads");
						if ((ads != null) && (ads.length() > 0)) {
							if (((JSONObject) ads.get(0)).optInt("type") != 3) {
								LoadTask.this.owner.adView.getListener().onAdFailed("please check you adslot,it's not Interstial type!!");
							} else {
								JSONObject materialJson = (JSONObject) ((JSONObject) ads.get(0)).get("native_material");
								AdLog.debug("interstialAd:" + materialJson);

								LoadTask.this.owner.clickTracker.parseAdJson(materialJson);
								LoadTask.this.owner.adBitmap = AdUtil.downloadBitmap(materialJson.getString("image_url"));

								int bitmapWidth = LoadTask.this.owner.adBitmap.getWidth();
								int bitmapHeight = LoadTask.this.owner.adBitmap.getHeight();

								LoadTask.this.owner.calculateSize(LoadTask.this.owner.adView.getContext(),LoadTask.this.owner.adBitmap);
								Matrix matrix = new Matrix();
								matrix.postScale(LoadTask.this.owner.popupWidth / bitmapWidth, LoadTask.this.owner.popupHeight / bitmapHeight);

								matrix.reset();
								LoadTask.this.owner.adBitmap = Bitmap.createBitmap(LoadTask.this.owner.adBitmap, 0, 0,bitmapWidth, bitmapHeight, matrix, true);

								LoadTask.this.owner.adView.getListener().onAdReady();
								if (LoadTask.this.owner.showOnReady)
									LoadTask.this.owner.handler.sendEmptyMessage(0);
							}
						} else {
							String errorCode = jsonRet.optString("error_code");
							LoadTask.this.owner.adView.getListener().onAdFailed("no ad returned,error_code:  " + errorCode);
						}
					} else {
						String errorCode = jsonRet.optString("error_code");
						LoadTask.this.owner.adView.getListener().onAdFailed("request ad failed,error_code:  " + errorCode);
					}
				} catch (Exception e) {
					LoadTask.this.owner.adView.getListener().onAdFailed("no ad returned!!");
					AdLog.error(e);
				}
				LoadTask.this.owner.loading.set(false);
			}
		}).start();
	}
}
