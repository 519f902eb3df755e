// Stand-in for Google Play Billing Library v4 (not rebuilt here; answers unpaid):
// a past purchase read from its JSON (productIds or productId, purchaseToken, purchaseTime,
// developerPayload).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PurchaseHistoryRecord {

    private final String originalJson;
    private final List<String> skus;
    private final String purchaseToken;
    private final long purchaseTime;
    private final String developerPayload;

    public PurchaseHistoryRecord(String json, String signature) throws JSONException {
        JSONObject object = new JSONObject(json);
        originalJson = json;
        skus = Purchase.skusOf(object);
        purchaseToken = object.optString("purchaseToken", "");
        purchaseTime = object.optLong("purchaseTime", 0L);
        developerPayload = object.optString("developerPayload", "");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public List<String> getSkus() {
        return new ArrayList<>(skus);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
