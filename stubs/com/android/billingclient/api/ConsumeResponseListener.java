// Stand-in for Google Play Billing Library v4 (not rebuilt here; answers unpaid):
// the listener told that a purchase was consumed.
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
