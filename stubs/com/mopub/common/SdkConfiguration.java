// Stand-in for the MoPub SDK's com.mopub.common.SdkConfiguration (see MoPub): the ad unit an SDK
// initialization is for.
package com.mopub.common;

public class SdkConfiguration {

    public static class Builder {
        private final String adUnitId;

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(adUnitId);
        }
    }

    private final String adUnitId;

    private SdkConfiguration(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
