/*
 * Connects a NativeAds instance to the NativeAd engine built from this bridge and the slot. The
 * engine reports results through an AdResultHandler obtained from createResultHandler. That
 * handler stores the "nativeAds" array in NativeAds and posts listener calls on NativeAds'
 * main-thread handler. Impression, click and refresh calls reach the engine only until release
 * drops it.
 */
package com.fenvezo.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.fenvezo.sdk.util.AdRequestBuilder;
import com.fenvezo.sdk.core.NativeAd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description connects NativeAds with the native ad engine.
 *
 */

public class NativeAdsBridge {

    NativeAd engine;
    public NativeAdsListener listener;
    Context context;
    public NativeAds ads ;

    public NativeAdsBridge(Context context, NativeAds ads, String slot) {
        this.context = context;
        this.ads = ads ;
        engine = new NativeAd(this, slot);
    }

    public Context getContext(){
        return  context;
    }

    public Handler handler = new Handler(Looper.getMainLooper());

    public AdResultHandler createResultHandler() {
        return new AdResultHandler();
    }

    /**
     * The dispatch methods pack a method name and payload into a Bundle and call handleMessage
     * directly on the current thread; only the listener invocation is moved to the main thread.
     */
    public class AdResultHandler implements Handler.Callback {
        /**
         * return the ad response to the client, the listener being called on the ui thread
         */
        public void dispatchAdReady(JSONObject json) {
            Message message = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("rq_data", json.toString());
            bundle.putString("method", "onAdReady");
            message.obj = bundle;
            this.handleMessage(message);
        }

        /**
         * return the ad failed result in ui thread
         */
        public void dispatchAdFailed(String reason) {
            Message message = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("rq_data", reason);
            bundle.putString("method", "onAdFailed");
            message.obj = bundle;
            this.handleMessage(message);
        }

        @Override
        public boolean handleMessage(Message message) {
             Bundle bundle = (Bundle) message.obj;
            String method = bundle.getString("method");
            final String requestData = bundle.getString("rq_data");
            if (null != method && method.equals("onAdReady")) {
                try {
                    JSONObject json = new JSONObject(requestData);
                     JSONArray jArr = json.getJSONArray("nativeAds");
                    ads.setNativeAdsData(jArr);
                    // An empty list has already been reported to the listener as a failure.
                    if (jArr.length() == 0) return false;
                  }
                 catch (JSONException e) {
                    e.printStackTrace();
                    dispatchAdFailed("no ad returned!!");
                    return false;
                }


                ads.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener receives null; the ad fields are read through the NativeAds
                        // getters instead.
                        listener.onAdReady(null);
                    }
                });

              }
            else if (null != method && method.equals("onAdFailed")) {
                ads.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdFailed(requestData);
                    }
                });
            }
            return false;
        }
    }


    /**
     * Recorded per slot id through AdRequestBuilder, independent of any bridge instance.
     */
    public static void setAdSize(String slot_id, int width, int height) {

        AdRequestBuilder.putSlotSize(slot_id,width,height);
    }



    public void refresh() {
        if (null != engine) {
             engine.refresh();
        }
    }


    public void recordImpression(Context ctx,String newsId, View view){
        if (null != engine) {
            engine.recordImpression(ctx, newsId, view);
        }
    }

    /**
     * Returns an empty array after release, instead of null, so callers can iterate the result
     * unchecked.
     */
    public JSONArray recordClick(Context ctx,String newsId, View view){

        if (null != engine) {
            return   engine.handleClick(ctx, newsId, view);
        }

        return  new JSONArray();
    }

    public void release() {
        // Only the engine is dropped; the listener and ads references stay set.
        engine = null;
    }

}
