// Stand-in for Google Play Billing Library v4 (not rebuilt here; answers unpaid):
// the listener that receives the product details.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
