// Stand-in for Google Play Billing's purchase (see BillingClient.java). The store holds no
// purchases: OWNED stays empty in the app, and only code in this package (tests alone) adds any.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Purchase {
    static final List<Purchase> OWNED = new ArrayList<>();

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;
    final String type;

    Purchase(String originalJson, String signature, String type) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
        this.type = type;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Only the productId key is read here, whereas Play Billing also reads a productIds array, so
     * each purchase names one product.
     */
    public List<String> getProducts() {
        return Collections.singletonList(json.optString("productId"));
    }

    /** The JSON's purchaseState 0 is a purchase, 4 a pending one. */
    public int getPurchaseState() {
        switch (json.optInt("purchaseState", -1)) {
            case 0:
                return PurchaseState.PURCHASED;
            case 4:
                return PurchaseState.PENDING;
            default:
                return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    /**
     * Always null in this stub, whereas Play Billing returns the identifiers when the purchase
     * JSON carries them.
     */
    public AccountIdentifiers getAccountIdentifiers() {
        return null;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }

    public static class AccountIdentifiers {
        public String getObfuscatedAccountId() {
            return null;
        }

        public String getObfuscatedProfileId() {
            return null;
        }
    }
}
