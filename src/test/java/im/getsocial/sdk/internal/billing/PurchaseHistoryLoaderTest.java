/*
 * Checks PurchaseHistoryLoader against the AIDL IInAppBillingService, which is served by a stub
 * bound through Robolectric's shadow application. The stub `store` answers history and SKU detail
 * requests with Bundles. The tracker logs each call as a string, and its history callback releases
 * a latch. The test binds the service, starts the history check, idles the main looper so the
 * connection is delivered, and waits on the latch. Only after that does it call trackPurchases,
 * which must look up product details before it reports a purchase.
 */
package im.getsocial.sdk.internal.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import im.getsocial.sdk.iap.PurchaseData;
import im.getsocial.sdk.internal.core.injection.Injector;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseHistoryLoaderTest {

    /**
     * Synchronized because tracker callbacks may arrive on another thread. The order of the adds
     * is what the final assertion checks.
     */
    private final List<String> tracked = Collections.synchronizedList(new ArrayList<>());
    /**
     * Released by the first history callback. The test waits for it for up to five seconds.
     */
    private final CountDownLatch historyRead = new CountDownLatch(1);

    private final PurchaseTracker tracker = new PurchaseTracker() {
        @Override
        public void trackPurchase(PurchaseData data, String type, String payload) {
            // Logs the product fields resolved from the store's details, followed by the payload.
            tracked.add(data.getProductId() + " " + data.getProductTitle() + " " + data.getPrice() + " "
                    + data.getPriceCurrency() + " " + data.getProductType() + " " + payload);
        }

        @Override
        public void trackHistoryPurchase(byte[] productId, byte[] token, String type, boolean fromHistory) {
            // Logs the type, product id and token, each decoded as UTF-8.
            tracked.add(type + " " + new String(productId, StandardCharsets.UTF_8) + " " + new String(token, StandardCharsets.UTF_8));
            historyRead.countDown();
        }
    };

    /** The store: one in-app purchase in the history, and the details of product "pro". */
    private final IInAppBillingService.Stub store = new IInAppBillingService.Stub() {
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            Bundle answer = answer();
            // Details are added only when "pro" is among the requested IDs. A request for
            // "unknown" alone gets only response code 0 and no DETAILS_LIST.
            if (skus.getStringArrayList("ITEM_ID_LIST").contains("pro")) {
                answer.putStringArrayList("DETAILS_LIST", new ArrayList<>(Collections.singletonList(
                        "{\"productId\":\"pro\",\"title\":\"Pro\",\"price_currency_code\":\"EUR\",\"price_amount_micros\":1990000}")));
            }
            return answer;
        }

        @Override
        public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String token, Bundle extra) {
            Bundle answer = answer();
            // Only "inapp" has a purchase. Other types get an empty list. The Bundle has no
            // continuation-token key.
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", "inapp".equals(type)
                    ? new ArrayList<>(Collections.singletonList("{\"productId\":\"pro\",\"purchaseToken\":\"t1\"}"))
                    : new ArrayList<>());
            return answer;
        }

        private Bundle answer() {
            Bundle answer = new Bundle();
            // For this service, response code 0 means the request succeeded.
            answer.putInt("RESPONSE_CODE", 0);
            return answer;
        }
    };

    @Test
    public void readsHistoryAndProductDetailsFromTheBoundService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Injector.bind(Context.class, app);
        // The shadow returns the stub only for an Intent equal to this one, so the loader must
        // bind with exactly this action and package.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
        PurchaseHistoryLoader loader = new PurchaseHistoryLoader(tracker);

        loader.checkPurchaseHistory();
        // Delivers the service connection, which Robolectric posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(historyRead.await(5, TimeUnit.SECONDS));
        // "unknown" has no details in the store, while "pro" has.
        loader.trackPurchases(Arrays.asList(new PurchaseData("pro"), new PurchaseData("unknown")), "inapp", "payload");

        // The history line comes first. In the purchase line, price_amount_micros 1990000 / 1 000
        // 000 = 1.99, and "inapp" reads back as product type ITEM. No line appears for "unknown".
        assertEquals(Arrays.asList("inapp pro t1", "pro Pro 1.99 EUR ITEM payload"), tracked);
    }
}
