// Stand-in for Play Billing 1.x com.android.billingclient.api.BillingClientStateListener (served
// versions have another API).
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(int billingResponseCode);

    void onBillingServiceDisconnected();
}
