/*
 * Holds a billing response code and a reason string. It is built either from a Play Billing
 * library result, using its debug message as the reason, or from a bare code with the fallback
 * reason "Error".
 */
package im.getsocial.sdk.internal.billing.model;

public final class BillingResult {

    private static final String DEFAULT_REASON = "Error";

    public final int _code;
    public final String _reason;

    BillingResult(final com.android.billingclient.api.BillingResult result) {
        this(result.getResponseCode(), result.getDebugMessage());
    }

    private BillingResult(final int code, final String reason) {
        _code = code;
        _reason = reason;
    }

    BillingResult(final int code) {
        this(code, DEFAULT_REASON);
    }

    @Override
    public final String toString() {
        return "Result [ code = " + _code + ", reason = " + _reason + " ]";
    }
}
