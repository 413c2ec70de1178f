/*
 * Builds a full-screen in-app browser for ad landing pages as a vertical stack: a 40dp navigation
 * bar with back and forward image buttons, a 5dp progress bar, and an AdWebView that fills the
 * rest. The web view reports history state through the NavigationListener callbacks, which enable
 * or disable the buttons and record whether the first page is showing. Button clicks move through
 * the web history, and back on the first page finishes the hosting activity. The owner calls
 * destroy to stop the web view and detach this layout.
 */
package com.fenvezo.sdk.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.fenvezo.sdk.util.AdLog;
import com.fenvezo.sdk.util.AdRequestBuilder;
import com.fenvezo.sdk.util.AdUtil;

import org.json.JSONObject;

/**
 * 自定义的内嵌广告页面全屏容器
 *
 */
public class LoadingPageView extends LinearLayout implements OnClickListener, AdWebView.NavigationListener {
    RelativeLayout navBar;
    ImageView backButton;
    ImageView forwardButton;
    AdWebView webView;
    Activity activity;
    /**
     * Set through setFirstPage. While it is true, the back button closes the activity instead of
     * going back in the web history.
     */
    private boolean firstPage = true;

    public LoadingPageView(Activity activity, Handler handler, String url, JSONObject webPageOption) {
        super(activity);
        this.activity = activity;
        this.setOrientation(LinearLayout.VERTICAL);
        navBar = new RelativeLayout(activity);
        // View.generateViewId only exists from API 17, so older devices take an id from
        // AdUtil.nextId instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            navBar.setId(AdUtil.nextId());
        } else {
            navBar.setId(View.generateViewId());
        }
        // Sizes are dp values scaled by screen density. For example, a density of 2.0 gives an
        // 80-pixel bar height and 50-pixel buttons.
        LinearLayout.LayoutParams navBarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (40 * AdRequestBuilder.getDisplayMetrics(activity).density));
        this.addView(navBar, navBarParams);

        backButton = new ImageView(activity);
        backButton.setOnClickListener(this);
        RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(
                (int) (25 * AdRequestBuilder.getDisplayMetrics(activity).density),
                (int) (25 * AdRequestBuilder.getDisplayMetrics(activity).density));
        // Back is pinned to the left edge and forward to the right, each vertically centered with
        // a 10dp side margin.
        backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backButtonParams.leftMargin = (int) (10 * AdRequestBuilder.getDisplayMetrics(activity).density);
        navBar.addView(backButton, backButtonParams);

        forwardButton = new ImageView(activity);
        forwardButton.setOnClickListener(this);
        RelativeLayout.LayoutParams forwardButtonParams = new RelativeLayout.LayoutParams(
                (int) (25 * AdRequestBuilder.getDisplayMetrics(activity).density),
                (int) (25 * AdRequestBuilder.getDisplayMetrics(activity).density));
        forwardButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        forwardButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        forwardButtonParams.rightMargin = (int) (10 * AdRequestBuilder.getDisplayMetrics(activity).density);
        navBar.addView(forwardButton, forwardButtonParams);

        // Must run after both buttons exist, since it sets their state backgrounds.
        initButtonIcons();

        // 进度条
        final ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        int progressHeight = (int) (5 * AdRequestBuilder.getDisplayMetrics(activity).density);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                progressHeight);
        this.addView(progressBar, progressParams);
        // The layers are stacked in array order, so the background layer is drawn first, beneath
        // the two scaled color layers.
        Drawable cyanLayer = new ScaleDrawable(new ColorDrawable(0xff00ffff), 3, 1, 1);
        Drawable backgroundLayer = new ColorDrawable(0xffe0e0e0);
        Drawable orangeLayer = new ScaleDrawable(new ColorDrawable(0xffff850a), 115, 1, 1);
        Drawable progressLayers = new LayerDrawable(new Drawable[] { backgroundLayer, cyanLayer, orangeLayer });
        progressBar.setProgressDrawable(progressLayers);

        LinearLayout.LayoutParams webviewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        webView = new AdWebView(activity, handler);
        // This view is handed to the web view before loadUrl runs, so it is already attached when
        // the first page starts loading.
        webView.setRefrash(this);
        webView.loadUrl(url);
        this.addView(webView, webviewParams);
        // Progress arrives as 0 to 100, matching setMax. The bar hides once a load reaches 100 and
        // shows again as soon as a later load reports less.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                if (newProgress >= 100) {
                    progressBar.setVisibility(GONE);
                } else {
                    progressBar.setVisibility(VISIBLE);
                }
            }

        });
        this.requestFocus();
    }

    /**
     * Detaches this layout from its parent. With no parent the call throws, and the exception is
     * only logged.
     */
    private void removeFromParent() {
        try {
            ((ViewGroup) this.getParent()).removeView(this);
        } catch (Exception e) {
            AdLog.error(e);
        }
    }

    /**
     * Only forwards to the default dispatch, so key handling is unchanged.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * Builds state-list backgrounds for both buttons from six bundled bitmaps. A StateListDrawable
     * picks the first entry whose required states all match. So the pressed entries come before
     * the plain enabled entry, and the empty set comes last as the catch-all for a button that is
     * not enabled.
     */
    private void initButtonIcons() {
        // 加载图片资源
        Bitmap backPressed = AdUtil.loadResBitmap("left_down.png");
        BitmapDrawable backPressedD = new BitmapDrawable(getResources(), backPressed);
        Bitmap backEnable = AdUtil.loadResBitmap("enable_left.png");
        BitmapDrawable backEnableD = new BitmapDrawable(getResources(), backEnable);
        Bitmap backDisable = AdUtil.loadResBitmap("disable_left.png");
        BitmapDrawable backDisableD = new BitmapDrawable(getResources(), backDisable);

        Bitmap forwardPressed = AdUtil.loadResBitmap("right_down.png");
        BitmapDrawable forwardPressedD = new BitmapDrawable(getResources(), forwardPressed);
        Bitmap forwardEnable = AdUtil.loadResBitmap("enable_right.png");
        BitmapDrawable forwardEnableD = new BitmapDrawable(getResources(), forwardEnable);
        Bitmap forwardDisable = AdUtil.loadResBitmap("disable_right.png");
        BitmapDrawable forwardDisableD = new BitmapDrawable(getResources(), forwardDisable);

        // 设置为状态图片
        StateListDrawable backStates = new StateListDrawable();
        StateListDrawable forwardStates = new StateListDrawable();

        // 首先处理后退按钮:先看Pressed状态，再看Enable状态，两个都不是设为不可点击的按钮
        backStates.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed,
                android.R.attr.state_selected, android.R.attr.state_focused },
                backPressedD);
        // The entry above also needs selected and focused, so this one covers an ordinary enabled
        // press.
        backStates.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed },
                backPressedD);
        backStates.addState(new int[] { android.R.attr.state_enabled }, backEnableD);
        // An empty state set matches anything, so it must stay last or it would hide every entry
        // after it.
        backStates.addState(new int[] {}, backDisableD);

        // 处理前进按钮:同登
        forwardStates.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed,
                android.R.attr.state_selected, android.R.attr.state_focused },
                forwardPressedD);
        forwardStates.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed },
                forwardPressedD);
        forwardStates.addState(new int[] { android.R.attr.state_enabled }, forwardEnableD);
        forwardStates.addState(new int[] {}, forwardDisableD);

        // 背景设置
        backButton.setBackgroundDrawable(backStates);
        // Back starts enabled so it can close the activity even before the web view reports any
        // history.
        backButton.setEnabled(true);
        forwardButton.setBackgroundDrawable(forwardStates);
    }

    /**
     * Disabling the button switches it to its disabled image and stops it from receiving clicks.
     */
    public void setBackButtonEnable(boolean enable) {
        AdLog.debug("is back enable = " + enable);
        backButton.setEnabled(enable);
    }

    @Override
    public void setForwardButtonEnable(boolean enable) {
        AdLog.debug("is forward enable = " + enable);
        forwardButton.setEnabled(enable);
    }

    @Override
    public void setFirstPage(boolean isFirstPage) {
        firstPage = isFirstPage;
    }

    /**
     * Back steps through web history only when history exists and the first page is not showing.
     * On the first page it finishes the activity, and when neither holds the press does nothing.
     * Forward moves ahead only if the web view has forward history.
     */
    @Override
    public void onClick(View v) {
        if (v == backButton) {
            if (webView.canGoBack() && !firstPage) {
                webView.goBack();
            } else {
                if (firstPage) {
                    try {
                        // 退出全屏浏览页面
                        activity.finish();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (v == forwardButton) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        }

    }

    /**
     * Hides and stops the web view before destroying it, and only then detaches this layout. An
     * exception at any step is logged and skips the steps after it.
     */
    public void destroy() {
        try {
            webView.setVisibility(GONE);
            AdLog.debug("Loadingpageview onDestroy");
            webView.stopLoading();
            webView.destroy();
            removeFromParent();
        } catch (Exception e) {
            AdLog.error(e);
        }
    }

}
