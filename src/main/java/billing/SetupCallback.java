/*
 * Receives the mapped outcome of opening the billing connection.
 */
package billing;

public interface SetupCallback {
    void onSetupFinished(BillingController.PurchaseResult result);
}
