// Stand-in for the app's copy of Google's billing sample util (Inventory): the purchases owned and the
// details of the SKUs asked for. See BillingHelper.
package billing.inapp.helper.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, SkuDetails> skuDetails = new HashMap<>();
    private final Map<String, Purchase> purchases = new HashMap<>();

    Inventory() {
    }

    void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    @Override
    public String toString() {
        return "Inventory: purchases " + purchases.keySet() + ", details " + skuDetails.keySet();
    }
}
