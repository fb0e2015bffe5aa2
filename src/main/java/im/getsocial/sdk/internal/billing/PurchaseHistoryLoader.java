/*
 * Records a user's past Google Play purchases and attaches product details to new purchases before
 * passing both to a PurchaseTracker. checkPurchaseHistory binds to the Play billing service once,
 * keeps the binder in billingService, and then reads the "inapp" and "subs" histories on a
 * background thread. readPurchaseHistory hands each history entry to processHistory, which sends
 * its product id and token to the tracker. trackPurchases collects the product ids not yet in
 * productDetailsCache and passes them to loadProductDetails. That method queries and caches their
 * details, then adds price, title, currency and type to each purchase before tracking it.
 */
package im.getsocial.sdk.internal.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import im.getsocial.sdk.iap.PurchaseData;
import im.getsocial.sdk.internal.core.injection.Inject;
import im.getsocial.sdk.internal.core.injection.Injector;
import im.getsocial.sdk.internal.core.logging.Logger;
import im.getsocial.sdk.internal.core.logging.LoggerFactory;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryLoader implements BillingCallback {

    static final Logger logger = LoggerFactory.getLogger(PurchaseHistoryLoader.class);

    /**
     * Maps a product id to its full SKU-details JSON. No shown code removes entries, so once a
     * product's details are cached, trackPurchases never queries that product again.
     */
    private final Map<String, JSONObject> productDetailsCache;
    // Prices from the billing service are given in micro-units.
    private static final BigDecimal MICROS_DIVISOR = new BigDecimal(1000000);
    private final PurchaseTracker purchaseTracker;

    /**
     * connected is true while the service binding is live, so later checks reuse billingService
     * instead of binding again. connecting stops a second check from starting while one is still
     * binding or reading.
     */
    boolean connected;
    boolean connecting;
    /**
     * Set only in onServiceConnected. Until then it is null, so a call to it throws, and the catch
     * blocks below log the error and track nothing.
     */
    IInAppBillingService billingService;
    @Inject
    Context context;

    public PurchaseHistoryLoader(PurchaseTracker purchaseTracker) {
        Injector.inject(this);
        this.purchaseTracker = purchaseTracker;
        productDetailsCache = new HashMap<>();
    }

    @Override
    public final void checkPurchaseHistory() {
        if (!connecting) {
            connecting = true;
            logger.debug("Checking purchase history");
            final ConnectionCallback connectionCallback = new ConnectionCallback() {

                @Override
                public final void onConnectionFailed() {
                    logger.debug("Could not connect to billing service");
                    connecting = false;
                }

                @Override
                public final void onConnected() {
                    // Both reads run off the calling thread, "inapp" before "subs". connecting is
                    // cleared only after both have finished.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            readPurchaseHistory("inapp");
                            readPurchaseHistory("subs");
                            connecting = false;
                        }
                    }).start();
                }
            };

            if (connected) {
                connectionCallback.onConnected();
            } else {
                ServiceConnection serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        try {
                            logger.debug("Billing service connected");
                            connected = true;
                            billingService = IInAppBillingService.Stub.asInterface(service);
                            // billingService is assigned before onConnected runs, so the read
                            // thread always sees the bound service.
                            connectionCallback.onConnected();
                        } catch (Throwable e) {
                            logger.error(e);
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        logger.debug("Billing service disconnected");
                        connected = false;
                        // Routing the disconnect through onConnectionFailed clears connecting, so
                        // the next check can bind again.
                        connectionCallback.onConnectionFailed();
                    }
                };

                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                // If bindService returns false, no service callback follows, so the failure path
                // must clear connecting here.
                if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                    connectionCallback.onConnectionFailed();
                }
            }
        }
    }


    /**
     * Each entry is a purchase JSON string. Its productId and purchaseToken are passed to the
     * tracker as UTF-8 bytes, together with the product type.
     */
    final void processHistory(List<String> historyList, String type) throws UnsupportedEncodingException, JSONException {
        if (historyList == null) return;
        for (String data : historyList) {
            JSONObject json = new JSONObject(data);
            String sku = (String) json.opt("productId");
            String token = (String) json.opt("purchaseToken");
            purchaseTracker.trackHistoryPurchase(sku.getBytes("UTF-8"), token.getBytes("UTF-8"), type, true);
        }
    }

    private void loadProductDetails(List<String> sku, List<PurchaseData> purchaseData, String type, String payload) {
        try {
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(sku));
            Bundle skuDetails = billingService.getSkuDetails(3, context.getPackageName(), type, querySkus);
            int responseCode = skuDetails.getInt("RESPONSE_CODE");
            logger.debug("Getting product details response: " + responseCode);
            // A zero response code is treated as success; any other code leaves the cache
            // unchanged. Purchases whose details were cached earlier are still tracked in that
            // case.
            if (responseCode == 0) {
                cacheProductDetails(skuDetails.getStringArrayList("DETAILS_LIST"));
            }
            for (PurchaseData data : purchaseData) {
                JSONObject details = productDetailsCache.get(data.getProductId());
                // A purchase with no cached details is skipped and never reaches the tracker.
                if (details != null) {
                    String currencyCode = (String) details.opt("price_currency_code");
                    String title = (String) details.opt("title");
                    float price = 0.0f;
                    Number priceAmountMicros = (Number) details.opt("price_amount_micros");
                    if (priceAmountMicros != null) {
                        // Dividing by one million always gives an exact decimal, so
                        // BigDecimal.divide does not throw here. For example, 1990000 micros
                        // becomes 1.99.
                        price = new BigDecimal(priceAmountMicros.longValue()).divide(MICROS_DIVISOR).floatValue();
                    }
                    // The product type is SUBSCRIPTION when type equals "subs" ignoring case, and
                    // ITEM for any other type.
                    data = data.withPrice(price).withProductTitle(title).withPriceCurrency(currencyCode).withProductType("subs".equalsIgnoreCase(type) ? PurchaseData.ProductType.SUBSCRIPTION : PurchaseData.ProductType.ITEM);
                    purchaseTracker.trackPurchase(data, type, payload);
                }
            }
        } catch (Throwable e) {
            logger.debug("Error while getting product details: " + e.getMessage());
            logger.error(e);
        }
    }

    private void cacheProductDetails(List<String> detailsList) throws JSONException {
        if (detailsList == null) return;
        for (String data : detailsList) {
            JSONObject details = new JSONObject(data);
            // get, unlike opt, throws if productId is missing. The exception ends the whole batch
            // in loadProductDetails' catch, and no purchase in it is tracked. A repeated productId
            // overwrites the earlier entry.
            String productId = (String) details.get("productId");
            productDetailsCache.put(productId, details);
        }
    }

    @Override
    public final void trackPurchases(List<PurchaseData> purchaseData, String type, String payload) {
        // Only products whose details are not cached yet are queried.
        List<String> sku = new ArrayList<>();
        for (PurchaseData data : purchaseData) {
            if (!productDetailsCache.containsKey(data.getProductId())) {
                sku.add(data.getProductId());
            }
        }
        // This runs on the caller's thread and makes a blocking service call, even when every
        // product is already cached and the id list is empty.
        loadProductDetails(sku, purchaseData, type, payload);
    }

    private void readPurchaseHistory(String type) {
        logger.debug("Reading purchase history, product type: " + type);
        try {
            Bundle purchaseHistory = billingService.getPurchaseHistory(6, context.getPackageName(), type, null, Bundle.EMPTY);
            // Only a zero response code passes the data list on; any other code is dropped without
            // a log entry.
            if (purchaseHistory.getInt("RESPONSE_CODE") == 0) {
                processHistory(purchaseHistory.getStringArrayList("INAPP_PURCHASE_DATA_LIST"), type);
            }
        } catch (Throwable e) {
            logger.debug("Error while getting purchase history: " + e);
            logger.error(e);
        }
    }

    @Override
    public final void release() {

    }

    /**
     * Reports how a bind attempt ended to checkPurchaseHistory. Both outcomes are what clear the
     * connecting flag.
     */
    interface ConnectionCallback {

        void onConnectionFailed();

        void onConnected();
    }
}
