// Stand-in for Yandex Mobile Ads (not rebuilt here): a banner size, only the one the app uses.
package com.yandex.mobile.ads.banner;

public final class AdSize {

    public static final AdSize BANNER_320x100 = new AdSize(320, 100);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
