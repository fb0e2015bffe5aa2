/*
 * Keeps a purchase's signature and original JSON string, so history records and current purchases
 * reach listeners in one shape.
 */
package im.getsocial.sdk.internal.billing.model;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;

public final class PurchaseRecord {

    public final String _signature;
    public final String _json;

    private PurchaseRecord(final String signature, final String json) {
        _signature = signature;
        _json = json;
    }

    PurchaseRecord(final PurchaseHistoryRecord purchaseHistoryRecord) {
        this(purchaseHistoryRecord.getSignature(), purchaseHistoryRecord.getOriginalJson());
    }

    PurchaseRecord(final Purchase purchase) {
        this(purchase.getSignature(), purchase.getOriginalJson());
    }
}
