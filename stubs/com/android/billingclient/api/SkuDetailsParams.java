// Stand-in for Play Billing 1.x com.android.billingclient.api.SkuDetailsParams (served versions have
// another API): which items' details are asked for.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {

    public static class Builder {
        private List<String> skusList;
        private String skuType;

        private Builder() {
        }

        public Builder setSkusList(List<String> skusList) {
            this.skusList = skusList;
            return this;
        }

        public Builder setType(String skuType) {
            this.skuType = skuType;
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skusList, skuType);
        }
    }

    /**
     * The library's SkuDetailsParams hands these back through getSkusList and getSkuType, but this
     * stub has no getters, so nothing reads them.
     */
    private final List<String> skusList;
    private final String skuType;

    private SkuDetailsParams(List<String> skusList, String skuType) {
        this.skusList = skusList;
        this.skuType = skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
