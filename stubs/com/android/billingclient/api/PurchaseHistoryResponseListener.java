// Stand-in for Play Billing 1.x com.android.billingclient.api.PurchaseHistoryResponseListener
// (served versions have another API).
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {

    void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList);
}
