/*
 * Tracks whether the user owns the premium.upgrade in-app product through Play Billing and stores
 * that flag in shared preferences. The constructor opens a billing connection. Once setup
 * succeeds, queryPurchases checks the local purchase cache and falls back to the store's purchase
 * history. handlePurchaseResult then saves the state, notifies listeners and loads the SKU
 * details. startPurchase launches the purchase flow, whose result arrives in the
 * PurchasesUpdatedListener. That listener saves the state and, for purchases started here, sends
 * analytics using premiumDetails.
 */
package com.garvelin.cast.dcasu.playback;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.ui.DCastApplication;
import com.garvelin.cast.util.connectsdkhelper.ui.CastPlayerListener;

import io.fabric.sdk.android.Fabric;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Map;

public class PurchaseManager {
    private static final String TAG = PurchaseManager.class.getName();
    private final DCastApplication app;
    private BillingClient billingClient;
    private boolean initialized = false;
    /**
     * A fixed display price returned by getDefaultPrice; it is not updated from premiumDetails.
     */
    private String defaultPrice = "$2.99";
    /**
     * Notified after every premium-state change. The list is only touched inside runnables passed
     * to UiUtils.runNowOrPost.
     */
    private List<CastPlayerListener.OnCompleteListener> purchaseStateListeners = new ArrayList<>();
    /**
     * Set by startPurchase so the purchase-update callback sends analytics only for a purchase
     * started through this object.
     */
    private boolean purchaseInProgress = false;
    /**
     * The caller-supplied origin of the current purchase, attached to the premium_bought and
     * bought_ events.
     */
    private String purchaseSource;

    private boolean queryPending = false;
    /**
     * Filled asynchronously by loadSkuDetails. While it is null, purchase analytics are reported
     * as an error instead of being sent.
     */
    private SkuDetails premiumDetails;

    public PurchaseManager(DCastApplication application) {
        app = application;
        // The connection attempt starts at once, with count 0 marking the first attempt.
        startBillingConnection(application, 0);
    }

    /**
     * Replaces billingClient with a new client on every call, including each reconnect after a
     * disconnection. count only feeds the restarting_billing event.
     */
    public void startBillingConnection(Context ac,
                                       int count) {
        billingClient = BillingClient.newBuilder(ac).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
                Purchase validPurchase = null;
                if (purchases != null && !purchases.isEmpty()) {
                    validPurchase = purchases.get(0);
                }
                AppLogger.trackEvent("onPurchasesUpdated", String.valueOf(responseCode),
                        validPurchase != null ? validPurchase.getSku() : "null_purchase");
                Log.w(TAG, "Got purchases " + validPurchase);
                if (validPurchase != null) {
                    Log.i(TAG, "Purchased " + validPurchase);
                    savePremiumState(true);
                    // Analytics and the purchase events are sent only when startPurchase set
                    // purchaseInProgress; updates that arrive otherwise just save the state.
                    if (purchaseInProgress) {
                        sendPurchaseAnalytics(validPurchase.getOrderId(), premiumDetails);
                        app.trackEvent("premium_bought", purchaseSource, null);
                        app.trackEvent("bought_" + validPurchase.getSku(), purchaseSource, null);
                    }
                } else {
                    savePremiumState(false);
                }
                notifyPurchaseListeners();
            }
        }).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                Log.w(TAG, "IAB connected");

                // Any other setup code leaves the premium state untouched until a later query or
                // purchase update.
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    queryPurchases(ac, true);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "IAB disconnected");

                AppLogger.trackEvent("restarting_billing", String.valueOf(count), null);
                // Reconnects by recursion with count+1, so count records how many restarts have
                // happened in this chain.
                startBillingConnection(ac, count + 1);
            }
        });
    }

    /**
     * Sends an item hit and a transaction hit to the app's Analytics tracker, then an Answers
     * purchase event when Fabric is initialized. Each block catches its own errors, so a failure
     * in one does not stop the other.
     */
    private void sendPurchaseAnalytics(String orderID, SkuDetails skuDetails) {
        if (skuDetails != null) {
            //Prices are expressed as micro-units, where 1,000,000 micro-units equal one unit of the currency. For example, if price is "6.99", priceAmountMicros would be "6990000".
            //This value represents the localized, rounded price for a particular currency.
            double price = skuDetails.getPriceAmountMicros() / 1000000.0;
            String priceCode = skuDetails.getPriceCurrencyCode();
            try {
                Map<String, String> purchase = new HitBuilders.ItemBuilder()
                        .setTransactionId(orderID)
                        .setName(skuDetails.getTitle())
                        .setSku(skuDetails.getSku())
                        .setCategory("Premium_Purchase")
                        .setPrice(price)
                        .setQuantity(1)
                        .setCurrencyCode(priceCode).build();

                Map<String, String> transaction = new HitBuilders.TransactionBuilder()
                        .setTransactionId(orderID)
                        .setAffiliation("PlayStoreIAP")
                        .setRevenue(price)
                        .setTax(0)
                        .setShipping(0)
                        .setCurrencyCode(priceCode)
                        .build();
                Tracker appTracker = app.getTracker(DCastApplication.TrackerId.APP_TRACKER);
                if (appTracker != null) {
                    appTracker.send(purchase);
                    appTracker.send(transaction);
                }
            } catch (Throwable err) {
                Log.w(TAG, "Unable to set purchase.", err);
                app.reportException(err);
            }
            if (Fabric.isInitialized()) {
                try {
                    // Currency.getInstance throws for an unknown currency code; the surrounding
                    // catch reports it.
                    PurchaseEvent event = new PurchaseEvent().putItemPrice(BigDecimal.valueOf(price))
                            .putCurrency(Currency.getInstance(priceCode))
                            .putItemName(skuDetails.getTitle())
                            .putItemType("Premium_Purchase")
                            .putItemId(skuDetails.getSku())
                            .putSuccess(true);
                    Answers.getInstance().logPurchase(event);
                } catch (Throwable err) {
                    Log.w(TAG, "Unable to set purchase.", err);
                    app.reportException(err);
                }
            }
        } else {
            app.reportException(new Exception("Error sending purchase data, sku details was null"));
        }
    }

    protected boolean isBillingReady() {
        // Ready requires both a client object and an established connection.
        return billingClient != null && billingClient.isReady();
    }

    /**
     * With firstTry set, the local purchase cache is queried synchronously; a null result or a
     * non-OK code leads to a second call with firstTry false, which asks the store for purchase
     * history asynchronously. When billing is not ready, only a first try schedules a retry, 5
     * seconds later on the main handler; a later call while not ready does nothing.
     */
    public void queryPurchases(final Context ctx, final boolean firstTry) {
        // The throwaway Exception only makes the log entry carry the caller's stack trace.
        Log.i(TAG, "Query purchases " + firstTry, new Exception("just for trace"));
        if (isBillingReady()) {
            if (firstTry) {
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                Log.i(TAG, "Got purchase results " + purchasesResult);
                if (purchasesResult != null) {
                    Log.i(TAG, "Purchase result " + purchasesResult.getResponseCode() + " inv " + purchasesResult.getPurchasesList());
                }
                if (purchasesResult != null && purchasesResult.getResponseCode() == BillingClient.BillingResponse.OK) {
                    handlePurchaseResult(purchasesResult.getResponseCode(), purchasesResult.getPurchasesList(), firstTry, ctx);
                } else {
                    queryPurchases(ctx, false);
                }
            } else {
                Log.w(TAG, "IAB query async", new Exception("Just for trace"));

                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
                        Log.w(TAG, "Got async results " + purchasesList);
                        // firstTry is false here, so a non-premium history result does not
                        // schedule another retry.
                        handlePurchaseResult(responseCode, purchasesList, firstTry, ctx);
                    }
                });
            }
        } else {
            Log.w(TAG, "IAB Not ready");
            if (firstTry) {
                UiUtils.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        queryPurchases(ctx, false);
                    }
                }, 5000);
            }
        }
    }

    /**
     * The support address is formatted into the string resource and shown as a long toast on the
     * application context.
     */
    protected void showSetupError() {
        Toast.makeText(app, app.getString(R.string.iab_setup_error_message_start,
                "support@help.example"),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Premium means the first listed purchase has the SKU premium.upgrade, compared ignoring case;
     * later entries are not examined. Every outcome saves the state, notifies listeners and
     * refreshes the SKU details.
     */
    private void handlePurchaseResult(int result, List<Purchase> inventory,
                                      final boolean firstTry, final Context ctx) {
        boolean isPremium;
        if (result == BillingClient.BillingResponse.OK) {
            Log.w(TAG, "Looking at purchase result " + result);
            if (inventory != null && inventory.size() > 0 && inventory.get(0).getSku().equalsIgnoreCase("premium.upgrade")) {
                isPremium = true;
            } else {
                isPremium = false;
            }
            Log.i(TAG, "Found premium " + isPremium);
            if (!isPremium && inventory != null && inventory.size() > 0) {
                Log.w(TAG, "" + inventory.get(0));
            }

            if (isPremium) {
                savePremiumState(isPremium);
            } else {
                savePremiumState(false);
                // Only the first local query schedules a follow-up history query 15 seconds later,
                // so the store's purchase history is checked as well.
                if (firstTry) {
                    UiUtils.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            queryPurchases(ctx, false);
                        }
                    }, 15000);
                }
            }
        } else {
            // Any non-OK code shows the setup error toast and records the code together with
            // whether server cast is enabled.
            Log.w(TAG, "Purchase result is a failure " + result);
            showSetupError();
            savePremiumState(false);
            AppLogger.trackEvent("iab_query_error", String.valueOf(result),
                    String.valueOf(DCastApplication.isServerCastEnabled(app)));

        }
        notifyPurchaseListeners();
        loadSkuDetails(app);
    }

    /**
     * When billing is not ready, nothing happens beyond the buy_clicked event. The flag and the
     * source are set before launchBillingFlow because the update listener reads them once the flow
     * returns a result.
     */
    public void startPurchase(Activity ac, String source) {
        app.trackEvent("buy_clicked", source, null);
        if (isBillingReady()) {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSku("premium.upgrade")
                    .setType(BillingClient.SkuType.INAPP)
                    .build();

            purchaseInProgress = true;
            purchaseSource = source;

            int responseCode = billingClient.launchBillingFlow(ac, flowParams);

            if (responseCode == BillingClient.BillingResponse.OK) {
                purchaseInProgress = true;
            } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                Log.d(TAG, "Error purchasing: " + responseCode);
                savePremiumState(true);
                notifyPurchaseListeners();
                purchaseInProgress = false;
            } else {
                Log.w(TAG, "Error starting in-app purchase");
                showSetupError();
                purchaseInProgress = false;
            }
        }
    }

    /**
     * Requests details for the single premium.upgrade SKU. The first matching entry becomes
     * premiumDetails, and failed or empty responses leave it unchanged.
     */
    public void loadSkuDetails(Context ctx) {
        List<String> skuList = new ArrayList<>();
        skuList.add("premium.upgrade");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {

                        if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                            try {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    if (skuDetails != null && "premium.upgrade".equalsIgnoreCase(skuDetails.getSku())) {
                                        premiumDetails = skuDetails;
                                        break;
                                    }
                                }
                            } catch (Throwable err) {
                                Log.w(TAG, "Error getting price", err);
                                app.reportException(err);
                            }
                        }
                    }
                });
    }

    /**
     * apply() writes asynchronously. The flag is stored under servercast.uhp through the editor
     * from AppSettings2.
     */
    public void savePremiumState(boolean hp) {
        SharedPreferences.Editor edit = AppSettings2.getEditor(app.getApplicationContext());
        edit.putBoolean("servercast.uhp", hp);
        edit.apply();
    }

    public String getDefaultPrice() {
        return defaultPrice;
    }

    /**
     * The wrapper is a read-only view of the live list, not a copy. Each listener's exception is
     * caught and reported so the remaining listeners still run.
     */
    private void notifyPurchaseListeners() {
        UiUtils.runNowOrPost(new Runnable() {

            @Override
            public void run() {
                if (!purchaseStateListeners.isEmpty()) {
                    List<CastPlayerListener.OnCompleteListener> unmodifiableList =
                            Collections.unmodifiableList(purchaseStateListeners);
                    for (CastPlayerListener.OnCompleteListener listener : unmodifiableList) {
                        try {
                            listener.onCompleted();
                        } catch (Throwable err) {
                            Log.w(TAG, "Error sending purchase event.", err);
                            app.reportException(err);
                        }
                    }
                }
            }
        });
    }

    /**
     * Adding a listener that is already registered has no effect.
     */
    public void addListener(final CastPlayerListener.OnCompleteListener completeListener) {
        UiUtils.runNowOrPost(new Runnable() {

            @Override
            public void run() {
                if (!purchaseStateListeners.contains(completeListener)) {
                    purchaseStateListeners.add(completeListener);
                }
            }
        });

    }

    /**
     * Removing a listener that is not registered has no effect.
     */
    public void removeListener(final CastPlayerListener.OnCompleteListener completeListener) {
        UiUtils.runNowOrPost(new Runnable() {

            @Override
            public void run() {
                purchaseStateListeners.remove(completeListener);
            }
        });

    }
}
