// Stands in for com.belbelix.sdk.device.AdvertisingIdInfoRetriever of the Belbelix ad SDK (not served),
// which asks Play services for the advertising id. This stand-in reads no advertising id, so ad
// tracking always counts as limited.
package com.belbelix.sdk.device;

import android.content.Context;

public final class AdvertisingIdInfoRetriever {

    public AdvertisingIdInfoRetriever(Context context) {
    }

    public boolean isLimitAdTrackingEnabled() {
        return true;
    }
}
