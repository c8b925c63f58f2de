/*
 * Receives a purchase query result and its SKU-keyed Purchase2 map.
 */
package billing;

import java.util.Map;

public interface PurchasesCallback {
    void onPurchasesQueried(BillingController.PurchaseResult result, Map skuPurchaseMap);
}
