/*
 * Wraps one native ad response and exposes its fields. The constructor creates a NativeAdsBridge
 * that owns the engine and the listener. The bridge hands the parsed "nativeAds" array to
 * setNativeAdsData, and every getter then reads only element 0 of that array. Before data arrives,
 * or when a field is missing, getters log the error and return "", 0 or null. Impression, click,
 * refresh and size calls pass through the bridge using the stored id, and onDestroy clears pending
 * main-thread callbacks and releases the engine.
 */
package com.fenvezo.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenvezo.sdk.util.AdLog;

import org.json.JSONArray;

/**
 * @description class to handle native advertisements.
 *
 */

public final  class  NativeAds {

    public static final int LANDING_PAGE_TYPE = 1;
    public static final int APP_DOWNLOAD_TYPE = 2;
    /**
     * The context this NativeAds was constructed with; setAdImpression and setAdClick pass it.
     */
    private Context context;
    /**
     * Assigned only in the constructor; it holds the listener set by setListener and forwards
     * impression, click and refresh calls to the engine.
     */
    private NativeAdsBridge loader;

    /**
     * Called by the bridge's result handler before onAdReady is posted, so getters already see the
     * data when the listener runs. Only a non-empty array sets hasData.
     */
    protected void setNativeAdsData(JSONArray adsData){
        this.adsData = adsData ;

        if(this.adsData.length() > 0) this.hasData = true;

        else {
            try {
                // Runs on the caller's thread, not through the main-thread handler; if no listener
                // is set yet, the resulting exception is caught and only logged.
                loader.listener.onAdFailed("no ad returned!!");
            }
            catch (Exception e){
                AdLog.error(e);
            }
        }

    }

    /**
     * A missing field or missing data falls into the catch or early return, so callers get "" and
     * never an exception.
     */
    private String getStringField(String field){

        try {

            if(!this.hasData) return  "";

            String res =  adsData.getJSONObject(0).getString(field);

            if(null == res)  res = "";

            return res;

        } catch (Exception e) {
            AdLog.error(e);
            return "";
        }

    }


    /**
     * Same pattern as getStringField, with 0 standing for both a missing field and a real zero.
     */
    private int getIntField(String field){

        try {

            if(!this.hasData) return  0;

            return adsData.getJSONObject(0).getInt(field);

        } catch (Exception e) {
            AdLog.error(e);
            return  0;
        }

    }

    public String getAccount(){
        return getStringField("account");
    }
    public int getAdType(){
        return getIntField("type");
    }
    public ImageView getAdIcon(Context context){
        Bitmap bitmap =  com.fenvezo.sdk.util.AdUtil.loadAdIcon();
        ImageView ad_icon = new ImageView(context);

        ad_icon.setImageBitmap(bitmap);
        // Scales the bitmap's pixel size by 2/3 and treats the result as dp: a 90 px wide icon
        // becomes 60 dp, which is 120 px at density 2.0.
        int width = dip2px(context,(float) (bitmap.getWidth()/1.5));
        int  height = dip2px(context,(float)(bitmap.getHeight()/1.5));

        ad_icon.setLayoutParams(new LinearLayout.LayoutParams(width,height));

        return ad_icon;

    }

    public String getAppName(){
        return getStringField("appname");
    }

    public String getId(){
        return getStringField("id");
    }

    public String getTitle(){
        return getStringField("title");
    }

    /**
     * Returns "titles" with the single "title" appended unless already present. A missing or empty
     * array gives a one-element array holding the title, and no data gives null. Example:
     * ["A","B"] with title "C" appends at i == 1, giving ["A","B","C"]. The loop then runs once
     * more and breaks, because the new last element equals the title.
     */
    public JSONArray getTitles(){

        JSONArray result = null;
        String orginal = getTitle();

        try {

            if(!hasData) return result;

            result = adsData.getJSONObject(0).getJSONArray("titles");

            if(null != result && result.length() >0){

                for(int i = 0; i < result.length(); i ++){
                    if( orginal.equals(result.getString(i)) ) break ;
                    else if(i == result.length() - 1 ) {
                        result.put(orginal);
                    }
                }
            }
            else{
                result = new JSONArray();
                result.put(orginal);
            }



        } catch (Exception e) {
            AdLog.error(e);
            result = new JSONArray();
            result.put(orginal);
        }

        return result;
    }

    public String getDesc1(){
        return getStringField("desc1");
    }

    /**
     * Same merge as getTitles, using "descs" and desc1.
     */
    public JSONArray getDescs(){

        JSONArray result = null;
        String orginal = getDesc1();

        try {

            if(!hasData) return result;

            result = adsData.getJSONObject(0).getJSONArray("descs");

            if(null != result && result.length() >0){

                for(int i = 0; i < result.length(); i ++){
                    if( orginal.equals(result.getString(i)) ) break ;
                    else if(i == result.length() - 1 ) {
                        result.put(orginal);
                    }
                }
            }
            else{
                result = new JSONArray();
                result.put(orginal);

            }

        } catch (Exception e) {
            AdLog.error(e);
            result = new JSONArray();
            result.put(orginal);
        }

        return result;
    }

    public String getDesc2(){
        return getStringField("desc2");
    }

    public String getImgUrl(){
        return getStringField("imgurl");
    }

    public String getLogoUrl(){
        return getStringField("logourl");
    }

    /**
     * Same merge as getTitles, using "logourls" and the logo URL.
     */
    public JSONArray getLogoUrls(){
         JSONArray result = null;
        String orginal = getLogoUrl();

        try {

            if(!hasData) return result;

            result = adsData.getJSONObject(0).getJSONArray("logourls");

            if(null != result && result.length() >0){

                for(int i = 0; i < result.length(); i ++){
                    if( orginal.equals(result.getString(i)) ) break ;
                    else if(i == result.length() - 1 ) {
                        result.put(orginal);
                    }
                }
            }
            else{
                result = new JSONArray();
                result.put(orginal);
            }


        } catch (Exception e) {
            AdLog.error(e);
            result = new JSONArray();
            result.put(orginal);
        }

        return result;
    }


    /**
     * Unlike the merging getters, there is no fallback: a missing field or no data yields null
     * after logging.
     */
    public JSONArray getStandardInfo(String field){

        JSONArray result = null;

        try {

            if(!hasData) return result;
            result = adsData.getJSONObject(0).getJSONArray(field);

        } catch (Exception e) {
            AdLog.error(e);
        }

        return result;
    }


    /**
     * Same merge as getTitles, using "extra_url" and the main image URL.
     */
    public JSONArray getExtraImgs() {

        JSONArray result = null;

        String orginal = getImgUrl();

        try {

            if(!hasData) return result;

            result = adsData.getJSONObject(0).getJSONArray("extra_url");

            if(null != result && result.length() >0){

                for(int i = 0; i < result.length(); i ++){
                    if( orginal.equals(result.getString(i)) ) break ;
                    else if(i == result.length() - 1 ) {
                         result.put(orginal);
                    }
                }
            }
            else{
                result = new JSONArray();
                result.put(orginal);
            }

        } catch (Exception e) {
            AdLog.error(e);
             result = new JSONArray();
            result.put(orginal);
        }

        return result;
    }

    /**
     * Reads "w" as a string and parses it, so "320" gives 320. An empty or non-numeric value,
     * including the "" returned when there is no data, throws inside the try and yields 0.
     */
    public int getWidth() {
        try {
            return Integer.parseInt(getStringField("w"));
        }
        catch (Exception e){
            AdLog.error(e);
            return  0;
        }
     }

    public int getHeight() {
        try {
            return Integer.parseInt(getStringField("h"));
        }
        catch (Exception e){
            AdLog.error(e);
            return  0;
        }
    }

    /**
     * Starts empty with hasData false, so getters called before a response take their no-data
     * branch.
     */
    private JSONArray adsData = new JSONArray();
    private boolean hasData = false;


    public NativeAds(Context context,String slot) {
        this.context = context;
        // Passing this lets the bridge store parsed data here and post listener calls on this
        // instance's handler.
        loader = new NativeAdsBridge(context,this,slot);
    }

    /**
     * Main-looper handler on which the bridge posts listener callbacks, so listeners run on the UI
     * thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set this before a response arrives, because the bridge's posted callbacks call the listener
     * without a null check.
     */
    public void setListener(NativeAdsListener listener) {
        if (null == loader) {
            return;
        }

        loader.listener = listener;
    }


    public void setAdImpression(View view) {

        if(null == adsData || null == this.loader) return;

            AdLog.debug("setAdImpression");

            // With no data the id is "", which is still passed on to the engine.
            String ad_id = getId();

            loader.recordImpression(context, ad_id,view);

    }

    /**
     * Returns the engine's click result, or an empty array once the engine has been released.
     */
    public JSONArray setAdClick(View view) {

        if(null == adsData || null == this.loader) return new JSONArray();

        AdLog.debug("setAdClick");

        String ad_id = getId();

         return loader.recordClick(context, ad_id,view);

    }

    public  void reFresh(){
        if(null == adsData || null == loader) return;

        loader.refresh();

    }

    /**
     * The size is stored by the slot argument, not by this instance's slot; the loader check only
     * gates the call.
     */
    public void setAdSize(String slot, int width, int height) {

        if(null == loader)  return;

        NativeAdsBridge.setAdSize(slot,width,height);
    }


    /**
     * Pending posted callbacks are removed so listeners are not invoked after destroy. Releasing
     * the engine turns later impression, click and refresh calls into no-ops.
     */
    public void onDestroy() {

        handler.removeCallbacksAndMessages(null);

        if (null == loader) {
            return;
        }

        loader.release();
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel: 10 dp at density 2.75 gives 27.5 +
     * 0.5 = 28.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
