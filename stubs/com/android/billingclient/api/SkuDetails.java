// Stand-in for Play Billing's SkuDetails: the details of a product on sale, handed back to start its billing flow.
package com.android.billingclient.api;

public class SkuDetails {
    final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }
}
