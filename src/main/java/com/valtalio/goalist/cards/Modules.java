package com.valtalio.goalist.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TableLayout;

import androidx.appcompat.app.AppCompatActivity;

import billing.inapp.helper.util.BillingHelper;
import billing.inapp.helper.util.BillingResult;
import billing.inapp.helper.util.Inventory;
import billing.inapp.helper.util.Purchase;
import billing.inapp.helper.util.SkuDetails;
import com.valtalio.goalist.R;
import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.auxiliary.BillingShop;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity that drives the support-level shop; the billing listeners below share the connecting
 * dialog in dialog and the static purchase state, so they expect to run on one instance at a time.
 */
public class Modules extends AppCompatActivity implements View.OnClickListener,
        FlexibleDialog.Callback, SharedPreferences.OnSharedPreferenceChangeListener {

	
	protected int focusModuleId;
	
	private String caller;
	protected String lastCallerName;
	protected int lastSelectedSection = 0;

	protected Handler mainHandler;
	protected Handler backgroundHandler;

	protected String action;
	public Context context, appContext;
	protected Activity activity;
	public GoalistDatabase appState;
	public LinearLayout buttonContainer;
	public FlexibleDialog supportDialog;
	public FlexibleDialog donateDialog;
    public FlexibleDialog contactDialog;
    public FlexibleDialog registerDialog;
    public FlexibleDialog voterIdDialog;
	public FlexibleDialog dialog;
	public FlexibleDialog resultDialog;
	public Intent launchIntent;
	public Intent currentIntent;

	/**
	 * Keyed by SKU and filled by every inventory query from the reported price, whether or not the
	 * SKU is owned; later queries overwrite earlier entries.
	 */
	protected Map<String, String> skuPrices = new HashMap<String, String>();

	public int currentLevel;
	public IconSet iconSet;
	public int destinationId = -1;
	public byte destination = 100;

	public boolean expanded;
	public boolean dialogsEnabled = true;
	public boolean firstLoad = true;

    public boolean isPaused = false;

	private Bundle savedState;

    public static SparseArray<View> sLevelViews = new SparseArray<View>();

    private LinearLayout levelRowA, levelRowB;

    private LinearLayout headerLayout, contentLayout, bottomLayout;

    private TableLayout levelTable;

    public Button donateButton;
    public ScrollView scrollView;

    public View contentView, footerView;

	public static final int[][] levelSupportIds;

	public static final int[] availableLevelIds;

	protected static boolean boosted;

	public static final int[] allModuleIds;

	protected static String boostExpiry;

	public static final int[] level2ModuleIds;

	public static final int[] extraModuleIds;

	public static int[] allModuleIds2, level1ModuleIds, level2ModuleIds2, level3ModuleIds;

	protected int[] levelOrder;

	private BillingShop billingHelper;

	private static SparseArray<String> configCache;

	private static class IntTriple {
		public int first, second, third;
		public IntTriple(int first, int second, int third) { this.first = first; this.second = second; this.third = third; }
	}

	/**
	 * pendingModuleId is the code whose purchase is underway, and -1 has no SKU. lastShownId
	 * counts automatic purchase retries and is reset to 0 on each user choice.
	 */
	private static int pendingModuleId = -1, lastShownId = 0;

	public static int cachedUserLevel;
	public static int savedLevel;
	public static int savedIndex;
	private static int cachedIndex;

	public int[] levelClickIds = new int[]{0,R.id.level_1_click,R.id.level_2_click,R.id.level_3_click};
	public int[] levelColorIds = new int[]{0,R.id.level_1_color,R.id.level_2_color,R.id.level_3_color};

    private static SparseBooleanArray mapLevelIdsSubscribed = new SparseBooleanArray();

	// Looks up the requested level's SKU and starts the purchase flow unless it is already owned
	BillingHelper.QueryInventoryFinishedListener payQueryListener = new BillingHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
			if (BillingShop.isShopReady(context, billingHelper, dialog) && BillingShop.isResultOk(context, result)) {
				String sku = BillingShop.skuForCode(pendingModuleId);
				// Reached when no code was set (pendingModuleId still -1) or the code maps to no
				// SKU.
				if (sku == null) {
					AppUtils.logMessage(context, "e", "wrong mLevelRequested: " + pendingModuleId, null);
					return;
				}
				if (inventory.getSkuDetails(sku) != null) {
					if (billingHelper.hasPurchase(inventory, sku)) {
						AppUtils.logMessage(context, "e", "mPayQueryDone already bought: " + sku, null);
						// An owned SKU is never sent through the purchase flow again. This passes
						// false, while the purchase listener passes true after a completed flow.
						onPurchaseSuccess(sku, inventory.getPurchase(sku), false);
					} else {
						AppUtils.sendAnalyticsEvent(context, "In-App Billing", "Buy button clicked",
								String.format("Buy Support Level %s clicked by user %s level %s",
										Integer.valueOf(pendingModuleId), AppUtils.getOpsValue(context),
										Integer.valueOf(BillingShop.levelOfCode(getVotingPower(context)))));
						billingHelper.launchPurchaseFlow(activity, sku, billingHelper.getRequestCode(),
								purchaseFinishedListener, billingHelper.getPayload());
					}
				} else {
					AppUtils.logMessage(context, "e", sku + " SKU not in inventory?!", null);
				}
				return;
			}
			// Only the not-ready or failed-result path hides the connecting dialog here.
			FlexibleDialog.hideDialogWhenReady(dialog);
		}
	};

	BillingHelper.QueryInventoryFinishedListener expiryQueryListener = new BillingHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
			if (!BillingShop.isShopReady(context, billingHelper, dialog)) {
				checkSupportLevels(context);
				return;
			}
			if (!BillingShop.isResultOk(context, result)) {
				checkSupportLevels(context);
				return;
			}

			String[] allSkus = BillingShop.getAllSkus();

			for (int i = 0; i < allSkus.length; i ++) {
				String sku = allSkus[i];
				SkuDetails details = inventory.getSkuDetails(sku);
				if (details != null) {
					String price = details.getPrice();
					skuPrices.put(sku, price);

					if (billingHelper.hasPurchase(inventory, sku)) {
						// SKUs in neither timed list keep these defaults and are activated
						// unconditionally.
						int daysLeft = BillingShop.defaultExpiryDays;
						int level = 3733;

						if (AppUtils.containsString(BillingShop.getHalfYearSkus(), sku)) {
							Purchase oldPurchase = inventory.getPurchase(sku);
							if (oldPurchase != null) {
								// Remaining days are the period minus days since purchase. A
								// purchase 30 days old leaves halfYearDays - 30.
								daysLeft = BillingShop.halfYearDays - DateTimeUtils.daysBetween(DateTimeUtils.formatDateTimeShort(context, oldPurchase.getPurchaseTime()), DateTimeUtils.getTodayKey(appContext));
								// A daysLeft of zero or less means expired. Above the period means
								// a purchase date after today. Both are consumed and skipped, so
								// activateLevel never sees them.
								if (daysLeft > 0 && daysLeft <= BillingShop.halfYearDays) {
									level = 4949;
								} else {
									AppUtils.logMessage(context, "e", "Consuming expired sku: " + sku, null);																
									billingHelper.consume(inventory.getPurchase(sku), null);
									continue;
								}
							}
						}
						// Checked after the half-year list, so a SKU in both lists ends with the
						// yearly days and level.
						if (AppUtils.containsString(BillingShop.getYearlySkus(), sku)) {
							Purchase oldPurchase = inventory.getPurchase(sku);
							if (oldPurchase != null) {
								daysLeft = BillingShop.yearDays - DateTimeUtils.daysBetween(DateTimeUtils.formatDateTimeShort(context, oldPurchase.getPurchaseTime()), DateTimeUtils.getTodayKey(appContext));
								if (daysLeft > 0 && daysLeft <= BillingShop.yearDays) {
									level = 5218;
								} else {
									AppUtils.logMessage(context, "e", "Consuming expired sku: " + sku, null);																
									billingHelper.consume(inventory.getPurchase(sku), null);
									continue;
								}
							} 
							
						}
						BillingShop.activateLevel(context, BillingShop.codeForSku(sku), true, daysLeft, level, false);
					} 
				}
			}

			// Runs after all activations, so the levels reflect this query; the failure paths
			// above still call it with the stored state.
			checkSupportLevels(context);
			if (!expanded) {
				showSupportLevelDialog(levelOrder);
			}
		}
	};

	BillingHelper.QueryInventoryFinishedListener donateQueryListener = new BillingHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
			if (!BillingShop.isShopReady(context, billingHelper, dialog)) return;
			if (!BillingShop.isResultOk(context, result)) return;

			final String[] skus = BillingShop.getDonationSkus();

			final View contentView = AppUtils.inflateLayout(context, null, R.layout.popup_modules_donate);
			final ImageView coffeeImage = (ImageView) contentView.findViewById(R.id.img);

			final PopupWindow popup = AppUtils.wrapInPopupWindow(contentView);
			
			final Button buttons[] = new Button[] { (Button) contentView.findViewById(R.id.button1), (Button) contentView.findViewById(R.id.button2), (Button) contentView.findViewById(R.id.button3) };
			final String[] texts = new String[] { getString(R.string.donate_coffee_option_1), getString(R.string.donate_coffee_option_2), getString(R.string.donate_coffee_option_3) };

			// Buttons and texts are matched to SKUs by index, so there must be at most three
			// donation SKUs.
			for (int i = 0; i < skus.length; i ++) {
				final String sku = skus[i];
				SkuDetails details = inventory.getSkuDetails(sku);
				if (details != null) {
					// Donations are consumed as soon as they are found owned so they can be bought
					// again; the button is still offered.
					if (billingHelper.hasPurchase(inventory, sku)) { 
						AppUtils.logMessage(context, "e", "m1TimeOptsQueryDone: bought, consuming: " + sku, null);																
						billingHelper.consume(inventory.getPurchase(sku), null); 
					}

					String price = details.getPrice();
					skuPrices.put(sku, price);
					String text = texts[i] + " " + price;

					buttons[i].setText(text);
					buttons[i].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							popup.dismiss();
							// A fresh user choice gets its own single automatic retry.
							lastShownId = 0;
							loadModule(BillingShop.codeForSku(sku));
						}
					});
				} else {
					AppUtils.logMessage(context, "e", sku + " SKU not in inventory?!", null);																
				}
			}
			
			// The connecting dialog is hidden only after the popup is shown; if showing throws,
			// the exception is dropped and the dialog stays.
			backgroundHandler.post(new Runnable() {
				@Override
				public void run() {
					if (popup != null) {
						try {
							popup.showAtLocation(contentView, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
							FlexibleDialog.hideDialogWhenReady(dialog);
						} catch (Exception e) {}
					}
				}
			});

		}
	};

	BillingHelper.QueryInventoryFinishedListener upgradeQueryListener = new BillingHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
			if (!BillingShop.isShopReady(context, billingHelper, dialog)) {
				checkSupportLevels(context);
				return;
			}
			if (!BillingShop.isResultOk(context, result)) {
				checkSupportLevels(context);
				return;
			}

			final String[] skus = BillingShop.getBoostSkus();
			// Texts are matched to boost SKUs by index, so there must be at most four boost SKUs.
			String[] texts = new String[] { getString(R.string.upgrade_1_6m), getString(R.string.upgrade_1_12m), getString(R.string.upgrade_2_6m), getString(R.string.upgrade_2_12m) };

			final FlexibleDialog upgradeDialog = new FlexibleDialog(context);
			upgradeDialog.putArgument("__FD_wider_landscape", "__FD_true");
			upgradeDialog.putArgument("title", getString(R.string.upgrade));
			
			upgradeDialog.setNegativeListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					FlexibleDialog.hideDialogWhenReady(upgradeDialog);
				}
			});
			
			// Ids go up only for SKUs with details, so they run consecutively over the shown
			// buttons and need not match SKU positions.
			int id = 1000;
			for (int i = 0; i < skus.length; i++) {
				final String sku = skus[i];
				SkuDetails details = inventory.getSkuDetails(sku);
				if (details != null) {
					String price = details.getPrice();
					skuPrices.put(sku, price);
					String text = texts[i] + " " + price;
					upgradeDialog.addElement("button", text);
					upgradeDialog.setElementId(id);
					upgradeDialog.setElementText(text);
					upgradeDialog.setElementClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog = BillingShop.showConnectingDialog(context, dialog);
							FlexibleDialog.hideDialogWhenReady(upgradeDialog);
							lastShownId = 0;
							loadModule(BillingShop.codeForSku(sku));
						}
					});
					id++;
				} else {
					AppUtils.logMessage(context, "e", sku + " SKU not in inventory?!", null);																
				}
			}
			
			upgradeDialog.addElement("view", "header");
			upgradeDialog.setElementView(upgradeDialog.createHeaderView(getString(R.string.how_it_works), null, null, null, null, AppUtils.getThemeId(context) < 10));
			
			upgradeDialog.addElement("text", "desc");
			upgradeDialog.setElementText(getString(R.string.upgrade_desc));
			
			upgradeDialog.showDialog(getSupportFragmentManager(), "upgrade");

			// The connecting dialog stays until the upgrade dialog reports it is shown.
			upgradeDialog.setOnShownRunnable(new Runnable() {
				@Override
				public void run() {
					FlexibleDialog.hideDialogWhenReady(dialog);
				}
			});
		}
	};

	BillingHelper.OnPurchaseFinishedListener purchaseFinishedListener = new BillingHelper.OnPurchaseFinishedListener() {
		@Override
		public void onPurchaseFinished(BillingResult result, Purchase purchase) {
			if (BillingShop.isResultOk(context, result)) {
				// A successful result can still carry no purchase; both checks must pass before
				// the level is granted.
				if (BillingShop.isShopReady(context, billingHelper, dialog) && purchase != null) {
					String sku = purchase.getSku();
					onPurchaseSuccess(sku, purchase, true);
					return;
				}
			}
			// retry the purchase request once unless the user canceled it
			if (lastShownId == 0 && !result.getMessage().startsWith("User canceled")) {
				loadModule(pendingModuleId);
				lastShownId ++;
			} else {
				AppUtils.logError("e", "Not re-running payRequest, msg=" + result.getMessage() + ", mPayRequestReruns=" + lastShownId, null);
			}
		}

	};

	BillingHelper.OnConsumeFinishedListener consumeFinishedListener = new BillingHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, BillingResult result) {
			String outcome;
			if (result.isSuccess()) {
				outcome = "success";
			} else {
				outcome = "failure";
				AppUtils.logMessage(context, "e", "mConsumeFinished failure, result = " + result + ", msg=" + result.getMessage() + ", response=" + result.getResponse(), null);
			}
			// Reported for both outcomes; failures are also logged above with the response code.
			AppUtils.sendAnalyticsEvent(context, "In-App Billing", "Consume finished", String.format("Consume %s of %s by user %s level %s", outcome, purchase.getSku(), AppUtils.getOpsValue(context), Integer.valueOf(BillingShop.levelOfCode(getVotingPower(context)))));
		}
	};

}
