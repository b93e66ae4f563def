/*
 * Checks the NativePay plugin against the BillingClient used in tests, whose purchases a test adds
 * through the static addPurchase. payGood and paySub answer 0 when nothing was bought, and an
 * empty sku answers -2. payConfirm finds the purchase added after a pay call, answers its JSON,
 * and then consumes an in-app purchase or acknowledges a subscription.
 */
package org.apache.cordova.nativepay;

import static org.apache.cordova.TestHost.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.ig.live.chat.call.app.MainActivity;

import org.apache.cordova.HostedTest;
import org.apache.cordova.PluginResult;
import org.apache.cordova.TestHost;
import org.json.JSONObject;
import org.junit.Test;

/** Purchases through the billing stand-in, which answers unpaid unless a test adds a purchase. */
public class NativePayTest extends HostedTest {

    @Test
    public void unpaidFlowsEndInErrorCodes() throws Exception {
        MainActivity main = TestHost.launchMain();
        assertEquals("0", exec(main, "NativePay", "payGood", "{\"sku\":\"gold_100\",\"sku_some\":\"gold_500\",\"type\":1}").last().getMessage());
        assertEquals("0", exec(main, "NativePay", "paySub", "{\"sku\":\"vip_month\",\"sku_some\":\"vip_year\",\"type\":2}").last().getMessage());
        // An empty sku is rejected with -2, while sku_some alone is not enough.
        assertEquals("-2", exec(main, "NativePay", "payGood", "{\"sku\":\"\",\"sku_some\":\"gold_500\",\"type\":1}").last().getMessage());
    }

    @Test
    public void confirmConsumesOrAcknowledgesTheTestsPurchase() throws Exception {
        MainActivity main = TestHost.launchMain();
        exec(main, "NativePay", "payGood", "{\"sku\":\"gold_100\",\"sku_some\":\"gold_500\",\"type\":1}");
        String gold = "{\"productId\":\"gold_100\",\"purchaseToken\":\"tok-gold\",\"purchaseState\":0}";
        // addPurchase is static, so the purchase becomes visible to the client the plugin queries.
        BillingClient.addPurchase(BillingClient.SkuType.INAPP, new Purchase(gold, "sig"));

        PluginResult consumed = exec(main, "NativePay", "payConfirm", "{}").last();
        assertEquals(PluginResult.Status.OK.ordinal(), consumed.getStatus());
        assertEquals("tok-gold", new JSONObject(consumed.getMessage()).getString("purchaseToken"));
        // Consuming removes the purchase, so a newly built client then finds no INAPP purchases.
        assertTrue(BillingClient.newBuilder(main).build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());

        exec(main, "NativePay", "paySub", "{\"sku\":\"vip_month\",\"sku_some\":\"vip_year\",\"type\":2}");
        Purchase vip = new Purchase("{\"productId\":\"vip_month\",\"purchaseToken\":\"tok-vip\",\"purchaseState\":0}", "sig");
        BillingClient.addPurchase(BillingClient.SkuType.SUBS, vip);
        PluginResult acknowledged = exec(main, "NativePay", "payConfirm", "{}").last();
        assertEquals("vip_month", new JSONObject(acknowledged.getMessage()).getString("productId"));
        // The subscription is acknowledged on the very Purchase object that was added, rather than
        // consumed.
        assertTrue(vip.isAcknowledged());
    }
}
