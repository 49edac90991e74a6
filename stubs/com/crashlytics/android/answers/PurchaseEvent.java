// Stands in for Crashlytics Answers' com.crashlytics.android.answers.PurchaseEvent
// (not served): a purchase's details, for the local-only Answers stand-in.
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Only the six purchase fields can be set here, while Answers' PurchaseEvent also takes
 * putCustomAttribute from its event base class.
 */
public class PurchaseEvent {
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public PurchaseEvent putItemPrice(BigDecimal itemPrice) {
        return put("itemPrice", itemPrice);
    }

    public PurchaseEvent putCurrency(Currency currency) {
        return put("currency", currency);
    }

    public PurchaseEvent putItemName(String itemName) {
        return put("itemName", itemName);
    }

    public PurchaseEvent putItemType(String itemType) {
        return put("itemType", itemType);
    }

    public PurchaseEvent putItemId(String itemId) {
        return put("itemId", itemId);
    }

    public PurchaseEvent putSuccess(boolean success) {
        return put("success", success);
    }

    private PurchaseEvent put(String key, Object value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return "purchase " + attributes;
    }
}
