package com.valtalio.goalist.cards;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import b.a.a.a.f;
import b.a.a.a.g;
import b.a.a.a.h;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.Helper;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.R;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.Dates;
import com.valtalio.goalist.auxiliary.InAppBillingHelper;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.dialogs.DialogHelper;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen listing the app's modules. It also holds the static helpers for module on/off state,
 * purchase-based level activation and module voting.
 */
public class Modules extends AppCompatActivity implements View.OnClickListener, FlexibleDialog.Callback, SharedPreferences.OnSharedPreferenceChangeListener {

    private static int lastShownId = 0;

    public static SparseArray<View> sLevelViews = new SparseArray<>();
    
    private static int cachedUserLevel;
    
    public static final int[] allModuleIds;
    public static final int[] level2ModuleIds;
    public static final int[] extraModuleIds;
    
    public static int[] level2ModuleIds2;
    public static int[] level3ModuleIds;

    // used to cache the configuration (on/off) of the modules
    private static SparseArray<String> configCache;

    private LinearLayout headerLayout;
    private LinearLayout contentLayout;
    private LinearLayout bottomLayout;

    protected int focusModuleId;

    /**
     * Holds one activation candidate: first is the level code passed to activateLevel, second the
     * days it stays active, third the payment type.
     */
    private static class IntTriple {
        public int first;
        public int second;
        public int third;

        public IntTriple(int a, int b, int c) {
            this.first = a;
            this.second = b;
            this.third = c;
        }
    }

    /**
     * Logs exceptions from refreshViews and swallows them, so a failed refresh never reaches the
     * caller.
     */
    private void refreshQuietly() {
        try {
			refreshViews();
		} catch (Exception e) {
			Helper.logError(context, "e", "Error", e);
		}
    }

    public GoalistDatabase appState;

    public boolean lowResDevice;
    
    public Intent currentIntent;
    public Context context;
    public int destinationId= -1;
    public byte destination=100;

    public boolean dialogsEnabled= true;

    private String action;

    private InAppBillingHelper iabHelper;

    private FlexibleDialog resultDialog;
    private FlexibleDialog voterIdDialog;
    public IconSet registerDialog;

    /**
     * Builds the inventory callback that collects every source of level access and activates the
     * longest-lasting one per level. The sources are store purchases, the welcome offer, the
     * 2015-12 offer and server-checked promo codes.
     */
    private static b.a.a.a.e.h createPurchaseListener(final Context context, final InAppBillingHelper mHelper) {
        return new b.a.a.a.e.h() {

            @Override
			public void a(f result, g inventory) {

                // Nothing is activated or reset unless the shop is ready and the query succeeded.
                if (!InAppBillingHelper.isShopReady(context, mHelper, null) || !InAppBillingHelper.isResultOk(context,result)) {
                    return;
                }

                String[] skus = InAppBillingHelper.getAllSkus();

                // candidate entries per level (index = level)
                List<List<IntTriple>> activableModules = new ArrayList<>();

                // Index 0 holds null so that levels 1 to 3 index the list directly. Any level
                // added to below must be 1, 2 or 3.
                activableModules.add(0, null);
                activableModules.add(1, new ArrayList<IntTriple>());
                activableModules.add(2, new ArrayList<IntTriple>());
                activableModules.add(3, new ArrayList<IntTriple>());
                
                for (int i = 0; i < skus.length; ++i) {

                    String sku = skus[i];

                    // SKUs with no entry in the inventory are neither activated nor reset.
                    if (inventory.e(sku) == null) {
                        continue;
                    }

                    String plan = InAppBillingHelper.levelKey(InAppBillingHelper.codeForSku(sku));
                    
                    boolean opened = Helper.isLevelActive(context,plan);

                    int moduleId = InAppBillingHelper.getLevelType(context, InAppBillingHelper.codeForSku(sku));
                    boolean isPurchased = mHelper.hasPurchase(inventory, sku);
                    // This default payment type is kept for purchases that are neither half-year
                    // nor yearly, or whose purchase info is null.
                    int paymentType = 3733;
                    if (isPurchased) {

                        int days = InAppBillingHelper.defaultExpiryDays;

                        if (Helper.arrayContains(InAppBillingHelper.getHalfYearSkus(), sku)) {

                            h pinfo = inventory.d(sku);

                            if (pinfo != null) {

                                // This is the time left on a half-year purchase. With N days
                                // elapsed since purchase, days = halfYearDays - N. A result of
                                // zero or less means it has expired. A result above halfYearDays
                                // means the purchase date is after today.
                                days = InAppBillingHelper.halfYearDays - Dates.daysBetween(Dates.formatDateTimeShort(context, pinfo.b()), Dates.getTodayKey(context));

                                if (days <= 0 || days > InAppBillingHelper.halfYearDays) {
                                    // Skips the SKU entirely, so an expired half-year purchase
                                    // adds no candidate.
                                    continue;
                                }

                                paymentType = 4949;
                            }
                        }

                        if (Helper.arrayContains(InAppBillingHelper.getYearlySkus(), sku)) {

                            h pinfo = inventory.d(sku);

                            if (pinfo != null) {

                                // Same rule as the half-year case, measured against yearDays.
                                days = InAppBillingHelper.yearDays - Dates.daysBetween(Dates.formatDateTimeShort(context, pinfo.b()), Dates.getTodayKey(context));

                                if (days <= 0 || days > InAppBillingHelper.yearDays) {
                                    continue;
                                }

                                paymentType = 5218;
                            }
                        }

                        // Boost SKUs count as purchased here but never add a level candidate.
                        if (!Helper.isInArray(sku, InAppBillingHelper.getBoostSkus())) {
                            activableModules.get(InAppBillingHelper.levelOfSku(sku)).add(
                                    new IntTriple(InAppBillingHelper.codeForSku(sku), days, paymentType));
                        }
                    }
                    else {
                        // A level that is still open is reset only when this SKU's type is the
                        // default type and the SKU is not purchased.
                        if (opened && moduleId == 3733) {
                            Helper.log("e","Subs not purchased, reset");
                            InAppBillingHelper.resetLevel(context,plan);
                        }
                    }
                }

                // check welcome offer
                String welcomeValue = Conf.getString2(context,PrefKey.WELCOME_SHOWN_ON.name());
                // The welcome offer lasts 14 days from the stored timestamp. For example, shown 3
                // days ago gives 14 - 3 = 11 days left.
                if (InAppBillingHelper.isTimestampValid(context, welcomeValue, 14, false)) {
                    int days = 14
                            - Dates.daysBetween(
                            Dates.formatDateTimeShort(context, Long.valueOf(welcomeValue)),
                            Dates.getTodayKey(context));
                    // This drops an expired offer (0 or less) and a timestamp dated after today
                    // (more than 14).
                    if (days > 0 && days <= 14) {
                        activableModules.get(3).add(
                                new IntTriple(300, days, 5023));
                    }
                }

                // check 2015-12 offer
                String promo0 = Conf.getString2(context,PrefKey.PROMO_201512_SHOWN_ON.name());
                // Same 14-day window as the welcome offer, with its own payment type.
                if (InAppBillingHelper.isTimestampValid(context, promo0, 14, false)) {
                    int days = 14
                            - Dates.daysBetween(
                            Dates.formatDateTimeShort(context, Long.valueOf(promo0)),
                            Dates.getTodayKey(context));
                    if (days > 0 && days <= 14) {
                        activableModules.get(3).add(
                                new IntTriple(300, days, 6129));
                    }
                }

                // check promo offers
                String codesString = Conf.getString2(context,PrefKey.PROMO_CODES.name());

                if (codesString != null) {

                    // The stored codes are a comma-separated list, and each one is checked with
                    // its own server request.
                    String[] codes = codesString.split("\\,");

                    // retrieve the remaining subscriptions

                    if (codes.length > 0) {

                        for (int i = 0; i < codes.length; ++i) {

                            // The network is checked per code. While offline, every code is
                            // skipped and no promo candidate is added.
                            if (!Helper.isNetworkAvailable(context)) {
                                continue;
                            }

                            String result2 = Helper.postRequest(Conf.getPromoCheckUrl(),Conf
                                            .getPromoCheckParamNames(),
                                    Conf.getPromoCheckParamValues(codes[i], false));

                            if (Helper.isEmpty(result2)) {
                                Helper.log("e","Got empty output from server");
                                continue;
                            }

                            String[] lines = Conf.parsePromoResponse(
                                    result2);
                            if (Conf.isPromoResponseValid(lines)) {

                                String product_id = Conf.getPromoProduct(lines);

                                String date = Conf.getPromoDate(
                                        lines);
                                // For promo codes the days run from today up to the promo date. A
                                // date of today or earlier adds nothing.
                                int days = Dates.daysBetween(Dates.getTodayKey(context), date);

                                if (days > 0) {

                                    // Unknown product ids are ignored.
                                    if (product_id.equals("SUBSCRIPTION_1")) {
                                        activableModules.get(1).add(
                                                new IntTriple(100, days, 4911));
                                    } else if (product_id.equals("SUBSCRIPTION_2")) {
                                        activableModules.get(2).add(
                                                new IntTriple(200, days, 4911));
                                    } else if (product_id.equals("SUBSCRIPTION_3")) {
                                        activableModules.get(3).add(
                                                new IntTriple(300, days, 4911));
                                    }
                                }
                            }
                        }
                    }
                }

                // activate the longest-lasting entry of each level
                for (int i = 1; i <= 3; i++) {

                    if (activableModules.get(i).size() == 0) {
                        continue;
                    }

                    IntTriple max = null;

                    for (IntTriple tmp : activableModules.get(i)) {
                        // Strict comparison, so on equal durations the first candidate collected
                        // wins.
                        if (max == null || max.second < tmp.second) {
                            max = tmp;
                        }
                    }

                    if (max != null) {
                        InAppBillingHelper.activateLevel(context,max.first, true, max.second, max.third, false);
                    }
                }

                // Runs after all activations so the support check sees the updated levels.
                Modules.checkSupportLevels(context);
            }
        };
    }

    // downloads the voter's power and the votes per module
    public static void fetchVotingData(final Context context, Handler handler, final boolean showFeedback,
            final String successMessage, final FlexibleDialog progressDialog) {
        Helper.runInBackground(context, handler, new Runnable() {
            @Override
            public void run() {
                String voterId = Conf.getString2(context, PrefKey.GVS_VOTER_ID.name());
                if (Helper.isEmpty(voterId)) {
                    Helper.log("e", "No voter ID found");
                    return;
                }
                if (!Modules.hasVotePower(context)) {
                    return;
                }
                if (!Helper.checkNetwork(context, null, showFeedback, false)) {
                    Helper.log("e", "checkNetwork failed");
                    return;
                }

                if (showFeedback && progressDialog != null) {
                    FlexibleDialog.setDialogMode(context, progressDialog, "SRV_WAIT");
                }

                String errorText = context.getString(R.string.problem_connecting_server_try_again);

                List<String> keys = new ArrayList<>();
                List<String> values = new ArrayList<>();
                keys.add("voterUUID");
                values.add(voterId);
                keys.add("data");
                values.add(Modules.buildVotingData(context));
                keys.add("em");
                values.add(Modules.getEmailValue());

                String response = null;
                try {
                    // The response is "||"-separated records of "|"-separated fields. Record 0 may
                    // be POWER|n and record 1 may be POWER_LEFT|n. Any other record is
                    // moduleId|votes, for example "POWER|300||POWER_LEFT|120||5|40".
                    response = Helper.postRequest("https://www.sample-host.example/api/get_user_voting_data.php",
                            keys, values);
                } catch (Exception e) {
                    Helper.logException("e", "Error", e);
                }

                if (Helper.isEmpty(response)) {
                    // On an empty response the progress dialog is closed even when showFeedback is
                    // false.
                    FlexibleDialog.closeDialog(progressDialog);
                    if (showFeedback) {
                        DialogHelper.showMessage(context, "10007: " + errorText);
                    }
                    return;
                }

                boolean updated = false;
                String[] records = response.split("\\|\\|");
                if (records.length > 0) {
                    for (int i = 0; i < records.length; i++) {
                        String[] fields = records[i].split("\\|");
                        // Records with fewer than two fields are skipped and do not count as an
                        // update.
                        if (fields.length < 2) {
                            continue;
                        }

                        // POWER is recognised only as the first record and POWER_LEFT only as the
                        // second. In other positions they fail the number parse and are skipped.
                        if (i == 0 && fields[0].equals("POWER")) {
                            int power;
                            try {
                                power = Integer.valueOf(fields[1]);
                            } catch (Exception e) {
                                Helper.log("e", "Error converting to number: " + fields[1]);
                                continue;
                            }
                            Modules.saveVoterPower(context, power);
                        } else if (i == 1 && fields[0].equals("POWER_LEFT")) {
                            int powerLeft;
                            try {
                                powerLeft = Integer.valueOf(fields[1]);
                            } catch (Exception e) {
                                Helper.log("e", "Error converting to number: " + fields[1]);
                                continue;
                            }
                            Modules.saveVoterPowerLeft(context, powerLeft);
                        } else {
                            int moduleId;
                            int votes;
                            try {
                                moduleId = Integer.valueOf(fields[0]);
                                votes = Integer.valueOf(fields[1]);
                            } catch (Exception e) {
                                Helper.log("e", "Error converting to number: " + fields[0] + " " + fields[1]);
                                continue;
                            }
                            // Votes are stored under the key prefix plus the numeric module id.
                            // showVoteDialog reads the same key.
                            Conf.putInt(context, PrefKey.GVS_MODULE_VOTES.name() + moduleId, votes);
                        }
                        updated = true;
                    }
                    // The update time is stored whenever any record exists, even if none of them
                    // parsed.
                    Helper.putLong(context, PrefKey.GVS_LAST_DATA_UPDATE.name(), System.currentTimeMillis());
                } else {
                    Helper.log("e", "Error, 0 elements");
                }

                // Error 10008 is shown when nothing was stored. The success message is shown only
                // if one was given.
                if (!updated && showFeedback) {
                    DialogHelper.showMessage(context, "10008: " + errorText);
                } else if (showFeedback && !Helper.isEmpty(successMessage)) {
                    DialogHelper.showMessage(context, successMessage);
                }

                if (showFeedback) {
                    FlexibleDialog.closeDialog(progressDialog);
                }
            }
        }, false, true);
    }

    /**
     * moduleId is an R.integer resource id, not the module's numeric value. Unknown ids fall back
     * to the resource's integer value, which throws if the id is not a resource.
     */
    private String getModuleName(int moduleId) {

        if (moduleId == R.integer.mod_backup_id) {
            return "BACKUP";
        }
        if (moduleId == R.integer.mod_auto_backup_id) {
            return "AUTO BACKUP";
        }
        if (moduleId == R.integer.mod_monitoring_id) {
            return "GOAL MONITORING";
        }
        if (moduleId == R.integer.mod_log_id) {
            return "LOG";
        }
        if (moduleId == R.integer.mod_mm_id) {
            return "MARK MULTI";
        }
        if (moduleId == R.integer.mod_stats_id) {
            return "STATS";
        }
        if (moduleId == R.integer.mod_themes_id) {
            return "THEMES";
        }
        if (moduleId == R.integer.mod_ts_id) {
            return "TASK SETS";
        }
        if (moduleId == R.integer.mod_tags_id) {
            return "TAGS";
        }
        if (moduleId == R.integer.mod_aa_id) {
            return "AUTO ADJUSTMENT";
        }
        if (moduleId == R.integer.mod_cat_id) {
            return "CATEGORY EDITOR";
        }
        if (moduleId == R.integer.mod_checklist_id) {
            return "CHECKLISTS";
        }
        if (moduleId == R.integer.mod_notif_sounds_id) {
            return "EXT SOUNDS";
        }
        if (moduleId == R.integer.mod_prds_id) {
            return "EVERY-N-DAY";
        }
        if (moduleId == R.integer.mod_pt_id) {
            return "PARALLEL TASKS";
        }
        if (moduleId == R.integer.mod_tasker_id) {
            return "TASKER";
        }
        if (moduleId == R.integer.mod_reminders_id) {
            return "REMINDERS";
        }
        if (moduleId == R.integer.mod_task_widget_id) {
            return "TASK WIDGET";
        }
        if (moduleId == R.integer.mod_log_widget_id) {
            return "LOG WIDGET";
        }
        if (moduleId == R.integer.mod_multimedia_notes_id) {
            return "MULTIMEDIA NOTES";
        }
        if (moduleId == R.integer.mod_export_id) {
            return "DATA EXPORT";
        }
        if (moduleId == R.integer.mod_sync_id) {
            return "SYNC";
        }
        if (moduleId == R.integer.mod_gestures_id) {
            return "GESTURES";
        }
        if (moduleId == R.integer.mod_metric_math_id) {
            return "METRIC MATH";
        }
        if (moduleId == R.integer.mod_sn_id) {
            return "SEPARATE NOTES";
        }
        if (moduleId == R.integer.mod_search_id) {
            return "GENERAL SEARCH";
        }
        if (moduleId == R.integer.mod_multi_graphs_id) {
            return "MULTI GRAPHS";
        }
        if (moduleId == R.integer.mod_stats_widget_id) {
            return "STATS WIDGET";
        }
        if (moduleId == R.integer.mod_persistent_id) {
            return "PERSISTENT";
        }
        if (moduleId == R.integer.mod_log_stats_id) {
            return "LOG STATS";
        }
        if (moduleId == R.integer.mod_target_goals_id) {
            return "TARGET GOALS";
        }
        if (moduleId == R.integer.mod_toodledo_id) {
            return "TOODLEDO";
        }
        if (moduleId == R.integer.mod_privp_id) {
            return "PRIVACY PROTECTOR";
        }
        if (moduleId == R.integer.mod_tts_id) {
            return "TTS";
        }
        if (moduleId == R.integer.mod_progress_bar_widget_id) {
            return "PROGRESS BAR WIDGET";
        }
        if (moduleId == R.integer.mod_events_id) {
            return "EVENTS";
        }

        return "MOD ID " + getResources().getInteger(moduleId);
    }

    /**
     * Only a positive voting power counts.
     */
    public static boolean hasVotePower(Context context) {
        return getVotingPower(context) > 0 ? true : false;
    }

    /**
     * The lookup order is the memory cache, then the stored preference, then a full re-evaluation.
     * In quick mode an unknown state is cached as "?". Later calls then return "?" until that
     * cache entry is replaced.
     */
    public static String getModuleState(Context context,int moduleId, boolean quick) {

        // look at cache
        String preference = configCache.get(moduleId);

        // is set in cache
        if (preference != null) {

            return preference;
        }

        // look for a stored preference
        preference = Conf.getString2(context, "ModConfOnOff_" + moduleId);

        if (preference != null) {

            configCache.put(moduleId, preference);

            return preference;
        }

        if (quick == true) {
            configCache.put(moduleId, "?");

            return "?";
        }

        // reevaluate
        preference = getModuleStatus(context,moduleId);

        configCache.put(moduleId, preference);

        return preference;
    }

    // action 100 reads the cached view, action 200 stores it
    private synchronized View cacheView(int action,int moduleId, View view) {

        if (sLevelViews == null) {
            return null;
        }

        if (action == 100) {
            return sLevelViews.get(moduleId);
        }
        else if (action == 200 && view != null) {
            sLevelViews.put(moduleId, view);
        }

        return null;
    }

    /**
     * Later checks override earlier ones, so extraModuleIds wins over level2ModuleIds, which wins
     * over allModuleIds. For example, an id in both allModuleIds and extraModuleIds gives 300. An
     * id in none of them gives 0.
     */
    public static int getModuleTier(int moduleId) {

        int ret = Helper.intArrayContains(allModuleIds, moduleId) ? 100 : 0;
        ret = Helper.intArrayContains(level2ModuleIds, moduleId) ? 200 : ret;
        ret = Helper.intArrayContains(extraModuleIds, moduleId) ? 300 : ret;

        return ret;
    }

    
    private void showVoteDialog(int moduleId) {
    	if (!Helper.checkNetwork(
				context, null, true, false))
		{
			return;
		}

    	// The dialog identifies the module by its numeric value, and the cached votes use the same
    	// number as the key written by fetchVotingData.
    	int moduleIdNumerical = getResources().getInteger(moduleId);

        this.resultDialog = new FlexibleDialog(this.context);

        String title = Helper.getStringSafe(context, getModuleTitleId(moduleId), "");

        this.resultDialog.putArgument("title", title);
        this.resultDialog.putIntArgument("modId", getResources().getInteger(moduleId));

        this.resultDialog.setContentType("text", "intro");
        this.resultDialog.setMessage(String.format(getString(R.string.votes_remaining), getVotesRemaining(this.context)));

        this.resultDialog.setContentType("numberInput", "vote");
        
    	int valueCached=Conf.getInt2(context,PrefKey.GVS_MODULE_VOTES.name() + moduleIdNumerical);
        // A cached value of 0 leaves the field empty with hint "0".
        if (valueCached!=0)
        {
            this.resultDialog.setInitialValue(valueCached);
        }
        this.resultDialog.setHintText("0");
        this.resultDialog.setIntro(getString(R.string.votes_to_assign));

        this.resultDialog.putBoolean("seamless", true);
        this.resultDialog.putBoolean("TEXT_BIG", true);
        this.resultDialog.putBoolean("TEXT_CENTER", true);
        this.resultDialog.setCursorEnd();
        this.resultDialog.requestFocus();
		this.resultDialog.showWithTag(getSupportFragmentManager(), "vote");
	}

    /**
     * Since used = total - left, this reduces to the stored power left. For example, total 300 and
     * left 120 give used 180 and remaining 120.
     */
    public static int getVotesRemaining(Context context) {

    	int total = getTotalVotePower(context);
        int used = getUsedVotes(context);

        return total - used;
    }

	private static int getUsedVotes(Context context) {

        // initialize with full power
        Conf.setDefaultInt(PrefKey.GVS_VOTER_POWER_LEFT.name(), getTotalVotePower(context));

        // read the power left
        int votesLeft = Conf.getInt2(context, PrefKey.GVS_VOTER_POWER_LEFT.name());

    	int total = getTotalVotePower(context);

        return total - votesLeft;
    }
    
    public static int getTotalVotePower(Context context) {

    	// total amount of votes to assign
        int power = Conf.getInt2(context, PrefKey.GVS_VOTER_POWER.name());

        // if not retrieved from server use the level-based default
        if (power <= 0) {

            power = InAppBillingHelper.levelOfCode(Modules.getVotingPower(context)) * 100;
        }
        
        return power;
    }
}
