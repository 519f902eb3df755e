// Stand-in for Google Play Billing Library v4 (not rebuilt here; answers unpaid):
// a purchase read from its JSON (productIds or productId, purchaseToken, purchaseState with
// 1 = PURCHASED, acknowledged). The signature is not checked.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    private final String originalJson;
    private final List<String> skus;
    private final String purchaseToken;
    private final int purchaseState;
    private boolean acknowledged;

    public Purchase(String json, String signature) throws JSONException {
        JSONObject object = new JSONObject(json);
        originalJson = json;
        skus = skusOf(object);
        purchaseToken = object.optString("purchaseToken", "");
        purchaseState = object.optInt("purchaseState", 0);
        acknowledged = object.optBoolean("acknowledged", false);
    }

    static List<String> skusOf(JSONObject object) {
        List<String> list = new ArrayList<>();
        JSONArray ids = object.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                list.add(ids.optString(i));
            }
        } else if (object.has("productId")) {
            list.add(object.optString("productId"));
        }
        return list;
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

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /**
     * In the stub, acknowledging changes this object, whereas a real Purchase keeps the value read
     * from its JSON until purchases are queried again.
     */
    void setAcknowledged() {
        acknowledged = true;
    }

    public static final class PurchaseState {

        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    public static class PurchasesResult {

        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
