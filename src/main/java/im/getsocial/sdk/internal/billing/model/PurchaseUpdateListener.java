package im.getsocial.sdk.internal.billing.model;

import com.android.billingclient.api.Purchase;

import java.util.List;

import r1.e_2;

/**
 * Both overloads ignore their arguments unless a subclass overrides them.
 */
public class PurchaseUpdateListener implements e_2 {

    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result, List<Purchase> purchases) {

    }

    public void onPurchasesUpdated(final int responseCode, final List<Purchase> purchases) {

    }
}
