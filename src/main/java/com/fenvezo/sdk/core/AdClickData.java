/*
 * Turns one ad's JSON into a click payload and a list of impression URLs, and sends GET requests
 * to those URLs. parseAdJson has to run first: until then getClickData, getImpressionLogUrls and
 * reportImpressions see only the empty objects set at construction. reportImpressions reads
 * impressionLogUrls from a new thread, so it uses whichever array the field holds when the loop
 * reaches it.
 */
package com.fenvezo.sdk.core;

import android.content.Context;

import com.fenvezo.sdk.util.AdLog;
import com.fenvezo.sdk.util.AdUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdClickData {

    /**
     * Replaced by parseAdJson and never left null, so the loop in reportImpressions can call
     * length() without a check.
     */
    private JSONArray impressionLogUrls = new JSONArray();
    /**
     * The same object is reused across calls, so a second parseAdJson overwrites the url and extra
     * keys rather than starting from an empty object.
     */
    private JSONObject clickData = new JSONObject();

    /**
        {
         "url":"当前素材点击地址",
         "extra":{
            "act":"交互类型",
            "pkg":"应用包名",
            "title":"应用名称",
            "adid":"广告id",
            "durl":[下载上报链接],
            "iurl":[安装上报链接],
            "cmurl":[点击监测链接],
            "aurl":[激活上报链接]
         }
        }
     */
    public void parseAdJson(JSONObject adJson) {
        try {
            // opt returns null for a missing key, and org.json's put with a null value removes the
            // key, so an ad without click_url leaves no url entry.
            clickData.put("url", adJson.opt("click_url"));

            JSONObject clickExtra = new JSONObject();
            // Renames the source keys to the short names shown above. optString turns a missing
            // package_name or app_name into an empty string, while missing opt and optJSONArray
            // entries are simply left out.
            clickExtra.put("act", adJson.opt("interaction_type"))
                    .put("pkg", adJson.optString("package_name"))
                    .put("title", adJson.optString("app_name"))
                    .put("adid", adJson.opt("id"))
                    .put("durl", adJson.optJSONArray("app_download"))
                    .put("iurl", adJson.optJSONArray("app_install"))
                    .put("cmurl", adJson.optJSONArray("click_monitor_url"))
                    .put("aurl", adJson.optJSONArray("app_active"));

            clickData.put("extra", clickExtra);

        } catch (JSONException e) {
            AdLog.error(e);
        }

        /*
         * {
         ......
         "impression_log_url":[广告曝光的上报链接]
         ......
         }
         */
        impressionLogUrls = adJson.optJSONArray("impression_log_url");
        // Falls back to an empty array, so a missing impression_log_url means zero reports rather
        // than a null field.
        if (impressionLogUrls == null) impressionLogUrls = new JSONArray();
    }

    public JSONObject getClickData() { return clickData;}
    public JSONArray getImpressionLogUrls() { return impressionLogUrls;}

    /**
     * All URLs are requested in order on one background thread, so the calling thread does not
     * wait on the network. A JSONException on one entry is logged and the loop moves on to the
     * next index.
     */
    public void reportImpressions(final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < impressionLogUrls.length(); ++i) {
                    try {
                        AdUtil.httpGet(context, impressionLogUrls.get(i).toString());
                    } catch (JSONException e) {
                        AdLog.error(e);
                    }
                }
            }
        });
        thread.start();
    }
}
