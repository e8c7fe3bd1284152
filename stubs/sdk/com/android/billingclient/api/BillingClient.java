// Stand-in for Google Play Billing (a billing service, not rebuilt here). It connects at once
// where the store app is installed (else billing is unavailable), lists the products of
// catalogue.json beside it, holds no purchases (it answers unpaid), and
// every purchase flow ends without payment, as when the user cancels. Callbacks run at once on the
// caller's thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";

        private FeatureType() {
        }
    }

    private static final String STORE_PACKAGE = "com.android.vending";
    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Setup answers at once on the caller's thread, and onBillingServiceDisconnected is never
     * called here. Play Billing answers asynchronously and can report disconnects.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        try {
            context.getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE,
                    "The store app is not installed."));
            return;
        }
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.");
        }
        return new BillingResult(FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponseCode.OK
                : BillingResponseCode.FEATURE_NOT_SUPPORTED, "");
    }

    /**
     * Product queries, purchase queries, consume and acknowledge all proceed before any connection
     * here. In Play Billing they answer SERVICE_DISCONNECTED.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        List<QueryProductDetailsParams.Product> unfetched = new ArrayList<>();
        List<ProductDetails> catalogue = ProductDetails.catalogue();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails match = null;
            for (ProductDetails details : catalogue) {
                if (details.getProductId().equals(product.productId) && details.getProductType().equals(product.productType)) {
                    match = details;
                }
            }
            if (match != null) {
                found.add(match);
            } else {
                unfetched.add(product);
            }
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""),
                new QueryProductDetailsResult(found, unfetched));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (Purchase.OWNED) {
            for (Purchase purchase : Purchase.OWNED) {
                if (params.productType.equals(purchase.type)) {
                    purchases.add(purchase);
                }
            }
        }
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases);
    }

    /** No payment is made: the flow ends as if the user cancelled it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Play Billing shows its purchase screen. Here the listener hears USER_CANCELED with null
        // purchases before this call returns OK.
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "The purchase was not paid."), null);
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean removed = removeOwned(params.purchaseToken);
        responseListener.onConsumeResponse(new BillingResult(removed ? BillingResponseCode.OK
                : BillingResponseCode.ITEM_NOT_OWNED, removed ? "" : "Item is not owned."), params.purchaseToken);
    }

    /**
     * Acknowledging removes the purchase from what queryPurchasesAsync returns here. In Play
     * Billing, an acknowledged purchase stays owned.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        boolean removed = removeOwned(params.purchaseToken);
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(removed ? BillingResponseCode.OK
                : BillingResponseCode.ITEM_NOT_OWNED, removed ? "" : "Item is not owned."));
    }

    private static boolean removeOwned(String purchaseToken) {
        synchronized (Purchase.OWNED) {
            for (Iterator<Purchase> it = Purchase.OWNED.iterator(); it.hasNext(); ) {
                if (it.next().getPurchaseToken().equals(purchaseToken)) {
                    it.remove();
                    return true;
                }
            }
        }
        return false;
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds with a null listener and without enablePendingPurchases; Play Billing's build
         * throws in both cases.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
