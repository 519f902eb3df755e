// Stand-in for Google Play Billing Library v4 (not rebuilt here; answers unpaid):
// the listener told that a purchase was acknowledged.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
