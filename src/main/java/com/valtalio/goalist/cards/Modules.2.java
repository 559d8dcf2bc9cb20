package com.valtalio.goalist.cards;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.e;
import vendor.text.codec.ColorPalette;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.Main;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;
import com.valtalio.goalist.auxiliary.BillingShop;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import java.net.URLEncoder;

public class Modules extends e
        implements View.OnClickListener, FlexibleDialog.Callback, SharedPreferences.OnSharedPreferenceChangeListener {

    public IconSet iconSet;

    public Context appContext;

    public Context context;

    public View contentView;
    public FlexibleDialog dialog;

    protected Handler mainHandler;
    protected Handler backgroundHandler;
    private LinearLayout bottomLayout;
    private LinearLayout levelRowB;
    protected int focusModuleId;
    private Bundle savedState;
    private LinearLayout headerLayout;
    public int destinationId = -1;
    /**
     * Static, so it is shared by every instance and filled only by checkSupportLevels.
     */
    private static SparseBooleanArray mapLevelIdsSubscribed = new SparseBooleanArray();

    protected static boolean boosted;
    protected static String boostExpiry;
    private static int cachedIndex = -1;
    /**
     * These three hold the cached results of isLegacyModuleEnabled, with -10 meaning not computed
     * yet. Despite the names, they are unrelated to the instance field destinationId.
     */
    public static int defaultDestinationId=-10, launchFlags=-10, cachedUserLevel=-10;

    /**
     * Each row is: module id, name string, description string, info URL string or 0, 0, a second
     * URL string or 0, and a 0/1 flag. The rows that use Main.debugDump take its value at class
     * load, so later changes to it do not affect this table.
     */
    public static final int[][] levelSupportIds = {
            {R.integer.mod_stats_id, R.string.module_stats_name, R.string.module_stats_desc, 0, 0, 0, 1},
            {R.integer.mod_ts_id, R.string.module_ts_name, R.string.module_ts_desc, R.string.module_ts_info_url, 0, 0, 1},
            {R.integer.mod_monitoring_id, R.string.module_monitoring_name, R.string.module_monitoring_desc,
                    R.string.module_monitoring_info_url, 0, 0, 1},
            {R.integer.mod_backup_id, R.string.module_backup_name, R.string.module_backup_desc,
                    R.string.module_backup_info_url, 0, 0, 1},
            {R.integer.mod_mm_id, R.string.module_mm_name, R.string.module_mm_desc, R.string.module_mm_info_url, 0, 0, 1},
            {R.integer.mod_aa_id, R.string.module_aa_name, R.string.module_aa_desc, 0, 0, 0, 1},
            {R.integer.mod_log_id, R.string.nav_mtc, R.string.module_log_desc, R.string.module_log_info_url,
                    0, 0, 1},
            {R.integer.mod_tags_id, R.string.nav_tags, R.string.module_tags_desc, R.string.module_tags_info_url,
                    0, 0, 1},
            {R.integer.mod_events_id, R.string.nav_events, R.string.module_events_desc,
                    R.string.module_events_info_url, 0, 0, Main.debugDump ? 1 : 0},
            {R.integer.mod_cat_id, R.string.nav_cat_edit, R.string.module_category_desc, 0, 0, 0, 1},
            {R.integer.mod_themes_id, R.string.module_themes_name, R.string.module_themes_desc, 0, 0, 0, 1},
            {R.integer.mod_notif_sounds_id, R.string.module_notif_sounds_name, R.string.module_notif_sounds_desc, 0, 0, 0, 1},
            {R.integer.mod_auto_backup_id, R.string.module_auto_backup_name, R.string.module_auto_backup_desc, 0, 0, 0, 1},
            {R.integer.mod_checklist_id, R.string.checklists, R.string.module_checklist_desc,
                    R.string.module_checklist_info_url, 0, 0, 1},
            {R.integer.mod_pt_id, R.string.module_pt_name, R.string.module_pt_desc, R.string.module_pt_info_url,
                    0, 0, 1},
            {R.integer.mod_sn_id, R.string.module_sn_name, R.string.module_sn_desc, R.string.module_sn_info_url, 0,
                    R.string.module_sn_impr_url, 1},
            {R.integer.mod_prds_id, R.string.module_prds_name, R.string.module_prds_desc, R.string.module_prds_info_url, 0, 0, 1},
            {R.integer.mod_task_widget_id, R.string.module_task_widget_name, R.string.module_task_widget_desc, 0, 0, 0, 1},
            {R.integer.mod_reminders_id, R.string.module_reminders_name, R.string.module_reminders_desc, 0, 0, 0, 1},
            {R.integer.mod_progress_bar_widget_id, R.string.module_progress_bar_widget_name, R.string.module_progress_bar_widget_desc, 0, 0, 0, 1},
            {R.integer.mod_log_widget_id, R.string.module_log_widget_name, R.string.module_log_widget_desc, 0, 0, 0, 1},
            {R.integer.mod_multimedia_notes_id, R.string.module_multimedia_notes_name, R.string.module_multimedia_notes_desc, 0, 0, 0, 0},
            {R.integer.mod_export_id, R.string.module_export_name, R.string.module_export_desc, 0, 0, 0, 0},
            {R.integer.mod_sync_id, R.string.module_sync_name, R.string.module_sync_desc, 0, 0, 0, 0},
            {R.integer.mod_gestures_id, R.string.module_gestures_name, R.string.module_gestures_desc, 0, 0, 0, 0},
            {R.integer.mod_metric_math_id, R.string.module_metric_math_name, R.string.module_metric_math_desc, 0, 0, 0, 0},
            {R.integer.mod_tasker_id, R.string.module_tasker_name, R.string.module_tasker_desc,
                    R.string.module_tasker_info_url, 0, 0, 0},
            {R.integer.mod_search_id, R.string.mod_search_name, R.string.mod_search_desc, 0, 0, 0, 0},
            {R.integer.mod_multi_graphs_id, R.string.module_multi_graphs_name, R.string.module_multi_graphs_desc, 0, 0, 0, 0},
            {R.integer.mod_stats_widget_id, R.string.mod_stats_widget_name, R.string.mod_stats_widget_desc, 0, 0,
                    0, 0},
            {R.integer.mod_persistent_id, R.string.mod_persistent_name, R.string.mod_persistent_desc, 0, 0, 0,
                    Main.debugDump ? 1 : 0},
            {R.integer.mod_log_stats_id, R.string.mod_log_stats_name, R.string.mod_log_stats_desc, 0, 0, 0, 0},
            {R.integer.mod_target_goals_id, R.string.mod_target_goals_name, R.string.mod_target_goals_desc, 0, 0, 0, 0},
            {R.integer.mod_toodledo_id, R.string.mod_toodledo_name, R.string.mod_toodledo_desc,
                    R.string.module_toodledo_info_url, 0, 0, 0},
            {R.integer.mod_privp_id, R.string.mod_privp_name, R.string.mod_privp_desc, R.string.module_privp_info_url, 0, 0, 0},
            {R.integer.mod_tts_id, R.string.mod_tts_name, R.string.mod_tts_desc, 0, 0, 0, 1},
            {R.integer.mod_day_themes_id, R.string.mod_day_themes_name, R.string.mod_day_themes_desc, 0, 0, 0, 1},
            {R.integer.mod_diary_id, R.string.mod_diary_name, R.string.mod_diary_desc, 0, 0, 0, 0},
    };

    public static final int[] availableLevelIds = {R.integer.mod_stats_id, R.integer.mod_ts_id, R.integer.mod_monitoring_id,
            R.integer.mod_backup_id, R.integer.mod_mm_id, R.integer.mod_aa_id, R.integer.mod_log_id, R.integer.mod_tags_id,};

    public static final int[] allModuleIds = {R.integer.mod_cat_id, R.integer.mod_checklist_id, R.integer.mod_sn_id,
            R.integer.mod_reminders_id, R.integer.mod_task_widget_id, R.integer.mod_target_goals_id, R.integer.mod_search_id,
            R.integer.mod_persistent_id,};

    public static final int[] level2ModuleIds = {R.integer.mod_prds_id, R.integer.mod_log_widget_id,
            R.integer.mod_notif_sounds_id, R.integer.mod_themes_id, R.integer.mod_log_stats_id,
            R.integer.mod_multimedia_notes_id, R.integer.mod_gestures_id, R.integer.mod_privp_id};

    public static final int[] extraModuleIds = {R.integer.mod_pt_id,
            R.integer.mod_progress_bar_widget_id, R.integer.mod_auto_backup_id, R.integer.mod_day_themes_id,
            R.integer.mod_tts_id,
            R.integer.mod_tasker_id, R.integer.mod_toodledo_id, R.integer.mod_metric_math_id, R.integer.mod_multi_graphs_id,
            R.integer.mod_stats_widget_id, R.integer.mod_export_id, R.integer.mod_sync_id, R.integer.mod_diary_id,
            R.integer.mod_events_id,
    };

    /**
     * Every module except the availableLevelIds entries.
     */
    public static int[] allModuleIds2 = AppUtils.concatIntArrays(allModuleIds, level2ModuleIds, extraModuleIds);
    /**
     * Module sets grow by level: level 1 is availableLevelIds plus allModuleIds, level 2 adds
     * level2ModuleIds, and level 3 adds extraModuleIds. Adding an id to one base array changes
     * every set built from it.
     */
    public static int[] level1ModuleIds = AppUtils.concatIntArrays(availableLevelIds, allModuleIds);
    public static int[] level2ModuleIds2 = AppUtils.concatIntArrays(availableLevelIds, allModuleIds, level2ModuleIds);
    public static int[] level3ModuleIds = AppUtils.concatIntArrays(availableLevelIds, allModuleIds, level2ModuleIds, extraModuleIds);
    
    private static SparseArray<String> configCache = new SparseArray<>();

    /**
     * Hides the dialog first, even when the layout or the thanks view is missing and the method
     * returns early.
     */
    private void refreshDonationViews(String moduleKey) {
        FlexibleDialog.hideDialogWhenReady(dialog);

        if (bottomLayout == null) {
            return;
        }
        View thanksView = bottomLayout.findViewById(R.id.thanks);

        if (thanksView == null) {
            return;
        }
        // The thanks view is shown and the three donation and upgrade views are hidden, all
        // through the handlers rather than directly.
        AppUtils.postViewToHandlers(context, mainHandler, backgroundHandler, thanksView);
        View textDonationView = bottomLayout.findViewById(R.id.text_donation);
        AppUtils.hideViewAsync(context, mainHandler, backgroundHandler, textDonationView);
        View upgradeView = bottomLayout.findViewById(R.id.upgrade);
        AppUtils.hideViewAsync(context, mainHandler, backgroundHandler, upgradeView);
        View donateOneTimeView = bottomLayout.findViewById(R.id.donate_1_time);
        AppUtils.hideViewAsync(context, mainHandler, backgroundHandler, donateOneTimeView);
    }

    /**
     * Recomputes the support total from stored purchase flags and returns it. Each active level
     * adds its level code, and each active boost adds 100 times its tier, so level code 2 plus a
     * tier-3 boost gives 2 + 300 = 302. Also updates the static boosted flag, boostExpiry and
     * mapLevelIdsSubscribed as side effects.
     */
    public static int checkSupportLevels(Context context) {
        int previousCachedIndex = cachedIndex;
        // The total restarts at 0 on every call, so the return value never builds on an earlier
        // result.
        cachedIndex = 0;
        int[] levelCodes= BillingShop.getAllLevelCodes();


        for (int levelCode : levelCodes) {
            String levelKey = BillingShop.levelKey(levelCode);
            boolean isPurchased = AppUtils.getBooleanPref(context, levelKey);
            // Stores the flag as read from preferences, before the expiry check, so an expired
            // purchase can still be recorded as true here.
            mapLevelIdsSubscribed.put(levelCode, isPurchased);
            if (isPurchased) {
                if (!BillingShop.resetIfExpired(context, levelKey)) {
                    if (cachedIndex < 0) {
                        cachedIndex = levelCode;
                    } else  {
                        cachedIndex += levelCode;
                    }
                }

            }

            // Compares the running total after each level code, not the final total, so the
            // settings check can be marked more than once in one call.
            if (previousCachedIndex != cachedIndex) {
                Ops.markSettingsCheck("Main / checkSupportLevels");
            }

        }
        boolean boostActive = false;
        int[] supportLevels = BillingShop.getSupportLevels();
        for (int supportTier : supportLevels) {
            String boostKey = BillingShop.boostKey(supportTier);
            boolean isPurchased = AppUtils.getBooleanPref(context, boostKey);
            if (isPurchased) {
                if (!BillingShop.resetIfExpired(context, boostKey)) {
                    String expiryDate = BillingShop.loadExpiry(context, boostKey);
                    // Across all active boosts, boostExpiry keeps the latest expiry date seen.
                    if (Modules.boostExpiry == null || DateTimeUtils.isDateAfter(expiryDate, Modules.boostExpiry)) {
                        Modules.boostExpiry = expiryDate;
                    }
                    if (cachedIndex < 0) {
                        cachedIndex = supportTier * 100;
                    } else {
                        cachedIndex += supportTier * 100;
                    }
                    boostActive = true;
                } else {
                    AppUtils.logWithTag("w", "expired");
                }
            }
        }

        // Boost codes are scaled through levelOfCode, but they are read under levelKey rather than
        // boostKey, unlike the tier loop above.
        int[] existingCodes = BillingShop.getBoostCodes();
        for (int code : existingCodes) {
            int val = BillingShop.levelOfCode(code);
            String boostKey = BillingShop.levelKey(code);
            boolean isPurchased = AppUtils.getBooleanPref(context, boostKey);
            mapLevelIdsSubscribed.put(code, isPurchased);
            if (isPurchased) {
                if (!BillingShop.resetIfExpired(context, boostKey)) {
                    String expiryDate = BillingShop.loadExpiry(context, boostKey);
                    if (Modules.boostExpiry == null || DateTimeUtils.isDateAfter(expiryDate, Modules.boostExpiry)) {
                        Modules.boostExpiry = expiryDate;
                    }
                    if (cachedIndex < 0) {
                        cachedIndex = val * 100;
                    } else {
                        cachedIndex += val * 100;
                    }
                    boostActive = true;
                } else {
                    AppUtils.logWithTag("w", "expired");
                }
            }
        }
        // Reset on every call, so boosted is true only while at least one boost is unexpired.
        if (boostActive) {
            Modules.boosted = true;
        } else {
            Modules.boosted = false;
        }
        return cachedIndex;
    }

    /**
     * Returns null when encoding fails, so callers must handle null. Otherwise the URL-encoded
     * text goes through the ColorPalette transform before it is returned.
     */
    public static String urlEncodeData(String value) {
        String encoded = null;
        try {
            encoded = URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            AppUtils.logError("e", "Error encoding data to UTF-8", e);
            return null;
        }
        return ColorPalette.toText(new ColorPalette().transform(encoded));
    }

    /**
     * Compares the value from getVotingPower with the tier of the given module. Equal values count
     * as meeting it.
     */
    public static boolean meetsModuleVersion(Context context, int moduleId) {

            int userTier = getVotingPower(context);
            return userTier >= getModuleTier(moduleId);
    }

    /**
     * Runs on the given handler. It returns without a request when no network is available, and a
     * failed fetch leaves response null, which the blank check then stops.
     */
    public static void fetchModuleStatuses(final Context c, Handler handler) {
        AppUtils.postRunnable(c, handler, new Runnable() {
            @Override
            public void run() {
                String urlAddress;
                String response = null;
                if (!AppUtils.ensureNetworkForAd(c, null, false, false)) {
                    return;
                }

                urlAddress = "http://www.modvotes.example/app/get_voting_data.php";

                try {
                    response = AppUtils.fetchUrlContent(urlAddress);
                } catch (Exception e) {
                    AppUtils.logError("e", "Error", e);
                }

                if (AppUtils.isBlank(response)) {
                    AppUtils.logWithTag("e", "Empty data");
                    return;
                }

                // Blocks are split on "||" first so the single "|" split below stays within one
                // block. For example "12|a|open||13|b|closed" stores "open" under ModStatus_12 and
                // "closed" under ModStatus_13.
                String[] blocks = response.split("\\|\\|");
                if (blocks.length > 0) {
                    for (int i = 0; i < blocks.length; i++) {
                        String[] parts = blocks[i].split("\\|");
                        // Blocks with fewer than three fields are skipped. Field 1 is never read.
                        if (parts.length < 3) {
                            continue;
                        }
                        int moduleId;
                        String status;
                        try {
                            // A block whose first field is not a plain integer is skipped without
                            // stopping the rest.
                            moduleId = Integer.valueOf(parts[0]);
                        } catch (Exception e) {
                            AppUtils.logError("e", "Error", e);
                            continue;
                        }
                        status = parts[2];
                        Conf.putString2(c, "ModStatus_" + moduleId, status);
                    }
                }
            }
        }, false, true);

    }

    /**
     * Each of the three modules caches its result in its own static field, so the day-end check
     * runs at most once per process. Later changes to the day end are not seen until the process
     * restarts. Any other module id returns false.
     */
    public static boolean isLegacyModuleEnabled(Context context, int moduleId) {
        // Result is cached per module: -10 = not computed yet, 10 = enabled, 20 = disabled.

        if (moduleId == R.integer.mod_themes_id) {

            if (defaultDestinationId!=-10) {
                return defaultDestinationId == 10;
            }
            long dayEndEpoch = Ops.getDayEndMillis(context);
            long unlockLimit = DateTimeUtils.parseDateMillis("2016-07-01");
            // Enabled only when the day end falls before the fixed cutoff.
            boolean enabled = dayEndEpoch < unlockLimit;

            defaultDestinationId = enabled ? 10 : 20;
            return enabled;
        }
        if (moduleId == R.integer.mod_prds_id) {
            if (launchFlags!=-10) {
                return launchFlags == 10;
            }
            long epoch = Ops.getDayEndMillis(context);
            long limit = DateTimeUtils.parseDateMillis("2016-07-01");
            boolean unlocked = epoch < limit;

            launchFlags = unlocked ? 10 : 20;
            return unlocked;
        }
        if (moduleId == R.integer.mod_log_widget_id) {
            if (cachedUserLevel!=-10) {
                return cachedUserLevel == 10;
            }
            long epoch = Ops.getDayEndMillis(context);
            long limit = DateTimeUtils.parseDateMillis("2016-07-01");
            boolean unlocked = epoch < limit;

            cachedUserLevel = unlocked ? 10 : 20;
            return unlocked;
        }
        return false;
    }

}
