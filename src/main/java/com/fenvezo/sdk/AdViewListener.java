/*
 * Callback contract through which ad controllers report readiness, display, switching, clicks,
 * failures and dismissal to the app.
 */
package com.fenvezo.sdk;

public interface AdViewListener {
	/**
	 * 广告即将显示的时候触发
	 */
	public void onAdReady();

	/**
	 * 广告切换的时候将被调用
	 */
	public void onAdSwitch();

	/**
	 * 广告展示时触发
	 */
	public void onAdShow();

	/**
	 * 用户点击广告时触发
	 */
	public void onAdClick();

	/**
	 * 广告获取失败时触发
	 */
	public void onAdFailed(String msg);


	void onAdDismissed();
}
