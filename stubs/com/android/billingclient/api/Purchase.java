/*
 * Stand-in for the Play Billing Library 3.x API that NativePay calls (billing; only 4.0, without
 * Purchase.getSku(), is served here).
 */
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String mOriginalJson;
    private final JSONObject mJson;
    boolean acknowledged;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mJson = new JSONObject(jsonPurchaseInfo);
        acknowledged = mJson.optBoolean("acknowledged");
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public String getPurchaseToken() {
        return mJson.optString("purchaseToken");
    }

    /**
     * The purchase JSON's purchaseState 0 is a completed purchase.
     */
    public int getPurchaseState() {
        // Any purchaseState other than 0 gives PENDING here, while the library reports PENDING
        // only for the JSON's pending state.
        return mJson.optInt("purchaseState") == 0 ? PurchaseState.PURCHASED : PurchaseState.PENDING;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    public static class PurchasesResult {
        private final int mResponseCode;
        private final List<Purchase> mPurchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            mResponseCode = responseCode;
            mPurchases = purchases;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchases;
        }
    }
}
