// Stands in for the billing library's table of fixed results (package-private in billing 4.0.0):
// only the two that app.core.CryptoUtils reads.
package m1;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

public final class o_2 {
    /** An internal error. */
    public static final BillingResult k = BillingResult.newBuilder()
            .setResponseCode(BillingClient.BillingResponseCode.ERROR)
            .setDebugMessage("An internal error occurred.").build();

    /** Success. */
    public static final BillingResult l = BillingResult.newBuilder()
            .setResponseCode(BillingClient.BillingResponseCode.OK).build();

    private o_2() {
    }
}
