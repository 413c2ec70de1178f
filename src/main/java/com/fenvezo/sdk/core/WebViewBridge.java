/*
 * Holds a WebView and a Handler given by the caller; it defines no behaviour.
 */
package com.fenvezo.sdk.core;

import android.os.Handler;
import android.webkit.WebView;

public class WebViewBridge {
	Handler handler;
	WebView webView;
	public WebViewBridge(WebView webView,Handler handler) {
		this.webView = webView;		
		this.handler = handler;
	}
}
