// Stand-in for Play Billing 1.x com.android.billingclient.api.SkuDetails (served versions have
// another API). The stand-in BillingClient knows no products, so it never hands one out.
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    private final String title;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    SkuDetails(String sku, String title, long priceAmountMicros, String priceCurrencyCode) {
        this.sku = sku;
        this.title = title;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
