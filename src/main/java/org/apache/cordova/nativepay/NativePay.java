/*
 * Connects JavaScript calls to Google Play Billing. execute stores the callback and request values
 * in fields and opens a billing connection. When setup succeeds, the stored action decides between
 * two paths: query product details and launch the purchase screen, or settle purchases already
 * owned. Purchase outcomes arrive in onPurchasesUpdated, whose success branch runs that same
 * settlement path. Settlement acknowledges subscriptions or consumes other products, then returns
 * each purchase's original JSON. Every reply goes through the one stored callback context, so a
 * new call replaces the target of replies still pending from earlier calls.
 */
package org.apache.cordova.nativepay;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as both the purchase listener and the connection listener, so billing events
 * return to this instance and read its shared fields instead of per-call state.
 */
public class NativePay extends CordovaPlugin implements PurchasesUpdatedListener, BillingClientStateListener {

    private static final String TAG = "NativePay";

    /**
     * Created lazily by the first initBill call and reused for every later request.
     */
    private BillingClient mBillingClient;
    private Activity mActivity;

    /**
     * Overwritten by each execute call; asynchronous results are sent to whichever context was
     * stored last.
     */
    private CallbackContext mCallbackContext;
    private Context mContext;

    /**
     * Product id to buy; handlePay launches the purchase only for the details entry with exactly
     * this id.
     */
    private String mSkuStr;        // sku 商品号
    /**
     * A second id sent in the same details query; it is never purchased itself.
     */
    private String mSkuSome;       // 一并查询的商品
    /**
     * Chooses INAPP or SUBS, both for the details query and for which owned purchases are settled.
     */
    private String mSkuType;       // 购买方式
    /**
     * Read by onBillingSetupFinished to decide what runs once the connection is ready.
     */
    private int mAction;           // 执行的行为

    public static final int ACTION_PAY = 1;        // 支付
    public static final int ACTION_CONFIRM = 2;    // 补单

    /**
     * Codes passed to JavaScript through error: zero means the user cancelled and each negative
     * marks the stage that failed. onPurchasesUpdated may also pass billing response codes through
     * unchanged.
     */
    private static final int FAIL_CODE_CANCEL = 0;
    private static final int FAIL_CODE_DISCONNECT = -1;
    private static final int FAIL_CODE_SKU = -2;
    private static final int FAIL_CODE_CALL_PAY = -3;
    private static final int FAIL_CODE_CONSUME = -4;
    private static final int FAIL_CODE_EXCEPTION = -5;

    private boolean isDisconnected = false;


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Kept because launchBillingFlow needs an Activity, while the context is only used to
        // build the client.
        mActivity = cordova.getActivity();
        mContext = cordova.getContext();
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        mCallbackContext = callbackContext;
        // The first argument is a JSON string that is parsed here, for example
        // "{\"sku\":\"a\",\"type\":1}". A missing or malformed argument throws JSONException
        // before any action is chosen.
        JSONObject args = new JSONObject(data.getString(0));
        if (action.equals("payGood")) {
            executePay(args, ACTION_PAY);
            return true;
        } else if (action.equals("paySub")) {
            executePay(args, ACTION_CONFIRM);
            return true;
        } else if (action.equals("payConfirm")) {
            executeConfirm();
            return true;
        }

        // Returning false tells Cordova the action name is not handled.
        return false;
    }

    // 执行支付
    private void executePay(JSONObject args, int action) throws JSONException {
        // payGood and paySub both arrive here, and this path always records ACTION_PAY, so the
        // connection callback launches a purchase.
        mAction = ACTION_PAY;
        mSkuStr = args.optString("sku");
        mSkuSome = args.optString("sku_some");
        // optInt gives 0 for a missing key, so only an explicit 1 selects one-time products. Any
        // other value, for example 2 or absent, selects subscriptions.
        int type = args.optInt("type");
        if (type == 1) {
            mSkuType = BillingClient.SkuType.INAPP;
        } else {
            mSkuType = BillingClient.SkuType.SUBS;
        }

        initBill();
    }

    // 真实补单
    private void executeConfirm() {
        // Settlement uses whatever mSkuType an earlier pay call left in place.
        mAction = ACTION_CONFIRM;
        initBill();
        handleConfirm();
    }

    /**
     * 初始化
     */
    private void initBill() {
        // setListener routes purchase results from the purchase screen back to onPurchasesUpdated
        // on this object.
        if (mBillingClient == null) {
            mBillingClient = BillingClient.newBuilder(mContext)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
        }

        // Connects again on every request; the outcome arrives asynchronously in
        // onBillingSetupFinished, or in onBillingServiceDisconnected if the connection drops.
        mBillingClient.startConnection(this);
    }


    /**
     * 购买结果回调
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.e(TAG, "onPurchasesUpdated: '------> " + billingResult.getResponseCode());
        // A successful purchase settles every owned purchase of the current type through
        // handleConfirm, not only the purchases passed in.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            handleConfirm();
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.e(TAG, "onPurchasesUpdated: 1 ----> user cancel");
            mCallbackContext.error(FAIL_CODE_CANCEL);
        } else {
            // Any other result is forwarded as the raw library response code, so JavaScript may
            // see values outside this class's own codes.
            mCallbackContext.error(billingResult.getResponseCode());
        }

    }

    /**
     * google play 连接结果
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            isDisconnected = true;
            Log.e(TAG, "onBillingSetupFinished: '------> 连接成功");
            // The stored action picks the next step now that the client can accept requests.
            if (mAction == ACTION_PAY) {
                handlePay();
            } else if (mAction == ACTION_CONFIRM) {
                handleConfirm();
            }
        } else {
            Log.e(TAG, "onBillingSetupFinished: '------> 连接 失败");
            isDisconnected = true;
            // A failed setup ends the request with FAIL_CODE_DISCONNECT, and the stored action is
            // not run.
            mCallbackContext.error(FAIL_CODE_DISCONNECT);
        }
    }

    /**
     * google play 失去链接
     */
    @Override
    public void onBillingServiceDisconnected() {
        Log.e(TAG, "onBillingServiceDisconnected: ------> google play 失去连接 ");
        isDisconnected = true;
        // A dropped connection reports the same code as a failed setup, on the current callback.
        mCallbackContext.error(FAIL_CODE_DISCONNECT);
    }

    // 支付
    private void handlePay() {
        List<String> skuList = new ArrayList<>();
        skuList.add(mSkuStr);
        // When "sku_some" is absent, optString supplies an empty string, which is still added to
        // the query.
        skuList.add(mSkuSome);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(mSkuType);
        mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // A null or empty details list means neither id is known for this type.
                if (skuDetailsList == null || skuDetailsList.size() <= 0) {
                    mCallbackContext.error(FAIL_CODE_SKU);
                } else {
                    Log.e(TAG, "onSkuDetailsResponse: ------> 获取购买商品列表 success " + mSkuStr);
                    SkuDetails skuDetails = null;
                    // Scans the whole list without breaking, so if several entries carried the
                    // same id, the last one would be used.
                    for (SkuDetails details : skuDetailsList) {
                        if (mSkuStr.equals(details.getSku())) {
                            skuDetails = details;
                        }
                    }

                    if (skuDetails == null) {
                        mCallbackContext.error(FAIL_CODE_SKU);
                    } else {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();
                        // launchBillingFlow returns as soon as the screen is shown. Only a non-OK
                        // launch is reported here; the purchase result comes later through
                        // onPurchasesUpdated.
                        int responseCode = mBillingClient.launchBillingFlow(mActivity, flowParams).getResponseCode();
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            Log.e(TAG, "onSkuDetailsResponse: -----> launch response error " + responseCode);
                            mCallbackContext.error(FAIL_CODE_CALL_PAY);
                        }

                    }
                }
            }
        });
    }

    // 补单
    private void handleConfirm() {
        Log.e(TAG, "handleConfirm: ----->");
        // queryPurchases answers synchronously with the owned purchases of mSkuType, so no extra
        // connection callback is needed here.
        Purchase.PurchasesResult historySkuList = mBillingClient.queryPurchases(mSkuType);
        if (historySkuList.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // If nothing is owned or the query fails, no callback is sent from this method.
            if (historySkuList.getPurchasesList() != null && historySkuList.getPurchasesList().size() > 0) {
                for (final Purchase purchase : historySkuList.getPurchasesList()) {
                    Log.e(TAG, "handleConfirm: -----> sku " + purchase.getSku());
                    // Purchases in any other state, such as pending, are skipped without a reply.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        // 未补单
                        if (!purchase.isAcknowledged()) {
                            Log.e(TAG, "handleConfirm: -----> sku " + purchase.getSku() + "   Consume");
                            // 订阅
                            if (mSkuType.equals(BillingClient.SkuType.SUBS)) {
                                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                                mBillingClient.acknowledgePurchase(params,
                                        new AcknowledgePurchaseResponseListener() {
                                            @Override
                                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                    // 补单成功
                                                    Log.e(TAG, "onAcknowledgePurchaseResponse: -----> sku consume sub success " + String.valueOf(purchase));
                                                    try {
                                                        // The success payload is the purchase's original
                                                        // JSON from Google Play, parsed into an object for
                                                        // JavaScript.
                                                        JSONObject originObj = new JSONObject(purchase.getOriginalJson());
                                                        mCallbackContext.success(originObj);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        // 异常
                                                        mCallbackContext.error(FAIL_CODE_EXCEPTION);
                                                    }
                                                } else {
                                                    // A failed acknowledgement reports
                                                    // FAIL_CODE_CONSUME, the same code used for a failed
                                                    // consume.
                                                    mCallbackContext.error(FAIL_CODE_CONSUME);
                                                }
                                            }
                                        });
                            } else {
                                // 消耗品
                                ConsumeParams consumeParams =
                                        ConsumeParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();

                                // Consuming also counts as acknowledgement, so a consumed purchase
                                // will not show up as unacknowledged in later queries.
                                mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                                    @Override
                                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            // 补单成功
                                            Log.e(TAG, "onConsumeResponse: -----> sku consume success " + String.valueOf(purchase));
                                            try {
                                                // Each purchase that settles successfully sends its
                                                // own success call on the shared callback.
                                                JSONObject originObj = new JSONObject(purchase.getOriginalJson());
                                                mCallbackContext.success(originObj);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                // 异常
                                                mCallbackContext.error(FAIL_CODE_EXCEPTION);
                                            }
                                        } else {
                                            mCallbackContext.error(FAIL_CODE_CONSUME);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }

        }

    }


}
