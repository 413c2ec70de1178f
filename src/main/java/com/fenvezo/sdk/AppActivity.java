/*
 * Hosts a full-screen, title-less page showing a LoadingPageView built from the URL and JSON
 * extras in the launching Intent. The view receives finishHandler, so any message sent to it
 * closes the activity. The back key also finishes it directly, and onDestroy detaches the window's
 * views before destroying the page view.
 */
package com.fenvezo.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.fenvezo.sdk.core.LoadingPageView;
import com.fenvezo.sdk.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Activity {
	LoadingPageView contentView;
	private String logTag = "AppActivity";
	private boolean fullScreen = true;
	JSONObject extraJson;
	/**
	 * Created without a looper argument, so it runs on the thread that constructs the activity.
	 */
	Handler finishHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AdLog.debug("appactivity oncreate!!!");
		if (fullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		 // requestWindowFeature must be called before setContentView, or Android throws.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 
		String uriString = getIntent().getStringExtra("url");
		try {
			// If the extra cannot be parsed, the exception is printed and extraJson stays null,
			// which LoadingPageView then receives.
			extraJson = new JSONObject(getIntent().getStringExtra("extra"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		contentView = new LoadingPageView(this, finishHandler, uriString, extraJson);
		AdLog.debug("url:", uriString, "extra:", extraJson);
		setContentView(contentView, lp);

	}

	@Override
	protected void onDestroy() {
		((ViewGroup) getWindow().getDecorView()).removeAllViews();
		contentView.destroy();
		AdLog.debug("appactivity ondestroy!");
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AdLog.debug("appactivity onKeyDown!");
		try {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
				return true;
			}
		} catch (Exception e) {
			AdLog.debug(logTag, e);
		}
		return super.onKeyDown(keyCode, event);

	}

}
