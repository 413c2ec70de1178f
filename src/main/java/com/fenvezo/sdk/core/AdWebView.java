/*
 * Sets up a WebView for ad pages. It turns on scripts, zoom, DOM storage, database, app cache and
 * geolocation storage, all under one private app directory. It also attaches a script bridge and a
 * download listener, and turns off file access. Its WebViewClient keeps link navigation inside
 * this view, except mailto:, geo:, tel: and sms: links, which open in an external activity. After
 * each page load it tells an optional NavigationListener whether back history exists and whether
 * forward is possible.
 */
package com.fenvezo.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenvezo.sdk.util.AdDownloadListener;
import com.fenvezo.sdk.util.AdLog;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class AdWebView extends WebView {
	/**
	 * 页面加载完成时通知导航栏：是否为首页、能否前进
	 */
	public interface NavigationListener {
		void setForwardButtonEnable(boolean enable);

		void setFirstPage(boolean isFirstPage);
	}

	NavigationListener navigationListener;

	/**
	 * Stores the single listener read in onPageFinished, replacing any earlier one. While it is
	 * null, navigation state is simply not reported.
	 */
	public void setRefrash(NavigationListener listener) {
		this.navigationListener = listener;
	}

	public AdWebView(final Activity activity,final Handler handler) {
		super(activity);
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setNeedInitialFocus(false);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
        settings.setAllowFileAccess(false);
		
		// 5 * 1024 * 1024 = 5,242,880 bytes, the cap passed to setAppCacheMaxSize.
		int MAX_APP_CACHE = 5 * 1024 * 1024;
		// Context.getDir creates the directory if it does not exist. The same path is reused for
		// the database, app cache and geolocation storage.
		String cacheDirPath = activity.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        settings.setDomStorageEnabled(true);
        settings.setDatabasePath(cacheDirPath);
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(cacheDirPath);
		settings.setAppCacheMaxSize(MAX_APP_CACHE);
		settings.setGeolocationEnabled(true);
		settings.setGeolocationDatabasePath(cacheDirPath);

		// The method is looked up by reflection, so a platform without it lands in the catch and
		// only logs. Debugging follows the app's FLAG_DEBUGGABLE bit.
		try {
			Method method = WebView.class.getMethod("setWebContentsDebuggingEnabled", boolean.class);
            boolean debuggable = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            method.invoke(this, debuggable);
            AdLog.debug("setWebContentsDebuggingEnabled(" + debuggable + ")");
		} catch (Exception e) {
			AdLog.debug("no setWebContentsDebuggingEnabled");
		}

		// Page scripts can reach WebViewBridge through the given name. The bridge gets the handler
		// passed to this constructor.
		addJavascriptInterface(new WebViewBridge(this,handler), "JesgooSDK");
		setDownloadListener(new AdDownloadListener(activity, new JSONObject(), handler));

		
		setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				AdLog.debug("AdContainer onReceivedError", errorCode, description, failingUrl);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Cancelling stops loading the page that raised the SSL error instead of
				// proceeding.
				handler.cancel();
				AdLog.debug("AdContainer ssl error & cancel!");
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (navigationListener != null) {
					// A page with no back history is reported as the first page.
					navigationListener.setFirstPage(!view.canGoBack());
					navigationListener.setForwardButtonEnable(view.canGoForward());
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				AdLog.debug("AdContainer shouldOverrideUrlLoading", url);

				// The startsWith checks are case-sensitive, so an upper-case scheme falls through
				// to loadUrl.
				if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:") || url.startsWith("sms:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					activity.startActivity(intent);
				} else {
					view.loadUrl(url);
				}
				// Returning true after loadUrl means the view loads the URL itself rather than the
				// system choosing an app.
				return true;
			}
		});

	}

}
