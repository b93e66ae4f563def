/*
 * Stand-in for the Play Billing Library 3.x API that NativePay calls (billing; only 4.0, without
 * Purchase.getSku(), is served here). It connects and describes the SKUs asked for, but
 * every billing flow ends unpaid: purchases exist only where a test's own call adds them.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BillingClient {

    private static final Map<String, List<Purchase>> sPurchases = new HashMap<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests only: a purchase of skuType that queryPurchases will report.
     */
    public static synchronized void addPurchase(String skuType, Purchase purchase) {
        List<Purchase> list = sPurchases.get(skuType);
        if (list == null) {
            list = new ArrayList<>();
            sPurchases.put(skuType, list);
        }
        list.add(purchase);
    }

    public void startConnection(final BillingClientStateListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Always connects and never calls onBillingServiceDisconnected, unlike a real
                // connection to Google Play.
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            if (sku != null && !sku.isEmpty()) {
                // Every non-empty SKU gets details, where Play returns only products that are set
                // up for the app.
                details.add(new SkuDetails(sku));
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
            }
        });
    }

    /**
     * The flow opens and the user leaves it without paying.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (BillingClient.class) {
            List<Purchase> list = sPurchases.get(skuType);
            return new Purchase.PurchasesResult(BillingResponseCode.OK,
                    list == null ? new ArrayList<Purchase>() : new ArrayList<>(list));
        }
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.purchaseToken;
        final int code = take(token, true) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(new BillingResult(code), token);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final int code = take(params.purchaseToken, false) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(new BillingResult(code));
            }
        });
    }

    /**
     * Finds the purchase with this token: a consumed one is removed, an acknowledged one kept.
     */
    private static synchronized boolean take(String token, boolean consume) {
        for (List<Purchase> list : sPurchases.values()) {
            for (Iterator<Purchase> it = list.iterator(); it.hasNext(); ) {
                Purchase purchase = it.next();
                if (purchase.getPurchaseToken().equals(token)) {
                    if (consume) {
                        it.remove();
                    } else {
                        purchase.acknowledged = true;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Accepts a missing listener and does not need enablePendingPurchases, where the Play
         * Billing Library's build throws for either.
         */
        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }
}
