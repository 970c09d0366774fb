/*
 * Describes one purchasable product as read from JSON through Gson's @SerializedName keys, with
 * price text, purchase flags, an expiry and button text. The expiry is stored in seconds and
 * returned in milliseconds. The button text may hold a placeholder that is filled with the price
 * on request. Instances sort by popupOrder through compareTo, while equals and hashCode compare
 * every field.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Subscription implements Serializable, Comparable<Subscription> {
    //region Constants

    private static final long serialVersionUID = 3605228003141303570L;

    /**
     * Placeholder that getButtonTextWithPrice swaps for price; the match is exact and
     * case-sensitive, and every occurrence is replaced.
     */
    public static final String PRICE_REPLACE_STRING = "#price#";
    //endregion

    //region Fields

    @SerializedName("sku")
    private String sku;
    @SerializedName("price")
    private String price;
    @SerializedName("price_currency")
    private String priceCurrency;
    @SerializedName("title")
    private String title;
    @SerializedName("description")
    private String description;
    @SerializedName("price_amount_micros")
    private long priceAmountMicros;
    /**
     * Held in seconds: getExpirationMillis multiplies by 1000, and setExpiration takes the same
     * unit.
     */
    @SerializedName("expiration")
    private long expiration;
    @SerializedName("is_server_product")
    private boolean isServerProduct;
    @SerializedName("is_purchasable")
    private boolean isPurchaseable;
    @SerializedName("is_purchased")
    private boolean isPurchased;
    @SerializedName("subscription_type")
    private String subscriptionType;
    @SerializedName("button_text")
    private String buttonText;
    /**
     * Sort key read by compareTo; lower values come first.
     */
    @SerializedName("popup_order")
    private int popupOrder;

    //endregion

    //region Constructors

    public Subscription() {
    }

    /**
     * Leaves buttonText null and popupOrder 0, so getButtonTextWithPrice returns null and such
     * items sort as order 0.
     */
    public Subscription(String sku, String price, String priceCurrency, String title, String description, long priceAmountMicros, long expiration, boolean isServerProduct, boolean isPurchaseable, boolean isPurchased, String subscriptionType) {
        this.sku = sku;
        this.price = price;
        this.priceCurrency = priceCurrency;
        this.title = title;
        this.description = description;
        this.priceAmountMicros = priceAmountMicros;
        this.expiration = expiration;
        this.isServerProduct = isServerProduct;
        this.isPurchaseable = isPurchaseable;
        this.isPurchased = isPurchased;
        this.subscriptionType = subscriptionType;
    }

    /**
     * Same as the shorter constructor, but also sets the button text and the popup sort order.
     */
    public Subscription(String sku, String price, String priceCurrency, String title, String description, long priceAmountMicros, long expiration, boolean isServerProduct, boolean isPurchaseable, boolean isPurchased, String subscriptionType, String buttonText, int popupOrder) {
        this.sku = sku;
        this.price = price;
        this.priceCurrency = priceCurrency;
        this.title = title;
        this.description = description;
        this.priceAmountMicros = priceAmountMicros;
        this.expiration = expiration;
        this.isServerProduct = isServerProduct;
        this.isPurchaseable = isPurchaseable;
        this.isPurchased = isPurchased;
        this.subscriptionType = subscriptionType;
        this.buttonText = buttonText;
        this.popupOrder = popupOrder;
    }

    //endregion

    //region Getter / Setter

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }

    public void setPriceCurrency(String priceCurrency) {
        this.priceCurrency = priceCurrency;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public void setPriceAmountMicros(long priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }

    public long getExpirationMillis() {
        // Converts seconds to milliseconds; for example, an expiration of 90 returns 90000.
        return expiration * 1000L;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public boolean isServerProduct() {
        return isServerProduct;
    }

    public void setServerProduct(boolean serverProduct) {
        isServerProduct = serverProduct;
    }

    public boolean isPurchaseable() {
        return isPurchaseable;
    }

    public void setPurchaseable(boolean purchaseable) {
        isPurchaseable = purchaseable;
    }

    public boolean isPurchased() {
        return isPurchased;
    }

    public void setPurchased(boolean purchased) {
        isPurchased = purchased;
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getButtonTextWithPrice() {
        // Example: buttonText "Buy #price#" with price "4.99" gives "Buy 4.99". A null buttonText
        // returns null. price must not be null whenever buttonText is set, because String.replace
        // rejects a null replacement.
        return (buttonText != null ? buttonText.replace(PRICE_REPLACE_STRING, price) : null);
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public int getPopupOrder() {
        return popupOrder;
    }

    public void setPopupOrder(int popupOrder) {
        this.popupOrder = popupOrder;
    }

    //endregion

    //region Overrides

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Subscription that = (Subscription) o;

        // Primitive fields are compared first, before the null-safe string checks, so cheap
        // mismatches end the comparison early.
        if (priceAmountMicros != that.priceAmountMicros) return false;
        if (expiration != that.expiration) return false;
        if (isServerProduct != that.isServerProduct) return false;
        if (isPurchaseable != that.isPurchaseable) return false;
        if (isPurchased != that.isPurchased) return false;
        if (popupOrder != that.popupOrder) return false;
        // Null-safe pattern: two nulls count as equal, and null against non-null counts as
        // unequal.
        if (sku != null ? !sku.equals(that.sku) : that.sku != null) return false;
        if (price != null ? !price.equals(that.price) : that.price != null) return false;
        if (priceCurrency != null ? !priceCurrency.equals(that.priceCurrency) : that.priceCurrency != null)
            return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        if (description != null ? !description.equals(that.description) : that.description != null)
            return false;
        if (subscriptionType != null ? !subscriptionType.equals(that.subscriptionType) : that.subscriptionType != null)
            return false;
        // equals checks all thirteen fields, and hashCode below folds the same set, so equal
        // subscriptions always hash alike.
        return buttonText != null ? buttonText.equals(that.buttonText) : that.buttonText == null;
    }

    @Override
    public int hashCode() {
        int result = sku != null ? sku.hashCode() : 0;
        result = 31 * result + (price != null ? price.hashCode() : 0);
        result = 31 * result + (priceCurrency != null ? priceCurrency.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        // Folds the 64-bit value into an int by XORing its high half into its low half, the same
        // way Long.hashCode does; for example, a value of 1 contributes 1.
        result = 31 * result + (int) (priceAmountMicros ^ (priceAmountMicros >>> 32));
        result = 31 * result + (int) (expiration ^ (expiration >>> 32));
        result = 31 * result + (isServerProduct ? 1 : 0);
        result = 31 * result + (isPurchaseable ? 1 : 0);
        result = 31 * result + (isPurchased ? 1 : 0);
        result = 31 * result + (subscriptionType != null ? subscriptionType.hashCode() : 0);
        result = 31 * result + (buttonText != null ? buttonText.hashCode() : 0);
        result = 31 * result + popupOrder;
        return result;
    }

    @Override
    public String toString() {
        // Lists every field, including the raw expiration in seconds rather than milliseconds.
        return "Subscription{" +
                "sku='" + sku + '\'' +
                ", price='" + price + '\'' +
                ", priceCurrency='" + priceCurrency + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", priceAmountMicros=" + priceAmountMicros +
                ", expiration=" + expiration +
                ", isServerProduct=" + isServerProduct +
                ", isPurchaseable=" + isPurchaseable +
                ", isPurchased=" + isPurchased +
                ", subscriptionType='" + subscriptionType + '\'' +
                ", buttonText='" + buttonText + '\'' +
                ", popupOrder=" + popupOrder +
                '}';
    }

    //endregion

    @Override
    public int compareTo(Subscription o) {
        // Ascending by popupOrder: orders 2 and 5 give -3, so 2 sorts first. Items with the same
        // order compare as 0 even when equals says they differ, so a sorted set keyed on this
        // ordering keeps only one of them.
        return (this.getPopupOrder() - o.getPopupOrder());
    }
}
