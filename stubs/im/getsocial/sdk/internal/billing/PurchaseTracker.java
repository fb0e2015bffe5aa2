// Stand-in for the GetSocial SDK's purchase sink of PurchaseHistoryLoader (SDK not served).
package im.getsocial.sdk.internal.billing;

import im.getsocial.sdk.iap.PurchaseData;

public interface PurchaseTracker {

    /** A purchase with its product details filled in. */
    void trackPurchase(PurchaseData purchase, String productType, String payload);

    /** One past purchase: its product id and purchase token, UTF-8. */
    void trackHistoryPurchase(byte[] productId, byte[] purchaseToken, String productType, boolean fromHistory);
}
