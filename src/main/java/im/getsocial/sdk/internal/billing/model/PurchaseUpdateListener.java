/*
 * Both callbacks do nothing here. Because neither the class nor its methods are final, a subclass
 * can override either one to handle updated purchases.
 */
package im.getsocial.sdk.internal.billing.model;

import com.android.billingclient.api.Purchase;

import java.util.List;

import com.android.billingclient.api.PurchasesUpdatedListener;

public class PurchaseUpdateListener implements PurchasesUpdatedListener {

    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result, List<Purchase> purchases) {

    }

    public void onPurchasesUpdated(final int responseCode, final List<Purchase> purchases) {

    }
}
