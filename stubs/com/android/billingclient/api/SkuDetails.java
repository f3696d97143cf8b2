/* Stand-in for Play Billing's product details (see BillingClient): one row of products.tsv. */
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    private final String type;
    private final String price;
    private final String description;

    /**
     * Built here from a products.tsv row, whereas the library parses the store's JSON.
     */
    SkuDetails(String sku, String type, String price, String description) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + sku + " " + type + " " + price;
    }
}
