// Stands in for the obfuscated Answers name com.crashlytics.android.a.q = com.crashlytics.android.answers.PurchaseEvent
// (not served): a purchase's details, for the local-only Answers stand-in.
package com.crashlytics.android.a;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Map;

public class q {
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    /** PurchaseEvent.putItemPrice(BigDecimal). */
    public q a(BigDecimal itemPrice) {
        return put("itemPrice", itemPrice);
    }

    /** PurchaseEvent.putCurrency(Currency). */
    public q a(Currency currency) {
        return put("currency", currency);
    }

    /** PurchaseEvent.putItemName(String). */
    public q b(String itemName) {
        return put("itemName", itemName);
    }

    /** PurchaseEvent.putItemType(String). */
    public q c(String itemType) {
        return put("itemType", itemType);
    }

    /** PurchaseEvent.putItemId(String). */
    public q a(String itemId) {
        return put("itemId", itemId);
    }

    /** PurchaseEvent.putSuccess(boolean). */
    public q a(boolean success) {
        return put("success", success);
    }

    private q put(String key, Object value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return "purchase " + attributes;
    }
}
