// Stand-in for Google Play Billing Library 1.x com.android.billingclient.api.BillingClient (the
// served billing artifacts, 4.0.0 and later, have another API). There is no store behind it: it
// connects, owns nothing, knows no products, and a purchase flow never succeeds. Only a test's own
// call to setOwnedForTest marks an item as owned.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_ALREADY_OWNED = 7;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    private static final List<Purchase> ownedForTest = new ArrayList<>();

    /** For tests only: the store reports this in-app item as owned from now on. */
    public static void setOwnedForTest(String sku) {
        synchronized (ownedForTest) {
            ownedForTest.add(new Purchase(sku, "test-order-" + (ownedForTest.size() + 1)));
        }
    }

    /** For tests only: the store owns nothing again. */
    public static void clearOwnedForTest() {
        synchronized (ownedForTest) {
            ownedForTest.clear();
        }
    }

    private static List<Purchase> owned() {
        synchronized (ownedForTest) {
            return new ArrayList<>(ownedForTest);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /** Connects at once; the listener hears of it on the main thread. */
    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!SkuType.INAPP.equals(skuType)) {
            return new Purchase.PurchasesResult(BillingResponse.OK, Collections.<Purchase>emptyList());
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, owned());
    }

    public void queryPurchaseHistoryAsync(final String skuType, final PurchaseHistoryResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult result = queryPurchases(skuType);
                listener.onPurchaseHistoryResponse(result.getResponseCode(), result.getPurchasesList());
            }
        });
    }

    /** No product list is reachable, so no details come back. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(BillingResponse.OK, Collections.<SkuDetails>emptyList());
            }
        });
    }

    /**
     * An owned item answers ITEM_ALREADY_OWNED as the store does; anything else cannot be bought
     * here (BILLING_UNAVAILABLE) and purchasesUpdatedListener never hears of a purchase.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        for (Purchase purchase : owned()) {
            if (purchase.getSku().equals(params.getSku())) {
                return BillingResponse.ITEM_ALREADY_OWNED;
            }
        }
        return BillingResponse.BILLING_UNAVAILABLE;
    }
}
