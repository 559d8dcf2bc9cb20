// Stand-in for the in-app billing helper that the app copied from Google's billing sample (IabHelper and
// its util classes, under the names the app gives them). Billing isn't rebuilt: no store is reached.
// Setup succeeds, an inventory holds only the purchases a test put in with addPurchaseForTest, and a
// purchase flow ends unpaid.
package billing.inapp.helper.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static final String TAG = "BillingHelper";

    /** Owned purchases by SKU; only a test's own call puts one in. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();

    private boolean debugLogging = false;
    private boolean disposed = false;

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    /** The key would check the store's signatures; with no store there is nothing to check. */
    public BillingHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the user owns sku, bought at purchaseTime (ms). */
    public static void addPurchaseForTest(String sku, long purchaseTime) {
        synchronized (owned) {
            owned.put(sku, new Purchase(sku, purchaseTime));
        }
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void log(String message) {
        if (debugLogging)
            Log.d(TAG, message);
    }

    public void startSetup(OnSetupFinishedListener listener) {
        log("Setup: no store to bind, billing stand-in ready");
        listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
    }

    /** No purchase screen is ever started, so no activity result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** There is no store to pay in: the flow ends unpaid, reported on the caller's thread. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnPurchaseFinishedListener listener, String extraData) {
        log("Purchase of " + sku + " asked; no store to pay in");
        final BillingResult result = new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing unavailable: no store on this device, " + sku + " not paid");
        post(() -> {
            if (listener != null)
                listener.onPurchaseFinished(result, null);
        });
    }

    /** Reports the owned purchases, and details for the asked SKUs, on the caller's thread. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        synchronized (owned) {
            for (Purchase purchase : owned.values())
                inventory.addPurchase(purchase);
        }
        if (querySkuDetails && moreSkus != null)
            for (String sku : moreSkus)
                inventory.addSkuDetails(new SkuDetails(sku));
        log("Inventory: " + inventory);
        post(() -> listener.onQueryInventoryFinished(
                new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory));
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final boolean had;
        synchronized (owned) {
            had = owned.remove(purchase.getSku()) != null;
        }
        final BillingResult result = had
                ? new BillingResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                : new BillingResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
        post(() -> {
            if (listener != null)
                listener.onConsumeFinished(purchase, result);
        });
    }

    /** Runs on the calling thread's looper (the main looper when it has none), after the call returns. */
    private static void post(Runnable runnable) {
        Looper looper = Looper.myLooper();
        new Handler(looper != null ? looper : Looper.getMainLooper()).post(runnable);
    }
}
