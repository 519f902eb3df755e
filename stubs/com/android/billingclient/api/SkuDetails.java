// Stand-in for Google Play Billing Library v4 (not rebuilt here; answers unpaid):
// the details of one product, kept as its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String originalJson;

    public SkuDetails(String json) throws JSONException {
        new JSONObject(json);
        originalJson = json;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
