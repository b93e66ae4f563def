/*
 * Stand-in for the Play Billing Library 3.x API that NativePay calls (billing; only 4.0, without
 * Purchase.getSku(), is served here).
 */
package com.android.billingclient.api;

public class BillingFlowParams {

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The stand-in's flow ends unpaid whatever the SKU.
         */
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
