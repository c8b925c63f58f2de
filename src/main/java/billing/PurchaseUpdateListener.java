/*
 * Receives a launched purchase's result and its Purchase2, which may be null.
 */
package billing;

public interface PurchaseUpdateListener {
    boolean onPurchaseUpdated(BillingController.PurchaseResult result, Purchase2 purchase);
}
