/*
 * Receives a details query result and its SKU-keyed ProductDetails map.
 */
package billing;

import java.util.Map;

public interface ProductDetailsCallback {
    void onProductDetails(BillingController.PurchaseResult result, Map skuProductDetailsMap);
}
