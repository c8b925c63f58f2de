// Stand-in for the Play Billing client: told which product details a query found.
package billingapi;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult result, List skuDetails);
}
