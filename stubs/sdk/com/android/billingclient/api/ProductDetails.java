// Stand-in for Google Play Billing's product details, read from catalogue.json beside this file
// (see BillingClient.java).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Scanner;

public class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final List<OneTimePurchaseOfferDetails> oneTimeOffers;
    private final List<SubscriptionOfferDetails> subscriptionOffers;

    private ProductDetails(JSONObject json) {
        productId = json.optString("productId");
        productType = json.optString("type");
        title = json.optString("title");
        description = json.optString("description");
        long micros = json.optLong("priceAmountMicros");
        String currency = json.optString("currencyCode");
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currency));
        String formatted = format.format(BigDecimal.valueOf(micros, 6));
        // The offer token is made from the product id, so it is the same on every read. Play
        // issues opaque tokens of its own.
        String token = "offer-token-" + productId;
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            oneTimeOffers = null;
            // Each subscription has one base offer with one pricing phase at the catalogue price.
            // Play can list several offers, each with several phases such as trials.
            subscriptionOffers = Collections.singletonList(new SubscriptionOfferDetails(token,
                    new PricingPhases(Collections.singletonList(new PricingPhase(formatted, currency, micros)))));
        } else {
            // The purchase option id is always the product id plus -base, where Play gives the
            // option id set up in the store.
            oneTimeOffers = Collections.singletonList(new OneTimePurchaseOfferDetails(productId + "-base", token, formatted, currency, micros));
            subscriptionOffers = null;
        }
    }

    static List<ProductDetails> catalogue() {
        List<ProductDetails> list = new ArrayList<>();
        try (InputStream in = ProductDetails.class.getResourceAsStream("catalogue.json");
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            JSONArray array = new JSONArray(scanner.next());
            for (int i = 0; i < array.length(); i++) {
                list.add(new ProductDetails(array.getJSONObject(i)));
            }
        } catch (Exception e) {
            throw new IllegalStateException("The billing catalogue can't be read.", e);
        }
        return list;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        return oneTimeOffers;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOffers;
    }

    @Override
    public String toString() {
        return "ProductDetails{" + productId + ", " + productType + "}";
    }

    /** A one-time offer carries its price as a pricing phase does. */
    public static class OneTimePurchaseOfferDetails extends PricingPhase {
        private final String purchaseOptionId;
        private final String offerToken;

        OneTimePurchaseOfferDetails(String purchaseOptionId, String offerToken, String formattedPrice, String priceCurrencyCode, long priceAmountMicros) {
            super(formattedPrice, priceCurrencyCode, priceAmountMicros);
            this.purchaseOptionId = purchaseOptionId;
            this.offerToken = offerToken;
        }

        /** The catalogue holds base offers only, which have no offer id. */
        public String getOfferId() {
            return null;
        }

        public String getPurchaseOptionId() {
            return purchaseOptionId;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }

    public static class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        /** The catalogue holds base plans only, which have no offer id. */
        public String getOfferId() {
            return null;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static class PricingPhase {
        private final String formattedPrice;
        private final String priceCurrencyCode;
        private final long priceAmountMicros;

        PricingPhase(String formattedPrice, String priceCurrencyCode, long priceAmountMicros) {
            this.formattedPrice = formattedPrice;
            this.priceCurrencyCode = priceCurrencyCode;
            this.priceAmountMicros = priceAmountMicros;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }
    }
}
