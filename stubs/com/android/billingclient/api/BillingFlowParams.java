// Stand-in for Play Billing 1.x com.android.billingclient.api.BillingFlowParams (served versions
// have another API): which item a purchase flow is for.
package com.android.billingclient.api;

public class BillingFlowParams {

    public static class Builder {
        private String sku;
        private String skuType;

        private Builder() {
        }

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setType(String skuType) {
            this.skuType = skuType;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(sku, skuType);
        }
    }

    private final String sku;
    private final String skuType;

    private BillingFlowParams(String sku, String skuType) {
        this.sku = sku;
        this.skuType = skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSku() {
        return sku;
    }

    public String getSkuType() {
        return skuType;
    }
}
