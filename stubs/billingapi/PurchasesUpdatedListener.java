// Stand-in for the Play Billing client: told how a billing flow ended.
package billingapi;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List purchases);
}
