// Stand-in for the app's copy of Google's billing sample util (Purchase): one owned item. See
// BillingHelper; only BillingHelper.addPurchaseForTest makes one.
package billing.inapp.helper.util;

public class Purchase {

    private final String sku;
    private final long purchaseTime;

    Purchase(String sku, long purchaseTime) {
        this.sku = sku;
        this.purchaseTime = purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
