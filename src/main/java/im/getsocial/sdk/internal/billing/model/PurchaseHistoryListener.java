/*
 * Turns a purchase history response into a list of PurchaseRecord, keeping each purchase's
 * signature and original JSON, and hands it to the abstract onPurchaseHistory. It accepts either
 * the library's history records with its result, or Purchase objects with a bare response code.
 */
package im.getsocial.sdk.internal.billing.model;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.ArrayList;
import java.util.List;

import com.android.billingclient.api.PurchaseHistoryResponseListener;

public abstract class PurchaseHistoryListener implements PurchaseHistoryResponseListener {

    @Override
    public void onPurchaseHistoryResponse(final com.android.billingclient.api.BillingResult result, final List<PurchaseHistoryRecord> purchasesList) {
        List<PurchaseRecord> purchasesWrappers = new ArrayList<PurchaseRecord>();
        // A null list from the library becomes an empty list, so onPurchaseHistory never receives
        // null, and the input order is kept.
        if (purchasesList != null) {
            for (PurchaseHistoryRecord purchase : purchasesList) {
                purchasesWrappers.add(new PurchaseRecord(purchase));
            }
        }
        onPurchaseHistory(new BillingResult(result), purchasesWrappers);
    }

    public void onPurchaseHistoryResponse(final int responseCode, final List<Purchase> purchasesList) {
        List<PurchaseRecord> purchasesWrappers = new ArrayList<PurchaseRecord>();
        if (purchasesList != null) {
            for (Purchase purchase : purchasesList) {
                purchasesWrappers.add(new PurchaseRecord(purchase));
            }
        }
        onPurchaseHistory(new BillingResult(responseCode), purchasesWrappers);
    }

    protected abstract void onPurchaseHistory(final BillingResult result, final List<PurchaseRecord> purchasesList);

}
