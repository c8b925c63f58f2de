/*
 * Pairs a SKU with the display price string taken from its SkuDetails.
 */
package billing;

public class ProductDetails {
    private String sku;
    private String price;

    public ProductDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
