// Stand-in for the GetSocial SDK's purchase tracking interface (SDK not served).
package im.getsocial.sdk.internal.billing;

import im.getsocial.sdk.iap.PurchaseData;

import java.util.List;

public interface BillingCallback {

    /** Reads past purchases and reports them for validation. */
    void checkPurchaseHistory();

    /** Adds the store's product details to the purchases and reports them. */
    void trackPurchases(List<PurchaseData> purchases, String productType, String payload);

    void release();
}
