/*
 * Declares the billing operations the app calls and the PurchaseResult outcome they report.
 * Results arrive through callbacks, and launchBillingFlow also returns a boolean.
 */
package billing;

import android.app.Activity;

import java.util.List;

public interface BillingController {
    enum PurchaseResult {
        UNKNOWN,
        OK,
        FAILED,
        CANCELLED
        ;

        /**
         * Enum constants are single shared instances, so this message is shared too: whatever the
         * latest setMessage on FAILED stored is what every holder of FAILED reads.
         */
        private String message;

        public String getMessage() {
            return message;
        }

        public boolean isFailed() {
            return this == FAILED;
        }

        public boolean isOk() {
            return this == OK;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    void queryProductDetails(List skus, ProductDetailsCallback productCallback);

    void startConnection(SetupCallback callback);

    boolean launchBillingFlow(Activity activity, String sku, PurchaseUpdateListener purchaseCallback);

    void queryPurchases(List skus, PurchasesCallback queryCallback);
}
