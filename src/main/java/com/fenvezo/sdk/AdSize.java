/*
 * Enumerates the ad control types, each carrying a fixed integer code from 1 to 4 that AdView
 * stores and switches on instead of the enum.
 */
package com.fenvezo.sdk;

/**
 * 广告控件的类型，例如横幅，开屏广告
 */
public enum AdSize {
	/**
	 * 横幅Banner
	 *
	 */
	 Banner(1),

	 /**
	 * 开屏
	 */
	 SplashAd(2),
	 /**
	 * 插屏
	 */
	 InterstitialAd(3),

	 /**
	 * 原生积木
	 */
	 NativeAd(4);

	 private int value = 0;

	 public static final int  TEXT = 1;
	 public static final int  IMAGE = 16;
	 public static final int  ICON_TEXT = 256;

	 public int getValue(){
		return this.value;
	 }
	
	
	 AdSize(int value) {
	  this.value = value;
	 }
	}
