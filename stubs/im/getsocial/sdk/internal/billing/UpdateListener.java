// Stand-in for the GetSocial SDK's purchase sink of BillingManager (SDK not served).
package im.getsocial.sdk.internal.billing;

import im.getsocial.sdk.iap.PurchaseData;

public interface UpdateListener {

    /** A purchase with its product details filled in. */
    void onPurchaseUpdated(PurchaseData purchase, String productType, String verificationUrl);

    /** UTF-8 JSON arrays of the purchases' original JSON and of their signatures, index by index. */
    void validatePurchases(byte[] purchases, byte[] signatures, String productType, boolean fromHistory);
}
