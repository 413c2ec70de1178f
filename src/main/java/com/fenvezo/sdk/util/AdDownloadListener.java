/*
 * Handles a WebView download request by passing the URL to AdUtil.openUrl and then sending message
 * 0 on the given handler, with the ad's fields read from the params JSON.
 */
package com.fenvezo.sdk.util;

import android.content.Context;
import android.os.Handler;
import android.webkit.DownloadListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdDownloadListener implements DownloadListener {
	Context context;
	/**
	 * Starts as an empty object, so a null params argument leaves every optString lookup returning
	 * its fallback.
	 */
	JSONObject params = new JSONObject();
    private Handler handler ;

    public AdDownloadListener(Context context, JSONObject params, Handler handler) {
        this.context = context;
        if(params!=null)
           this.params = params;
        this.handler = handler;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
                                long contentLength) {
        String title = params.optString("title","");
        String pkg = params.optString("pkg","");
        String adId = params.optString("adid","");
        JSONArray itrackers ;
        JSONArray dtrackers ;
        JSONArray atrackers;

        // An empty title falls back to the package name.
        if(title.equals(""))
            title = pkg;
        try {
            dtrackers = new JSONArray(params.optString("durl","[]"));
            itrackers = new JSONArray(params.optString("iurl","[]"));
            atrackers = new JSONArray(params.optString("aurl","[]"));


        }catch (Exception e){
            // A malformed tracker list is only logged and does not stop the URL from being opened
            // below.
            AdLog.error(e);
        }

        AdUtil.openUrl(context, url, 2, null);
        // Sent after openUrl returns; a null handler passed to the constructor makes this line
        // throw NullPointerException.
        handler.sendEmptyMessage(0);

    }

}
