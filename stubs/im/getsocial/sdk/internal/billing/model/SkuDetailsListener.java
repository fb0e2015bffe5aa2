// Stand-in for the GetSocial SDK's product details adapter (SDK not served): hands the billing
// library's answer on as a BillingResult.
package im.getsocial.sdk.internal.billing.model;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

public abstract class SkuDetailsListener implements SkuDetailsResponseListener {

    @Override
    public void onSkuDetailsResponse(final com.android.billingclient.api.BillingResult result, final List<SkuDetails> details) {
        onResponse(new BillingResult(result), details);
    }

    public abstract void onResponse(BillingResult result, List<SkuDetails> details);
}
