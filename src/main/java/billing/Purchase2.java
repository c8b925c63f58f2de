/*
 * Holds a purchased product's SKU and a status limited to pending, purchased or unknown; the two
 * checks let callers tell a pending payment from a completed one.
 */
package billing;

public class Purchase2 {
    public enum PurchaseStatus {
        UNKNOWN,
        PURCHASED,
        PENDING
    }

    private String sku;
    private PurchaseStatus status;

    public Purchase2(String sku, PurchaseStatus status) {
        this.sku = sku;
        this.status = status;
    }

    public String getSku() {
        return sku;
    }

    public boolean isPending() {
        return status == PurchaseStatus.PENDING;
    }

    public boolean isPurchased() {
        return status == PurchaseStatus.PURCHASED;
    }
}
