// Stand-in for Google Play Billing Library v4 (not rebuilt here; answers unpaid):
// the listener told how a purchase flow ended.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
