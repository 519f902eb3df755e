// Stand-in for Google Play Billing Library v4 (not rebuilt here; answers unpaid):
// the listener told when the connection is set up or lost.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
