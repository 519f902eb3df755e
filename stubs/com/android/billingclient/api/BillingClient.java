// Stand-in for Google Play Billing Library v4 (not rebuilt here; answers unpaid):
// the client. It connects, holds no purchases and a purchase flow ends with USER_CANCELED.
// Every listener is called later on the main looper, as the real client does.
// The store's state is the two package-private lists below. They are empty, and only test
// code in this package may fill them; nothing in the app or the stand-ins adds to them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    private static final String TAG = "BillingStandIn";

    // Purchases the store holds for the user: queryPurchases returns them, and the history is
    // made from them.
    static final List<Purchase> OWNED = new ArrayList<>();

    // Purchases a purchase flow delivers (OK + this list). While empty the flow is cancelled.
    static final List<Purchase> GRANTED_ON_FLOW = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * The stub always reports OK and never calls onBillingServiceDisconnected.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(ok());
            }
        });
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : OWNED) {
            try {
                records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), ""));
            } catch (JSONException e) {
                Log.w(TAG, "history record skipped", e);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(ok(), records);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(ok(), new ArrayList<>(OWNED));
    }

    /**
     * The stub returns a detail for every requested SKU, with only productId and type set, whereas
     * the real client returns only products the store knows.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        if (params.getSkusList() != null) {
            for (String sku : params.getSkusList()) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("productId", sku);
                    json.put("type", params.getSkuType());
                    details.add(new SkuDetails(json.toString()));
                } catch (JSONException e) {
                    Log.w(TAG, "sku skipped: " + sku, e);
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(ok(), details);
            }
        });
    }

    /**
     * Here the activity and params are ignored, no UI is shown, and USER_CANCELED is returned
     * directly, unlike the real client, whose return value is the launch result and which reports
     * cancellation through the listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult result;
        final List<Purchase> purchases;
        if (GRANTED_ON_FLOW.isEmpty()) {
            result = new BillingResult(BillingResponseCode.USER_CANCELED, "Purchases are not available in this build");
            purchases = null;
        } else {
            result = ok();
            purchases = new ArrayList<>(GRANTED_ON_FLOW);
        }
        if (purchasesUpdatedListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    purchasesUpdatedListener.onPurchasesUpdated(result, purchases);
                }
            });
        }
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            final AcknowledgePurchaseResponseListener listener) {
        String token = params.getPurchaseToken();
        markAcknowledged(OWNED, token);
        markAcknowledged(GRANTED_ON_FLOW, token);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(ok());
            }
        });
    }

    /**
     * The consumed purchase stays in OWNED, so queryPurchases still returns it, unlike the real
     * client.
     */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(ok(), params.getPurchaseToken());
            }
        });
    }

    private static void markAcknowledged(List<Purchase> purchases, String token) {
        for (Purchase purchase : purchases) {
            if (token != null && token.equals(purchase.getPurchaseToken())) {
                purchase.setAcknowledged();
            }
        }
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This is a no-op in this stub, while the real build() refuses to create a client unless
         * this was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {

        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {

        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }
}
