// Stand-in for the Play Billing client: told how an acknowledgement ended.
package billingapi;

import com.android.billingclient.api.BillingResult;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
