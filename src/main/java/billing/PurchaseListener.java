package billing;

import com.android.billingclient.api.PurchasesUpdatedListener;

/**
 * The billing library's purchase callback under the name ANVStepByStepActivity implements.
 */
public interface PurchaseListener extends PurchasesUpdatedListener {
}
