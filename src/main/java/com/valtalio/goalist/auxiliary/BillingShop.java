package com.valtalio.goalist.auxiliary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import billing.inapp.helper.util.BillingHelper;
import billing.inapp.helper.util.BillingResult;
import billing.inapp.helper.util.Inventory;
import billing.inapp.helper.util.Purchase;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.Main;
import com.valtalio.goalist.R;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BillingShop {

	//region stock
	
	public static int defaultExpiryDays = 31;

    public static int halfYearDays = 182;

    public static int yearDays = 366;

	public Context context;
	public boolean setupComplete = false;
	
	private BillingHelper helper;
    private String payload = null;

	public int requestCode = -1;
	
	private static BillingShop instance;
	private static boolean updating;
	private static boolean forceFlag = true;

    public static int[] getLegacyCodes() { return new int[] { 3733, 4949, 5218 }; }

    public BillingShop(Context context) {
        this.context = context;
        try {
            String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA2RWAd2ySxnf1kC17B5xBcKF9N+H8NsedOQvEPiBfT78izpKB7x+qK4yU0wgnG81UZ2Wn3l7IYKVTvD5TQJnx0uQRSPJxMOwCKkCb2dwBSKZrzdoUH43SSlJk/a2knVHN4KEgNiP9GSBXa1jK/dEQUtE5/HT0hSjWCW8SlAjigb6xs7ZGg8RNURWHPR8varbKBdQK0V2Z+5mi531oawdAqn8Sa/HDHB+1JP0yAtGx182EyRpLjamzf1IeskvqfHyWS+RJfmuZK31YtTya+AlJ7UirwC436yAn04/Qcj75643rkYCSXB+B2Lokgp/3psm752yKXrXlj9PcItpN52dlAQIDAQAB";
            helper = new BillingHelper(context, base64EncodedPublicKey);
            if (helper == null) {
                AppUtils.logWithTag("e", "Shop(): helper is null, returning");
                return;
            }
            helper.enableDebugLogging(Main.debugDump);
            helper.startSetup(new BillingHelper.OnSetupFinishedListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    // On failure the helper is dropped, so isReady is false and setupComplete
                    // stays false; connectShop relies on this to stop waiting.
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        AppUtils.logWithTag("e", "Billing setup failed: " + result);
                        helper = null;
                    }

                    // Have we been disposed of in the meantime? If so, quit.
                    if (!isReady()) {
                        AppUtils.logWithTag("e", "Not alive any more, returning");
                        return;
                    }

                    // IAB is fully set up.
                    setupComplete = true;
                }
            });
        } catch (Exception e) {
            AppUtils.logWithTag("e", "Billing setup failure:");
            e.printStackTrace();
            helper = null;
        }
    }

	public static String skuForLevel(int levelIndex) {
		if (levelIndex ==      100) return "support_1_001";
		if (levelIndex ==      200) return "support_2_001";
		if (levelIndex ==      300) return "support_3_001";
		if (levelIndex ==      106) return "support_1_6m_001";
		if (levelIndex ==      112) return "support_1_12m_001";
		if (levelIndex ==      206) return "support_2_6m_001";
		if (levelIndex ==      212) return "support_2_12m_001";
		if (levelIndex ==      306) return "support_3_6m_001";
		if (levelIndex ==      312) return "support_3_12m_001";
		if (levelIndex ==      105) return "support_boost_1lev_6m_001";
		if (levelIndex ==      205) return "support_boost_2lev_6m_001";

		if (levelIndex ==      205) return "support_boost_2lev_6m_001";
		if (levelIndex ==      211) return "support_boost_2lev_12m_001";

		if (levelIndex ==  440) return "one_time_donation_01";
		if (levelIndex ==  450) return "one_time_donation_05";
		if (levelIndex ==  460) return "one_time_donation_10";
		return null;
	}

    //endregion

    //region static

    public static String[] getYearlySkus() {
        return new String[] {
                "support_1_12m_001",
                "support_2_12m_001",
				"support_3_12m_001",
				"support_boost_1lev_12m_001",
				"support_boost_2lev_12m_001",
        };
    }

    public static String[] getHalfYearSkus() {
        return new String[] {
                "support_1_6m_001",
				"support_2_6m_001",
				"support_3_6m_001",
                "support_boost_1lev_6m_001",
                "support_boost_2lev_6m_001",
        };
    }

    /** Support levels, excluding boost levels */
    public static int[] getSupportLevels() {
        return new int[] {
				1, 2, 3
        };
    }

    public static int getOwnedLevel(Context context) {
		// Checked from the highest level down, so the highest owned level wins; 0 means none.
		if (AppUtils.getBooleanPref(context, levelKey(300))) return 300;
		if (AppUtils.getBooleanPref(context, levelKey(200))) return 200;
		if (AppUtils.getBooleanPref(context, levelKey(100))) return 100;
		return 0;
	}

	public static int getLevelType(Context context, int levelId) {
		String key = levelKey(levelId) + PrefKey.TYPE.name();
		// Registers 0 as the default so an unset type reads as 0 rather than a stored code.
		Conf.setDefaultInt(key, 0);
		return AppUtils.getIntPref(context, key);
	}

	public static String[] getBoostSkus() {
		return new String[] {
				"support_boost_1lev_6m_001",
				"support_boost_1lev_12m_001",
				"support_boost_2lev_6m_001",
				"support_boost_2lev_12m_001",
		};
	}

	public static boolean isSupportOwned(Context context, int levelIndex) {
		if (levelIndex == 1)
			return isLevelActive(context, 100);
		else if (levelIndex == 2)
			return isLevelActive(context, 200);
		else if (levelIndex == 3)
			return isLevelActive(context, 300);
		return false;
	}

	public static boolean isLevelActive(Context context, int level) {
		int type = getLevelType(context, level);
		// A level counts as active only when its stored type is one of the legacy codes,
		// regardless of its boolean flag.
		return AppUtils.containsInt(getLegacyCodes(), type);
	}

    //endregion
	
	//region level judge
	
	private static BillingShop connectShop(Context context, FlexibleDialog loDialog, boolean isMissionCritical) {
		if (!AppUtils.ensureNetworkForAd(context, loDialog, isMissionCritical, false))
			return null;

		final BillingShop shop = new BillingShop(context);

		// Wait for it to set up or timeout
		long elapsed = 0;
		// Blocks the calling thread, polling every 500 ms for up to 30 s. It stops early when
		// setup fails, because the failure callback nulls the helper and isReady turns false.
		while (shop.isReady() && !shop.isSetupComplete() && elapsed < 30000) {
			SystemClock.sleep(500);
			elapsed += 500;
		}

		if (!shop.isSetupComplete()) {
			AppUtils.logWithTag("e", "timeout");
			FlexibleDialog.hideDialogWhenReady(loDialog);

			int i;
			// Only a full 30 s wait counts as a timeout. An earlier exit means setup failed, which
			// critical callers are told as install_play. Non-critical callers get null with no
			// message.
			if (elapsed >= 30000) {
				if (isMissionCritical)
					i = R.string.connection_timeout;
				else
					return null;
			}
			else if (isMissionCritical)
				i = R.string.install_play;
			else
				return null;

			DialogFactory.showOkMessage(context, i);
			return null;
		}

		return shop;
	}

	public static void clearSupport(Context context, String key) {
		// Removes the flag and the EXPIRES and TYPE entries, the same suffixes written by
		// activateLevel, saveSupport and saveBoost; keep these in step.
		AppUtils.removePreference(context, key, true);
		AppUtils.removePreference(context, key + PrefKey.EXPIRES.name(), true);
		AppUtils.removePreference(context, key + PrefKey.TYPE.name(), true);
		Modules.checkSupportLevels(context);
	}

	public static FlexibleDialog showConnectingDialog(Context context, FlexibleDialog loDialog) {
		if (context == null) return loDialog;

		if (loDialog == null)
			loDialog = DialogFactory.showLoadingDialogById(context, R.string.connecting_to_play);

		// A dialog that is already active is returned as is rather than shown twice.
		if (loDialog == null || loDialog.isVisible()) return loDialog;
		FlexibleDialog.showInBackground(context, loDialog, "wait");
		return loDialog;
	}

	public static String boostKey(int level) {
		return "support_level_boost" + level;
	}

	public static String levelKey(int level) {
		return "support_level_" + level;
	}

	public static void activateLevel(Context context, int level, boolean active, Integer days, int dataTypeSku, boolean updateAdsCount) {
		AppUtils.savePrefBoolean(context, levelKey(level), active, false);

		int defaultLength = BillingShop.defaultExpiryDays;
		// A null day count falls back to defaultExpiryDays (31), and the expiry is that many days
		// after today.
		int daysLength = days != null ? days : defaultLength;

		String todayKey = DateTimeUtils.getTodayKey(context);
		String expiryKey = DateTimeUtils.formatDateOffset(context, todayKey, daysLength);
		AppUtils.savePrefString(context, levelKey(level) + PrefKey.EXPIRES.name(), expiryKey, false);

		AppUtils.savePrefInt(context, levelKey(level) + PrefKey.TYPE.name(), dataTypeSku, false);

		// Unlike saveSupport, this does not call checkSupportLevels; it only drops the cached
		// index when asked.
		if (updateAdsCount) Modules.clearCachedIndex();
	}
	
	public static void saveSupport(Context context, int level, boolean active, String expiryKey, int dataTypeSku) {
		AppUtils.savePrefBoolean(context, levelKey(level), active, false);
		AppUtils.savePrefString(context, levelKey(level) + PrefKey.EXPIRES.name(), expiryKey, false);
		AppUtils.savePrefInt(context, levelKey(level) + PrefKey.TYPE.name(), dataTypeSku, false);
		Modules.checkSupportLevels(context);
	}

	private static String readExpiry(Context context, String key) {
		return AppUtils.getStringPref(context, key + PrefKey.EXPIRES.name());
	}

	public static String getBoostExpiry(Context context, int value) {
		return readExpiry(context, boostKey(value));
	}

	public static void saveBoost(Context context, int level, String expiryStamp, int dataTypeSku) {
		AppUtils.savePrefBoolean(context, boostKey(level), true, false);
		AppUtils.savePrefString(context, boostKey(level) + PrefKey.EXPIRES.name(), expiryStamp, false);
		AppUtils.savePrefInt(context, boostKey(level) + PrefKey.TYPE.name(), dataTypeSku, false);
		Modules.checkSupportLevels(context);
	}

	public static void checkPromoState(Context context) {
		// Reset promotions whose stored timestamp does not pass the check

		String welcomeStamp = Conf.getString2(context, PrefKey.WELCOME_SHOWN_ON.name());
		// pushAhead is true, so the stamp's age is not checked, only its shape and that it is not
		// ahead of now.
		if (!AppUtils.isBlank(welcomeStamp) && !isTimestampValid(context, welcomeStamp, 14, true)) {
			clearSupport(context, levelKey(300));
			Conf.removeSetting(context, PrefKey.WELCOME_SHOWN_ON.name());
		}

		String promoStamp = Conf.getString2(context, PrefKey.PROMO_201512_SHOWN_ON.name());
		// The promo stamp is not removed here, so an invalid one clears level 300 again on every
		// call.
		if (!AppUtils.isBlank(promoStamp) && !BillingShop.isTimestampValid(context, promoStamp, 14, true)) {
			AppUtils.logMessage(context, "e", "Resetting - INcorrect Promo timestamp", null);
			BillingShop.clearSupport(context, BillingShop.levelKey(300));
		}
	}

	public static boolean isResultOk(Context context, BillingResult result) {
		if (result.isFailure()) {
			AppUtils.logWithTag("e", "result is failure, returning");
			return false;
		}

		return true;
	}

	public static boolean isShopReady(Context context, BillingShop shop, FlexibleDialog loDialog) {
		// Hides the loading dialog on failure so callers need not.
		if (shop == null || !shop.isSetupComplete() || !shop.isReady()) {
			AppUtils.logWithTag("e", "shop is NOT alive");
			FlexibleDialog.hideDialogWhenReady(loDialog);
			return false;
		}
		return true;
	}

	public static boolean isTimestampValid(Context context, String stamp, int numDays, boolean pushAhead) {
		if (AppUtils.isBlank(stamp)) {
			AppUtils.logWithTag("e", "Empty timestamp");
			return false;
		}

		try {
			long nowStamp = System.currentTimeMillis();
			// A non-numeric stamp throws here; the catch below turns that into false.
			long stampLong = Long.valueOf(stamp);

			// With pushAhead false, a stamp older than numDays whole days fails, e.g. numDays 14:
			// 15 days old fails, 14.9 days old passes because the division truncates. With
			// pushAhead true only farAhead and negative apply.
			boolean farFuture = Math.abs(nowStamp + 99999 - stampLong) / 86400000L > numDays;
			// The 99999 ms allowance covers makeTimestampId, whose rewritten last five digits can
			// place an id up to 99999 ms after the moment it was made.
			boolean farAhead = stampLong > nowStamp + 99999;
			boolean negative = stampLong <= 0;
			if (farAhead || negative || (!pushAhead && farFuture)) {
				return false;
			}

			// Sanity check on the last 5 digits
			Matcher m = Pattern.compile("(\\d)\\d\\d(\\d)(\\d)$").matcher(stamp);
			if (m.find()) {
				int g1 = Integer.valueOf(m.group(1));
				int g2 = Integer.valueOf(m.group(2));
				int g3 = Integer.valueOf(m.group(3));
				if (g1 == g3 && g3 == g2 - 2) return true;
			}
		} catch (Exception e) { AppUtils.logMessage(context, "e", "Error", e); }
		return false;
	}

	public static String loadExpiry(Context context, String key) {
		return AppUtils.getStringPref(context, key + PrefKey.EXPIRES.name());
	}

	public static int getGraceDays() {
		return Main.debugDump ? 0 : 7;
	}

	public static String getLevelExpiries(Context context, int level) {
		String key1 = null, key2 = null, key3 = null;
		String expiry1 = null, expiry2 = null, expiry3 = null;

		if (level == 1) {
			// Each level merges its permanent, 6-month and 12-month codes and reports the latest
			// expiry of the three.
			key1 = levelKey(100); key2 = levelKey(106); key3 = levelKey(112);
		}
		else if (level == 2) {
			key1 = levelKey(200); key2 = levelKey(206); key3 = levelKey(212);
		}
		else if (level == 3) {
			key1 = levelKey(300); key2 = levelKey(306); key3 = levelKey(312);
		}
		else return DateTimeUtils.pickLatestDate(expiry1, expiry2, expiry3);

		expiry1 = BillingShop.readExpiry(context, key1);
		expiry2 = BillingShop.readExpiry(context, key2);
		expiry3 = BillingShop.readExpiry(context, key3);

		return DateTimeUtils.pickLatestDate(expiry1, expiry2, expiry3);
	}

	/** Returns true and clears the key if it expired past the grace period */
	public static boolean resetIfExpired(Context context, String key) {
		String expiryDate = BillingShop.loadExpiry(context, key);
		// A key with no stored expiry is never cleared here.
		if (AppUtils.isBlank(expiryDate)) return false;

		// Grace period
		String todayKey = DateTimeUtils.getTodayKey(context);
		int daysDiff = DateTimeUtils.daysBetween(todayKey, expiryDate);
		int graceDays = BillingShop.getGraceDays();
		// With 7 grace days, a daysDiff of -7 or less clears the key; with debugDump the grace is
		// 0, so a daysDiff of 0 already clears it.
		boolean expired = daysDiff + graceDays <= 0;
		if (expired) BillingShop.clearSupport(context, key);
		return expired;
	}

	public static String makeTimestampId(Context context, long timestampLong) {
		String timestamp = "" + System.currentTimeMillis();
		int length = timestamp.length();

		int random1 = AppUtils.randomInRange(0, 7);

		// Keeps the leading digits of the current time and rewrites the last five as r, two time
		// digits, r + 2, r. Example: 1700000012345 with r = 3 gives 1700000032353. Keeping r at 7
		// or below keeps r + 2 a single digit.
		return timestamp.substring(0, length - 5) + random1 + timestamp.substring(length - 4, length - 2) + (random1 + 2) + random1;
	}

	//region add files
	public static int[] getAllLevelCodes() { return new int[] { 100, 106, 112, 200, 206, 212, 300, 306, 312 }; }

	public static String[] getAllSkus() {
		return new String[] {
				"support_1_001",
                "support_2_001",
				"support_3_001",
				"support_1_6m_001",
                "support_1_12m_001",
				"support_2_6m_001",
				"support_2_12m_001",
				"support_3_6m_001",
                "support_3_12m_001",
				"support_boost_1lev_6m_001",
				"support_boost_2lev_6m_001",
				"support_boost_1lev_12m_001",
				"support_boost_2lev_12m_001",
        };
	}
	public static int[] getLevelCodes() { return new int[] { 100, 200, 300 }; }
	public static int[] getBoostCodes() { return new int[] { 105, 111, 205, 211 }; }
	public static String[] getDonationSkus() {
		return new String[] {
				"one_time_donation_01",
				"one_time_donation_05",
				"one_time_donation_10",
		};
	}
	/**
	 * sku must not be null. Unknown SKUs give -1.
	 */
	public static int codeForSku(String sku) {
		if (sku.equals("support_1_001"       )) return 100;
		if (sku.equals("support_2_001"       )) return 200;
		if (sku.equals("support_3_001"       )) return 300;
		if (sku.equals("support_1_6m_001"    )) return 106;
		if (sku.equals("support_1_12m_001"   )) return 112;
		if (sku.equals("support_2_6m_001"    )) return 206;
		if (sku.equals("support_2_12m_001"   )) return 212;
		if (sku.equals("support_3_6m_001"    )) return 306;
		if (sku.equals("support_3_12m_001"   )) return 312;
		if (sku.equals("support_boost_1lev_6m_001"  )) return 105;
		if (sku.equals("support_boost_1lev_12m_001" )) return 111;
		if (sku.equals("support_boost_2lev_6m_001"  )) return 205;
		if (sku.equals("support_boost_2lev_12m_001" )) return 211;

		if (sku.equals("one_time_donation_01")) return 440;
		if (sku.equals("one_time_donation_05")) return 450;
		if (sku.equals("one_time_donation_10")) return 460;
		return -1;
	}
	public static int levelOfCode(int levelIndex) {
		// The hundreds digit is the level: 106 and 112 give 1. Codes below 100 log and give 0.
		if      (levelIndex >=  100 && levelIndex <  200) return 1;
		else if (levelIndex >=  200 && levelIndex <  300) return 2;
		else if (levelIndex >=  300                     ) return 3;
		AppUtils.logWithTag("e", "returning 0 for requested levelId=" + levelIndex);
		return 0;
	}

	public static int levelOfSku(String sku) {
		// Null-tolerant: a null SKU gives 0, and so do boost and donation SKUs.
		if      ("support_1_001".equals(sku)        ) { return 1; }
		else if ("support_2_001".equals(sku)        ) { return 2; }
		else if ("support_3_001".equals(sku)        ) { return 3; }
		else if ("support_1_6m_001".equals(sku)     ) { return 1; }
		else if ("support_2_6m_001".equals(sku)     ) { return 2; }
        else if ("support_3_6m_001".equals(sku)     ) { return 3; }
		else if ("support_1_12m_001".equals(sku)    ) { return 1; }
		else if ("support_2_12m_001".equals(sku)    ) { return 2; }
		else if ("support_3_12m_001".equals(sku)    ) { return 3; }
		return 0;
	}
	//endregion

	//endregion
	
	//region requests and results
	
	public int getRequestCode() {
		// Picked once per instance and then reused, so results can be matched to this shop's
		// requests.
		if (requestCode > -1) return requestCode;
		requestCode = AppUtils.randomNotInList(30000, null);
		return requestCode;
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return helper.handleActivityResult(requestCode, resultCode, data);
	}

	public boolean isSetupComplete() { return setupComplete; }

	public void launchPurchase(Activity activity, String sku, int requestCode,
			BillingHelper.OnPurchaseFinishedListener mPurchaseFinishedListener, String payload) {
		helper.launchPurchaseFlow(activity, sku, requestCode, mPurchaseFinishedListener, payload);
	}

	public boolean hasPurchase(Inventory inventory, String sku) { return inventory.getPurchase(sku) != null; }
	
	public boolean queryInventory2(boolean async, List<String> list, BillingHelper.QueryInventoryFinishedListener mGotInventoryListener) {
		if (!isReady()) {
			AppUtils.logWithTag("e", "queryInventory(): helper not alive, returning");
			return false;
		}

		if (mGotInventoryListener == null) {
			AppUtils.logWithTag("e", "queryInventory(): listener is null, returning");
			return false;
		}

		try { helper.queryInventoryAsync(async, list, mGotInventoryListener); }
		catch (Exception e) {
			AppUtils.logWithTag("e", "queryInventory() failed:");
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean isReady() {
		// The helper is null after a setup failure, a constructor exception or dispose.
		if (helper == null) return false;
		return !helper.isDisposed();
	}

	public void consume(Purchase purchase, BillingHelper.OnConsumeFinishedListener consumeFinishedListener) {
		helper.consumeAsync(purchase, consumeFinishedListener);
	}

	public void dispose() {
		if (helper != null) helper.dispose();
		helper = null;
	}

	public String getPayload() {
		// Built once per instance from three random parts and reused for every later purchase from
		// this shop.
		if (payload != null) return payload;
		payload = "payload" + AppUtils.randomNotInList(1000000, null);
		payload += AppUtils.randomNotInList(1000000, null);
		payload += AppUtils.randomNotInList(1000000, null);
		return payload;
	}

	//endregion

	public static synchronized BillingShop getInstance(Context context, FlexibleDialog loDialog, boolean isMissionCritical) {
		// The method is synchronized, so only a reentrant call on the same thread during a rebuild
		// sees this flag and gets null.
		if (updating) return null;
		updating = true;
		
		boolean shopOk = isShopReady(context, instance, loDialog);
		// Rebuilds when the cached shop is unusable, or when it was built for a different
		// isMissionCritical value, since that value decides which dialogs connectShop shows.
		if (!shopOk || forceFlag != isMissionCritical) {
			try {
				instance = connectShop(context, loDialog, isMissionCritical);
				forceFlag = isMissionCritical;
			} catch (Exception e) { e.printStackTrace(); }
		}
		updating = false;
		return instance;
	}

	
}
