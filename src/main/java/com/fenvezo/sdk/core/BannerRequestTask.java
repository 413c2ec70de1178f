/*
 * Fetches banner creatives on a new background thread each time it runs and adds them to the
 * controller's queue. It posts a request built for ad type 1 and the controller's slot, logs the
 * request and response when AdView.logSwitch is on, then parses the reply. Each returned item is
 * checked for type 1, and its html_snippet is escaped for the JS string that AdContainerView
 * builds, then offered to adQueue. Failures are reported to the listener's onAdFailed from this
 * background thread.
 */
package com.fenvezo.sdk.core;

import com.fenvezo.sdk.AdView;
import com.fenvezo.sdk.util.AdLog;
import com.fenvezo.sdk.util.AdUtil;
import com.fenvezo.sdk.util.AdRequestBuilder;
import com.fenvezo.sdk.util.LogQueue;
import com.fenvezo.sdk.util.RequestLogWriter;

import org.json.JSONArray;
import org.json.JSONObject;

class BannerRequestTask implements Runnable {
    final BannerAdController controller;

    BannerRequestTask(final BannerAdController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        AdLog.debug(("requestThread requesting..."));
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The 1 asks for the banner format, matching the type check made on each returned
                // ad.
                JSONObject jsobj = AdRequestBuilder.buildAdRequest(controller.adView.getContext(), 1, controller.slotId);
                AdLog.debug("banner rq json:" + jsobj.toString());
                String json = AdUtil.httpPostJson(controller.adView.getContext(),"http://ads.adkit.example/search.shtml", jsobj);
                // Replaces tabs and line breaks with spaces, so the reply and its logged entry
                // each stay on one line.
                json = json.replaceAll("[\\t\\n\\r]"," ");
                //记录日志
                try {
                    // Logging has its own try block, so a failure here does not stop the ad
                    // parsing below.
                    if (AdView.logSwitch) {
                        JSONObject js = null;
                        // An empty reply is logged with an empty response object, because parsing
                        // an empty string as JSON would throw.
                        if(AdUtil.isNotEmpty(json)) {
                            js = new JSONObject().put("time", BannerAdController.dateFormat.format(System.currentTimeMillis()))
                                    .put("type", "横幅广告").put("request json", jsobj)
                                    .put("response json", new JSONObject(json));
                            LogQueue.getInstance().push(js.toString());
                        }else {
                            js = new JSONObject().put("time", BannerAdController.dateFormat.format(System.currentTimeMillis()))
                                    .put("type", "横幅广告").put("request json", jsobj)
                                    .put("response json", new JSONObject());
                            LogQueue.getInstance().push(js.toString());
                        }
                        // Starts the writer thread only if it is not already running, and
                        // schedules cleanupTask to stop it later. While it runs, later requests
                        // only push to LogQueue.
                        if (!RequestLogWriter.isRunning()) {
                            RequestLogWriter requestLogWriter = RequestLogWriter.getInstance(controller.adView.getContext());
                            Thread t = new Thread(requestLogWriter);
                            t.start();
                            controller.adView.handler.postDelayed(controller.cleanupTask, 5000);
                        }
                    }
                } catch (Exception e) {
                    AdLog.error(e);
                }

                try {
                    // A reply that is not valid JSON, including an empty one, lands in the catch
                    // and is reported as no ad returned.
                    JSONObject jo = new JSONObject(json);
                    AdLog.debug("response>>>" + json);
                    if (jo.optBoolean("success")) {
                        JSONArray ads = jo.optJSONArray("ads");
                        // An empty ads list reports a failure, then still reaches the loop, which
                        // adds nothing.
                        if (ads.length() <= 0) {
                            String errorCode = jo.optString("error_code");
                            controller.adView.getListener().onAdFailed("no ad returned,error_code:  "+ errorCode);
                        }

                        for (int i = 0; (ads != null) && (i < ads.length()); i++) {
                            // One non-banner item stops the whole batch, but items offered before
                            // it stay in the queue.
                            if (((JSONObject) ads.get(i)).optInt("type") != 1) {
                                controller.adView.getListener().onAdFailed("please check you adslot,it's not banner type!!");
                                return;
                            }
                            String html = ((JSONObject) ads.get(i))
                                    .getString("html_snippet").replaceAll("\"", "\\\\\"").replaceAll("[\\t\\n\\r]"," ");
                            AdLog.debug("add2AdQueue:" + html);
                            AdCreative adCreative = new AdCreative(html);
                            // offer does not block: when the queue is already at poolSize, the
                            // creative is dropped.
                            controller.adQueue.offer(adCreative);
                        }
                    } else {
                        String errorCode = jo.optString("error_code");
                        controller.adView.getListener().onAdFailed("request ad failed,error_code:  " + errorCode);
                    }
                } catch (Exception e) {
                    controller.adView.getListener().onAdFailed("no ad returned!!");
                    AdLog.error(e);
                }
            }
        }).start();
    }
}
