/*
 * Bridges clicks reported by page JavaScript into native click handling: doAction parses the JSON
 * it receives, hands the action to AdUtil.handleActionUrl with the ad view's coordinates, and then
 * calls the ad listener's onAdClick.
 */
package com.fenvezo.sdk.core;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.fenvezo.sdk.AdView;
import com.fenvezo.sdk.util.AdLog;
import com.fenvezo.sdk.util.AdUtil;

import org.json.JSONObject;

/**
 * Javascript调用java交互接口
 *
 */

public class JsInterface {

    AdContainerView container = null;

    AdView adView;

    Handler handler;

    public JsInterface(AdContainerView container, Handler handler, AdView adView) {
        this.container = container;
        this.handler = handler;
        this.adView = adView;
    }

    @JavascriptInterface
    public void doAction(final String json) {
        AdLog.debug("JsInterface.doAction," + json + " thread:" + Thread.currentThread());
        // JavaScript calls arrive off the handler's thread, so all the work is posted to it. If
        // the JSON fails to parse, the error is logged and neither the action nor the click
        // callback runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject data = new JSONObject(json);
                    // 处理跳转
                    AdUtil.handleActionUrl(container.getContext(), data, adView.getAbsoluteCoord(), adView.getRelativeCoord(), false);
                    // 点击回调
                    container.adView.getListener().onAdClick();
                } catch (Exception e) {
                    AdLog.error(e);
                }
            }
        });
    }

}
