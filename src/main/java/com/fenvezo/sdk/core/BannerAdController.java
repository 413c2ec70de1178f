/*
 * Runs a rotating banner. It adds an AdContainerView to the AdView and fills a bounded queue of
 * creatives through BannerRequestTask; each time switchTask runs, it takes the next creative and
 * shows it for 30 seconds. All scheduling goes through AdView.handler. requestTask is posted at
 * construction, and again whenever the queue runs out while the screen is on. When a poll finds
 * nothing, switchTask retries sooner, one second longer per miss up to 30 seconds. cleanupTask
 * keeps rescheduling itself until both log queues drain, then stops the log writer.
 */
package com.fenvezo.sdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvezo.sdk.AdView;
import com.fenvezo.sdk.util.AdLog;
import com.fenvezo.sdk.util.AdRequestBuilder;
import com.fenvezo.sdk.util.AdUtil;
import com.fenvezo.sdk.util.LogQueue;
import com.fenvezo.sdk.util.RemoteConfig;
import com.fenvezo.sdk.util.RequestLogWriter;

import java.text.SimpleDateFormat;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class BannerAdController {

    /**
     * Shared with BannerRequestTask to timestamp its request log entries.
     */
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String slotId;
    /**
     * Capacity is read from RemoteConfig.poolSize when the controller is built. Once the queue is
     * full, offer in BannerRequestTask turns creatives away.
     */
    BlockingQueue<AdCreative> adQueue = new ArrayBlockingQueue<AdCreative>(RemoteConfig.poolSize);
    AdView adView;

    /**
     * First posted by BannerRequestTask when it starts the log writer, then re-posted every 5
     * seconds until both RequestLogWriter's queue and LogQueue are empty. Calling removeCallbacks
     * before postDelayed keeps a single pending copy.
     */
    Runnable cleanupTask = new Runnable() {
        @Override
        public void run() {
            if( !RequestLogWriter.getInstance(adView.getContext()).isQueueEmpty() ||
                    !LogQueue.getInstance().isEmpty()) {
                adView.handler.removeCallbacks(this);
                adView.handler.postDelayed(this, 5000);
            }else {
                RequestLogWriter.getInstance(adView.getContext()).stop();
                AdLog.warn("Adkit write runable has removed now!!");
            }
        }
    };

    //广告请求
    Runnable requestTask = new BannerRequestTask(this);

    //广告轮播
    public Runnable switchTask = new Runnable() {
        // Kept across runs of this task, so onAdReady fires once, for the first creative shown.
        boolean firstAd = true;
        @Override
        public void run() {
            AdLog.debug("swithThread start running,id:" + Thread.currentThread() + " rest:" + adQueue);

            AdCreative ad = adQueue.poll();
            AdLog.debug("switchThread：end of polling from adQueue:" + ad);
            if (ad != null) {
                //获取完队列最后一个广告时请求下一条
                adContainer.creative = ad;
                // A request is made as soon as the last creative is taken, so a refill can arrive
                // during its 30-second display, before the next switch.
                if (adQueue.isEmpty()) {
                    AdLog.debug("requestThread requesting... & the last ad is taken out");
                    if(isScreenOn()){
                        adView.handler.post(requestTask);
                    }else{
                        AdLog.warn("can not start request thread,because screen is off");
                    }
                }
                //第一次广告 onAdReady
                if (firstAd) {
                    adView.getListener().onAdReady();
                    firstAd = false;
                }
                adContainer.loadCreative(ad);
                adView.getListener().onAdSwitch();
                adView.getListener().onAdShow();

                addAdIcon(adView);

                // Reschedules the next switch. Resetting timeoutMs to 1000 restarts the backoff
                // for the next empty poll.
                adView.handler.postDelayed(this, 30 * 1000);//30秒轮播一次
                RemoteConfig.timeoutMs = 1000;
            } else {
                //没请求到广告
                //队列为空直接请求下一条，防止无连接时，adqueue最开始为空.
                if(isScreenOn()){
                    adView.handler.post(requestTask);
                }else{
                    AdLog.warn("can not start request thread,because screen is off");
                }
                // Backoff on an empty queue: timeoutMs grows by 1000 per miss. Starting from 1000
                // after a shown ad, the retries come after 2, 3, 4 ... seconds, then stay at the
                // 30-second cap.
                RemoteConfig.timeoutMs += 1000;
                adView.handler.removeCallbacks(this);
                adView.handler.postDelayed(this, Math.min(RemoteConfig.timeoutMs, 1000*30));
            }
            AdLog.debug("swithThread end running,id:" + Thread.currentThread());
        }
    };
    private AdContainerView adContainer;
    private ImageView adIcon;

    /**
     * Uses isInteractive from API 20 (KITKAT_WATCH) and the older isScreenOn below it. Either way,
     * false means the screen is off and no request is posted.
     */
    private boolean isScreenOn() {
        PowerManager pm = (PowerManager) adView.getContext().getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // API 20 及以上使用 isInteractive
            if (pm.isInteractive()) {
                return true;
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            if (pm.isScreenOn()) {
                return true;
            }
        }
        return false;
    }

    public BannerAdController(AdView adView, String slotId) {
        this.adView = adView;
        this.slotId = slotId;
        this.adContainer = new AdContainerView(adView);
        adContainer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adView.addView(adContainer);
        // A newly built queue is empty, so construction always posts a first request.
        if (adQueue.isEmpty()) {
            AdLog.debug("requestThread requesting... & cause of AdView initialized");
            adView.handler.post(requestTask);
        }
        AdLog.debug("AdView initialized");
    }

    /**
     * Creates the corner icon once and reuses it after that. The bitmap's pixel size divided by
     * 1.5 is used as dp, so a 60x30 image becomes a 40x20 dp icon in the bottom-right corner.
     */
    public void addAdIcon(AdView adView) {
        if (adIcon == null) {
            Bitmap bitmap = AdUtil.loadResBitmap("adicon.png");
            adIcon = new ImageView(adView.getContext());
            adIcon.setClickable(false);
            adIcon.setFocusable(false);
            adIcon.setImageBitmap(bitmap);
            RelativeLayout.LayoutParams iconParam = new RelativeLayout.LayoutParams(AdRequestBuilder.dipToPx(adView.getContext(), (float) (bitmap.getWidth() / 1.5)),
                    AdRequestBuilder.dipToPx(adView.getContext(), (float) (bitmap.getHeight() / 1.5)));
            iconParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            iconParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            adView.addView(adIcon, iconParam);
            AdLog.debug("banner adicon initialized");
        }
    }
    /**
     * Removes pending requestTask posts, then hides, stops and destroys the WebView. The container
     * cannot be used after this.
     */
    public void destroy(){
        AdLog.debug("banner view ondestroy");
        adView.handler.removeCallbacks(requestTask);
        adContainer.setVisibility(View.GONE);
        adContainer.stopLoading();
        adContainer.destroy();
    }
}
