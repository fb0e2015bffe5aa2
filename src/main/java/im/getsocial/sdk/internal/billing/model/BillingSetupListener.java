/*
 * Turns the library's setup callback into one abstract onSetupFinished that receives the wrapped
 * BillingResult. The int overload lets callers report a bare response code with the default
 * reason. A disconnect is only logged.
 */
package im.getsocial.sdk.internal.billing.model;

import im.getsocial.sdk.internal.core.logging.Logger;
import im.getsocial.sdk.internal.core.logging.LoggerFactory;

import com.android.billingclient.api.BillingClientStateListener;

public abstract class BillingSetupListener implements BillingClientStateListener {

    private static final Logger logger = LoggerFactory.getLogger(BillingSetupListener.class);

    @Override
    public void onBillingSetupFinished(final com.android.billingclient.api.BillingResult result) {
        onSetupFinished(new BillingResult(result));
    }

    public void onBillingSetupFinished(final int responseCode) {
        onSetupFinished(new BillingResult(responseCode));
    }

    public abstract void onSetupFinished(final BillingResult result);

    @Override
    public void onBillingServiceDisconnected() {
        logger.debug("Billing client disconnected");
    }
}
