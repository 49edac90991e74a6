// Stands in for com.belbelix.sdk.mediation.BannerSize of the Belbelix ad SDK (not served): ad sizes in dp.
// The interstitial has no fixed size; callers measure the display for it.
package com.belbelix.sdk.mediation;

public enum BannerSize {
    BANNER_SIZE_320x50(320, 50),
    BANNER_SIZE_INTERSTITIAL(0, 0);

    public final int width;
    public final int height;

    BannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
