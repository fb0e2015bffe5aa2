/*
 * Fills in price, title, currency and product type on purchases using cached Play Billing product
 * details, fetching any missing details first, and passes each filled-in purchase to the listener.
 * It also reads in-app and subscription purchase history and hands the raw records and signatures
 * to the listener for validation. Every billing call goes through startBillingSetup, which stores
 * a runnable in the shared pendingRunnable field and runs it once a client is available: right
 * away, or from the connection setup callback. skuDetails is the cache that trackPurchases fills
 * and applyDetails reads. History reads are chained, in-app first, then subscriptions from the
 * completion callback.
 */
package im.getsocial.sdk.internal.billing;

import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import im.getsocial.sdk.iap.PurchaseData;
import im.getsocial.sdk.internal.billing.model.BillingResult;
import im.getsocial.sdk.internal.billing.model.BillingSetupListener;
import im.getsocial.sdk.internal.billing.model.PurchaseHistoryListener;
import im.getsocial.sdk.internal.billing.model.PurchaseRecord;
import im.getsocial.sdk.internal.billing.model.PurchaseUpdateListener;
import im.getsocial.sdk.internal.billing.model.SkuDetailsListener;
import im.getsocial.sdk.internal.core.injection.Inject;
import im.getsocial.sdk.internal.core.injection.Injector;
import im.getsocial.sdk.internal.core.logging.Logger;
import im.getsocial.sdk.internal.core.logging.LoggerFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class BillingManager
        implements BillingCallback {

    /**
     * Play Billing reports prices in micro-units, so dividing by this turns 1990000 into 1.99
     * exactly.
     */
    private static final BigDecimal MICROS_PER_UNIT = new BigDecimal(1000_000);
    static final Logger logger = LoggerFactory.getLogger(BillingManager.class);
    /**
     * Product details keyed by product id; only successful detail queries add to it and nothing
     * here removes entries, so later purchases of the same product skip the query.
     */
    final Map<String, SkuDetails> skuDetails;
    /**
     * Receives each filled-in purchase, and each batch of history records for validation.
     */
    final UpdateListener listener;
    @Inject
    Context context;
    /**
     * Null until the first setup; every forced setup replaces it with a newly built client.
     */
    BillingClient billingClient;
    /**
     * The setup callback reads this field when it fires, so it runs whichever runnable was stored
     * last, not necessarily the one passed with that setup.
     */
    private Runnable pendingRunnable;

    public BillingManager(UpdateListener listener) {
        // Injection must happen first because the client builder in startBillingSetup needs
        // context.
        Injector.inject(this);
        this.listener = listener;
        skuDetails = new HashMap<>();
    }

    /**
     * Does nothing when no runnable was stored; otherwise runs it on the calling thread, either
     * the setup callback's or the caller of startBillingSetup.
     */
    final void runPendingRunnable() {
        if (pendingRunnable != null) {
            logger.debug("Calling cached runnable");

            pendingRunnable.run();
        }
    }

    /**
     * Only purchases whose product id is already in skuDetails are filled in and reported; the
     * others are dropped without a log. A thrown error ends the loop, so purchases after the
     * failing one are not reported.
     */
    private void applyDetails(List<PurchaseData> purchases, String productType, String verificationUrl) {
        try {
            for (PurchaseData purchase : purchases) {
                SkuDetails details = skuDetails.get(purchase.getProductId());
                if (details != null) {
                    long price = details.getPriceAmountMicros();
                    // Example: 4990000 micros in USD with productType subs gives price 4.99,
                    // currency USD and type SUBSCRIPTION; any other productType, such as inapp,
                    // gives ITEM.
                    purchase
                            .withPrice(new BigDecimal(price).divide(MICROS_PER_UNIT).floatValue())
                            .withProductTitle(details.getTitle())
                            .withPriceCurrency(details.getPriceCurrencyCode())
                            .withProductType("subs".equalsIgnoreCase(productType) ? PurchaseData.ProductType.SUBSCRIPTION : PurchaseData.ProductType.ITEM);
                    listener.onPurchaseUpdated(purchase, productType, verificationUrl);
                }
            }
        } catch (Throwable e) {
            logger.debug("Error while updating purchases with product details.");
            logger.error(e);
        }
    }

    /**
     * If a client exists and forceReconnect is false, the runnable runs synchronously on the
     * caller's thread. Otherwise a new client is built and the runnable runs from the connection
     * callback. If building or connecting throws, the runnable stays stored but does not run.
     */
    final void startBillingSetup(boolean forceReconnect, Runnable runnable) {
        logger.debug("Setup billing thread, forced: " + forceReconnect);
        pendingRunnable = runnable;

        if (billingClient == null || forceReconnect) {
            try {
                // Looper.prepare throws if the thread already has a Looper, hence the check;
                // without the call a plain worker thread would have none when the client is built.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }

                //init a new billing client
                BillingClient client =
                        billingClient =
                                BillingClient.newBuilder(context).setListener(new PurchaseUpdateListener()).enablePendingPurchases()
                                        .build();

                client.startConnection(new BillingSetupListener() {
                    @Override
                    public void onSetupFinished(BillingResult result) {

                        // The pending work runs whatever the result code is, failures included.
                        logger.debug("Billing client setup finished, response: " + result);
                        runPendingRunnable();
                    }
                });
            } catch (Throwable e) {
                logger.debug("Could not start BillingClient.");
                logger.error(e);
            }
        } else {
            runPendingRunnable();
        }
    }

    @Override
    public final void trackPurchases(final List<PurchaseData> purchases, final String productType, final String verificationUrl) {
        // Ids not yet cached; a product that appears in several purchases is listed once per
        // purchase.
        final List<String> missingDetails = new ArrayList<>();

        for (PurchaseData purchase : purchases) {
            if (!skuDetails.containsKey(purchase.getProductId())) {
                missingDetails.add(purchase.getProductId());
            }
        }

        try {
            logger.debug("Getting product details of " + missingDetails);

            // With every id cached, purchases are filled in synchronously with no billing call.
            if (missingDetails.isEmpty()) {
                applyDetails(purchases, productType, verificationUrl);
            } else {
                // The forced reconnect builds a new client even if one exists, then queries only
                // the missing ids, using productType as the SKU type.
                startBillingSetup(true, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                                    .setType(productType)
                                    .setSkusList(missingDetails).build();

                            billingClient
                                    .querySkuDetailsAsync(params, new SkuDetailsListener() {
                                        @Override
                                        public void onResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                            logger.debug("Received product details, result:" + billingResult);

                                            // Only a zero code with a non-null list fills the
                                            // cache, but applyDetails runs either way, so
                                            // purchases whose details could not be fetched are
                                            // skipped.
                                            if (billingResult._code == 0 && skuDetailsList != null) {
                                                for (SkuDetails details : skuDetailsList) {
                                                    skuDetails.put(details.getSku(), details);
                                                }
                                            }
                                            applyDetails(purchases, productType, verificationUrl);
                                        }

                                    });
                        } catch (Throwable t) {
                            logger.debug("Error while getting product details.");
                            logger.error(t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            logger.debug("Error while fetching product details.");
            logger.error(t);
        }
    }

    @Override
    public final void checkPurchaseHistory() {
        logger.debug("Checking purchase history");
        startBillingSetup(false, new Runnable() {
            @Override
            public void run() {
                final String productType = "inapp";
                // The subscription read starts from the in-app read's completion callback, so the
                // two queries never overlap. It passes a null callback because nothing follows it.
                readPurchaseHistory(productType, new PurchaseCallback() {
                    @Override
                    public final void onComplete() {
                        final String productType = "subs";
                        readPurchaseHistory(productType, null);
                    }
                });
            }
        });
    }

    /**
     * The callback runs after every query response, success or not, but not when starting the
     * query throws.
     */
    final void readPurchaseHistory(final String productType, final PurchaseCallback callback) {
        try {
            logger.debug("Reading purchase history, product type: " + productType);

            startBillingSetup(true, new Runnable() {
                @Override
                public void run() {
                    try {
                        logger.debug("Invoke queryPurchaseHistoryAsync method to get purchase history");
                        billingClient.queryPurchaseHistoryAsync(productType, new PurchaseHistoryListener() {
                            @Override
                            public final void onPurchaseHistory(BillingResult result, List<PurchaseRecord> records) {
                                logger.debug("QueryPurchaseHistoryAsync response: " + result);
                                // A non-zero code skips validation, but the code still reaches the
                                // callback below.
                                if (result._code == 0) {
                                    logger.debug("purchase history response code:" + result._code + ", size: " + records.size());
                                    List<String> purchase = new ArrayList<>();
                                    List<String> signature = new ArrayList<>();
                                    try {
                                        for (PurchaseRecord record : records) {
                                            purchase.add(record._json);
                                            signature.add(record._signature);
                                        }
                                        // Records become two parallel JSON string arrays, with
                                        // index i of each belonging to the same purchase, sent as
                                        // UTF-8 bytes. An empty history sends nothing, and the
                                        // false flag is passed to the listener unchanged.
                                        if (!purchase.isEmpty() && purchase.size() == signature.size()) {
                                            listener.validatePurchases(new JSONArray(purchase).toString().getBytes("UTF-8"),
                                                       new JSONArray(signature).toString().getBytes("UTF-8"),
                                                       productType, false);
                                        }
                                    } catch (Throwable e) {
                                        logger.debug("Error while validating purchases.");
                                        logger.error(e);
                                    }
                                }

                                if (callback != null) {
                                    callback.onComplete();
                                }
                            }
                        });
                    } catch (Throwable t) {
                        logger.debug("Error while reading purchase history.");
                        logger.error(t);
                    }
                }
            });

        } catch (Throwable t) {
            logger.debug("Error while reading purchase history.");
            logger.error(t);
        }
    }

    @Override
    public final void release() {}

    /**
     * One-shot hook used to start one history read after another finishes.
     */
    interface PurchaseCallback {
        void onComplete();
    }
}
