// Stand-in for Play Billing's PurchaseHistoryRecord: one purchase ever made. The app only counts them.
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    PurchaseHistoryRecord() {
    }
}
