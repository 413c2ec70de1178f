/*
 * A WebView that shows one banner creative at a time inside the iframe of a fixed HTML shell, and
 * passes clicks in that creative to the Java object registered as FENVEZO. The constructor sets up
 * the view, installs the bridge and loads the shell. loadCreative then injects each creative's
 * HTML by running refreshIframe through a javascript: URL, so it relies on the shell having loaded
 * first. Clicks are caught in the iframe document, traced up to the nearest anchor, and sent to
 * doAction as a JSON string with url and extra.
 */
package com.fenvezo.sdk.core;

import android.content.Context;
import android.graphics.Color;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenvezo.sdk.AdView;
import com.fenvezo.sdk.util.AdLog;

final class AdContainerView extends WebView {

    /**
     * Receives the doAction calls made by the shell's click listener; it is built with this view,
     * the AdView and AdView's static handler.
     */
    final private JsInterface jsInterface;
    /**
     * Shell page, loaded once by the constructor. refreshIframe writes the given markup into the
     * empty ad_frame document and blocks default navigation on every click. It then climbs parent
     * nodes, at most as many steps as there are elements, to find an enclosing anchor whose href
     * and extra attribute go to FENVEZO.doAction.
     */
    private String htmlTemplate = "<!doctype html> <html style='width:100%;height:100%;padding:0;margin:0;overflow:hidden'> <head>     <meta charset='utf-8'>     <meta name='viewport' content='initial-scale=1.0, user-scalable=no,target-densitydpi=device-dpi' />     <title></title>     <script type='text/javascript'>       function refreshIframe(data){            var s = document.getElementById('ad_frame').contentDocument;        s.write(data);            s.close();                    s.addEventListener('click',function(evt){                evt.preventDefault();                var target = evt.target;                var maxDepth = s.getElementsByTagName('*').length;                while(maxDepth && target.nodeType !== 9 && target.tagName.toLowerCase() !== 'a'){                    target = target.parentNode;                    maxDepth--;                }                                if(window.FENVEZO && window.FENVEZO.doAction){                            var actionParams = {};                    actionParams.url = target.href;                    actionParams.extra = target.getAttribute(\"extra\") || \"{}\";                    window.FENVEZO.doAction(JSON.stringify(actionParams));                    }            });                           if (s.attachEvent){                    s.attachEvent('onload', function(){                        alert('Local iframe is now loaded.');});               } else {                    s.onload = function(){                        alert('Local iframe is now loaded.');                    };                }    }  </script></head><body style='width:100%;height:100%;margin: auto;overflow:hidden'>        <iframe id='ad_frame' frameborder='no' border='0' style='width:100%;height:100%;display:block' ></iframe></body></html>";

    /**
     * The creative's HTML sits inside a double-quoted JS string, so its double quotes must already
     * be escaped, as BannerRequestTask does.
     */
    private String refreshScriptFormat = "javascript:refreshIframe(\"%s\")";
    private String setImgScriptFormat = "javascript:setImg(\"%s\")";
    /**
     * The controller assigns the creative currently on screen; loadCreative itself does not set
     * this field.
     */
    AdCreative creative = null;
    AdView adView;

    public void loadCreative(AdCreative creative) {
        // Missing or empty HTML is ignored, which leaves the previous creative in the iframe.
        if (creative == null || creative.getHtml() == null || creative.getHtml().equals("")) {
            return;
        }
        // A load time of 0 means not yet shown, so only the first display is recorded and a
        // creative shown again keeps its first timestamp.
        if (creative.getLoadTime() == 0)
            creative.setLoadTime(System.currentTimeMillis());
        AdLog.debug("AdContainer,refresh html: " + creative.getHtml());

        // loadUrl decodes javascript: URLs, so each % is encoded as %25 first. Otherwise text such
        // as "50%" in the creative could be decoded into other characters before the script runs.
        loadUrl(String.format(refreshScriptFormat, creative.getHtml().replace("%", "%25")));
    }

    //实例化AdContainer
    public AdContainerView(AdView adView) {
        super(adView.getContext());
        this.adView = adView;
        setBackgroundColor(Color.TRANSPARENT);

        //非横幅广告可获得焦点
        if (adView.adSize != 1) {
            setFocusable(true);
            requestFocus(View.FOCUS_DOWN);
        } else {
            //banner 防止block content--不能获得焦点
            setFocusable(false);
        }
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings webSettings = getSettings();

        // One private app directory holds the Web SQL database, the app cache and the geolocation
        // database.
        String dir = adView.getContext().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setNeedInitialFocus(false);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);//开启DOM storage
        webSettings.setDatabasePath(dir);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);// 启用缓存
        webSettings.setAppCachePath(dir);
        // The app cache is capped at 5 MB: 1024 * 1024 * 5 = 5,242,880 bytes.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 5);
        // 启用地理定位
        webSettings.setGeolocationEnabled(true);
        // 设置定位的数据库路径
        webSettings.setGeolocationDatabasePath(dir);

        setVerticalScrollBarEnabled(false);

        WebChromeClient wvcc = new WebChromeClient();
        setWebChromeClient(wvcc);

        AdLog.debug("AdContainer.type=" + adView.adSize);

        AdLog.debug("parent view handler === " + AdView.handler);
        jsInterface = new JsInterface(this, AdView.handler, adView);
        // The name must match the window.FENVEZO that the shell's click listener looks up.
        addJavascriptInterface(jsInterface, "FENVEZO");
        AdLog.debug("AdContainer.constructor threadid:" + Thread.currentThread().getId());
        this.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                AdLog.debug("onLoadResource:", url);
                super.onLoadResource(view, url);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                AdLog.debug("dev::WebViewClient::onPageFinished");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AdLog.debug("AdContainer shouldOverrideUrlLoading", url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                AdLog.debug("AdContainer onReceivedError", errorCode + description + failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels that load instead of going ahead, so the resource
                // is not loaded.
                handler.cancel();
                AdLog.debug("AdContainer ssl error & cancel!");
            }
        });

        // Runs after addJavascriptInterface because an interface is only exposed to pages loaded
        // after it is added; the shell therefore sees FENVEZO from its first load.
        loadHtmlData(this, htmlTemplate);
    }

    /**
     * Walks up the parent chain looking for a GONE ancestor. A parent that is not a View, such as
     * the view root, makes the cast throw; the catch then falls through to false.
     */
    private boolean hasGoneParent() {
        try {
            View view = (View) getParent();

            while (view != null) {

                if (view.getVisibility() == View.GONE) {
                    return true;//有gone的父控件
                }
                view = (View) view.getParent();
            }
        } catch (Exception ex) {
            AdLog.debug("hasParentGoneSetting","AdContainer没有设置为Gone的父控件");
        }
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Does nothing once loaded is set. Under a GONE ancestor the view may get no layout pass,
        // so the flag is set here instead of in onLayout.
        if(loaded) {
            return;
        }
        boolean goneParent = hasGoneParent();
        AdLog.debug("AdContainer.onAttachedToWindow:" + goneParent);
        if(goneParent) {
            loaded = true;
            AdLog.debug("AdContainer.Constructor.onAttachedToWindow Load from", htmlTemplate);
        }
    }

    //判断加载次数
    private boolean loaded = false;
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        AdLog.debug(" AdContainer.Constructor.onLayout"+changed+l+t+r+b +loaded);
        if(loaded) {
            return;
        }
        loaded = true;
    }

    /**
     * 设置内容到webView
     */
    private void loadHtmlData(final WebView webView, final String content) {
        if (webView != null) {
            try {
                AdLog.debug("AdContainer.Constructor Load data:", content);
                // If this throws, the exception is only logged and the view stays empty, so later
                // refreshIframe calls from loadCreative have no function to call.
                webView.loadData(content, "text/html", "UTF-8");
            } catch (Exception e) {
                AdLog.debug("AdContainer:error in loadUrl");
            }
        }
    }
}
