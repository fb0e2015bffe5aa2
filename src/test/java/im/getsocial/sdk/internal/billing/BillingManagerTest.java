/*
 * Checks that BillingManager reads the Play billing purchase history and passes owned purchases to
 * its UpdateListener. A Robolectric shadow of BillingClient.Builder makes the manager's built
 * client the test's HistoryClient. Each listener callback is logged as a string in `reported`, and
 * each test compares that log to what it expects. The first test must set the shadow's static
 * client before it constructs the manager. The second test installs no shadow, so the manager
 * builds the billing library's own client, and the test expects nothing to be reported once the
 * main looper is idle.
 */
package im.getsocial.sdk.internal.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import im.getsocial.sdk.iap.PurchaseData;
import im.getsocial.sdk.internal.core.injection.Injector;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    /** Hands BillingManager the test's client instead of the Play billing one. */
    @Implements(className = "com.android.billingclient.api.BillingClient$Builder", isInAndroidSdk = false)
    public static class ShadowBillingBuilder {
        /**
         * Static, because Robolectric creates the shadow instance itself. Set this before
         * constructing BillingManager, because build() hands back whatever is stored here.
         */
        static BillingClient client;

        @Implementation
        protected BillingClient build() {
            // Every builder setting is ignored, and the preset client comes back as it is.
            return client;
        }
    }

    /**
     * One string per listener call, kept in the order the calls arrived.
     */
    private final List<String> reported = new ArrayList<>();

    private final UpdateListener listener = new UpdateListener() {
        @Override
        public void onPurchaseUpdated(PurchaseData purchase, String productType, String verificationUrl) {
            // Logged as "updated <productId>". The history test expects no such entry.
            reported.add("updated " + purchase.getProductId());
        }

        @Override
        public void validatePurchases(byte[] purchases, byte[] signatures, String productType, boolean fromHistory) {
            // Logged as "<type> <purchases> <signatures>", with both byte arrays decoded as UTF-8.
            // fromHistory is not recorded.
            reported.add(productType + " " + new String(purchases, StandardCharsets.UTF_8) + " " + new String(signatures, StandardCharsets.UTF_8));
        }
    };

    @Before
    public void bindContext() {
        // Runs before each test so that BillingManager can obtain the application Context through
        // Injector.
        Injector.bind(Context.class, RuntimeEnvironment.getApplication());
    }

    @Test
    @Config(shadows = ShadowBillingBuilder.class, instrumentedPackages = "com.android.billingclient.api.BillingClient$Builder")
    public void reportsOwnedPurchasesFromTheHistory() throws Exception {
        // One history record with its JSON and signature "sig1". HistoryClient returns it only for
        // "inapp" queries.
        ShadowBillingBuilder.client = new HistoryClient(new PurchaseHistoryRecord("{\"productId\":\"pro\"}", "sig1"));

        // HistoryClient calls every listener synchronously, so the report is already logged when
        // this call returns and no looper idling is needed.
        new BillingManager(listener).checkPurchaseHistory();

        // A single "inapp" entry is expected, and the empty "subs" answer adds none. The purchases
        // bytes carry a JSON array of the original JSON strings: {"productId":"pro"} becomes
        // ["{\"productId\":\"pro\"}"], and sig1 becomes ["sig1"].
        assertEquals(Collections.singletonList("inapp [\"{\\\"productId\\\":\\\"pro\\\"}\"] [\"sig1\"]"), reported);
    }

    @Test
    public void staysQuietWhenBillingIsUnavailable() {
        // No shadow is installed here, so this manager works with the library's own client.
        new BillingManager(listener).checkPurchaseHistory();
        // Runs any callbacks posted to the main thread before the empty log is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(reported.isEmpty());
    }

    /** Connects at once and answers "inapp" with the records and "subs" with none. */
    static final class HistoryClient extends BillingClient {
        /**
         * Returned for "inapp" history queries. The constructor copies the records into this list.
         */
        private final List<PurchaseHistoryRecord> records = new ArrayList<>();

        HistoryClient(PurchaseHistoryRecord... records) {
            Collections.addAll(this.records, records);
        }

        /**
         * Each callback gets a fresh result carrying response code OK.
         */
        private static BillingResult ok() {
            return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            // Setup completes inside startConnection, so the manager continues on the same call
            // stack.
            listener.onBillingSetupFinished(ok());
        }

        @Override
        public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) {
            // "subs", and any other type, get a fresh empty list.
            listener.onPurchaseHistoryResponse(ok(), "inapp".equals(type) ? records : new ArrayList<>());
        }

        @Override
        public boolean isReady() {
            // Like getConnectionState below, this always reports a live connection.
            return true;
        }

        @Override
        public int getConnectionState() {
            return ConnectionState.CONNECTED;
        }

        @Override
        public void endConnection() {
        }

        /**
         * This method and the remaining overrides throw, so any call the test does not expect
         * fails at once.
         */
        @Override
        public BillingResult isFeatureSupported(String feature) {
            throw new UnsupportedOperationException();
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String type) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            throw new UnsupportedOperationException();
        }
    }
}
