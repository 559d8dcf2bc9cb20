package com.valtalio.goalist.cards;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import b.a.a.a.h;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.Main;
import com.valtalio.goalist.R;
import com.valtalio.goalist.auxiliary.BillingShop;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import java.util.HashMap;
import java.util.Map;

/**
 * Screen for the support levels and their modules. It handles view clicks, dialog callbacks and
 * shared preference changes.
 */
public class Modules extends AppCompatActivity implements View.OnClickListener, FlexibleDialog.Callback, SharedPreferences.OnSharedPreferenceChangeListener {
    protected static boolean boosted;
    protected static String boostExpiry;
    /**
     * Static, so every instance shares it. applyPurchase passes it to activateLevel; -1 means no
     * module is pending.
     */
    private static int pendingModuleId = -1;
    private static int cachedIndex;
    public static int cachedUserLevel;
    public static final int[][] levelSupportIds;
    public static int[] allModuleIds2;
    public static int[] level1ModuleIds;
    public static int[] level2ModuleIds2;
    public static int[] level3ModuleIds;
    private static SparseArray<String> configCache;
    public View contentView;
    public View footerView;
    private BillingShop billingHelper;
    public FlexibleDialog dialog;
    public IconSet iconSet;
    private LinearLayout levelRowB;
    private LinearLayout contentLayout;
    private LinearLayout bottomLayout;
    protected int focusModuleId;
    public Context context;
    public Context appContext;
    protected Handler mainHandler;
    public int destinationId = -1;
    public boolean dialogsEnabled = true;
    protected Map<String, String> skuPrices = new HashMap<>();
    /**
     * Index 0 holds 0 so that indices 1 to 3 match level numbers. Loops over these arrays start at
     * 1.
     */
    public int[] levelClickIds = {0, R.id.level_1_click, R.id.level_2_click, R.id.level_3_click};
    public int[] levelColorIds = {0, R.id.level_1_color, R.id.level_2_color, R.id.level_3_color};

    /**
     * Inflates support_info into levelRowB only on the first call and reuses it after that. Every
     * view change is posted through postRunnable.
     */
    private void refreshSupportInfo() {
        if (bottomLayout == null) {
            bottomLayout = (LinearLayout) AppUtils.inflateLayout(context, levelRowB, R.layout.support_info);
        }
        // Read once here, so the level runnable below uses the value as of this call. The voter
        // runnable further down reads hasVotePower again when it runs.
        final boolean hasVote = hasVotePower(context);
        final int codes[] = BillingShop.getLevelCodes();

        final LinearLayout donateWrap = (LinearLayout) bottomLayout.findViewById(R.id.donate_wrap);
        final LinearLayout voteWrap = (LinearLayout) bottomLayout.findViewById(R.id.vote_wrap);
        final LinearLayout cbWrap = (LinearLayout) bottomLayout.findViewById(R.id.cb_wrap);

        // When the focused module is in allModuleIds2 and a promotion can show, the donate and
        // vote blocks are hidden.
        boolean isModuleNeeded = AppUtils.containsInt(allModuleIds2, focusModuleId);
        if (isModuleNeeded && canShowPromotion()) {AppUtils.postRunnable(context, mainHandler, new Runnable() {
                public void run() {
                    if (donateWrap != null) donateWrap.setVisibility(View.GONE);
                    if (voteWrap != null) voteWrap.setVisibility(View.GONE);
                }
            }, true, true);
        }
            final LinearLayout howHardWrap = (LinearLayout) bottomLayout.findViewById(R.id.how_hard_wrap);
            if (howHardWrap != null) {
                AppUtils.postRunnable(context, mainHandler, new Runnable() {
                    public void run() {
                        // Populates the container only while it holds at most one child, so a
                        // repeated refresh leaves a filled container alone.
                        if (cbWrap != null && cbWrap.getChildCount() <= 1) {
                            populateContainerAsync(cbWrap);
                        }
                        if (hasVotePower(context)) {
                            howHardWrap.setVisibility(View.GONE);
                        } else {
                            TextView howMuchEffortText = (TextView) bottomLayout.findViewById(R.id.how_hard_link);
                            if (howMuchEffortText != null) {
                                howMuchEffortText.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        AppUtils.openLinkInBrowser(context, getString(R.string.link_how_much_effort_modules));
                                    }
                                });
                            }

                            TextView miniForumText = (TextView) bottomLayout.findViewById(R.id.about_us_forum_link);
                            if (miniForumText != null) {
                                miniForumText.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        AppUtils.openLinkInBrowser(context, getString(R.string.link_support_whom_modules));
                                    }
                                });
                            }
                        }

                    }
                }, true, true);
            }


        //Unlock level buttons events
        LinearLayout[] levelLayouts = new LinearLayout[4];
        final LinearLayout[] levelColorLayouts = new LinearLayout[4];


        // Index 0 is skipped, so levelLayouts[0] and levelColorLayouts[0] stay null.
        for (int i = 1; i < levelClickIds.length; i++) {
            levelLayouts[i] = (LinearLayout) bottomLayout.findViewById(levelClickIds[i]);
            if (levelLayouts[i] != null) {
                levelLayouts[i].setOnClickListener(this);
            }

            levelColorLayouts[i] = (LinearLayout) bottomLayout.findViewById(levelColorIds[i]);
        }
        final TextView headerSup = (TextView) bottomLayout.findViewById(R.id.header_sup);
        final TextView textSup = (TextView) bottomLayout.findViewById(R.id.text_sup);

        // The empty branch leaves the header as laid out. The ask-for-support text shows only when
        // no promotion applies to a focused module, both views exist and voting power is 0.
        if ((focusModuleId > 0 && canShowPromotion()) || headerSup == null || textSup == null || getVotingPower(context) != 0) {

        } else {
            AppUtils.postRunnable(context, mainHandler, new Runnable() {
                public void run() {
                    headerSup.setVisibility(View.VISIBLE);
                    headerSup.setText(R.string.header_ask_for_support);
                    textSup.setVisibility(View.VISIBLE);
                    textSup.setText(R.string.supp_modules_intro);
                }
            }, true, true);
        }

        // Level number taken from the voting power code. A value above 0 is what later shows the
        // register button.
        final int currLevNr = BillingShop.levelOfCode(getVotingPower(context));

        final String lev_btn_tp_subscribed = getString(R.string.level_btn_top_subscribed);
        final String lev_btn_tp_subscribed_no_ex = getString(R.string.level_btn_top_subscribed_no_exp);
        final String lev_btn_tp_expires = getString(R.string.level_btn_top_expires);
        final String lev_btn_tp_expired = getString(R.string.level_btn_top_expired);
        final String lev_btn_tp_boosted = getString(R.string.level_btn_top_boosted);
        final String lev_btn_tp_unsubscr = getString(R.string.level_btn_top_not_subscribed);
        final String lev_btn_b_unsubscr = getString(R.string.level_btn_bottom_not_subscribed);


        final TextView lv1_name = (TextView) bottomLayout.findViewById(R.id.level_1_name);
        final TextView lv2_name = (TextView) bottomLayout.findViewById(R.id.level_2_name);
        final TextView lv3_name = (TextView) bottomLayout.findViewById(R.id.level_3_name);

        // icons, expire_t and expire_b are indexed by level minus 1. modcount and
        // levelColorLayouts are indexed by level.
        final ImageView icons[] = new ImageView[3];
        icons[0] = (ImageView) bottomLayout.findViewById(R.id.icon_1);
        icons[1] = (ImageView) bottomLayout.findViewById(R.id.icon_2);
        icons[2] = (ImageView) bottomLayout.findViewById(R.id.icon_3);

        final TextView modcount[] = new TextView[4];
        modcount[1] = (TextView) bottomLayout.findViewById(R.id.modcount1);
        modcount[2] = (TextView) bottomLayout.findViewById(R.id.modcount2);
        modcount[3] = (TextView) bottomLayout.findViewById(R.id.modcount3);

        final TextView expire_t[] = new TextView[3];
        final TextView expire_b[] = new TextView[3];
        expire_t[0] = (TextView) bottomLayout.findViewById(R.id.expire_t1);
        expire_b[0] = (TextView) bottomLayout.findViewById(R.id.expire_b1);
        expire_t[1] = (TextView) bottomLayout.findViewById(R.id.expire_t2);
        expire_b[1] = (TextView) bottomLayout.findViewById(R.id.expire_b2);
        expire_t[2] = (TextView) bottomLayout.findViewById(R.id.expire_t3);
        expire_b[2] = (TextView) bottomLayout.findViewById(R.id.expire_b3);

        AppUtils.postRunnable(context, mainHandler, new Runnable() {
            public void run() {
                modcount[1].setText(String.format(getString(R.string.mod_amount), level1ModuleIds.length));
                modcount[2].setText(String.format(getString(R.string.mod_amount), level2ModuleIds2.length));
                modcount[3].setText(String.format(getString(R.string.mod_amount), level3ModuleIds.length));

                // Every level first gets the gratis colour. Subscribed levels overwrite it in the
                // loop below.
                int gratisClr = iconSet.getResId(IconSet.MODULE_GRATIS);
                levelColorLayouts[1].setBackgroundResource(gratisClr);
                levelColorLayouts[2].setBackgroundResource(gratisClr);
                levelColorLayouts[3].setBackgroundResource(gratisClr);
                if (!hasVote) {
                    for (int pa = 0; pa < 3; ++pa) {
                        expire_t[pa].setText(lev_btn_tp_unsubscr);
                        expire_b[pa].setText(lev_btn_b_unsubscr);
                    }
                } else {
                    AppUtils.logError("currLevNr=" + currLevNr);

                    // Index i is level i + 1. codes.length must not exceed 3, the size of icons,
                    // expire_t and expire_b.
                    for (int i = 0; i < codes.length; ++i) {
                        if (currLevNr == i + 1 || hasSubscriptionForLevel(i + 1)) {
                            AppUtils.logError("level equal to current for i=" + i);
                            String expiry = BillingShop.getLevelExpiries(context, i + 1);

                            int days;
                            // A blank expiry gives days = 9999, which keeps the level out of the
                            // short-expiry colour below.
                            if (AppUtils.isBlank(expiry)) {
                                days = 9999;
                            } else {
                                days = DateTimeUtils.daysBetween(DateTimeUtils.getTodayKey(appContext), expiry);
                            }

                            if (!AppUtils.isBlank(expiry)) {
                                // Days 0 or 1 shows "expires", a negative value shows "expired",
                                // and 2 or more shows "subscribed". For example, 1 gives "expires"
                                // and -1 gives "expired".
                                expire_t[i].setText((days < 2 && days >= 0) ? lev_btn_tp_expires : ((days < 0) ? lev_btn_tp_expired : lev_btn_tp_subscribed));
                                expire_b[i].setText(DateTimeUtils.formatDateString(context, expiry));
                            } else if (boosted) {
                                // In the boosted case days comes from boostExpiry, so a boost
                                // ending within 2 days also gets the MIN colour.
                                days = DateTimeUtils.daysBetween(DateTimeUtils.getTodayKey(appContext), boostExpiry);
                                expire_t[i].setText(lev_btn_tp_boosted);
                                expire_b[i].setText(DateTimeUtils.formatDateString(context, boostExpiry));

                            } else {
                                expire_t[i].setText(lev_btn_tp_subscribed_no_ex);
                                expire_b[i].setVisibility(View.GONE);
                            }

                            int nextLevelColor = iconSet.getResId(IconSet.MODULE_BGD_ON);
                            // Any days below 2 uses the MIN colour, and that includes expired
                            // levels.
                            if (days < 2) {
                                nextLevelColor = iconSet.getResId(IconSet.MODULE_BGD_MIN);
                            }
                            levelColorLayouts[i + 1].setBackgroundResource(nextLevelColor);

                            icons[i].setImageResource(R.drawable.ic_module_unlocked);
                        } else if (i + 1 < currLevNr) {
                            AppUtils.logError("level smaller than current for i=" + i);
                            expire_t[i].setVisibility(View.GONE);
                            expire_b[i].setVisibility(View.GONE);
                        } else {
                            AppUtils.logError("level bigger than current for i=" + i);
                            expire_t[i].setText(lev_btn_tp_unsubscr);
                            expire_b[i].setText(lev_btn_b_unsubscr);
                        }
                    }
                }
            }
        }, true, true);


        footerView = bottomLayout.findViewById(R.id.upgrade);
        if (footerView != null) {
            footerView.setOnClickListener(this);
        }
        // The upgrade footer is shown only when cachedIndex is from 100 up to 299.
        if (Modules.cachedIndex >= 100 && cachedIndex < 300) {
            footerView.setVisibility(View.VISIBLE);
        }

        contentView = bottomLayout.findViewById(R.id.donate_1_time);
        if (contentView != null) {
            contentView.setOnClickListener(this);
        }

        final Button registerButton = (Button) bottomLayout.findViewById(R.id.btn_register);
        final TextView votingSysInfo = (TextView) bottomLayout.findViewById(R.id.voting_sys_info);

        final TextView thanksText = (TextView) bottomLayout.findViewById(R.id.text_thanks);
        final TextView thanksOrReceiving = (TextView) bottomLayout.findViewById(R.id.text_receiving_votes);
        final TextView remainingVotesText = (TextView) bottomLayout.findViewById(R.id.text_remaining_votes);


        final TextView votingPower = (TextView) bottomLayout.findViewById(R.id.voting_power);
        final LinearLayout votingPowerWrapper = (LinearLayout) bottomLayout.findViewById(R.id.wrapper_voting_power);

        final ProgressBar votingPowerProgress = (ProgressBar) bottomLayout.findViewById(R.id.voting_power_progress);
        final TextView progressUsed = (TextView) bottomLayout.findViewById(R.id.voting_power_used_progress);
        final TextView progressLeft = (TextView) bottomLayout.findViewById(R.id.voting_power_left_progress);

        // The value is truncated to an int. If percentFloat gives 33.3, the bar and the used label
        // show 33% and the left label shows 67%.
        final int percentUsed = (int) AppUtils.percentFloat(getUsedVotes(context), getTotalVotePower(context));

        AppUtils.postRunnable(context, mainHandler, new Runnable() {
            public void run() {
                if (hasVotePower(context)) {
                    View donationText = bottomLayout.findViewById(R.id.text_donation);
                    if (donationText != null) {
                        donationText.setVisibility(View.GONE);
                    }
                    LinearLayout cbWrap = (LinearLayout) bottomLayout.findViewById(R.id.cb_wrap);
                }

                if (hasVotePower(context) && hasVoterId(context)) {
                    if (registerButton != null) registerButton.setVisibility(View.GONE);
                    if (votingSysInfo != null) votingSysInfo.setVisibility(View.GONE);

                    votingPowerProgress.setProgress(percentUsed);
                    progressUsed.setText(percentUsed + "%");
                    progressLeft.setText((100 - percentUsed) + "%");

                    // The thanks text shows only while none of the vote power has been used.
                    if (percentUsed == 0) {
                        if (thanksText != null) thanksText.setVisibility(View.VISIBLE);
                    } else if (thanksText != null) thanksText.setVisibility(View.GONE);


                    if (thanksOrReceiving != null) {
                        thanksOrReceiving.setVisibility(View.VISIBLE);
                        thanksOrReceiving.setText(R.string.youll_get_more_votes);
                    }
                    if (getVotesRemaining(context) < 0) {
                        //less than 0 never should happen, so resolve glitch here:
                        saveVoterPowerLeft(context, 0);
                    }
                    if (votingPowerWrapper != null) votingPowerWrapper.setVisibility(View.VISIBLE);
                    if (votingPower != null)
                        votingPower.setText(AppUtils.toStringDefault(getTotalVotePower(context)));

                    if (remainingVotesText != null) {
                        if (getVotesRemaining(context) > 0) {
                            remainingVotesText.setText(String.format(getString(R.string.remaining_votes), 100 - percentUsed, getVotesRemaining(context)));
                        } else {
                            remainingVotesText.setText(R.string.all_votes_allocated);
                        }
                    }
                } else {
                    // Without vote power and a voter id: if a level is held, the register button
                    // and info are offered and the power wrapper is hidden; otherwise voteWrap is
                    // hidden.
                    LinearLayout hiddenLayout;
                    if (currLevNr > 0) {
                        if (registerButton != null) {
                            registerButton.setVisibility(View.VISIBLE);
                            registerButton.setOnClickListener(Modules.this);
                        }
                        if (votingSysInfo != null) {
                            votingSysInfo.setVisibility(View.VISIBLE);
                            votingSysInfo.setOnClickListener(Modules.this);
                        }
                        hiddenLayout = votingPowerWrapper;
                        // This returns only from the runnable, so nothing is hidden when the
                        // wrapper is missing.
                        if (hiddenLayout == null) return;
                    } else {
                        hiddenLayout = voteWrap;
                    }

                    hiddenLayout.setVisibility(View.GONE);
                }
            }
        }, true, true);
    }

    // Finds the entry whose first element is the given resource id
    private int[] findEntryByResId(int resId) {
        for (int[] entry : levelSupportIds) {
            if (entry[0] == resId) {
                return entry;
            }
        }
        return null;
    }

    // Finds the entry whose first resource resolves to the given module id
    private int[] findEntryByModuleId(int moduleId) {
        // Each entry[0] is read as an integer resource, and Resources.getInteger throws if it is
        // not one. Returns null when nothing matches.
        for (int[] entry : levelSupportIds) {
            if (getResources().getInteger(entry[0]) == moduleId) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns "ON" or "OFF" for a resolved module id. The listed modules are always ON, and they
     * are checked before the version check, so their version never matters. Persistent is always
     * OFF, and events is OFF unless debugDump is set. Any other module is OFF when
     * meetsModuleVersion fails.
     */
    public static String getModuleStatus(Context context, int itemID) {
        int backupId = context.getResources().getInteger(R.integer.mod_backup_id);
        String state = "ON";
        if (itemID == backupId) {
            return "ON";
        }
        if (itemID == context.getResources().getInteger(R.integer.mod_monitoring_id)) {
            return "ON";
        }
        if (itemID == context.getResources().getInteger(R.integer.mod_log_id)) {
            return "ON";
        }
        if (itemID == context.getResources().getInteger(R.integer.mod_ts_id)) {
            return "ON";
        }
        if (itemID == context.getResources().getInteger(R.integer.mod_stats_id)) {
            return "ON";
        }
        if (itemID == context.getResources().getInteger(R.integer.mod_mm_id)) {
            return "ON";
        }
        if (itemID == context.getResources().getInteger(R.integer.mod_aa_id)) {
            return "ON";
        }
        if (itemID == context.getResources().getInteger(R.integer.mod_tags_id)) {
            return "ON";
        }
        if (itemID == context.getResources().getInteger(R.integer.mod_persistent_id)) {
            return "OFF";
        }
        if (!Main.debugDump && itemID == context.getResources().getInteger(R.integer.mod_events_id)) {
            return "OFF";
        }
        return !meetsModuleVersion(context, itemID) ? "OFF" : state;
    }

    /**
     * moduleId is a resource id, resolved to the key that is looked up. Index 300 changes the flag
     * passed to getModuleState.
     */
    public static boolean isModuleAvailable(Context context, int moduleId, int index) {
        int key = context.getResources().getInteger(moduleId);
        String state = getModuleState(context, key, index != 300);

        // An unknown state, either null outside index 300 or "?", counts as available only for
        // index 100.
        if (state == null && index != 300) {
            return index == 100;
        }
        if (state.equals("?")) {
            return index == 100;
        }
        // For themes, prds and the log widget, an ON state below the required version falls back
        // to isLegacyModuleEnabled instead of false.
        if (moduleId == R.integer.mod_themes_id && state.equals("ON") && !meetsModuleVersion(context, R.integer.mod_themes_id)) {
            return isLegacyModuleEnabled(context, R.integer.mod_themes_id);
        } else if (moduleId == R.integer.mod_prds_id && state.equals("ON") && !meetsModuleVersion(context, R.integer.mod_prds_id)) {
            return isLegacyModuleEnabled(context, R.integer.mod_prds_id);
        } else if (moduleId == R.integer.mod_log_widget_id && state.equals("ON") && !meetsModuleVersion(context, R.integer.mod_log_widget_id)) {
            return isLegacyModuleEnabled(context, R.integer.mod_log_widget_id);
        } else if (!meetsModuleVersion(context, moduleId)) return false;
        else return state.equals("ON");
    }

    /**
     * Records the purchase, closes the dialog and then applies it.
     */
    private void onPurchaseSuccess(String sku, h purchase, boolean updateFlag) {
        AppUtils.sendAnalyticsEvent(context, "In-App Billing", "Purchase successful", String.format("%s BOUGHT by user %s", sku, AppUtils.getOpsValue(context)));

        // BUY_HISTORY holds entries of the form day|sku|price, joined by "||". For example,
        // "<day>|support_1_001|<price>" followed by a second entry becomes
        // "<day>|support_1_001|<price>||<day>|support_2_001|<price>".
        String history = AppUtils.getStringPref(context, PrefKey.BUY_HISTORY.name());
        if (history == null) {
            history = "";
        }
        if (!AppUtils.isBlank(history)) {
            history += "||";
        }
        String dateSpace = DateTimeUtils.getTodayKey(appContext);
        // A sku missing from skuPrices puts the text "null" in the price field.
        history += dateSpace + "|" + sku + "|" + skuPrices.get(sku);
        AppUtils.savePrefString(context, PrefKey.BUY_HISTORY.name(), history, true);

        FlexibleDialog.hideDialogWhenReady(dialog);
        applyPurchase(purchase, true, updateFlag);
    }

    /**
     * Branches on the purchased string. The test item is only consumed. Support, half-year and
     * yearly items activate pendingModuleId for their matching number of days. Donations activate
     * with the default days and are then consumed.
     */
    private void applyPurchase(h purchase, final boolean success, final boolean updateFlag) {
        String sku = purchase.c();
        if (sku.equals("test_consumible")) {
            billingHelper.consume(purchase, consumeFinishedListener);
        } else if (sku.equals("support_1_001") || sku.equals("support_2_001") || sku.equals("support_3_001")) {
            BillingShop.activateLevel(context, pendingModuleId, true, BillingShop.defaultExpiryDays, 3733, true);
        } else if (AppUtils.containsString(BillingShop.getHalfYearSkus(), sku)) {
            BillingShop.activateLevel(context, pendingModuleId, true, BillingShop.halfYearDays, 3733, true);
        } else if (AppUtils.containsString(BillingShop.getYearlySkus(), sku)) {
            BillingShop.activateLevel(context, pendingModuleId, true, BillingShop.yearDays, 3733, true);
        } else if (AppUtils.containsString(BillingShop.getDonationSkus(), sku)) {
            BillingShop.activateLevel(context, pendingModuleId, true, BillingShop.defaultExpiryDays, 2020, true);
            billingHelper.consume(purchase, consumeFinishedListener);
        } else {
            // An unmatched string is logged and returns before any view refresh.
            AppUtils.logMessage(context, "e", "Purchase successful but wrong sku?!: " + sku, null);
            return;
        }

        // The donation views are refreshed only when the caller asks for it.
        if (updateFlag) {
            refreshDonationViews(sku);
        }
    }

}
