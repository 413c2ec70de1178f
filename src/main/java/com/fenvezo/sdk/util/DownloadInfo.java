/*
 * Holds one download record read from a JSON object: its URL, file path, start time, download id,
 * package name, title and three URL lists. The fields are package-private, so code in the same
 * package reads most of them directly.
 */
package com.fenvezo.sdk.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadInfo {
    /**
     * 保存下载开始时间
     */
    long startTime;
    String url;
    JSONArray directUrls =null;
    JSONArray imageUrls = null;
    JSONArray audioUrls = null;
    long downloadId;
    /**
     * 下载文件存放路径
     */
    String filePath;
    /**
     * 应用包名
     */
    String packageName;
    /**
     * 显示标题
     */
    String title;
    /**
     * 解析json数据，读取下载信息的各种属性
     */
    public DownloadInfo(JSONObject jsonObject){
        // A null object leaves every field at its default: null strings and arrays, zero numbers.
        if(jsonObject != null){
            url = jsonObject.optString("curl", "");
            filePath = jsonObject.optString("filepath", "");
            startTime = jsonObject.optLong("starttime", 0);
            downloadId = jsonObject.optLong("downloadid", 0);
            try {
                // The three lists are read as strings holding JSON array text, with "[]" when
                // absent. If one fails to parse, packageName and title, which are set later in the
                // same try, stay null. For example, "durl":"[\"a\",\"b\"]" gives a two-entry
                // array.
                directUrls = new JSONArray(jsonObject.optString("durl", "[]"));
                imageUrls = new JSONArray(jsonObject.optString("iurl", "[]"));
                audioUrls = new JSONArray(jsonObject.optString("aurl", "[]"));
                packageName = jsonObject.optString("package_name", "");
                title = jsonObject.optString("title", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getUrl() {
        return url;
    }

    public long getDownloadId() {
        return downloadId;
    }
}
