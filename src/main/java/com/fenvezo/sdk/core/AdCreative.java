/*
 * Pairs one banner creative's HTML snippet, fixed when built, with a load time that stays 0 until
 * setLoadTime records one.
 */
package com.fenvezo.sdk.core;

/**
 * 横幅广告素材：html 片段及首次加载时间
 */
class AdCreative {
    private final String html;
    private long loadTime = 0;

    AdCreative(String html) {
        this.html = html;
    }

    public String getHtml() {
        return html;
    }

    public long getLoadTime() {
        return loadTime;
    }

    public void setLoadTime(long loadTime) {
        this.loadTime = loadTime;
    }
}
