/*
 * Fetches one interstitial ad for an AdInterstitialView on a new background thread, using the
 * owner's loading flag so that only one fetch runs at a time. It posts the request JSON and, when
 * logging is on, queues the request and response and starts the log writer. It then parses the
 * reply, fills owner.clickTracker and owner.adBitmap, and reports onAdReady or onAdFailed to the
 * owner's listener. If a show was requested before the bitmap arrived, it messages the owner's
 * main-thread handler to display it.
 */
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
		// getAndSet returns the previous value, so a post made while a fetch runs does nothing;
		// the flag is reset at the end of the thread whatever the outcome.
		if (this.owner.loading.getAndSet(true)) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				owner.requestTime = System.currentTimeMillis();
				JSONObject reqJson = AdRequestBuilder.buildAdRequest(owner.adView.getContext(), 3, owner.slotId);
				AdLog.debug("InterstialRq: " + reqJson);
				String response = AdUtil.httpPostJson(owner.adView.getContext().getApplicationContext(),"http://adserver.example/search.shtml",reqJson).replaceAll("[\\t\\n\\r]", " ");

				try {
					// Log writing runs only when AdView.logSwitch is on; a writer thread is
					// started only if none is running, and cleanupTask stops it once the queues
					// drain.
					if (AdView.logSwitch) {
						if (AdUtil.isNotEmpty(response)) {
							LogQueue
									.getInstance()
									.push(new JSONObject()
											.put("time",
													AdInterstitialView.dateFormat.format(System.currentTimeMillis()))
											.put("type", "插屏广告").put("request json", reqJson).put("response json", new JSONObject(response)).toString());
						} else {
							LogQueue
									.getInstance()
									.push(new JSONObject()
											.put("time",
													AdInterstitialView.dateFormat.format(System.currentTimeMillis()))
											.put("type", "插屏广告").put("request json", reqJson).put("response json", new JSONObject()).toString());
						}
						if (!RequestLogWriter.isRunning()) {
							new Thread(RequestLogWriter.getInstance(owner.adView.getContext())).start();
							AdView.handler.postDelayed(owner.cleanupTask, 5000L);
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
							// Only the first ad is used, and its type must be 3, the ad type sent
							// in the request.
							if (((JSONObject) ads.get(0)).optInt("type") != 3) {
								owner.adView.getListener().onAdFailed("please check you adslot,it's not Interstial type!!");
							} else {
								JSONObject materialJson = (JSONObject) ((JSONObject) ads.get(0)).get("native_material");
								AdLog.debug("interstialAd:" + materialJson);

								owner.clickTracker.parseAdJson(materialJson);
								owner.adBitmap = AdUtil.downloadBitmap(materialJson.getString("image_url"));

								int bitmapWidth = owner.adBitmap.getWidth();
								int bitmapHeight = owner.adBitmap.getHeight();

								owner.calculateSize(owner.adView.getContext(),owner.adBitmap);
								Matrix matrix = new Matrix();
								matrix.postScale(owner.popupWidth / bitmapWidth, owner.popupHeight / bitmapHeight);

								// After reset the matrix is the identity, so createBitmap returns
								// a copy at the downloaded pixel size.
								matrix.reset();
								owner.adBitmap = Bitmap.createBitmap(owner.adBitmap, 0, 0,bitmapWidth, bitmapHeight, matrix, true);

								owner.adView.getListener().onAdReady();
								// showOnReady is read on this worker thread; the message moves the
								// display onto the main thread.
								if (owner.showOnReady)
									owner.handler.sendEmptyMessage(0);
							}
						} else {
							String errorCode = jsonRet.optString("error_code");
							owner.adView.getListener().onAdFailed("no ad returned,error_code:  " + errorCode);
						}
					} else {
						String errorCode = jsonRet.optString("error_code");
						owner.adView.getListener().onAdFailed("request ad failed,error_code:  " + errorCode);
					}
				} catch (Exception e) {
					// Any parse failure, including an empty response, is reported as a generic
					// failure.
					owner.adView.getListener().onAdFailed("no ad returned!!");
					AdLog.error(e);
				}
				owner.loading.set(false);
			}
		}).start();
	}
}
