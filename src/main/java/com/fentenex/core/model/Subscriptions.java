package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Products and active subscriptions read together from JSON. Every query below treats a null or
 * empty product list as having no matches and skips null products.
 */
public class Subscriptions {
    //region Constants

    public static final String FREE = "Free";
    /**
     * The type lookups below compare case-insensitively, so a tag such as NOADS also matches a
     * type written "noads".
     */
    public static final String PAIDCONTENT = "PaidContent";
    public static final String NOADS = "NoAds";

    //endregion

    //region Fields

    @SerializedName("products")
    private List<Subscription> products;
    /**
     * Filled from the JSON key "subscriptions", with Long values.
     */
    @SerializedName("subscriptions")
    private HashMap<String, Long> activeSubscriptions;

    //endregion

    //region Constructors

    public Subscriptions() {
    }

    public Subscriptions(List<Subscription> products, HashMap<String, Long> activeSubscriptions) {
        this.products = products;
        this.activeSubscriptions = activeSubscriptions;
    }

    //endregion

    //region Getter / Setter

    public List<Subscription> getProducts() {
        return products;
    }

    public void setProducts(List<Subscription> products) {
        this.products = products;
    }

    public HashMap<String, Long> getActiveSubscriptions() {
        return activeSubscriptions;
    }

    public void setActiveSubscriptions(HashMap<String, Long> activeSubscriptions) {
        this.activeSubscriptions = activeSubscriptions;
    }

    //endregion

    /**
     * returns list of purchased Subscription that have not expired yet
     *
     * @return List<Subscription> containing purchased products
     */
    public List<Subscription> getPurchasedProducts() {
        List<Subscription> purchasedProducts = new ArrayList<>();
        if (products != null && products.size() > 0) {
            for (Subscription product : products) {
                // A product counts only when it is both purchased and unexpired. The expiry is
                // compared in milliseconds against the clock, so a product expiring this very
                // millisecond still counts, and an expiration of 0 never passes.
                if (product != null && product.isPurchased() && (product.getExpirationMillis() >= System.currentTimeMillis())) {
                    purchasedProducts.add(product);
                }
            }
        }

        return purchasedProducts;
    }

    /**
     * returns list of purchaseable skus
     *
     * @return List<String> containing purchaseable skus
     */
    public List<String> getPurchaseableSkus() {
        // Skus are copied in product order and may repeat or be null.
        List<String> purchaseberSkus = new ArrayList<>();
        if (products != null && products.size() > 0) {
            for (Subscription product : products) {
                if (product != null && product.isPurchaseable()) {
                    purchaseberSkus.add(product.getSku());
                }
            }
        }

        return purchaseberSkus;
    }

    /**
     * finds the last purchaseable subscription with given type among subscriptions and returns it. If not found, it returns null
     *
     * @param tag tag ot be searched for among subscriptions
     * @return null or last purchaseable subscription found with given tag
     */
    public Subscription getSubscriptionForType(String tag) {
        // Keeps overwriting the match, so when several products match, the one furthest down the
        // list wins. A null tag matches nothing, since equalsIgnoreCase(null) is false.
        Subscription foundSubscription = null;
        if (products != null && products.size() > 0) {
            for (Subscription product : products) {
                if (product != null && product.isPurchaseable() && product.getSubscriptionType().equalsIgnoreCase(tag)) {
                    foundSubscription = product;
                }
            }
        }

        return foundSubscription;
    }

    /**
     * finds all purchaseable subscriptions with given type among subscriptions and returns them. If not found, it returns empty List
     *
     * @param tag tag ot be searched for among subscriptions
     * @return List with all purchaseable subscriptions found with given tag
     */
    public List<Subscription> getSubscriptionsForType(String tag) {
        // Uses the same filter as getSubscriptionForType but keeps every match in list order, so
        // no match gives an empty list rather than null.
        List<Subscription> foundSubscriptions = new ArrayList<>();
        if (products != null && products.size() > 0) {
            for (Subscription product : products) {
                if (product != null && product.isPurchaseable() && product.getSubscriptionType().equalsIgnoreCase(tag)) {
                    foundSubscriptions.add(product);
                }
            }
        }

        return foundSubscriptions;
    }

    //region Overrides

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Subscriptions that = (Subscriptions) o;

        if (products != null ? !products.equals(that.products) : that.products != null)
            return false;
        return activeSubscriptions != null ? activeSubscriptions.equals(that.activeSubscriptions) : that.activeSubscriptions == null;
    }

    @Override
    public int hashCode() {
        int result = products != null ? products.hashCode() : 0;
        result = 31 * result + (activeSubscriptions != null ? activeSubscriptions.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Subscriptions2{" +
                "products=" + products +
                ", activeSubscriptions=" + activeSubscriptions +
                '}';
    }
    //endregion
}
