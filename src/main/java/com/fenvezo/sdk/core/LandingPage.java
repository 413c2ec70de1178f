/*
 * Shows an ad's target URL full screen in an AdWebView. A horizontal progress bar runs across the
 * top, and a 50 dp close button starts hidden at the top right. Back walks the web history first.
 * With no history left, close() removes this view from its parent and finishes the activity passed
 * in.
 */
package com.fenvezo.sdk.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fenvezo.sdk.AdView;
import com.fenvezo.sdk.util.AdLog;
import com.fenvezo.sdk.util.AdRequestBuilder;
import com.fenvezo.sdk.util.AdUtil;

import org.json.JSONObject;

public class LandingPage extends FrameLayout {
	Activity activity;
	AdView adView;
	AdWebView webView;

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public LandingPage(final Activity activity, final AdView adView, final Handler handler, final String url, JSONObject setting) {
		super(activity);



		this.activity = activity;
		this.adView = adView;

        //创建WebView
		webView=new AdWebView(activity,handler);
		// The load starts before the view is added; loading runs asynchronously.
		webView.loadUrl(url);
        // Children are added as web view, close button, then progress bar, so later ones draw on
        // top.
        this.addView(webView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));


		Bitmap bitmap = AdUtil.loadResBitmap("lp_close_btn.png");
        ImageView btnClose = new ImageView(activity);
        // Nothing in this class makes the button visible again, so leaving the page goes through
        // the back key.
        btnClose.setVisibility(View.GONE);
		btnClose.setBackgroundDrawable(new BitmapDrawable(bitmap));
		// 50 dp square; at density 3.0 that is 150 px.
		android.widget.FrameLayout.LayoutParams lpClose = new FrameLayout.LayoutParams((int) (50 * AdRequestBuilder.getDisplayMetrics(activity).density), (int) (50 * AdRequestBuilder.getDisplayMetrics(activity).density));
		lpClose.gravity = Gravity.RIGHT;
        addView(btnClose,lpClose);

        btnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		final ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax(100);
		int pbHeight = (int) (10 * AdRequestBuilder.getDisplayMetrics(activity).density);
		this.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, pbHeight));
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
                // Hidden at 100 and shown again when a later load reports less. INVISIBLE keeps
                // the bar's layout space.
                if (newProgress >= 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
			}

		});

		this.requestFocus();
	}

	private void close() {
		try {
			((ViewGroup) getParent()).removeView(this);
			activity.finish();
		} catch (Exception e) {
			AdLog.error(e);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only ACTION_DOWN is handled, so one press moves back one page once. The matching up
		// event goes to super.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			AdLog.debug("landingPage.backPressed");
			if(webView.canGoBack()){
				webView.goBack();
			}else{
				close();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

}
