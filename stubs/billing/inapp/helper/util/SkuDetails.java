// Stand-in for the app's copy of Google's billing sample util (SkuDetails): a SKU on offer. With no
// store there is no price list, so the price is empty. See BillingHelper.
package billing.inapp.helper.util;

public class SkuDetails {

    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return "";
    }
}
