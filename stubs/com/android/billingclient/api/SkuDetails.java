/*
 * Stand-in for the Play Billing Library 3.x API that NativePay calls (billing; only 4.0, without
 * Purchase.getSku(), is served here).
 */
package com.android.billingclient.api;

public class SkuDetails {

    private final String mSku;

    SkuDetails(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
