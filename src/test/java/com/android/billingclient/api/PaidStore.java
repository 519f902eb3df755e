package com.android.billingclient.api;

import org.json.JSONException;

/**
 * Test-only: the one way to make the billing stand-in paid (DEVELOPERS.md allows it in tests alone).
 */
public final class PaidStore {
    private PaidStore() {
    }

    /** The store forgets every purchase: the stand-in answers unpaid again. */
    public static void clear() {
        BillingClient.OWNED.clear();
        BillingClient.GRANTED_ON_FLOW.clear();
    }

    /** The user already owns the product (restored when the Billing screen opens). */
    public static void own(String sku, boolean acknowledged) throws JSONException {
        BillingClient.OWNED.add(purchase(sku, acknowledged));
    }

    /** The next purchase flow ends paid with this product. */
    public static void grantOnFlow(String sku) throws JSONException {
        BillingClient.GRANTED_ON_FLOW.add(purchase(sku, false));
    }

    private static Purchase purchase(String sku, boolean acknowledged) throws JSONException {
        return new Purchase("{\"productIds\":[\"" + sku + "\"],\"purchaseToken\":\"token-" + sku
                + "\",\"purchaseState\":1,\"acknowledged\":" + acknowledged + "}", "");
    }
}
