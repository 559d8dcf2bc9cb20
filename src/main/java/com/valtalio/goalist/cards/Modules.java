package com.valtalio.goalist.cards;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import billing.inapp.helper.util.BillingHelper;
import billing.inapp.helper.util.BillingResult;
import billing.inapp.helper.util.Inventory;
import billing.inapp.helper.util.Purchase;
import billing.inapp.helper.util.SkuDetails;
import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.Main;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;
import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.BillingShop;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.widgets.WidgetUpdater;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import vendor.text.codec.ColorPalette;

/**
 * Activity that drives the support-level shop; the billing listeners below share the connecting
 * dialog in dialog and the static purchase state, so they expect to run on one instance at a time.
 * Screen listing the app's modules. It also holds the static helpers for module on/off state,
 * purchase-based level activation and module voting.
 * Screen for the support levels and their modules. It handles view clicks, dialog callbacks and
 * shared preference changes.
 */
public class Modules extends AppCompatActivity implements View.OnClickListener, FlexibleDialog.Callback, SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Resource id of the module the screen was opened for, read from the restored bundle under
	 * FOCUS_MOD_ID_RES_ID and 0 when absent. A value above zero makes setupExpanders show that
	 * module's row at the top, and the free and supported expanders then leave it out of their
	 * lists.
	 */
	protected int focusModuleId;
	/**
	 * Name of the screen or action that opened this one; onCreate opens the donation options when
	 * it starts with CALLER_DONATE, and canShowPromotion compares it with PROMOTION.
	 */
	protected String caller;
	/**
	 * onStart rebuilds the module lists only when caller or focusModuleId differ from these two
	 * values, and records the new pair after each rebuild; lastCallerName starts null, so the
	 * first start always rebuilds.
	 */
	protected String lastCallerName;
	protected int lastSelectedSection = 0;
	/**
	 * Created in onCreate on the main thread; worker threads post every view change through it.
	 */
	protected Handler mainHandler;
	/**
	 * Assigned from the worker thread that onCreate starts, once that thread has prepared its
	 * looper; onDestroy stops the looper behind it.
	 */
	protected Handler backgroundHandler;
    /**
     * Action of the last handled intent; handleIntent acts only on "register".
     */
    private String action;
    /**
     * Both set in onCreate: context is this activity and is used for dialogs, views and
     * preferences, while appContext is the application context, used for the database and for
     * today's date key.
     */
    public Context context;
    public Context appContext;
	/**
	 * The activity handed to launchPurchase so the purchase flow opens from this screen.
	 */
	protected Activity activity;
	/**
	 * Database handle that onCreate, onStart and handleIntent reopen whenever it is null or
	 * closed; handleModuleClick passes it to the task widget refresh.
	 */
	public GoalistDatabase appState;
	public LinearLayout buttonContainer;
	/**
	 * Dialog of level cards built by showSupportLevelDialog; every level button in onClick
	 * dismisses it before starting its purchase.
	 */
	public FlexibleDialog supportDialog;
	/**
	 * Wait dialog created in onCreate; the registration, voting and voting-table jobs show it
	 * under the SRV_WAIT key while they talk to the server and hide or dismiss it when they end.
	 */
	public FlexibleDialog donateDialog;
    /**
     * Shown when registration replies with error 10008; its button dismisses it and opens a
     * feedback mail.
     */
    public FlexibleDialog contactDialog;
    /**
     * Registration form; onResult reads its name and email fields under the gvsRegister tag and
     * may replace it with a new form that shows an error.
     */
    public FlexibleDialog registerDialog;
    /**
     * One-field dialog read under the setVoterId tag in onResult.
     */
    private FlexibleDialog voterIdDialog;
	/**
	 * Connecting dialog shared by all billing flows: click handlers create or reuse it through
	 * BillingShop.showConnectingDialog, the inventory and purchase listeners hide it once their
	 * result is in, and onActivityResult drops it for the billing request code.
	 */
	public FlexibleDialog dialog;
    /**
     * Vote entry dialog from showVoteDialog; it carries the module's numeric id under modId so
     * onResult knows which module the number belongs to.
     */
    private FlexibleDialog resultDialog;
	/**
	 * Intent the activity was created with; onNewIntent reads its extras into savedState.
	 */
	public Intent launchIntent;
    // full intent, used when an action for the activity was defined
    public Intent currentIntent;
	/**
	 * Localized price per SKU, written by the inventory listeners from SkuDetails.
	 * showSupportLevelDialog reads the support prices from it and onPurchaseSuccess writes the
	 * bought SKU's price into the purchase history, where a SKU that was never queried appears as
	 * null.
	 */
	protected Map<String, String> skuPrices = new HashMap<String, String>();
	/**
	 * At 10 or more, setModuleOnOff uses the small enabled and disabled icons and addLevelRow
	 * takes the bug icon from the theme attribute.
	 */
	public int currentLevel;
	/**
	 * Theme-dependent icon and color set created in onCreate from themeId; refreshSupportInfo
	 * takes the level colors from it.
	 */
	public com.valtalio.goalist.IconSet iconSet;
	/**
	 * Navigation target passed to the goal menu and the themes card; restoreState reads it with
	 * defaults -1 and 100, and onNewIntent copies both values into an intent that lacks
	 * destinationId.
	 */
	public int destinationId = -1;
	public byte destination = 100;
	/**
	 * Set by showSupportInfo after it has started an inventory query; expiryQueryListener opens
	 * the level dialog only while it is false.
	 */
	public boolean expanded;
	/**
	 * Open state of the supported modules expander in setupExpanders, flipped by its header; it
	 * starts true, so that list is built on the first start.
	 */
	public boolean dialogsEnabled = true;
	public boolean firstLoad = true;
    /**
     * Set once loadVotingData has filled the voting table; from then on voteForModule reloads the
     * table after each vote instead of only dismissing the wait dialog.
     */
    public boolean isPaused = false;
	/**
	 * Bundle the state was last restored from: the launching intent's extras in onCreate, the
	 * original launch intent's extras in onNewIntent.
	 */
	private Bundle savedState;
    /**
     * Module rows keyed by numeric module id, written and read only through cacheView so
     * setModuleOnOff and setVoteCount can update a row after it was built. Being static it
     * outlives the activity, and a row built later for the same id replaces the earlier one.
     */
    public static SparseArray<View> sLevelViews = new SparseArray<View>();
    /**
     * Holder of the voting results table, which loadVotingData inserts at index 0.
     */
    private LinearLayout levelRowA;
    /**
     * Main container of the screen; setupExpanders keeps its first child and rebuilds everything
     * after it.
     */
    private LinearLayout levelRowB;
    /**
     * Inner container of the free modules expander, filled by showLevelsInBackground; it is also
     * the parent used to inflate the level cards and the unsubscribe text.
     */
    private LinearLayout headerLayout;
    /**
     * Inner container of the supported modules expander, filled by refreshVotingResultsAsync.
     */
    private LinearLayout contentLayout;
    /**
     * Support panel, inflated only while this is null; onStart clears it before a rebuild so
     * refreshSupportInfo inflates a fresh one, and setupExpanders or addModuleViews insert it into
     * a list.
     */
    private LinearLayout bottomLayout;
    /**
     * Voting results table, inflated by the first loadVotingData that gets a reply and reused by
     * later loads.
     */
    private TableLayout levelTable;
    /**
     * The load_voting_results button; its click reaches onClick, which loads the voting table and
     * scrolls to it.
     */
    public Button donateButton;
    public ScrollView scrollView;
    /**
     * One-time donation view of the support panel, wired to onClick by refreshSupportInfo.
     */
    public View contentView;
    /**
     * Upgrade view of the support panel, wired to onClick and made visible only while the support
     * value is from 100 to 299.
     */
    public View footerView;
    /**
     * One row per module, read by column through getAttribute: [0] module id resource, [1] name,
     * [2] description, [3] info link, [4] bug link, [5] improvement link, [6] enabled flag, where
     * 1 gives the row an on/off switch and anything else the vote button and a development status
     * line. Every row has seven entries, so column 7 read by getScreenshotResId yields 0.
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
    /**
     * Modules that need no support level: getModuleTier gives them 0, they fill the free expander,
     * and getModuleStatus reports them ON.
     */
    public static final int[] availableLevelIds = {R.integer.mod_stats_id, R.integer.mod_ts_id, R.integer.mod_monitoring_id,
            R.integer.mod_backup_id, R.integer.mod_mm_id, R.integer.mod_aa_id, R.integer.mod_log_id, R.integer.mod_tags_id,};
	/**
	 * Set by checkSupportLevels whenever any boost entry is stored as purchased and has not
	 * expired; refreshSupportInfo then shows the boost expiry for levels without their own.
	 */
	protected static boolean boosted;
    /**
     * Tier 100 modules, the first group that needs support.
     */
    public static final int[] allModuleIds = {R.integer.mod_cat_id, R.integer.mod_checklist_id, R.integer.mod_sn_id,
            R.integer.mod_reminders_id, R.integer.mod_task_widget_id, R.integer.mod_target_goals_id, R.integer.mod_search_id,
            R.integer.mod_persistent_id,};
	/**
	 * Latest expiry among active boosts; checkSupportLevels replaces it only with a later date, so
	 * across calls it keeps the latest one it has seen.
	 */
	protected static String boostExpiry;
    /**
     * Tier 200 modules.
     */
    public static final int[] level2ModuleIds = {R.integer.mod_prds_id, R.integer.mod_log_widget_id,
            R.integer.mod_notif_sounds_id, R.integer.mod_themes_id, R.integer.mod_log_stats_id,
            R.integer.mod_multimedia_notes_id, R.integer.mod_gestures_id, R.integer.mod_privp_id};
    /**
     * Tier 300 modules; getModuleTier checks this list last, so membership here decides the tier.
     */
    public static final int[] extraModuleIds = {R.integer.mod_pt_id,
            R.integer.mod_progress_bar_widget_id, R.integer.mod_auto_backup_id, R.integer.mod_day_themes_id,
            R.integer.mod_tts_id,
            R.integer.mod_tasker_id, R.integer.mod_toodledo_id, R.integer.mod_metric_math_id, R.integer.mod_multi_graphs_id,
            R.integer.mod_stats_widget_id, R.integer.mod_export_id, R.integer.mod_sync_id, R.integer.mod_diary_id,
            R.integer.mod_events_id,
    };
    /**
     * Every module that needs support, ordered tier 100, then 200, then 300; addModuleViews walks
     * this order, which is what lets it print each tier header once.
     */
    public static int[] allModuleIds2 = AppUtils.concatIntArrays(allModuleIds, level2ModuleIds, extraModuleIds);
    /**
     * Cumulative lists per level: level 1 holds the free and tier 100 modules, level 2 adds tier
     * 200 and level 3 adds tier 300; their lengths are the module counts on the level buttons and
     * their contents the lists on the level cards.
     */
    public static int[] level1ModuleIds = AppUtils.concatIntArrays(availableLevelIds, allModuleIds);
    public static int[] level2ModuleIds2 = AppUtils.concatIntArrays(availableLevelIds, allModuleIds, level2ModuleIds);
    public static int[] level3ModuleIds = AppUtils.concatIntArrays(availableLevelIds, allModuleIds, level2ModuleIds, extraModuleIds);
	/**
	 * Levels requested through showSupportInfo, later handed by expiryQueryListener to
	 * showSupportLevelDialog.
	 */
	protected int[] levelOrder;
    /**
     * Shop instance refetched by every flow through BillingShop.getInstance; the listeners,
     * onActivityResult and onDestroy work with the last one stored here.
     */
    private com.valtalio.goalist.auxiliary.BillingShop billingHelper;
    /**
     * Static cache of module on/off strings keyed by numeric module id, filled by getModuleState
     * and saveModuleOption.
     */
    private static SparseArray<String> configCache = new SparseArray<>();

    /**
     * Candidate activation gathered by createPurchaseListener: first is the level code, second the
     * days left and third the purchase type handed to activateLevel.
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
     * Level code of the purchase in progress, set by loadModule; payQueryListener turns it into a
     * SKU, the retry path reuses it and applyPurchase activates it. Being static, only one
     * purchase can be in flight.
     */
    private static int pendingModuleId = -1;
    /**
     * Retry counter for purchase requests: every buy click resets it to 0 and
     * purchaseFinishedListener retries only while it is 0 and then raises it, so a failed request
     * is repeated at most once.
     */
    private static int lastShownId = 0;
    /**
     * Memo of isLegacyModuleEnabled for the log widget module.
     */
    public static int cachedUserLevel = -10;
	public static int savedLevel;
	public static int savedIndex;
    /**
     * Support value returned by getVotingPower: -1 means not computed; otherwise it is the sum of
     * the unexpired stored level codes plus 100 per unit of each active boost. For example a
     * stored code 100 with one boost code whose levelOfCode is 2 gives 100 + 200 = 300.
     */
    private static int cachedIndex = -1;
    /**
     * Indexed by level number 1 to 3; entry 0 is a placeholder so refreshSupportInfo can loop from
     * 1.
     */
    public int[] levelClickIds = {0, R.id.level_1_click, R.id.level_2_click, R.id.level_3_click};
    public int[] levelColorIds = {0,R.id.level_1_color, R.id.level_2_color, R.id.level_3_color};
    /**
     * Per level or boost code, the purchase flag read at the last checkSupportLevels run, taken
     * before the expiry check. It feeds hasSubscriptionForLevel, the purchase history, the
     * fallback voting power in registerVoter and the subscribe or unsubscribe choice in onClick;
     * get returns false for codes never seen.
     */
    private static SparseBooleanArray mapLevelIdsSubscribed = new SparseBooleanArray();
	// Looks up the requested level's SKU and starts the purchase flow unless it is already owned
	BillingHelper.QueryInventoryFinishedListener payQueryListener = new BillingHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
			// Both the shop and the query result must be fine; on any failure the listener drops
			// to the end and hides the connecting dialog.
			if (BillingShop.isShopReady(context, billingHelper, dialog) && BillingShop.isResultOk(context, result)) {
				// pendingModuleId was stored by loadModule just before this query; an unknown code
				// gives no SKU and the request ends with a log entry.
				String sku = BillingShop.skuForLevel(pendingModuleId);
				if (sku == null) {
					AppUtils.logMessage(context, "e", "wrong mLevelRequested: " + pendingModuleId, null);
					return;
				}
				// Only a SKU that has details in the inventory can be bought; otherwise an error
				// is logged.
				if (inventory.getSkuDetails(sku) != null) {
					// An already owned SKU goes straight to onPurchaseSuccess with updateFlag
					// false, so it is recorded and its level activated again without refreshing
					// the panel views.
					if (billingHelper.hasPurchase(inventory, sku)) {
						AppUtils.logMessage(context, "e", "mPayQueryDone already bought: " + sku, null);
						onPurchaseSuccess(sku, inventory.getPurchase(sku), false);
					} else {
						// The analytics label carries the requested level code, the user value
						// from getOpsValue and the current level number.
						AppUtils.sendAnalyticsEvent(context, "In-App Billing", "Buy button clicked",
								String.format("Buy Support Level %s clicked by user %s level %s",
										Integer.valueOf(pendingModuleId), AppUtils.getOpsValue(context),
										Integer.valueOf(BillingShop.levelOfCode(getVotingPower(context)))));
						// purchaseFinishedListener receives the outcome; onActivityResult passes
						// the returned activity result to billingHelper.handleActivityResult.
						billingHelper.launchPurchase(activity, sku, billingHelper.getRequestCode(),
								purchaseFinishedListener, billingHelper.getPayload());
					}
				} else {
					AppUtils.logMessage(context, "e", sku + " SKU not in inventory?!", null);
				}
				return;
			}
			FlexibleDialog.hideDialogWhenReady(dialog);
		}
	};
	/**
	 * Refreshes prices and activations for every SKU, recomputes the support value and then opens
	 * the level dialog for the levels in levelOrder.
	 */
	BillingHelper.QueryInventoryFinishedListener expiryQueryListener = new BillingHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
			// On a shop or query failure the stored levels are still re-read, but no dialog opens.
			if (!BillingShop.isShopReady(context, billingHelper, dialog)) {
				checkSupportLevels(context);
				return;
			}
			if (!BillingShop.isResultOk(context, result)) {
				checkSupportLevels(context);
				return;
			}

			String[] allSkus = BillingShop.getAllSkus();

			// Every SKU with details gets its price cached; owned ones are activated for the days
			// they have left.
			for (int i = 0; i < allSkus.length; i ++) {
				String sku = allSkus[i];
				SkuDetails details = inventory.getSkuDetails(sku);
				if (details != null) {
					String price = details.getPrice();
					skuPrices.put(sku, price);

					if (billingHelper.hasPurchase(inventory, sku)) {
						// Untimed SKUs keep the default day count and type 3733.
						int daysLeft = BillingShop.defaultExpiryDays;
						int level = 3733;

						// Half-year SKU: days left are halfYearDays minus the days since purchase;
						// if halfYearDays is 180 and the purchase was 50 days ago, 130 days remain
						// and type 4949 is used.
						if (AppUtils.containsString(BillingShop.getHalfYearSkus(), sku)) {
							Purchase oldPurchase = inventory.getPurchase(sku);
							if (oldPurchase != null) {
								daysLeft = BillingShop.halfYearDays - DateTimeUtils.daysBetween(DateTimeUtils.formatDateTimeShort(context, oldPurchase.getPurchaseTime()), DateTimeUtils.getTodayKey(appContext));
								if (daysLeft > 0 && daysLeft <= BillingShop.halfYearDays) {
									level = 4949;
								} else {
									// A timed purchase outside 1 to its period is consumed, so it
									// no longer counts as owned, and the loop moves on without
									// activating it.
									AppUtils.logMessage(context, "e", "Consuming expired sku: " + sku, null);																
									billingHelper.consume(inventory.getPurchase(sku), null);
									continue;
								}
							}
						}
						// Yearly SKU: same rule with yearDays and type 5218; a SKU in both lists
						// ends with the yearly result.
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
						// activateLevel receives the SKU's level code, the days left and the type
						// chosen above.
						BillingShop.activateLevel(context, BillingShop.codeForSku(sku), true, daysLeft, level, false);
					} 
				}
			}

			// Re-reads the flags activateLevel just stored so the dialog shows the new state.
			checkSupportLevels(context);
			if (!expanded) {
				showSupportLevelDialog(levelOrder);
			}
		}
	};
	/**
	 * Builds the donation popup with one button per donation SKU; the button and text arrays hold
	 * three entries, so getDonationSkus must not return more.
	 */
	BillingHelper.QueryInventoryFinishedListener donateQueryListener = new BillingHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
			if (!BillingShop.isShopReady(context, billingHelper, dialog)) return;
			if (!BillingShop.isResultOk(context, result)) return;

			final String[] skus = BillingShop.getDonationSkus();

			// Inflated without a parent because it becomes the popup's whole content.
			final View contentView = AppUtils.inflateLayout(context, null, R.layout.popup_modules_donate);
			final ImageView coffeeImage = (ImageView) contentView.findViewById(R.id.img);

			final PopupWindow popup = AppUtils.wrapInPopupWindow(contentView);
			
			final Button buttons[] = new Button[] { (Button) contentView.findViewById(R.id.button1), (Button) contentView.findViewById(R.id.button2), (Button) contentView.findViewById(R.id.button3) };
			final String[] texts = new String[] { getString(R.string.donate_coffee_option_1), getString(R.string.donate_coffee_option_2), getString(R.string.donate_coffee_option_3) };

			for (int i = 0; i < skus.length; i ++) {
				final String sku = skus[i];
				SkuDetails details = inventory.getSkuDetails(sku);
				if (details != null) {
					// Donations are consumables: an owned one is consumed at once so the same SKU
					// can be bought again.
					if (billingHelper.hasPurchase(inventory, sku)) { 
						AppUtils.logMessage(context, "e", "m1TimeOptsQueryDone: bought, consuming: " + sku, null);																
						billingHelper.consume(inventory.getPurchase(sku), null); 
					}

					String price = details.getPrice();
					skuPrices.put(sku, price);
					String text = texts[i] + " " + price;

					buttons[i].setText(text);
					// A click closes the popup, resets the retry counter and starts the purchase
					// for the donation's level code.
					buttons[i].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							popup.dismiss();
							lastShownId = 0;
							loadModule(BillingShop.codeForSku(sku));
						}
					});
				} else {
					AppUtils.logMessage(context, "e", sku + " SKU not in inventory?!", null);																
				}
			}
			
			// The connecting dialog is hidden after the popup is shown, or after showing it fails.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (popup != null) {
						try {
							popup.showAtLocation(contentView, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
							FlexibleDialog.hideDialogWhenReady(dialog);
						} catch (Exception e) {
							AppUtils.logMessage(context, "e", "Error", e);
							FlexibleDialog.hideDialogWhenReady(dialog);
						}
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

			// Boost SKUs map by position onto the four upgrade texts, so getBoostSkus must list at
			// most four, in that order.
			final String[] skus = BillingShop.getBoostSkus();
			String[] texts = new String[] { getString(R.string.upgrade_1_6m), getString(R.string.upgrade_1_12m), getString(R.string.upgrade_2_6m), getString(R.string.upgrade_2_12m) };

			// A new dialog per query; its negative button only hides it.
			final FlexibleDialog upgradeDialog = new FlexibleDialog(context);
			upgradeDialog.putArgument("__FD_wider_landscape", "__FD_true");
			upgradeDialog.putArgument("title", getString(R.string.upgrade));
			
			upgradeDialog.setNegativeListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					FlexibleDialog.hideDialogWhenReady(upgradeDialog);
				}
			});
			
			// View ids start at 1000 and rise only for options actually added, so they stay
			// consecutive.
			int id = 1000;
			for (int i = 0; i < skus.length; i++) {
				final String sku = skus[i];
				SkuDetails details = inventory.getSkuDetails(sku);
				if (details != null) {
					String price = details.getPrice();
					skuPrices.put(sku, price);
					String text = texts[i] + " " + price;
					upgradeDialog.addElement("button", text);
					upgradeDialog.setViewId(id);
					upgradeDialog.setElementText(text);
					// Choosing an option brings back the connecting dialog, hides this one, resets
					// the retry counter and starts the purchase of that boost's level code.
					upgradeDialog.setItemClickListener(new View.OnClickListener() {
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
			
			// After the price buttons come the how-it-works header and the description text.
			upgradeDialog.addElement("view", "header");
			upgradeDialog.setCustomView(upgradeDialog.createPathView(getString(R.string.how_it_works), null, null, null, null, AppUtils.getThemeId(context) < 10));
			
			upgradeDialog.addElement("text", "desc");
			upgradeDialog.setElementText(getString(R.string.upgrade_desc));
			
			upgradeDialog.show(getSupportFragmentManager(), "upgrade");

			// The runnable hides the connecting dialog once the upgrade dialog starts.
			upgradeDialog.setOnStartRunnable(new Runnable() {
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
			// Success needs an OK result, a ready shop and a purchase object; anything else drops
			// to the retry check.
			if (BillingShop.isResultOk(context, result)) {
				if (BillingShop.isShopReady(context, billingHelper, dialog) && purchase != null) {
					String sku = purchase.getSku();
					onPurchaseSuccess(sku, purchase, true);
					return;
				}
			}
			// retry the purchase request once unless the user canceled it
			if (lastShownId == 0 && !result.getMessage().startsWith("User canceled")) {
				// Runs the query and purchase again for the same pendingModuleId; lastShownId
				// becomes 1, so a second failure is only logged.
				loadModule(pendingModuleId);
				lastShownId ++;
			} else {
				AppUtils.logError("e", "Not re-running payRequest, msg=" + result.getMessage() + ", mPayRequestReruns=" + lastShownId, null);
			}
		}

	};
	/**
	 * Reports the outcome of consuming a test or donation purchase to analytics, logging the
	 * result details on failure.
	 */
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
			AppUtils.sendAnalyticsEvent(context, "In-App Billing", "Consume finished", String.format("Consume %s of %s by user %s level %s", outcome, purchase.getSku(), AppUtils.getOpsValue(context), Integer.valueOf(BillingShop.levelOfCode(getVotingPower(context)))));
		}
	};
    /**
     * Memo of isLegacyModuleEnabled for the themes module, -10 until computed.
     */
    public static int defaultDestinationId = -10;
    /**
     * Memo of isLegacyModuleEnabled for the every-n-day module, -10 until computed.
     */
    public static int launchFlags = -10;

    /**
     * Called after an applied purchase with updateFlag set: hides the connecting dialog and, when
     * the support panel and its thanks view exist, posts the thanks view and hides the donation
     * text, upgrade and one-time donation views.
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
        // The thanks view and the three hidden views all go through the same main and background
        // handler pair.
        AppUtils.postViewToHandlers(context, mainHandler, backgroundHandler, thanksView);
        View textDonationView = bottomLayout.findViewById(R.id.text_donation);
        AppUtils.hideViewAsync(context, mainHandler, backgroundHandler, textDonationView);
        View upgradeView = bottomLayout.findViewById(R.id.upgrade);
        AppUtils.hideViewAsync(context, mainHandler, backgroundHandler, upgradeView);
        View donateOneTimeView = bottomLayout.findViewById(R.id.donate_1_time);
        AppUtils.hideViewAsync(context, mainHandler, backgroundHandler, donateOneTimeView);
    }

    /**
     * Recomputes the support value from preferences in three passes: stored level codes, boost
     * tiers and boost codes. Each purchased entry that resetIfExpired does not report as expired
     * adds to cachedIndex, which is stored and returned; boost entries also keep the latest expiry
     * and set boosted.
     */
    public static int checkSupportLevels(Context context) {
        int previousCachedIndex = cachedIndex;
        // Starts at 0, so with nothing purchased the result is 0, not the -1 that means not
        // computed.
        cachedIndex = 0;
        int[] levelCodes= BillingShop.getAllLevelCodes();


        for (int levelCode : levelCodes) {
            // The raw flag is recorded in mapLevelIdsSubscribed before the expiry check, so an
            // expired level still shows as subscribed there.
            String levelKey = BillingShop.levelKey(levelCode);
            boolean isPurchased = AppUtils.getBooleanPref(context, levelKey);
            mapLevelIdsSubscribed.put(levelCode, isPurchased);
            if (isPurchased) {
                // Only unexpired codes add their value; for example codes 100 and 200 both valid
                // give 300.
                if (!BillingShop.resetIfExpired(context, levelKey)) {
                    if (cachedIndex < 0) {
                        cachedIndex = levelCode;
                    } else  {
                        cachedIndex += levelCode;
                    }
                }

            }

            // Checked after each level code, so any change so far marks the settings for a check.
            if (previousCachedIndex != cachedIndex) {
                Ops.markSettingsCheck("Main / checkSupportLevels");
            }

        }
        // Boost tiers add 100 per tier number, for example tier 2 adds 200.
        boolean boostActive = false;
        int[] supportLevels = BillingShop.getSupportLevels();
        for (int supportTier : supportLevels) {
            String boostKey = BillingShop.boostKey(supportTier);
            boolean isPurchased = AppUtils.getBooleanPref(context, boostKey);
            if (isPurchased) {
                if (!BillingShop.resetIfExpired(context, boostKey)) {
                    String expiryDate = BillingShop.loadExpiry(context, boostKey);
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

        // Boost codes are stored like level codes and go into mapLevelIdsSubscribed, but add
        // levelOfCode(code) * 100 and count as boosts.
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
        // Rewritten on every run, so it clears as soon as no boost is active.
        if (boostActive) {
            Modules.boosted = true;
        } else {
            Modules.boosted = false;
        }
        return cachedIndex;
    }

    /**
     * URL-encodes the value as UTF-8 and passes the result through ColorPalette.transform and
     * toText; when encoding throws, for example on a null value, it logs and returns null.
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
     * True when the support value reaches the module's tier from getModuleTier, so tier 0 modules
     * always pass; a value of 200 meets tiers 100 and 200 but not 300.
     */
    public static boolean meetsModuleVersion(Context context, int moduleId) {

            int userTier = getVotingPower(context);
            return userTier >= getModuleTier(moduleId);
    }

    /**
     * Posts a job that downloads module statuses and stores each under ModStatus_<id>; nothing
     * happens when the network check fails or the reply is blank.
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

                // Records are split on "||" and fields on "|"; a record needs three fields and a
                // numeric first one, so "12|34|60||x|1|2" stores "60" for module 12 and skips the
                // second record.
                String[] blocks = response.split("\\|\\|");
                if (blocks.length > 0) {
                    for (int i = 0; i < blocks.length; i++) {
                        String[] parts = blocks[i].split("\\|");
                        if (parts.length < 3) {
                            continue;
                        }
                        int moduleId;
                        String status;
                        try {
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
     * For the themes, every-n-day and log widget modules, grants access when the day-end time from
     * Ops lies before a fixed cutoff parsed by DateTimeUtils, memoized in one static field per
     * module; every other module returns false.
     */
    public static boolean isLegacyModuleEnabled(Context context, int moduleId) {
        // Result is cached per module: -10 = not computed yet, 10 = enabled, 20 = disabled.

        if (moduleId == R.integer.mod_themes_id) {

            if (defaultDestinationId!=-10) {
                return defaultDestinationId == 10;
            }
            // Computed once per process; later calls return the memo even when the day-end time
            // moves past the cutoff.
            long dayEndEpoch = Ops.getDayEndMillis(context);
            long unlockLimit = DateTimeUtils.parseDateMillis("2016-07-01");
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

    /**
     * Runs refreshSupportInfo and logs any exception instead of passing it on, so worker threads
     * calling it keep running when a view is missing.
     */
    private void refreshQuietly() {
        try {
			refreshSupportInfo();
		} catch (Exception e) {
			AppUtils.logMessage(context, "e", "Error", e);
		}
    }

    public boolean lowResDevice;
    private BillingShop iabHelper;

    /**
     * Builds the listener that checkSupportLevels(Context, Handler) passes to the inventory query.
     * It gathers candidate activations per level from owned SKUs, the welcome and PROMO_201512
     * offers and promo codes checked on the server, activates the candidate with the most days for
     * each of levels 1 to 3, then recomputes the support value.
     */
    private static BillingHelper.QueryInventoryFinishedListener createPurchaseListener(final Context context, final BillingShop mHelper) {
        return new BillingHelper.QueryInventoryFinishedListener() {

            @Override
			public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {

                // Without a ready shop or an OK result nothing is touched, so stored levels stay
                // as they were.
                if (!BillingShop.isShopReady(context, mHelper, null) || !BillingShop.isResultOk(context,result)) {
                    return;
                }

                String[] skus = BillingShop.getAllSkus();

                // candidate entries per level (index = level)
                List<List<IntTriple>> activableModules = new ArrayList<>();

                // Slot 0 is null because levels count from 1; the activation loop starts at 1.
                activableModules.add(0, null);
                activableModules.add(1, new ArrayList<IntTriple>());
                activableModules.add(2, new ArrayList<IntTriple>());
                activableModules.add(3, new ArrayList<IntTriple>());
                
                for (int i = 0; i < skus.length; ++i) {

                    String sku = skus[i];

                    if (inventory.getSkuDetails(sku) == null) {
                        continue;
                    }

                    // plan is the preference key of the SKU's level; opened tells whether that
                    // level is stored as purchased.
                    String plan = BillingShop.levelKey(BillingShop.codeForSku(sku));
                    
                    boolean opened = AppUtils.getBooleanPref(context,plan);

                    // Holds the purchase type stored for the SKU's level, compared with 3733
                    // below.
                    int moduleId = BillingShop.getLevelType(context, BillingShop.codeForSku(sku));
                    boolean isPurchased = mHelper.hasPurchase(inventory, sku);
                    int paymentType = 3733;
                    if (isPurchased) {

                        int days = BillingShop.defaultExpiryDays;

                        if (AppUtils.containsString(BillingShop.getHalfYearSkus(), sku)) {

                            Purchase pinfo = inventory.getPurchase(sku);

                            if (pinfo != null) {

                                // Half-year purchase outside 1 to halfYearDays is skipped
                                // entirely; unlike expiryQueryListener nothing is consumed here.
                                days = BillingShop.halfYearDays - DateTimeUtils.daysBetween(DateTimeUtils.formatDateTimeShort(context, pinfo.getPurchaseTime()), DateTimeUtils.getTodayKey(context));

                                if (days <= 0 || days > BillingShop.halfYearDays) {
                                    continue;
                                }

                                paymentType = 4949;
                            }
                        }

                        if (AppUtils.containsString(BillingShop.getYearlySkus(), sku)) {

                            Purchase pinfo = inventory.getPurchase(sku);

                            if (pinfo != null) {

                                // Yearly purchase: same check against yearDays, with type 5218.
                                days = BillingShop.yearDays - DateTimeUtils.daysBetween(DateTimeUtils.formatDateTimeShort(context, pinfo.getPurchaseTime()), DateTimeUtils.getTodayKey(context));

                                if (days <= 0 || days > BillingShop.yearDays) {
                                    continue;
                                }

                                paymentType = 5218;
                            }
                        }

                        // Boost SKUs are not level candidates; every other owned SKU joins the
                        // list of its level with code, days and type.
                        if (!AppUtils.containsString(sku, BillingShop.getBoostSkus())) {
                            activableModules.get(BillingShop.levelOfSku(sku)).add(
                                    new IntTriple(BillingShop.codeForSku(sku), days, paymentType));
                        }
                    }
                    else {
                        // An unowned SKU whose level is stored with type 3733 has its stored
                        // support cleared.
                        if (opened && moduleId == 3733) {
                            AppUtils.logWithTag("e","Subs not purchased, reset");
                            BillingShop.clearSupport(context,plan);
                        }
                    }
                }

                // check welcome offer
                String welcomeValue = Conf.getString2(context,PrefKey.WELCOME_SHOWN_ON.name());
                // The offer counts while its stored time passes the 14-day check; days left are 14
                // minus days since it was shown, so shown 3 days ago gives 11, added as a level
                // 300 candidate with type 5023.
                if (BillingShop.isTimestampValid(context, welcomeValue, 14, false)) {
                    int days = 14
                            - DateTimeUtils.daysBetween(
                            DateTimeUtils.formatDateTimeShort(context, Long.valueOf(welcomeValue)),
                            DateTimeUtils.getTodayKey(context));
                    if (days > 0 && days <= 14) {
                        activableModules.get(3).add(
                                new IntTriple(300, days, 5023));
                    }
                }

                // check 2015-12 offer
                String promo0 = Conf.getString2(context,PrefKey.PROMO_201512_SHOWN_ON.name());
                // Same 14-day rule for the PROMO_201512 offer, with type 6129.
                if (BillingShop.isTimestampValid(context, promo0, 14, false)) {
                    int days = 14
                            - DateTimeUtils.daysBetween(
                            DateTimeUtils.formatDateTimeShort(context, Long.valueOf(promo0)),
                            DateTimeUtils.getTodayKey(context));
                    if (days > 0 && days <= 14) {
                        activableModules.get(3).add(
                                new IntTriple(300, days, 6129));
                    }
                }

                // check promo offers
                String codesString = Conf.getString2(context,PrefKey.PROMO_CODES.name());

                if (codesString != null) {

                    // PROMO_CODES holds comma-separated codes; each is checked on the server in
                    // turn and skipped while offline.
                    String[] codes = codesString.split("\\,");

                    // retrieve the remaining subscriptions

                    if (codes.length > 0) {

                        for (int i = 0; i < codes.length; ++i) {

                            if (!AppUtils.isNetworkConnected(context)) {
                                continue;
                            }

                            String result2 = AppUtils.postForm(Conf.getPromoUrl(),Conf
                                            .getServerFields(),
                                    Conf.buildPromoParams(codes[i], false));

                            if (AppUtils.isBlank(result2)) {
                                AppUtils.logWithTag("e","Got empty output from server");
                                continue;
                            }

                            // An OK reply gives the product id and expiry through the Conf
                            // helpers.
                            String[] lines = Conf.splitServerReply(
                                    result2);
                            if (Conf.isServerReplyOk(lines)) {

                                String product_id = Conf.getPromoAction(lines);

                                String date = Conf.getPromoExpiry(
                                        lines);
                                // days counts from today to the expiry sent by the server; only a
                                // future expiry adds a candidate, on the level the product id
                                // names, with type 4911; unknown product ids add nothing.
                                int days = DateTimeUtils.daysBetween(DateTimeUtils.getTodayKey(context), date);

                                if (days > 0) {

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

                    // Strict comparison: among equal day counts the first candidate wins, and a
                    // 5-day purchase added before an 11-day offer loses to the offer.
                    for (IntTriple tmp : activableModules.get(i)) {
                        if (max == null || max.second < tmp.second) {
                            max = tmp;
                        }
                    }

                    if (max != null) {
                        // activateLevel gets the winner's code, days and type.
                        BillingShop.activateLevel(context,max.first, true, max.second, max.third, false);
                    }
                }

                // Recomputes cachedIndex from the preferences activateLevel just wrote.
                Modules.checkSupportLevels(context);
            }
        };
    }

    // downloads the voter's power and the votes per module
    public static void fetchVotingData(final Context context, Handler handler, final boolean showFeedback,
            final String successMessage, final FlexibleDialog progressDialog) {
        // Needs a stored voter id, vote power and network; otherwise it returns before any
        // request.
        AppUtils.postRunnable(context, handler, new Runnable() {
            @Override
            public void run() {
                String voterId = Conf.getString2(context, PrefKey.GVS_VOTER_ID.name());
                if (AppUtils.isBlank(voterId)) {
                    AppUtils.logWithTag("e", "No voter ID found");
                    return;
                }
                if (!Modules.hasVotePower(context)) {
                    return;
                }
                if (!AppUtils.ensureNetworkForAd(context, null, showFeedback, false)) {
                    AppUtils.logWithTag("e", "checkNetwork failed");
                    return;
                }

                if (showFeedback && progressDialog != null) {
                    FlexibleDialog.showInBackground(context, progressDialog, "SRV_WAIT");
                }

                String errorText = context.getString(R.string.problem_connecting_server_try_again);

                // Form fields: the voter id, the encoded purchase history and the constant from
                // getMaxValue.
                List<String> keys = new ArrayList<>();
                List<String> values = new ArrayList<>();
                keys.add("voterUUID");
                values.add(voterId);
                keys.add("data");
                values.add(Modules.getPurchaseHistory(context));
                keys.add("em");
                values.add(Modules.getMaxValue());

                String response = null;
                try {
                    response = AppUtils.postForm("https://www.sample-host.example/api/get_user_voting_data.php",
                            keys, values);
                } catch (Exception e) {
                    AppUtils.logError("e", "Error", e);
                }

                // A blank reply closes the wait dialog and, with feedback on, shows error 10007.
                if (AppUtils.isBlank(response)) {
                    FlexibleDialog.close(progressDialog);
                    if (showFeedback) {
                        DialogFactory.showOkMessageText(context, "10007: " + errorText);
                    }
                    return;
                }

                boolean updated = false;
                // Records are "||"-separated: record 0 may be POWER|n and record 1 POWER_LEFT|n,
                // the rest moduleId|votes; "POWER|300||POWER_LEFT|120||12|80" stores 300, 120 and
                // 80 votes for module 12.
                String[] records = response.split("\\|\\|");
                if (records.length > 0) {
                    for (int i = 0; i < records.length; i++) {
                        String[] fields = records[i].split("\\|");
                        if (fields.length < 2) {
                            continue;
                        }

                        // POWER and POWER_LEFT are recognised only at positions 0 and 1; elsewhere
                        // they fail number parsing and are skipped.
                        if (i == 0 && fields[0].equals("POWER")) {
                            int power;
                            try {
                                power = Integer.valueOf(fields[1]);
                            } catch (Exception e) {
                                AppUtils.logWithTag("e", "Error converting to number: " + fields[1]);
                                continue;
                            }
                            Modules.saveVoterPower(context, power);
                        } else if (i == 1 && fields[0].equals("POWER_LEFT")) {
                            int powerLeft;
                            try {
                                powerLeft = Integer.valueOf(fields[1]);
                            } catch (Exception e) {
                                AppUtils.logWithTag("e", "Error converting to number: " + fields[1]);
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
                                AppUtils.logWithTag("e", "Error converting to number: " + fields[0] + " " + fields[1]);
                                continue;
                            }
                            Conf.putInt(context, PrefKey.GVS_MODULE_VOTES.name() + moduleId, votes);
                        }
                        // Marks that at least one record was stored, which decides between the
                        // success text and error 10008.
                        updated = true;
                    }
                    // The update time is saved whenever the reply splits into records, even if
                    // none parsed.
                    AppUtils.saveRelativeTime(context, PrefKey.GVS_LAST_DATA_UPDATE.name(), System.currentTimeMillis());
                } else {
                    AppUtils.logWithTag("e", "Error, 0 elements");
                }

                if (!updated && showFeedback) {
                    DialogFactory.showOkMessageText(context, "10008: " + errorText);
                } else if (showFeedback && !AppUtils.isBlank(successMessage)) {
                    DialogFactory.showOkMessageText(context, successMessage);
                }

                if (showFeedback) {
                    FlexibleDialog.close(progressDialog);
                }
            }
        }, false, true);
    }

    /**
     * Fixed English label for a module id resource, used in analytics messages; ids not listed
     * fall back to "MOD ID" plus the resource's integer value.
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
     * True when the support value is above zero, that is when any unexpired level or boost is
     * stored.
     */
    public static boolean hasVotePower(Context context) {
        return getVotingPower(context) > 0 ? true : false;
    }

    /**
     * Looks up a module's on/off string by numeric id: static cache, then the ModConfOnOff_<id>
     * preference, then, unless quick, the default from getModuleStatus; every result found is
     * cached. A quick call with nothing stored caches and returns "?".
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

        // Synchronized because rows are built from several worker threads; a store with a null
        // view is ignored and every call other than a read returns null.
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
     * Tier from list membership, later lists overriding earlier ones: 0 for modules in none,
     * otherwise 100, 200 or 300; mod_themes_id is in level2ModuleIds, so it gets 200.
     */
    public static int getModuleTier(int moduleId) {

        int ret = AppUtils.containsInt(allModuleIds, moduleId) ? 100 : 0;
        ret = AppUtils.containsInt(level2ModuleIds, moduleId) ? 200 : ret;
        ret = AppUtils.containsInt(extraModuleIds, moduleId) ? 300 : ret;

        return ret;
    }

    /**
     * Opens the vote dialog for a module id resource after a network check; it shows the votes
     * remaining, pre-fills the module's stored vote count when non-zero and stores the numeric id
     * as modId for onResult.
     */
    private void showVoteDialog(int moduleId) {
    	if (!AppUtils.ensureNetworkForAd(
				context, null, true, false))
		{
			return;
		}

    	int moduleIdNumerical = getResources().getInteger(moduleId);

        this.resultDialog = new FlexibleDialog(this.context);

        String title = AppUtils.getStringOrDefault(context, getNameResId(moduleId), "");

        this.resultDialog.putArgument("title", title);
        this.resultDialog.setStoredInt("modId", getResources().getInteger(moduleId));

        this.resultDialog.addElement("text", "intro");
        this.resultDialog.setTextValue(String.format(getString(R.string.votes_remaining), getVotesRemaining(this.context)));

        this.resultDialog.addElement("numberInput", "vote");
        
    	int valueCached=Conf.getInt2(context,PrefKey.GVS_MODULE_VOTES.name() + moduleIdNumerical);
        if (valueCached!=0)
        {
            this.resultDialog.setInitialIntValue(valueCached);
        }
        this.resultDialog.setHintText("0");
        this.resultDialog.setIntro(getString(R.string.votes_to_assign));

        this.resultDialog.putBoolean("seamless", true);
        this.resultDialog.putBoolean("TEXT_BIG", true);
        this.resultDialog.putBoolean("TEXT_CENTER", true);
        this.resultDialog.setCursorEnd();
        this.resultDialog.requestFocus();
		this.resultDialog.show(getSupportFragmentManager(), "vote");
	}

    /**
     * Total power minus used votes; since used is total minus power left, this equals the stored
     * power left, so 300 total with 120 left gives 120.
     */
    public static int getVotesRemaining(Context context) {

    	int total = getTotalVotePower(context);
        int used = getUsedVotes(context);

        return total - used;
    }

	/**
	 * With nothing stored the default makes power left equal the total, so used votes are 0; 300
	 * total with 120 left gives 180.
	 */
	private static int getUsedVotes(Context context) {

        // initialize with full power
        Conf.setDefaultInt(PrefKey.GVS_VOTER_POWER_LEFT.name(), getTotalVotePower(context));

        // read the power left
        int votesLeft = Conf.getInt2(context, PrefKey.GVS_VOTER_POWER_LEFT.name());

    	int total = getTotalVotePower(context);

        return total - votesLeft;
    }

    /**
     * A positive server value wins; otherwise the default is 100 per level, so a support value
     * whose levelOfCode is 2 gives 200.
     */
    public static int getTotalVotePower(Context context) {

    	// total amount of votes to assign
        int power = Conf.getInt2(context, PrefKey.GVS_VOTER_POWER.name());

        // if not retrieved from server use the level-based default
        if (power <= 0) {

            power = BillingShop.levelOfCode(Modules.getVotingPower(context)) * 100;
        }
        
        return power;
    }

    /**
     * Aliases of the tier lists, assigned in the static block below.
     */
    public static final int[] supportModuleIds;
    public static final int[] supportModuleV2Ids;
    public static final int[] behavioralModuleIds;

    static {
        // The modules that need support, level by level, beyond the free availableLevelIds.
        supportModuleIds = allModuleIds;
        // Fields declared further down are also final and get their only assignment here.
        supportModuleV2Ids = level2ModuleIds;
        behavioralModuleIds = extraModuleIds;
        otherModuleIds = allModuleIds2;
        // Indexed by level 0 to 3; each entry is the cumulative list for that level.
        moduleIdsByLevel = new int[][]{availableLevelIds, level1ModuleIds, level2ModuleIds2, level3ModuleIds};
        // modInfo refers to the same array object as levelSupportIds.
        modInfo = levelSupportIds;
    }
    /**
     * Open state of the free modules expander; starts open so the free rows are built on the first
     * start.
     */
    public boolean freeExpanded = true;

    // Builds a "||"-separated summary of subscriptions, boosts, unlocked features and promo codes.
    public static String getPurchaseHistory(Context context) {
        // Refreshes mapLevelIdsSubscribed first so the level records match the stored preferences.
        checkSupportLevels(context);
        String history = AppUtils.getStringPref(context, PrefKey.BUY_HISTORY.name());
        if (history == null) {
            history = "";
        }
        int boostIndex = 0;
        for (int i = 0; i < mapLevelIdsSubscribed.size(); i++) {
            int levelId = mapLevelIdsSubscribed.keyAt(i);
            // Each level record reads code|type|expiry|SUBSCRIBED or NOT SUBSCRIBED, for example
            // "100|3733|<expiry>|SUBSCRIBED".
            String label = BillingShop.loadExpiry(context, BillingShop.levelKey(levelId));
            int state = BillingShop.getLevelType(context, levelId);
            if (!AppUtils.isBlank(history)) {
                history = history + "||";
            }
            history = history + levelId + "|" + state + "|" + label + "|"
                    + (mapLevelIdsSubscribed.valueAt(i) ? "SUBSCRIBED" : "NOT SUBSCRIBED");
        }
        // Only boost tiers whose flag is set appear, as "BOOST <tier>|<expiry>".
        for (; boostIndex < BillingShop.getSupportLevels().length; boostIndex++) {
            int boostId = BillingShop.getSupportLevels()[boostIndex];
            String label = BillingShop.getBoostExpiry(context, boostId);
            if (AppUtils.getBooleanPref(context, BillingShop.boostKey(boostId))) {
                if (!AppUtils.isBlank(history)) {
                    history = history + "||";
                }
                history = history + "BOOST " + boostId + "|" + label;
            }
        }
        // The category and themes records are always appended, so the summary is never empty
        // before encoding.
        String withCategories = !AppUtils.isBlank(history) ? history + "||" : history;
        withCategories = withCategories + "MOD|CAT EDIT|"
                + (AppUtils.getBooleanPref(context, "unlockedCustomCategories") ? "UNLOCKED" : "NOT UNLOCKED");
        String withThemes = !AppUtils.isBlank(withCategories) ? withCategories + "||" : withCategories;
        withThemes = withThemes + "MOD|THEMES|"
                + (!AppUtils.isThemesUnlocked(context) ? "NOT UNLOCKED" : "UNLOCKED");
        String promoCodes = Conf.getString2(context, PrefKey.PROMO_CODES.name());
        if (!AppUtils.isBlank(promoCodes)) {
            if (!AppUtils.isBlank(withThemes)) {
                withThemes = withThemes + "||";
            }
            withThemes = withThemes + "CODES|" + promoCodes;
        }
        // Encoded with urlEncodeData, the form sent as the data field to the voting server.
        return urlEncodeData(withThemes);
    }

    /**
     * Counts the modules the user can use now.
     */
    public static int getModuleCount(Context context) {
        int count = 0;
        for (int[] entry : levelSupportIds) {
            // Counts rows of levelSupportIds that pass a full lookup, index 300.
            if (isModuleAvailable(context, entry[0], 300)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Constant sent as the em form field with registration and voting-data requests.
     */
    public static String getMaxValue() {
        return "100";
    }

    public static boolean hasVoterId(Context context) {
        return !AppUtils.isBlank(Conf.getString2(context, PrefKey.GVS_VOTER_ID.name()));
    }

    /**
     * Runs on the thread from startRefreshThread: builds the free and supported expanders, fills
     * each open one in the background, then on the main thread rebuilds levelRowB with the focus
     * module, the optional support panel and, 300 ms later, the two expanders.
     */
    private void setupExpanders() {
        AppUtils.logError("START");
        // The focus module's group decides which header text each expander gets.
        boolean foundFree = AppUtils.containsInt(availableLevelIds, this.focusModuleId);
        boolean foundSup = AppUtils.containsInt(supportModuleIds, this.focusModuleId) ||
                           AppUtils.containsInt(supportModuleV2Ids, this.focusModuleId) ||
                           AppUtils.containsInt(behavioralModuleIds, this.focusModuleId);
        // refreshSupportInfo runs first so bottomLayout exists before it may be inserted below.
        refreshQuietly();
        AppUtils.logError("Setting up free modules expander");

        final LinearLayout freeExpander = AppUtils.createExpanderLayout(this.context, this.iconSet,
                getString(foundFree ? R.string.free_mod_header_other : R.string.free_mod_header),
                this.freeExpanded, 10, true);
        this.headerLayout = AppUtils.findExpanderContainer(freeExpander);
        final ImageView freeArrow = AppUtils.findExpanderUpDownIcon(freeExpander);
        // Toggling the header fills an empty container on first open and scrolls to the expander.
        AppUtils.findExpanderInnerView(freeExpander).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Modules.this.freeExpanded = !Modules.this.freeExpanded;
                AppUtils.refreshGoalView(Modules.this.context, Modules.this.iconSet, Modules.this.freeExpanded, Modules.this.headerLayout, freeArrow);
                if (Modules.this.freeExpanded) {
                    if (Modules.this.headerLayout.getChildCount() == 0) {
                        Modules.this.showLevelsInBackground();
                    }
                }
                if (Modules.this.freeExpanded) {
                    AppUtils.scrollToViewTopDelayed(Modules.this.scrollView, freeExpander, Modules.this.mainHandler, true, 150L);
                }
            }
        });
        if (this.freeExpanded) {
            showLevelsInBackground();
        }
        AppUtils.logError("Setting up supported modules expander");

        final LinearLayout suppExpander = AppUtils.createExpanderLayout(this.context, this.iconSet,
                getString(foundSup ? R.string.supp_mod_header_other : R.string.supp_mod_header),
                this.dialogsEnabled, 10, true);
        this.contentLayout = AppUtils.findExpanderContainer(suppExpander);
        final ImageView suppArrow = AppUtils.findExpanderUpDownIcon(suppExpander);
        AppUtils.findExpanderInnerView(suppExpander).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Modules.this.dialogsEnabled = !Modules.this.dialogsEnabled;
                AppUtils.refreshGoalView(Modules.this.context, Modules.this.iconSet, Modules.this.dialogsEnabled, Modules.this.contentLayout, suppArrow);
                if (Modules.this.dialogsEnabled) {
                    if (Modules.this.contentLayout.getChildCount() == 0) {
                        Modules.this.refreshVotingResultsAsync();
                    }
                }
                if (Modules.this.dialogsEnabled) {
                    AppUtils.scrollToViewTopDelayed(Modules.this.scrollView, suppExpander, Modules.this.mainHandler, true, 150L);
                }
            }
        });
        if (this.dialogsEnabled) {
            refreshVotingResultsAsync();
        }
        AppUtils.logError("Running UI thread actions");
        final boolean bFoundSup = foundSup;
        AppUtils.postRunnable(this.context, this.mainHandler, new Runnable() {
            @Override
            public void run() {
                int insertIndex;
                boolean showPromo = Modules.this.canShowPromotion();
                // Keeps child 0 of levelRowB and removes the rest, so a rebuild starts from the
                // fixed first row.
                Modules.this.levelRowB.removeViews(1, Modules.this.levelRowB.getChildCount() - 1);
                LinearLayout layoutIntro = (LinearLayout) Modules.this.findViewById(R.id.intro);
                TextView tvMainHeader = (TextView) Modules.this.findViewById(R.id.header_main);
                TextView tvMainText = (TextView) Modules.this.findViewById(R.id.text_main);
                // Visibility 0 is View.VISIBLE: the intro views show only without vote power.
                if (!Modules.hasVotePower(Modules.this.context)) {
                    AppUtils.setViewVisibility(Modules.this.context, Modules.this.mainHandler, Modules.this.backgroundHandler, layoutIntro, 0);
                    AppUtils.setViewVisibility(Modules.this.context, Modules.this.mainHandler, Modules.this.backgroundHandler, tvMainHeader, 0);
                    AppUtils.setViewVisibility(Modules.this.context, Modules.this.mainHandler, Modules.this.backgroundHandler, tvMainText, 0);
                }
                // Starts after the kept child and grows by one for each inserted view.
                insertIndex = 1;
                if (Modules.this.focusModuleId > 0) {
                    AppUtils.logError("mFocusModule>0, loading it");
                    if (!Modules.hasVotePower(Modules.this.context)) {
                        tvMainHeader.setText(R.string.header_general);
                        tvMainText.setText(R.string.main_general);
                    }
                    if (foundFree) {
                        Modules.this.addAvailableLevels(Modules.this.levelRowB, new int[]{Modules.this.focusModuleId}, new int[0], insertIndex, true);
                        insertIndex++;
                    }
                    if (bFoundSup) {
                        // With promotion shown, the support panel sits between the free focus row
                        // and the supported one.
                        if (showPromo) {
                            AppUtils.addViewAt(Modules.this.levelRowB, Modules.this.bottomLayout, insertIndex);
                            insertIndex++;
                        }
                        Modules.this.addModuleViews(Modules.this.levelRowB, new int[]{Modules.this.focusModuleId}, new int[0], insertIndex, true, true, false);
                        insertIndex++;
                        if (!Modules.hasVotePower(Modules.this.context)) {
                            if (showPromo) {
                                // The header names the focused module when promotion is shown.
                                tvMainHeader.setText(String.format(Modules.this.getString(R.string.header_ask_for_support_focused), new Object[]{AppUtils.getStringOrDefault(Modules.this.context, Modules.this.getNameResId(Modules.this.focusModuleId), "")}));
                                tvMainText.setText(R.string.supp_modules_intro);
                            } else {
                                tvMainHeader.setText(R.string.header_general);
                                tvMainText.setText(R.string.main_general);
                            }
                        }
                    }
                } else {
                    AppUtils.logError("mFocusModule <= 0");
                    if (!Modules.hasVotePower(Modules.this.context)) {
                        tvMainHeader.setText(R.string.header_general);
                        tvMainText.setText(R.string.main_general);
                    }
                }
                final int finalInsertIndex = insertIndex;
                AppUtils.logError("Replacing expander views");
                // The expanders go in 300 ms later at the next free index; after one free focus
                // row at 1 they land at 2 and 3.
                AppUtils.postDelayedSafely(Modules.this.context, Modules.this.mainHandler, new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.addViewAt(Modules.this.levelRowB, freeExpander, finalInsertIndex);
                        AppUtils.addViewAt(Modules.this.levelRowB, suppExpander, finalInsertIndex + 1);
                    }
                }, 300L);
                AppUtils.trimChildViewsAsync(Modules.this.mainHandler, finalInsertIndex, 1, 0, Modules.this.levelRowB);
                if (Modules.this.focusModuleId > 0) {
                    AppUtils.logError("mFocusModule>0, scrolling to top");
                    // Scrolls to the container so the focus module is in view.
                    AppUtils.scrollToViewTopDelayed(Modules.this.scrollView, Modules.this.levelRowB, Modules.this.mainHandler, true, 350L);
                }
            }
        }, true, true);
        AppUtils.logError("END");
    }

    /**
     * Shows how-to-unsubscribe text with a right button labeled for the store; onPositive opens
     * the store for the unsubscribe tag.
     */
    private void showUnsubscribeDialog() {
        FlexibleDialog dialog = new FlexibleDialog(this.context);
        dialog.setDialogArgument("__FD_rightButton", "Google Play");
        TextView view = (TextView) AppUtils.inflateLayout(this.context, this.headerLayout, R.layout.fd_text_view);
        if (view != null) {
            view.setText(R.string.how_unsubscribe);
            dialog.addElement("view", "view");
            dialog.setCustomView(view);
        }
        dialog.show(getSupportFragmentManager(), "unsubscribe");
    }

    /**
     * Takes a module id resource: stores the new string under ModConfOnOff_<numeric id>, puts the
     * same value in the cache and redraws the row's switch with it; a null value lets
     * setModuleOnOff compute the state.
     */
    private void saveModuleOption(int moduleConfOnOffResource, String newVal) {
        int id = getResources().getInteger(moduleConfOnOffResource);
        Conf.putString2(this.context, "ModConfOnOff_" + id, newVal);
        configCache.put(id, newVal);
        setModuleOnOff(moduleConfOnOffResource, newVal);
    }

    /**
     * Fills the support panel: inflates it once, wires the level buttons, upgrade and donation
     * views to onClick, shows each level's state and expiry, and shows either voting details or
     * the register option. Lookups run on the calling thread and view changes are posted to
     * mainHandler.
     */
    private void refreshSupportInfo() {
        if (bottomLayout == null) {
            // Inflated against levelRowB; setupExpanders or addModuleViews insert it later.
            bottomLayout = (LinearLayout) AppUtils.inflateLayout(context, levelRowB, R.layout.support_info);
        }
        final boolean hasVote = hasVotePower(context);
        final int codes[] = BillingShop.getLevelCodes();

        final LinearLayout donateWrap = (LinearLayout) bottomLayout.findViewById(R.id.donate_wrap);
        final LinearLayout voteWrap = (LinearLayout) bottomLayout.findViewById(R.id.vote_wrap);
        final LinearLayout cbWrap = (LinearLayout) bottomLayout.findViewById(R.id.cb_wrap);

        // When the focus module needs support and promotion is shown, the donate and vote blocks
        // are hidden.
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
                        // Support options are added only while cb_wrap has at most its first
                        // child, so repeated refreshes do not add them twice.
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


        // Entry 0 is skipped; levels 1 to 3 map to the click and color ids.
        for (int i = 1; i < levelClickIds.length; i++) {
            levelLayouts[i] = (LinearLayout) bottomLayout.findViewById(levelClickIds[i]);
            if (levelLayouts[i] != null) {
                levelLayouts[i].setOnClickListener(this);
            }

            levelColorLayouts[i] = (LinearLayout) bottomLayout.findViewById(levelColorIds[i]);
        }
        final TextView headerSup = (TextView) bottomLayout.findViewById(R.id.header_sup);
        final TextView textSup = (TextView) bottomLayout.findViewById(R.id.text_sup);

        // The ask-for-support texts show only with both views present, a support value of 0 and no
        // promoted focus module.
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

        // Level number of the support value, compared with each button's level below.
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

                int gratisClr = iconSet.getColor(IconSet.MODULE_GRATIS);
                // All three levels start with the free color and are recolored below when held.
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

                    // codes.length decides how many buttons are updated; the expiry arrays have
                    // three entries, so it must not exceed three.
                    for (int i = 0; i < codes.length; ++i) {
                        // A level counts as held when it is the current level or any of its three
                        // codes is flagged.
                        if (currLevNr == i + 1 || hasSubscriptionForLevel(i + 1)) {
                            AppUtils.logError("level equal to current for i=" + i);
                            String expiry = BillingShop.getLevelExpiries(context, i + 1);

                            int days;
                            // No expiry counts as 9999 days, keeping the normal color.
                            if (AppUtils.isBlank(expiry)) {
                                days = 9999;
                            } else {
                                days = DateTimeUtils.daysBetween(DateTimeUtils.getTodayKey(appContext), expiry);
                            }

                            if (!AppUtils.isBlank(expiry)) {
                                // Top text: expires for 0 or 1 days left, expired when negative,
                                // subscribed otherwise; 1 shows expires, -3 expired, 30
                                // subscribed.
                                expire_t[i].setText((days < 2 && days >= 0) ? lev_btn_tp_expires : ((days < 0) ? lev_btn_tp_expired : lev_btn_tp_subscribed));
                                expire_b[i].setText(DateTimeUtils.formatDateString(context, expiry));
                            } else if (boosted) {
                                days = DateTimeUtils.daysBetween(DateTimeUtils.getTodayKey(appContext), boostExpiry);
                                expire_t[i].setText(lev_btn_tp_boosted);
                                expire_b[i].setText(DateTimeUtils.formatDateString(context, boostExpiry));

                            } else {
                                expire_t[i].setText(lev_btn_tp_subscribed_no_ex);
                                expire_b[i].setVisibility(View.GONE);
                            }

                            int nextLevelColor = iconSet.getColor(IconSet.MODULE_BGD_ON);
                            // Fewer than 2 days, expired included, switches to the warning color.
                            if (days < 2) {
                                nextLevelColor = iconSet.getColor(IconSet.MODULE_BGD_MIN);
                            }
                            // Color layouts are indexed from 1, so button i uses i + 1.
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
        final View upgradeFooter = footerView;
        // The upgrade view shows for support values from 100 to 299.
        if (upgradeFooter != null && Modules.cachedIndex >= 100 && cachedIndex < 300) {
            AppUtils.postRunnable(context, mainHandler, new Runnable() {
                public void run() {
                    upgradeFooter.setVisibility(View.VISIBLE);
                }
            }, true, true);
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

        // Percent of total power already used, computed before posting; 60 used of 300 shows 20%
        // used and 80% left.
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

                // A registered voter with power sees progress and counts; the register button and
                // info are hidden.
                if (hasVotePower(context) && hasVoterId(context)) {
                    if (registerButton != null) registerButton.setVisibility(View.GONE);
                    if (votingSysInfo != null) votingSysInfo.setVisibility(View.GONE);

                    votingPowerProgress.setProgress(percentUsed);
                    progressUsed.setText(percentUsed + "%");
                    progressLeft.setText((100 - percentUsed) + "%");

                    // The thanks text shows only while no votes are used.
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
                    LinearLayout hiddenLayout;
                    // Without voter data, level holders get the register button and info and lose
                    // the power block; others lose the whole vote block.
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
        // Resolves each row's resource on every call, for ids that arrive as numbers from the
        // server.
        for (int[] entry : levelSupportIds) {
            if (getResources().getInteger(entry[0]) == moduleId) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Default state for a numeric module id: the eight free modules are ON, the persistent module
     * OFF, the events module OFF unless debugDump is set, and any other module is ON only when
     * meetsModuleVersion passes.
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
     * Decides whether a module id resource is usable. Index 300 asks for a full state lookup, any
     * other index a quick one, and an unknown "?" state returns whether index is 100. An ON state
     * below the tier falls back to isLegacyModuleEnabled for the three legacy modules; others need
     * both the tier and ON.
     */
    public static boolean isModuleAvailable(Context context, int moduleId, int index) {
        int key = context.getResources().getInteger(moduleId);
        String state = getModuleState(context, key, index != 300);

        if (state == null && index != 300) {
            return index == 100;
        }
        if (state.equals("?")) {
            return index == 100;
        }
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
     * True when the support level reaches the top module tier (300, see getModuleTier), so every
     * module's version is met.
     */
    public static boolean isUnlocked(Context context) {
        return getVotingPower(context) >= 300;
    }

    /**
     * True while level 300 is held through the welcome trial (type 5023, set by Main on first run)
     * or the 2015-12 offer (type 6129) and the module is available.
     */
    public static boolean isTrialActive(Context context, int moduleId, int index) {
        int type = BillingShop.getLevelType(context, 300);
        return (type == 5023 || type == 6129) && isModuleAvailable(context, moduleId, index);
    }

    /**
     * Logs the purchase and appends date|sku|price to BUY_HISTORY, for example
     * "<today>|support_1_001|<price>", then hides the connecting dialog and applies the purchase.
     */
    private void onPurchaseSuccess(String sku, Purchase purchase, boolean updateFlag) {
        AppUtils.sendAnalyticsEvent(context, "In-App Billing", "Purchase successful", String.format("%s BOUGHT by user %s", sku, AppUtils.getOpsValue(context)));

        String history = AppUtils.getStringPref(context, PrefKey.BUY_HISTORY.name());
        if (history == null) {
            history = "";
        }
        if (!AppUtils.isBlank(history)) {
            history += "||";
        }
        String dateSpace = DateTimeUtils.getTodayKey(appContext);
        history += dateSpace + "|" + sku + "|" + skuPrices.get(sku);
        AppUtils.savePrefString(context, PrefKey.BUY_HISTORY.name(), history, true);

        FlexibleDialog.hideDialogWhenReady(dialog);
        // success is always true here; updateFlag decides whether the panel views are refreshed.
        applyPurchase(purchase, true, updateFlag);
    }

    /**
     * Activates the level in pendingModuleId for the SKU's duration: monthly and timed SKUs with
     * type 3733, donations with type 2020 and then a consume; the test SKU is only consumed.
     * Unknown SKUs are logged and nothing is refreshed.
     */
    private void applyPurchase(Purchase purchase, final boolean success, final boolean updateFlag) {
        String sku = purchase.getSku();
        if (sku.equals("test_consumible")) {
            billingHelper.consume(purchase, consumeFinishedListener);
        } else if (sku.equals("support_1_001") || sku.equals("support_2_001") || sku.equals("support_3_001")) {
            // The level comes from pendingModuleId, not from the SKU, so it must still hold the
            // code loadModule stored.
            BillingShop.activateLevel(context, pendingModuleId, true, BillingShop.defaultExpiryDays, 3733, true);
        } else if (AppUtils.containsString(BillingShop.getHalfYearSkus(), sku)) {
            BillingShop.activateLevel(context, pendingModuleId, true, BillingShop.halfYearDays, 3733, true);
        } else if (AppUtils.containsString(BillingShop.getYearlySkus(), sku)) {
            BillingShop.activateLevel(context, pendingModuleId, true, BillingShop.yearDays, 3733, true);
        } else if (AppUtils.containsString(BillingShop.getDonationSkus(), sku)) {
            BillingShop.activateLevel(context, pendingModuleId, true, BillingShop.defaultExpiryDays, 2020, true);
            billingHelper.consume(purchase, consumeFinishedListener);
        } else {
            AppUtils.logMessage(context, "e", "Purchase successful but wrong sku?!: " + sku, null);
            return;
        }

        if (updateFlag) {
            refreshDonationViews(sku);
        }
    }

	protected static boolean staticFlag;
	public static final int[] otherModuleIds;
	public static int[] level0ModuleIds;

	/**
	 * Posts a job that, when online and, if asked, with outgoing connectivity, reads the supporter
	 * count and stores it under NR_OF_SUPPORTERS when non-negative.
	 */
	public static void refreshSupporterCount(final Context context, Handler handler, final boolean ignoreResultsIfNoOutgoingConnection) {
		Runnable theRunnable = new Runnable() {
			@Override
			public void run() {
				if( AppUtils.isNetworkConnected(context)) {
					if(ignoreResultsIfNoOutgoingConnection) {
						// check if there is any outgoing connectivity
						if (!AppUtils.isNetworkAvailable(context,1)) {
							return;
						}
					}
					try {
						String theUrl = "http://www.app-server.example/app/nr_of_supporters.php";
						String readLine = AppUtils.fetchUrlContent(theUrl);
						if (AppUtils.isBlank(readLine)) return;
						// A non-numeric reply throws and is logged as a warning.
						int nr = Integer.valueOf(readLine);
						if (nr >= 0) {
							Conf.putInt(context, com.valtalio.goalist.auxiliary.PrefKey.NR_OF_SUPPORTERS.name(), nr);
						}
					} catch (Exception e) {
						AppUtils.logError("w", "refreshNrOfSupporters", e);
					}
				} else {
					AppUtils.logWithTag("e","Not online, returning");
					return;
				}
			}
		};
		AppUtils.postRunnable(context, handler, theRunnable, false, true);
	}

	/**
	 * Makes the next getVotingPower call recompute from preferences.
	 */
	public static void clearCachedIndex() {
		cachedIndex = -1;
	}

	/**
	 * Promotion shows only without vote power; it is off for the themes focus module when its tier
	 * is met or themes are unlocked, and for a PROMOTION caller whose focus module is
	 * legacy-enabled.
	 */
	private boolean canShowPromotion() {
		// show promotion by default when there is no vote power
		boolean canShowPromotion = !Modules.hasVotePower(context);
		if(focusModuleId == R.integer.mod_themes_id &&
				(Modules.meetsModuleVersion(context,focusModuleId) ||
						AppUtils.isThemesUnlocked(context))) {
			canShowPromotion = false;
		}
		// ... but when caller is promo and module is enabled, then do not show.
		if(com.valtalio.goalist.auxiliary.ActionType.PROMOTION.name().equals(caller) && Modules.isLegacyModuleEnabled(context,focusModuleId)) {
			canShowPromotion = false;
		}
		return canShowPromotion;
	}

	/**
	 * Runs setupExpanders on a new thread, which posts its view work to mainHandler.
	 */
	private void startRefreshThread() {
		AppUtils.log("Caller="+caller+", focus="+focusModuleId);
 		(new Thread(new Runnable() {
                public void run() {
					setupExpanders();
                }
        })).start();
	}

	/**
	 * Inflates a module_core row as an option card: icon, action button with the given listener,
	 * subtitle and description, with switch, vote, screenshot, settings and forum buttons hidden.
	 * The name and menu toggle the details, which start collapsed; the row goes in at viewIdx on
	 * the main thread.
	 */
	private void addModuleRow(final int viewIdx, final LinearLayout layout, final int imgResId, final int modNameResId, final int subTitleResId, final int modDescResId, final int buttonResId, final View.OnClickListener buttonListener) {
		// A negative index or missing layout adds nothing.
		if (viewIdx < 0 || layout==null) return;
		final LinearLayout theView = (LinearLayout) AppUtils.inflateLayout(context, null, R.layout.module_core);
		if(theView==null) return;
		final LinearLayout inside = theView.findViewById(R.id.inside);

		// set icon
		ImageView imageView = theView.findViewById(R.id.icon);
		if(imageView!=null) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(imgResId);
		}
		// button
		Button button = theView.findViewById(R.id.action);
		if(button!=null) {
			button.setText(AppUtils.getStringOrDefault(context,buttonResId,""));
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(buttonListener);
		}
		TextView modName = theView.findViewById(R.id.name);
		// show under name text
		TextView underName = theView.findViewById(R.id.under_name);
		if(underName!=null) {
			underName.setVisibility(View.VISIBLE);
			underName.setText(AppUtils.getStringOrDefault(context,subTitleResId,""));
		}
		// description
		TextView descr = theView.findViewById(R.id.description);
		if(descr!=null) {
			descr.setText(AppUtils.getStringOrDefault(context,modDescResId,""));;
		}

		// turn off "on off" switch
		ImageView onOff = theView.findViewById(R.id.on_off);
		if(onOff!=null) { onOff.setVisibility(View.GONE); }
		// hide vote button
		final Button btnVote = theView.findViewById(R.id.btn_vote);
		if(btnVote!=null) { btnVote.setVisibility(View.GONE); }
		// screenshot
		ImageView screenshot = theView.findViewById(R.id.screenshot);
		if(screenshot!=null) { screenshot.setVisibility(View.GONE); }
		// settings shortcut
		View settings = theView.findViewById(R.id.settings);
		if(settings!=null) { settings.setVisibility(View.GONE); }
		final ImageButton menu= theView.findViewById(R.id.menu);
		final LinearLayout details = theView.findViewById(R.id.details);
		// Handle "show more/less details"
		final boolean[] expanded = { false };
		final View.OnClickListener moreLessListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expanded[0] = !expanded[0];
				details.setVisibility(expanded[0]?View.VISIBLE:View.GONE);
			}
		};
		// set listener on buttons
		if(details!=null) {
			if(menu!=null) {
				menu.setOnClickListener(moreLessListener);
			}
			if(modName!=null) {
				modName.setText(AppUtils.getStringOrDefault(context,modNameResId,""));
				modName.setOnClickListener(moreLessListener);
			}
			// show or hide the details when creating the module
			if(expanded[0]) {
				details.setVisibility(View.VISIBLE);
			} else {
				details.setVisibility(View.GONE);
			}
		}
		final int idArray2[] = {R.id.btn_forum_info,R.id.btn_forum_bug,R.id.btn_forum_impr};
		// hide the forum buttons
		for(int j=0;j<idArray2.length;j++) {
			View buttonView = theView.findViewById(idArray2[j]);
			if(buttonView!=null) {
				buttonView.setVisibility(View.GONE);
			}
		}
		// add new module row
		AppUtils.postRunnable(context,mainHandler,new Runnable() {
			@Override
			public void run() {
				AppUtils.addViewAt(layout,theView,viewIdx);
			}
		},true,true);
	}

	/**
	 * Stores the votes left under GVS_VOTER_POWER_LEFT; the resId parameter carries a vote count.
	 */
	private static void saveVoterPowerLeft(Context context, int resId) {
		Conf.putInt(context, com.valtalio.goalist.auxiliary.PrefKey.GVS_VOTER_POWER_LEFT.name(), resId);
	}

	/**
	 * Builds the row for a module id resource: an unconfirmed module gets a status line and the
	 * vote button instead of the switch. It wires switch, vote, forum and settings to
	 * handleModuleClick and the name to the details toggle, caches the row, sets its switch and
	 * vote count, and posts its insertion.
	 */
	private void addLevelRow(final int viewIdx, final LinearLayout layout, final int modIdResId, final boolean autoExpand) {
		AppUtils.log("viewIdx="+viewIdx+", modIdResId="+modIdResId);
		final int modId = getResources().getInteger(modIdResId);
		if(layout==null) return;
		// Column 6 of the module's row; anything other than 1 means not confirmed.
		final boolean unconfirmed = getEnabledAttribute(modIdResId) != 1;

		// create view
		final LinearLayout theView = (LinearLayout) AppUtils.inflateLayout(context, null, R.layout.module_core);
		if(theView==null) return;
		final LinearLayout inside = theView.findViewById(R.id.inside);
		// clicking on name shows the details
		TextView modName = theView.findViewById(R.id.name);
		// show under name text
		TextView underName = theView.findViewById(R.id.under_name);
		if(underName!=null && unconfirmed) {
			underName.setVisibility(View.VISIBLE);

			int nrOfSupporters = AppUtils.getIntPref(context,
					com.valtalio.goalist.auxiliary.PrefKey.NR_OF_SUPPORTERS.name());
			int localStatus = Conf.getInt2(context,"ModStatus_"+modId);
			int strResId = R.string.awaiting_votes;
			// 45 supporters or fewer show the awaiting-support text; a stored status of 50, 60, 70
			// or 80 overrides it with design, coding, testing or release-ready.
			if(nrOfSupporters<=45) {
				strResId = R.string.awaiting_dev_supp;
			}
			if(localStatus==60) {
				strResId=R.string.in_dev_coding;
			} else if(localStatus==50) {
				strResId=R.string.in_dev_design;
			} else if(localStatus==70) {
				strResId=R.string.in_dev_testing;
			} else if(localStatus==80) {
				strResId=R.string.in_dev_rel_ready;
			}
			underName.setText(strResId);
		}
		// description
		TextView descr = theView.findViewById(R.id.description);
		if(descr!=null) {
			descr.setText(AppUtils.getStringOrDefault(context,getAttribute2(modIdResId),""));
		}
		// Cached before setModuleOnOff and setVoteCount below, which find the row by numeric id.
		cacheView(200,modId,theView);

		final View.OnClickListener theCommonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleModuleClick(v,modIdResId);
			}
		};
		inside.setOnClickListener(theCommonListener);
		// turn on "on off" switch if allowed, otherwise hide it
		ImageView onOff = theView.findViewById(R.id.on_off);
		if (onOff != null) {
			if(unconfirmed) {
				onOff.setVisibility(View.GONE);
			} else {
				onOff.setOnClickListener(theCommonListener);
			}
		}
		// display vote count if allowed
		final Button btnVote = theView.findViewById(R.id.btn_vote);
		if(btnVote!=null) {
			if(unconfirmed) {
				btnVote.setVisibility(View.VISIBLE);
				btnVote.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleModuleClick(v,modIdResId);
					}
				});
			} else {
				btnVote.setVisibility(View.GONE);
			}
		}
		// screenshot
		ImageView screenshot = theView.findViewById(R.id.screenshot);
		if(screenshot!=null) {
			if(getScreenshotResId(modIdResId)!=0) {
				screenshot.setVisibility(View.VISIBLE);
				screenshot.setImageResource(getScreenshotResId(modIdResId));
			}
		}
		final int idArray2[] = {R.id.btn_forum_info,R.id.btn_forum_bug,R.id.btn_forum_impr};
		// handle forum buttons
		for(int j=0;j<idArray2.length;j++) {
			final int id = idArray2[j];
			View buttonView = theView.findViewById(id);
			if(buttonView!=null) {
				// set forum icons
				if(id==R.id.btn_forum_bug && currentLevel>=10) {
					int imgResIdA = AppUtils.getThemeResourceId(context,R.attr.ic_bug);
					ImageView btnForumBugIcon = theView.findViewById(R.id.btn_forum_bug_icon);
					btnForumBugIcon.setImageResource(imgResIdA);
				}

				// The info button is hidden when column 3 holds no link.
				if(id==R.id.btn_forum_info && (getAttribute3(modIdResId)==0)) {
					buttonView.setVisibility(View.GONE);
				} else {
					buttonView.setOnClickListener(theCommonListener);
				}
			}
		}
		// settings shortcut
		View settings = theView.findViewById(R.id.settings);
		if(settings!=null) {
			// Only these modules get a settings shortcut; handleModuleClick opens their settings.
			if(AppUtils.containsInt(new int[] { R.integer.mod_aa_id,
												R.integer.mod_mm_id,
												R.integer.mod_themes_id,
												R.integer.mod_monitoring_id,
												R.integer.mod_checklist_id,
												R.integer.mod_sn_id,
												R.integer.mod_auto_backup_id,
												R.integer.mod_task_widget_id,
												R.integer.mod_tts_id,
												R.integer.mod_day_themes_id },modIdResId)) {
				settings.setOnClickListener(theCommonListener);
				ImageView settings_icon = theView.findViewById(R.id.settings_icon);
				if(settings_icon!=null) { settings_icon.setImageResource(AppUtils.getThemeResourceId(context,R.attr.ic_settings_module)); }
			} else {
				settings.setVisibility(View.GONE);
			}
		}
		final ImageButton menu = theView.findViewById(R.id.menu);
		final LinearLayout details = theView.findViewById(R.id.details);
		// Handle "show more/less details"
		final boolean[] expanded = { autoExpand };
		final View.OnClickListener moreLessListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expanded[0] = !expanded[0];
				if (expanded[0]) {
					details.setVisibility(View.VISIBLE);
				} else {
					details.setVisibility(View.GONE);
				}
			}
		};
		// set listener on buttons
		if(details!=null) {
			if(menu!=null) {
				menu.setOnClickListener(moreLessListener);
			}
			if(modName!=null) {
				modName.setText(AppUtils.getStringOrDefault(context,getNameResId(modIdResId),""));
				modName.setOnClickListener(moreLessListener);
			}
			// show or hide the details when creating the level
			if(expanded[0]) {
				details.setVisibility(View.VISIBLE);
			} else {
				details.setVisibility(View.GONE);
			}
		}

		// set module on/off status
		setModuleOnOff(modIdResId,null);

		// vote
		int moduleVotes = Conf.getInt2(context,com.valtalio.goalist.auxiliary.PrefKey.GVS_MODULE_VOTES.name()+modId);
		setVoteCount(modId,moduleVotes);

		// unlocked benefits
		if( (modIdResId==R.integer.mod_cat_id && Conf.getBoolean(context, "unlockedCustomCategories")) ||
				(modIdResId==R.integer.mod_themes_id && AppUtils.isThemesUnlocked(context)) ) {
			TextView footer_benefit = theView.findViewById(R.id.footer_benefit);
			if(footer_benefit!=null) {
				footer_benefit.setVisibility(View.VISIBLE);
				footer_benefit.setText(R.string.unlocked_forever);
			}
		}
		// add new module row
		AppUtils.postRunnable(context,mainHandler,new Runnable() {
			@Override
			public void run() {
				AppUtils.addViewAt(layout,theView,viewIdx);
			}
		},true,true);
	}

	/**
	 * Stores the total vote power under GVS_VOTER_POWER; the resId parameter carries a vote count.
	 */
	private static void saveVoterPower(Context context, int resId) {
		Conf.putInt(context, com.valtalio.goalist.auxiliary.PrefKey.GVS_VOTER_POWER.name(), resId);
	}

	/**
	 * Posts a job that queries all SKUs through the shop instance and lets createPurchaseListener
	 * activate the best entries; without a handler or a set-up shop nothing happens.
	 */
	public static void checkSupportLevels(final Context context,Handler mHandler) {
		if(mHandler==null) {
			AppUtils.logWithTag("e","handler is null");
			return;
		}
		Runnable theRunnable = new Runnable() {
			@Override
			public void run() {
				// update the level information from billing
				com.valtalio.goalist.auxiliary.BillingShop shop = com.valtalio.goalist.auxiliary.BillingShop.getInstance(context,null,false);
				if(shop!=null && shop.isSetupComplete()) {
					List<String> additionalSkuList = new ArrayList<String>();
					// iterate over sku list and pick from BillingShop
					for (String sku : com.valtalio.goalist.auxiliary.BillingShop.getAllSkus()) {
						additionalSkuList.add(sku);
					}
					// query the skus
					if (!shop.queryInventory2(true,additionalSkuList, createPurchaseListener(context,shop))) {
						AppUtils.logWithTag("e","checkSupportLevels problem with queryInventory list="+additionalSkuList);
						return;
					}

				}
			}
		};
		AppUtils.postRunnable(context,mHandler,theRunnable,false,true);
	}

	/**
	 * Builds one dialog with a card per requested level, 0 being the one-time donation card. Each
	 * card lists its level's modules, wires the 6 and 12 month buttons and the main button to
	 * onClick, and shows prices from skuPrices.
	 */
	private void showSupportLevelDialog(int[] levelsToDisplay) {
		final int[] buttonLayoutCollection = {0,
				R.layout.module_support_level_01,
				R.layout.module_support_level_02,
				R.layout.module_support_level_03};
		final int[] buttonLayoutIds = {0,
				R.id.support_1,
				R.id.support_2,
				R.id.support_3};

		supportDialog = new FlexibleDialog(context);
		supportDialog.putArgument("__FD_container_no_padding", "__FD_true");
		supportDialog.putArgument("__FD_leftButton", "__FD_hide");
		supportDialog.putArgument("__FD_rightButton", "__FD_hide");
		for(int i=0;i<buttonLayoutCollection.length;i++) {
			// levelsToDisplay holds level numbers 0 to 3, the indices of the layout arrays.
			if(!AppUtils.containsInt(levelsToDisplay,i)) continue;
			View levelLayout = (View) AppUtils.inflateLayout(context, headerLayout, buttonLayoutCollection[i]);
			if (levelLayout == null) continue;
			Button b6m=null;
			Button b12m=null;
			if(buttonLayoutCollection[i]==R.layout.module_support_level_01) {
				b6m = (Button) levelLayout.findViewById(R.id.support_1_6m);
				b12m = (Button) levelLayout.findViewById(R.id.support_1_12m);
			} else if(buttonLayoutCollection[i]==R.layout.module_support_level_02) {
				b6m = (Button) levelLayout.findViewById(R.id.support_2_6m);
				b12m = (Button) levelLayout.findViewById(R.id.support_2_12m);
			} else if(buttonLayoutCollection[i]==R.layout.module_support_level_03) {
				b6m = (Button) levelLayout.findViewById(R.id.support_3_6m);
				b12m = (Button) levelLayout.findViewById(R.id.support_3_12m);
			}

			if(b6m!=null) {
				b6m.setOnClickListener(this);
			}
			if(b12m!=null) {
				b12m.setOnClickListener(this);
			}

			// list the modules of this level
			TextView mDesc = (TextView) levelLayout.findViewById(R.id.desc);
			StringBuilder sb = new StringBuilder();
			// Level 0 lists the tier 100 modules; levels 1 to 3 use the cumulative lists.
			int[] myModuleIds = allModuleIds;
			if(i==1) {
				myModuleIds = level1ModuleIds;
			}
			if(i==2) {
				myModuleIds = level2ModuleIds2;
			}
			if(i==3) {
				myModuleIds = level3ModuleIds;
			}
			for(int modId : myModuleIds) {
				int modNameResId = modId;
				sb.append(String.format(getString(R.string.modules_list_line),
						AppUtils.getStringOrDefault(context,getNameResId(modNameResId),"")));
			}
			if(mDesc!=null) {
				mDesc.setText(sb.toString());
			}
			supportDialog.addElement("view","view"+i);
			Button subscribeButton = (Button) levelLayout.findViewById(buttonLayoutIds[i]);
			if(subscribeButton!=null) {
				// set text
				if(i==0) {
					// 1 time donation
					subscribeButton.setText(R.string.make_1_time_donation);
				} else {
					// A flagged level with owned monthly support gets a grey unsubscribe button;
					// onClick makes its own check with isLevelActive.
					if (hasSubscriptionForLevel(i)) {
						AppUtils.logWithTag("e", "Q2! mMapLevelIDsSubscribed.get(Shop.SUPPORT_1_ID)=" +mapLevelIdsSubscribed.get(100) + ", " +
								"Shop.hasPaidSubscriptionID(mActCtx, Shop.SUPPORT_1_ID)="+com.valtalio.goalist.auxiliary.BillingShop.isLevelActive(context, 100)+", " +
								"Shop.hasPaidMonthlySubsAtLevelNr(mActCtx, i)="+com.valtalio.goalist.auxiliary.BillingShop.isSupportOwned(context, i));
						if(com.valtalio.goalist.auxiliary.BillingShop.isSupportOwned(context, i)) {
							// offer cancellation on a grey button
							subscribeButton.setText(R.string.unsubscribe);
							subscribeButton.setBackgroundResource(R.color.grey_dark);
						} else {
							subscribeButton.setText(R.string.subscribe);
						}
					} else {
						subscribeButton.setText(R.string.subscribe);
					}
				}
				// set price
				String priceStr = "";
				String priceStr6m = "";
				String priceStr12m = "";
				if(i==1) {
					priceStr = skuPrices.get("support_1_001");
					priceStr6m = skuPrices.get("support_1_6m_001");
					priceStr12m = skuPrices.get("support_1_12m_001");
				} else if(i==2) {
					priceStr = skuPrices.get("support_2_001");
					priceStr6m = skuPrices.get("support_2_6m_001");
					priceStr12m = skuPrices.get("support_2_12m_001");
				} else if(i==3) {
					priceStr = skuPrices.get("support_3_001");
					priceStr6m = skuPrices.get("support_3_6m_001");
					priceStr12m = skuPrices.get("support_3_12m_001");
				}
				if(priceStr==null) priceStr = "";
				if(priceStr6m==null) priceStr6m = "";
				if(priceStr12m==null) priceStr12m = "";
				// price is only visible for upgrade levels (one time donation has blank price)
				// all levels besides "1 time donation" can have price indicated
				if (i > 0) {
					TextView priceView = (TextView) levelLayout.findViewById(R.id.price);
					if (!AppUtils.isBlank(priceStr)) {
						if(priceView!=null) {
							priceView.setText(String.format(getString(R.string.support_price), priceStr));
						}
					}
					priceView = (TextView) levelLayout.findViewById(R.id.price6m);
					if(!AppUtils.isBlank(priceStr6m)) {
						if(priceView!=null) {
							String text = String.format(getString(R.string.support_price_6m),priceStr6m);
							priceView.setText(text);
							priceView.setVisibility(View.VISIBLE);
						}
					}
					priceView = (TextView) levelLayout.findViewById(R.id.price12m);
					if(!AppUtils.isBlank(priceStr12m)) {
						if(priceView!=null) {
							String text = String.format(getString(R.string.support_price_12m),priceStr12m);
							priceView.setText(text);
							priceView.setVisibility(View.VISIBLE);
						}
					}
				}

				subscribeButton.setOnClickListener(this);
			}
			// Each card becomes the custom view of the element added above it.
			supportDialog.setCustomView(levelLayout);
		}
		supportDialog.show(getSupportFragmentManager(),"supportLevels");
	}

    public static final int[][] moduleIdsByLevel;

    /**
     * Returns the cached support value, computing it on first use or after clearCachedIndex;
     * onSharedPreferenceChanged recomputes it for support_level_ keys.
     */
    public static int getVotingPower(Context context) {
        if (cachedIndex >= 0) return cachedIndex;
        else {
            cachedIndex = checkSupportLevels(context);
            return cachedIndex;
        }
    }

    /**
     * Shows the connecting dialog, then on the background handler logs the click, gets the shop
     * and queries the donation SKUs for donateQueryListener; it returns early without a set-up
     * shop.
     */
    public void showOneTimeSupportOptions(final String srcDialog) {
        dialog= com.valtalio.goalist.auxiliary.BillingShop.showConnectingDialog(context,dialog);
        AppUtils.postRunnable(context, backgroundHandler, new Runnable() {
            @Override
            public void run() {
                AppUtils.sendAnalyticsEvent(context, "In-App Billing", "Buy button clicked",
                        String.format("Make a One-Time Donation %s clicked by user %s level %s", srcDialog, AppUtils.getOpsValue(context),
                                com.valtalio.goalist.auxiliary.BillingShop.levelOfCode(Modules.getVotingPower(context))));
                billingHelper = com.valtalio.goalist.auxiliary.BillingShop.getInstance(context, dialog, true);
                if(billingHelper ==null ||!billingHelper.isSetupComplete())  return;
                List<String> skus = new ArrayList<>();
                for (String sku : com.valtalio.goalist.auxiliary.BillingShop.getDonationSkus()) {
                    skus.add(sku);
                }
                // A query that cannot start hides the dialog here, since no listener will run.
                if(!billingHelper.queryInventory2(true, skus, donateQueryListener)) {
                    FlexibleDialog.hideDialogWhenReady(dialog);
                    AppUtils.logWithTag("e", "displayOneTimeSuppOpts problem with queryInventory");
                }
            }
        },false,true);
    }

    /**
     * On the background handler, stores the requested levels and queries all SKUs for
     * expiryQueryListener, which refreshes prices and opens the level dialog; without a ready shop
     * it only recomputes the support value.
     */
    public void showSupportInfo(final int[] levels, final boolean expand) {
        AppUtils.postRunnable(context, backgroundHandler, new Runnable() {
            @Override
            public void run() {
                AppUtils.sendAnalyticsEvent(context, "In-App Billing", "Buy button clicked",
                        String.format("Show support info for level %s clicked by user %s level %s", levels.toString(),
                                AppUtils.getOpsValue(context), mapLevelIdsSubscribed.toString()));
                billingHelper = com.valtalio.goalist.auxiliary.BillingShop.getInstance(context, dialog, true);
                if (billingHelper != null && billingHelper.isSetupComplete()) {
                    List<String> skus = new ArrayList<>();
                    levelOrder = levels;
                    for (String sku : com.valtalio.goalist.auxiliary.BillingShop.getAllSkus()) {
                        skus.add(sku);
                    }
                    if (!billingHelper.queryInventory2(true, skus, expiryQueryListener)) {
                        FlexibleDialog.hideDialogWhenReady(dialog);
                        return;
                    }
                    // Stored after the query has started.
                    expanded = expand;
                    return;
                }
                checkSupportLevels(context);
            }
        }, false, true);
    }

    /**
     * On the background handler: shows the wait dialog, refreshes this voter's data, downloads
     * vote totals and adds a table row per known module with the user's and total votes, storing
     * any status. Then it refreshes the panel and list, hides the dialog, sets isPaused and, if
     * asked, scrolls to the end.
     */
    private void loadVotingData(final boolean expand) {
        AppUtils.postRunnable(context, backgroundHandler, new Runnable() {
            @Override
            public void run() {
                FlexibleDialog.showInBackground(context, donateDialog, "SRV_WAIT");
                if (!AppUtils.ensureNetworkForAd(context, null,true,false)) {
                    FlexibleDialog.hideDialogWhenReady(donateDialog);
                    return;
                }
                fetchVotingData(context, backgroundHandler, false, null, null);
                final String problemMsg = getString(R.string.problem_connecting_server_try_again);
                String httpResponse = null;
                try {
                    httpResponse = AppUtils.fetchUrlContent("https://www.votes.example/get_voting_data.php");
                } catch (Exception e) {
                    AppUtils.logError("e", "Error", e);
                }
                if (AppUtils.isBlank(httpResponse)) {
                    FlexibleDialog.hideDialogWhenReady(donateDialog);
                    DialogFactory.showOkMessageText(context, "10004: " + problemMsg);
                    return;
                }
                // Records are separated by "||", fields by "|": moduleId|totalVotes[|status]
                String[] outputElems = httpResponse.split("\\|\\|");
                if (outputElems.length > 0) {
                    if (levelTable == null) {
                        levelTable = (TableLayout) AppUtils.inflateLayout(
                                context, levelRowA, R.layout.voting_table);
                        AppUtils.postRunnable(context, mainHandler, new Runnable() {
                            @Override
                            public void run() {
                                levelRowA.addView(levelTable, 0);
                            }
                        }, true,true);
                    }
                    // After the first good row, a bad id is skipped; before it, a bad id aborts
                    // with error 10005.
                    boolean errorSeen=false;
                    boolean isOdd = true;
                    for (int i=0; i< outputElems.length; i++) {
                        String userElems[] = outputElems[i].split("\\|");
                        int modId;
                        try {
                            modId = Integer.valueOf(userElems[0]);
                        } catch (Exception e) {
                            if (errorSeen) continue;
                            FlexibleDialog.hideDialogWhenReady(donateDialog);
                            DialogFactory.showOkMessageText(
                                    context, "10005: " + problemMsg);
                            return;
                        }
                        final TableRow row = (TableRow) AppUtils.inflateLayout(
                                context, null, isOdd ? R.layout.voting_table_row_odd
                                        : R.layout.voting_table_row_even);
                        TextView nameTxt = (TextView) row.findViewById(R.id.name);
                        TextView votesFromUserTxt = (TextView) row.findViewById(R.id.user_votes);
                        TextView votesTotalTxt = (TextView) row.findViewById(R.id.all_votes);

                        // Ids without a row in levelSupportIds are skipped, and the odd/even
                        // pattern counts only built rows.
                        int stringId = getAltAttribute1(modId);
                        if (stringId <= 0) {
                            AppUtils.logWithTag("e", "Missing data for modId=" + modId);
                            continue;
                        }
                        nameTxt.setText(stringId);
                        votesFromUserTxt.setText("" + Conf.getInt2(
                                context, PrefKey.GVS_MODULE_VOTES.name() + modId));
                        votesTotalTxt.setText(userElems[1]);
                        if (userElems.length >= 3) {
                            Conf.putString2(context, "ModStatus_" + modId, userElems[2]);
                        }
                        isOdd = !isOdd;
                        // Position i + 1 keeps the header row at 0 first.
                        final int position = i + 1;
                        AppUtils.postRunnable(context, mainHandler, new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.addViewAt(levelTable, row, position);
                            }
                        }, true, true);
                        errorSeen = true;
                    }
                }
                else DialogFactory.showOkMessageText(
                        context, "10006: " + problemMsg);
                refreshQuietly();
                refreshVotingResultsAsync();
                FlexibleDialog.hideDialogWhenReady(donateDialog);
                isPaused = true;
                if (expand) AppUtils.postDelayedSafely(context,mainHandler,new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                },250L);
            }
        },false,true);
    }

    /**
     * Same pattern as showOneTimeSupportOptions, querying the boost SKUs for upgradeQueryListener.
     */
    public void showUpgradeOptions(final String srcDialog) {
        dialog= com.valtalio.goalist.auxiliary.BillingShop.showConnectingDialog(context,dialog);
        AppUtils.postRunnable(context, backgroundHandler, new Runnable() {
            @Override
            public void run() {
                AppUtils.sendAnalyticsEvent(context, "In-App Billing", "Buy button clicked",
                        String.format("UPGRADE %s clicked by user %s level %s", srcDialog, AppUtils.getOpsValue(context),
                                com.valtalio.goalist.auxiliary.BillingShop.levelOfCode(Modules.getVotingPower(context))));
                billingHelper = com.valtalio.goalist.auxiliary.BillingShop.getInstance(context, dialog, true);
                if(billingHelper ==null ||!billingHelper.isSetupComplete())  return;
                List<String> skus = new ArrayList<>();
                for (String sku : com.valtalio.goalist.auxiliary.BillingShop.getBoostSkus()) {
                    skus.add(sku);
                }
                if(!billingHelper.queryInventory2(true, skus, upgradeQueryListener)) FlexibleDialog.hideDialogWhenReady(dialog);
            }
        },false,true);
    }

    /**
     * Sets a cached row's switch image; a null status is computed with a full lookup, and any
     * status other than ON shows the disabled image. Rows not cached are ignored.
     */
    public void setModuleOnOff(int modId, String status) {
        if(status==null) {
            if(Modules.isModuleAvailable(context,modId,300)) status="ON";
            else status="OFF";
        }
        final View parent = cacheView(100, getResources().getInteger(modId), null);
        if (parent ==null ) return;
        final ImageView imgView = parent.findViewById(R.id.on_off);
        if (imgView==null) return;
        int off = (currentLevel >= 10) ? R.drawable.ic_module_disabled_s : R.drawable.ic_module_disabled;
        final int img = status.equals("ON")
                ? ((currentLevel >= 10) ? R.drawable.ic_module_enabled_s : R.drawable.ic_module_enabled)
                : off;
        imgView.setImageResource(img);
    }

    /**
     * buttonId is the numeric module id used as cache key; the text is set on the main thread
     * because counts arrive on worker threads.
     */
    public void setVoteCount(int buttonId, final int value) {
        View parent=cacheView(100,buttonId,null);
        if (parent ==null) return;
        final Button btn = (Button)parent.findViewById(R.id.btn_vote);
        if (btn ==null) return;
        AppUtils.postRunnable(context,mainHandler,new Runnable() {
            @Override
            public void run() {
                btn.setText(""+value);
            }
        },true,true);
    }

    /**
     * Sends email, name, purchase history and em to the registration endpoint on a new thread. An
     * OK|id|power reply stores the voter id and sets power and power left; a power of 0 or less,
     * or unparsable, becomes 100 per flagged level, so flags on 100 and 200 give 300. ERROR|10008
     * offers a contact dialog.
     */
    public void registerVoter(final String email, final String userName) {
        if (!AppUtils.ensureNetworkForAd(context, null,true,false)) {
            return;
        }
        final List<String> inputKeys = new ArrayList<>();
        final List<String> inputValues = new ArrayList<>();
        inputKeys.add("email");
        inputValues.add(email);
        inputKeys.add("name");
        inputValues.add(userName);
        inputKeys.add("data");
        // Built on the calling thread before the worker starts.
        inputValues.add(com.valtalio.goalist.cards.Modules.getPurchaseHistory(context));
        inputKeys.add("em");
        inputValues.add(getMaxValue());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                FlexibleDialog.showInBackground(context, donateDialog, "SRV_WAIT");
                final String problemMsg = getString(R.string.problem_connecting_server_try_again);
                String errorMsg = null;
                boolean errorFound = false;
                String httpResponse = AppUtils.postForm("https://www.votes.example/gvs_register_voter.php", inputKeys, inputValues);
                if (AppUtils.isBlank(httpResponse)) {
                    errorFound = true;
                    errorMsg = "10001: " + problemMsg;
                }
                if (errorFound) DialogFactory.showOkMessageText(context, errorMsg);
                if (!errorFound) {
                    String msgOk = "10002: " + problemMsg;
                    String[] outputElems = httpResponse.split("\\|");
                    // Any reply other than a valid OK or handled error leaves msgOk as the 10002
                    // error text, which is then shown.
                    if (outputElems.length > 1) {
                        if (outputElems.length > 2 && outputElems[0].equals("OK")) {
                            Conf.putString2(context, PrefKey.GVS_VOTER_ID.name(), outputElems[1]);
                            int votingPower = 0;
                            try {
                                votingPower = Integer.valueOf(outputElems[2]);
                            } catch (Exception e) {
                                AppUtils.logError("e", "Error converting power", e);
                            }
                            if (votingPower <= 0) {
                                for (int i=0; i< mapLevelIdsSubscribed.size(); i++) {
                                    if (mapLevelIdsSubscribed.valueAt(i)) {
                                        votingPower +=
                                                com.valtalio.goalist.auxiliary.BillingShop.levelOfCode(mapLevelIdsSubscribed.keyAt(i)) * 100;
                                    }
                                }
                            }
                            saveVoterPower(context, votingPower);
                            saveVoterPowerLeft(context, votingPower);
                            msgOk = getString(R.string.thanks_for_registering);
                            refreshQuietly();
                        }
                        else if (outputElems[0].equals("ERROR")) {
                            FlexibleDialog.hideDialogWhenReady(donateDialog);
                            AppUtils.logWithTag("e", "ERROR received from server");
                            String logMsg;
                            if (outputElems.length > 1) {
                                if (outputElems[1].equals("10008")) {
                                    contactDialog = DialogFactory.createTitledDialog(context,
                                            null, getString(R.string.gvs_email_in_use),
                                            null, null, getString(R.string.nav_contact),
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if (contactDialog!=null) contactDialog.dismiss();
                                                    AppUtils.sendFeedbackEmail(context,
                                                            getString(R.string.gvs_lost_voter_id_subj));
                                                }
                                            }, null);
                                    return;
                                }
                                logMsg = "Error code not supported";
                            } else {
                                logMsg = "outputElems.length NOT > 1";
                            }
                            AppUtils.logWithTag("e", logMsg);
                        }
                    }
                    if (!AppUtils.isBlank(msgOk))DialogFactory.showOkMessageText(context, msgOk);
                }
                FlexibleDialog.hideDialogWhenReady(donateDialog);
            }
        });
        t.start();
    }

    /**
     * Shows the form with an optional error and pre-filled values; onResult reopens it with an
     * error for an empty name or invalid email, keeping the entries.
     */
    public void showRegisterVoterDialog(final String error, final String userName, final String email) {
        if (!AppUtils.ensureNetworkForAd(context, null,true,false)) {
            return;
        }
        registerDialog=new FlexibleDialog(context);
        registerDialog.putArgument("title",getString(R.string.register_as_voter));
        if (error != null) registerDialog.putArgument("error",error);
        registerDialog.addItem("image", "image");
        registerDialog.setDrawable(R.drawable.img_voting_power_top_s);
        registerDialog.addItem("textInput", "name");
        registerDialog.setHintText(getString(R.string.your_name));
        if (!AppUtils.isBlank(userName)) registerDialog.setInitialValue(userName);
        registerDialog.addItem("textInput", "email");
        registerDialog.setHintText(getString(R.string.your_email));
        if (!AppUtils.isBlank(email)) registerDialog.setInitialValue(email);
        registerDialog.addItem("SPACER_MINI", "spacer");
        registerDialog.putInt("height",24);
        registerDialog.addItem("text","whyEmail");
        registerDialog.setTextValue(getString(R.string.why_email));
        registerDialog.show(getSupportFragmentManager(), "gvsRegister");
    }

    /**
     * Shows the minimum level message for a tier, naming levelOfCode of that tier.
     */
    private void showMinLevelRequirement(int id) {
        DialogFactory.showOkMessageText(context, String.format(getString(R.string.min_supp_level_req),
                com.valtalio.goalist.auxiliary.BillingShop.levelOfCode(id)));
    }

    /**
     * Adds four option cards at indices 1 to 4, after the container's first child; each button
     * opens a link or a feedback mail.
     */
    protected void addSupportOptions(LinearLayout parent) {
        addModuleRow(1, parent, R.drawable.ic_module_bug_s, R.string.cb_opt_bug_title, R.string.cb_reward_3m_12m, R.string.cb_opt_bug_desc, R.string.cb_opt_bug_title, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openLinkInBrowser(context, getString(R.string.cb_new_bug));
            }
        });
        addModuleRow(2, parent, R.drawable.ic_sup_link_s, R.string.cb_opt_link_title, R.string.cb_opt_link_reward, R.string.cb_opt_link_desc, R.string.cb_action_contact, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.sendFeedbackEmail(context, getString(R.string.cb_link_subject));
            }
        });
        addModuleRow(3, parent, R.drawable.s_ic_cat_love, R.string.cb_opt_valtalio_title, R.string.cb_reward_100y, R.string.cb_opt_valtalio_desc, R.string.cb_action_visit_our_website, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openLinkInBrowser(context, "https://www.studio.example");
            }
        });
        addModuleRow(4, parent, R.drawable.ic_sup_device_s, R.string.cb_opt_device_title, R.string.cb_reward_100y, R.string.cb_opt_device_desc, R.string.cb_action_contact, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.sendFeedbackEmail(context, getString(R.string.cb_opt_device_subject));
            }
        });
    }

    /**
     * Adds a row for each free module in ids and not in ignoreIds, in availableLevelIds order, at
     * consecutive indices from index; allowRemove is passed as autoExpand.
     */
    public void addAvailableLevels(LinearLayout parent, int[] ids, int[] ignoreIds, int index, boolean allowRemove) {
        if (parent==null) return;
        if (index<=-1) index=0;
        for(int id:availableLevelIds) {
            if(!AppUtils.containsInt(ids,id)) continue;
            if(AppUtils.containsInt(ignoreIds,id)) continue;
            addLevelRow(index++,parent,id,allowRemove);
        }
    }

    public static int cachedVotingPower;
    public static final int[][] modInfo;
    public static int[] removedModuleIds;
    public static int[] settingsItemIds;
    protected Handler backgroundH;

    /**
     * Sends the new count for a numeric module id on a new thread; an OK|spent|left reply stores
     * votes left and the module's count and updates its button, so "OK|40|60" stores 60 left and
     * 40 for the module. Raising a count needs votes left; lowering it does not.
     */
    public void voteForModule(final int moduleId, final int votes)
    {
        if (!AppUtils.ensureNetworkForAd(context, null, true, false))
        {
            FlexibleDialog.dismissSafely(donateDialog);
            return;
        }

        int votesLeft = getVotesRemaining(context);
        int votesBefore = Conf.getInt(context, PrefKey.GVS_MODULE_VOTES.name() + moduleId);

        // adding votes is only possible while some are left
        if (votesLeft <= 0 && votes > votesBefore)
        {
            FlexibleDialog.dismissSafely(donateDialog);
            return;
        }

        final List<String> key = new ArrayList<>();
        final List<String> val = new ArrayList<>();

        key.add("voterUUID");
        key.add("moduleID");
        key.add("nrVotes");

        val.add(AppUtils.getStringPref(context, PrefKey.GVS_VOTER_ID.name()));
        val.add("" + moduleId);
        val.add("" + votes);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                FlexibleDialog.showInBackground(context, donateDialog, "SRV_WAIT");
                String errorMsg = getString(R.string.problem_connecting_server_try_again);
                String res = AppUtils.postForm("https://www.votes.example/voting/gvs_save_vote.php", key, val);
                boolean isError = false;

                if (AppUtils.isBlank(res))
                {
                    res = "10003: " + errorMsg;
                    isError = true;
                }

                // show the response as a toast in debugging mode or when it failed
                if (Main.debugDump || isError)
                {
                    // The raw reply is toasted in debug mode or on error.
                    AppUtils.showLongToast(context, res);
                }

                // "OK|VOTES_SPENT|VOTES_LEFT"
                if (!isError)
                {
                    String[] resElems = res.split("\\|");

                    if (resElems.length > 1)
                    {
                        if (resElems.length == 3 && resElems[0].equals("OK"))
                        {
                            try
                            {
                                int votesSpent = Integer.valueOf(resElems[1]);
                                int votesRemaining = Integer.valueOf(resElems[2]);

                                saveVoterPowerLeft(context, votesRemaining);
                                Conf.putInt(context, PrefKey.GVS_MODULE_VOTES.name() + moduleId, votesSpent);
                                setVoteCount(moduleId, votesSpent);
                                refreshQuietly();
                            }
                            catch (Exception e)
                            {
                                AppUtils.logMessage(context, "e", "Error", e);
                            }
                        }
                        else if (resElems[0].equals("ERROR"))
                        {
                        }
                    }
                }

                // Once the table was loaded, it is reloaded to show new totals; that reload also
                // hides the wait dialog.
                if (isPaused)
                {
                    loadVotingData(false);
                }
                else
                {
                    FlexibleDialog.dismissSafely(donateDialog);
                }
            }
        }).start();
    }

    /**
     * Adds supported module rows in allModuleIds2 order for ids in moduleArray and not in
     * moduleArray2. Without skipAuxViews it may put the support panel first, places a header with
     * spacers before each tier group and appends a footer; isDialog forces the panel in.
     */
    public void addModuleViews(final LinearLayout parentLayout, int[] moduleArray, int[] moduleArray2, int start, boolean showAlt, boolean skipAuxViews, boolean isDialog)
    {
        if (parentLayout == null)
        {
            return;
        }

        int index, prevGroup = -1;

        if (start <= -1)
        {
            start = 0;
        }

        index = start;

        // In dialogs the panel always goes first; elsewhere only with aux views and no supported
        // focus module.
        if (bottomLayout != null)
        {
            if (!isDialog)
            {
                if (!skipAuxViews)
                {
                    if (focusModuleId <= 0 || !AppUtils.containsInt(allModuleIds2, focusModuleId))
                    {
                        AppUtils.addViewWhenReady(context, mainHandler, parentLayout, bottomLayout, index++);
                    }
                }
            }
            else
            {
                AppUtils.addViewWhenReady(context, mainHandler, parentLayout, bottomLayout, index++);
            }
        }

        for (int moduleId : allModuleIds2)
        {
            if (AppUtils.containsInt(moduleArray, moduleId) && !AppUtils.containsInt(moduleArray2, moduleId))
            {
                if (skipAuxViews)
                {
                    addLevelRow(index++, parentLayout, moduleId, showAlt);
                }
                else {

                    // Groups follow tier order in allModuleIds2, so headers appear once each, for
                    // levels 1, 2 and 3 in turn.
                    int groupLevel = 1;

                    if (AppUtils.containsInt(level2ModuleIds, moduleId))
                    {
                        groupLevel = 2;
                    }
                    else if (AppUtils.containsInt(extraModuleIds, moduleId))
                    {
                        groupLevel = 3;
                    }

                    // we display the header when the current group has changed
                    // which depends on the array
                    if (groupLevel != prevGroup)
                    {
                        View headerView =
                            AppUtils.inflateLayout(context, parentLayout, R.layout.path_header_item);

                        if (headerView != null)
                        {
                            TextView titleTV = (TextView) headerView.findViewById(R.id.path1);

                            headerView.findViewById(R.id.path2).setVisibility(View.GONE);
                            headerView.findViewById(R.id.path3).setVisibility(View.GONE);
                            headerView.findViewById(R.id.shadow).setVisibility(View.VISIBLE);

                            if (titleTV != null)
                            {
                                int headerTextId;

                                if (groupLevel == 1)
                                {
                                    headerTextId = R.string.level_01;
                                }
                                else if (groupLevel == 2)
                                {
                                    headerTextId = R.string.level_02;
                                }
                                else
                                {
                                    headerTextId = R.string.level_03;
                                }

                                titleTV.setText(headerTextId);
                            }

                            // vertical space between the end of one column and the beginning of the next one
                            AppUtils.addViewWhenReady(context, mainHandler, parentLayout, FlexibleDialog.createSpacer(context, 32),
                                   index++);

                            AppUtils.addViewWhenReady(context, mainHandler, parentLayout, headerView, index++);

                            // space between the new column and the first next row
                            AppUtils.addViewWhenReady(context, mainHandler, parentLayout,
                                   FlexibleDialog.createSpacer(context, 16), index++);
                        }

                        prevGroup = groupLevel;
                    }

                    addLevelRow(index++, parentLayout, moduleId, showAlt);
                }
            }
        }

        // the footer is only added together with the aux views
        if (!skipAuxViews)
        {
            if (hasVotePower(context))
            {
                AppUtils.logWithTag("e", "!skipAuxViews");

                int previousLevel = BillingShop.getOwnedLevel(context);

                // purchase type of the previous level
                int levelType = BillingShop.getLevelType(context, previousLevel);

                // Only type 1090 shows the unlocked-by-earlier-purchase note with the level's
                // expiry.
                if (levelType == 1090)
                {
                    int prodId = BillingShop.levelOfCode(previousLevel);
                    String sub = BillingShop.getLevelExpiries(context, prodId);

                    if (sub != null)
                    {
                        TextView tv = (TextView) AppUtils.inflateLayout(context, parentLayout,
                                                        R.layout.message_view_polite_info);
                        String leftMsg = String.format(getString(R.string.unlocked_for_prev_pur),
                                                       DateTimeUtils.formatDateShort(sub));

                        tv.setText(leftMsg);

                        AppUtils.addViewWhenReady(context, mainHandler, parentLayout, tv, index++);
                    }
                    else
                    {
                        String msg = "expiration=null";
                        AppUtils.logWithTag("e", msg);
                    }
                }
                else
                {
                    String msg = "type=" + BillingShop.getLevelType(context, previousLevel);
                    AppUtils.logWithTag("e", msg);
                }
            }
            else
            {
                TextView tv = (TextView) AppUtils.inflateLayout(context, parentLayout,
                                                R.layout.message_view_polite_info);

                tv.setText(R.string.supp_footer);

                AppUtils.addViewWhenReady(context, mainHandler, parentLayout, tv, index++);
            }
        }
    }

    /**
     * Stores the intent and its action; "register" thanks an existing voter, opens registration
     * for a supporter or asks others to subscribe. It also reopens the database if needed.
     */
    public void handleIntent(Intent i)
    {
        currentIntent = i;
        action = i.getAction();
        AppUtils.logDebug("action=" + action);

        if ("register".equals(action))
        {
            if (hasVoterId(context))
            {
                DialogFactory.showOkMessage(context, R.string.thanks_for_registering);
            }
            else if (hasVotePower(context))
            {
                showRegisterVoterDialog(null, null, null);
            }
            else
            {
                DialogFactory.showOkMessage(context, R.string.subscribe_to_vote);
            }
        }

        if (appState == null || !appState.isDatabaseOpen())
        {
            appState = GoalistDatabase.getInstance(appContext);
        }
    }

    public int getAttribute4(int modId)
    {
        return getAttribute(modId, 4);
    }

    public int getAttribute2(int modId)
    {
        return getAttribute(modId, 2);
    }

    /**
     * Reads column attr of the row for a module id resource, returning 0 for a missing row or a
     * column past its end; the numbered getters and getNameResId are fixed-column shortcuts.
     */
    public int getAttribute(int modId, int attr)
    {
        int[] mod = findEntryByResId(modId);

        if (mod == null)
        {
            return 0;
        }

        if (mod.length > attr)
        {
            return mod[attr];
        }

        return 0;
    }

    /**
     * Same as getAttribute but matches the row by numeric module id.
     */
    public int getAltAttribute(int modId, int attr)
    {
        int[] mod = findEntryByModuleId(modId);

        if (mod == null)
        {
            return 0;
        }

        if (mod.length > attr)
        {
            return mod[attr];
        }

        return 0;
    }

    /**
     * Column 6, except that the reminders module counts as enabled in debug mode.
     */
    public int getEnabledAttribute(int mod_id)
    {
        if (mod_id == R.integer.mod_reminders_id && Main.debugDump)
        {
            return 1;
        }

        return getAttribute(mod_id, 6);
    }

    /**
     * Handles dialog results by tag after dismissing the connecting dialog: gvsRegister validates
     * and registers, vote sends a changed count, setVoterId replaces the voter id and refetches
     * data; cancel ends each branch.
     */
    @Override
    public void onResult(String dialogTag, String action, Object data)
    {
        AppUtils.logDebug(String.format("tag=%s, action=%s, data=%s)", dialogTag, action, data));

        FlexibleDialog.dismissSafely(dialog);

        if (dialogTag.equals("gvsRegister"))
        {
            if (registerDialog != null)
            {
                if (data.equals(getString(android.R.string.cancel)))
                {
                    return;
                }

                String email = registerDialog.getTextValue("email");
                String name = registerDialog.getTextValue("name");

                if (AppUtils.isBlank(name))
                {
                    showRegisterVoterDialog(getString(R.string.name_cannot_be_empty), name, email);
                }
                else if (!AppUtils.isValidEmail(email))
                {
                    showRegisterVoterDialog(getString(R.string.email_not_valid), name, email);
                }
                else
                {
                    registerVoter(email, name);
                }
            }
        }
        else if (dialogTag.equals("vote"))
        {
            if (resultDialog != null)
            {
                if (data.equals(getString(android.R.string.cancel)))
                {
                    return;
                }

                String voteStr;

                try
                {
                    voteStr = resultDialog.getTextValue("vote");
                    int votesSpent;

                    // A non-numeric entry throws and is only logged.
                    votesSpent = Integer.valueOf(voteStr);

                    int modId = resultDialog.getIntArg("modId", -1);
                    int votesBefore = Conf.getInt(context, PrefKey.GVS_MODULE_VOTES.name() + modId);

                    // decreasing the votes is possible even when none are left
                    if (votesSpent >= 0 && modId > 0 && votesSpent != votesBefore)
                    {
                        // Raising needs votes left; lowering is always sent, so with none left 30
                        // to 20 is sent but 20 to 30 shows votes used up.
                        if (getVotesRemaining(context) > 0 || votesSpent < votesBefore)
                        {
                            voteForModule(modId, votesSpent);
                        }
                        else
                        {
                            DialogFactory.showOkMessage(context, R.string.votes_used_up);
                        }
                    }
                }
                catch (Exception e)
                {
                    AppUtils.logError("e", "Error", e);
                }
            }
        }
        else if (dialogTag.equals("setVoterId"))
        {
            if (voterIdDialog != null)
            {
                if (data.equals(getString(android.R.string.cancel)))
                {
                    return;
                }

                String voterId = voterIdDialog.getTextValue("id");

                if (!AppUtils.isBlank(voterId))
                {
                    // clear the stored votes of the previous voter id
                    AppUtils.removePreferencesWithPrefix(context, "GVS_", true);

                    Conf.putString2(context, PrefKey.GVS_VOTER_ID.name(), voterId);

                    // With feedback on, the restart hint is shown once the new voter's data
                    // arrives.
                    fetchVotingData(context, backgroundH, true, getString(R.string.restart_to_apply), donateDialog);
                }
            }
        }
    }

    public int getAttribute5(int modId)
    {
        return getAttribute(modId, 5);
    }

    public int getAttribute3(int modId)
    {
        return getAttribute(modId, 3);
    }

    /**
     * Dismisses the connecting dialog; for the unsubscribe dialog the positive button opens the
     * store.
     */
    @Override
    public void onPositive(DialogFragment dialog)
    {
        String tag = dialog.getTag();
        AppUtils.logDebug("tag=" + tag);

        FlexibleDialog.dismissSafely(this.dialog);

        if (tag.equals("unsubscribe"))
        {
            AppUtils.openPlayStore(context);
        }
    }

    public int getNameResId(int modId)
    {
        return getAttribute(modId, 1);
    }

    public int getAltAttribute1(int modId)
    {
        return getAltAttribute(modId, 1);
    }

    public int getScreenshotResId(int modId)
    {
        return getAttribute(modId, 7);
    }

    /**
     * Dispatches a row click by view id: the switch toggles the stored state after a tier check,
     * forum buttons open links, settings opens the module's settings, and vote opens the vote
     * dialog when allowed. modId is the resource, modId2 its numeric value.
     */
    public void handleModuleClick(View v, int modId)
    {
        if (v == null)
        {
            return;
        }

        int viewId = v.getId();

        int moduleTier = getModuleTier(modId);
        String moduleName = getModuleName(modId);

        int linkInfoId = getAttribute3(modId);
        int linkBugId = getAttribute4(modId);
        int linkImprId = getAttribute5(modId);

        int modId2 = getResources().getInteger(modId);

        if (viewId == R.id.on_off)
        {
            // The current state comes from a full lookup; the new value is its opposite.
            boolean isOn = isModuleAvailable(context, modId, 300);
            String newValue = isOn ? "ON" : "OFF";

            if (newValue.equals("ON"))
            {
                newValue = "OFF";
            }
            else if (newValue.equals("OFF"))
            {
                newValue = "ON";

                // show the requirement of a higher tier
                // if user isn't already subscribed
                if (!isLegacyModuleEnabled(context, modId))
                {
                    // Below the tier, unlocked categories and themes skip the message; other
                    // modules show it and stay off.
                    if (getVotingPower(context) < moduleTier)
                    {
                        if (modId == R.integer.mod_cat_id &&
                            Conf.getBoolean(context, "unlockedCustomCategories"))
                        {
                            // don't show the requirement message if the custom category is already unlocked
                        }
                        else if (modId == R.integer.mod_themes_id && AppUtils.isThemesUnlocked(context))
                        {
                            // don't show the requirement message if the theme is already set
                        }
                        else
                        {
                            showMinLevelRequirement(moduleTier);

                            return;
                        }
                    }
                }
            }
            else
            {
                newValue = null;
            }

            saveModuleOption(modId, newValue);

            String msg = String.format("Module %s turned %s by user %s", moduleName, newValue,
                                       AppUtils.getOpsValue(context));
            AppUtils.sendAnalyticsEvent(context, "Settings", "Setting changed", msg);

            refreshQuietly();

            // Widgets of the toggled module are refreshed to show the new state.
            if (modId == R.integer.mod_task_widget_id)
            {
                WidgetUpdater.refreshTaskWidgets(context, appState, null);
            }

            if (modId == R.integer.mod_log_widget_id)
            {
                WidgetUpdater.updateAllLogWidgetsFromDb(context);
            }

            if (modId == R.integer.mod_progress_bar_widget_id)
            {
                WidgetUpdater.updateAllProgressBarWidgetsFromDb(context);
            }
        }
        else if (viewId == R.id.btn_forum_info)
        {
            if (linkInfoId > 0)
            {
                AppUtils.openLinkInBrowser(context, getString(linkInfoId));
            }

            String msg = String.format("%s link of module %s clicked by user %s", "INFO", moduleName,
                                       AppUtils.getOpsValue(context));

            AppUtils.sendAnalyticsEvent(context, "Links", "Link clicked", msg);
        }
        else if (viewId == R.id.btn_forum_impr)
        {
            // without a link, it heads to a new topic in the improvements subforum
            AppUtils.openLinkInBrowser(context,
                                                                                 linkImprId > 0 ?
                                                                                 getString(
                                                                                     linkImprId) :
                                                                                 getString(R.string.module_new_idea));

            String msg = String.format("%s link of module %s clicked by user %s", "IMPR", moduleName,
                                       AppUtils.getOpsValue(context));

            AppUtils.sendAnalyticsEvent(context, "Links", "Link clicked", msg);
        }
        else if (viewId == R.id.btn_forum_bug)
        {
            // without a link, it heads to a new topic in the bugs/issues subforum
            AppUtils.openLinkInBrowser(context,
                                                                                 linkBugId > 0 ?
                                                                                 getString(linkBugId) :
                                                                                 getString(R.string.module_new_bug));
            String msg = String.format("%s link of module %s clicked by user %s", "BUG", moduleName,
                                       AppUtils.getOpsValue(context));
            AppUtils.sendAnalyticsEvent(context, "Links", "Link clicked", msg);
        }
        else if (viewId == R.id.settings)
        {
            // Most modules open Conf with the module name as action; themes open the themes card.
            if (modId == R.integer.mod_mm_id)
            {
                Intent intent2 = new Intent(context, Conf.class);
                intent2.putExtra("action", getString(R.string.module_mm_name));
                context.startActivity(intent2);
                // The two early returns skip the analytics event below.
                return;
            } else if (modId == R.integer.mod_monitoring_id)
            {
                Intent intent2 = new Intent(context, Conf.class);
                intent2.putExtra("action", getString(R.string.module_monitoring_name));

                context.startActivity(intent2);
                return;
            } else if (modId == R.integer.mod_themes_id)
            {
                AppUtils.openThemesCard(context, destination, destinationId);
            }
            else if (modId == R.integer.mod_aa_id)
            {
                Intent intent2 = new Intent(context, Conf.class);
                intent2.putExtra("action", getString(R.string.module_aa_name));
                context.startActivity(intent2);
            }
            else if (modId == R.integer.mod_checklist_id)
            {
                Intent intent2 = new Intent(context, Conf.class);
                intent2.putExtra("action", getString(R.string.checklists));
                context.startActivity(intent2);
            }
            else if (modId == R.integer.mod_sn_id)
            {
                Intent intent2 = new Intent(context, Conf.class);
                intent2.putExtra("action", getString(R.string.module_sn_name));
                context.startActivity(intent2);
            }
            else if (modId == R.integer.mod_auto_backup_id)
            {
                Intent intent2 = new Intent(context, Conf.class);
                intent2.putExtra("action", getString(R.string.module_auto_backup_name));
                context.startActivity(intent2);
            }
            else if (modId == R.integer.mod_task_widget_id)
            {
                Intent intent2 = new Intent(context, Conf.class);
                intent2.putExtra("action", getString(R.string.module_task_widget_name));
                context.startActivity(intent2);
            }
            else if (modId == R.integer.mod_tts_id)
            {
                Intent intent2 = new Intent(context, Conf.class);
                intent2.putExtra("action", getString(R.string.mod_tts_name));
                context.startActivity(intent2);
            }
            else if (modId == R.integer.mod_day_themes_id)
            {
                AppUtils.sendAnalyticsEvent(context, "Settings", "Setting clicked",
                                                                    "Day names clicked");

                Intent intent2 = new Intent(context, Conf.class);
                intent2.putExtra("action", context.getString(R.string.mod_day_themes_name));
                context.startActivity(intent2);
            }
            else
            {
                DialogFactory.showOkMessage(context, R.string.coming_soon);
            }

            String msg = String.format("Settings for module %s clicked by user %s", moduleName,
                                       AppUtils.getOpsValue(context));

            AppUtils.sendAnalyticsEvent(context, "Settings", "Setting clicked", msg);
        }
        else if (viewId == R.id.btn_vote)
        {
            String msg = String
                .format("Vote button of module %s clicked by user %s level %s", moduleName,
                        AppUtils.getOpsValue(context), mapLevelIdsSubscribed.toString());
            AppUtils.sendAnalyticsEvent(context, "Voting", "Vote button clicked", msg);

            if (hasVotePower(context))
            {
                if (hasVoterId(context))
                {
                    // no stored vote count yet
                    if (getVotesRemaining(context) < 0)
                    {
                        saveVoterPowerLeft(context, 0);
                        refreshQuietly();
                    }

                    int votesSpent =
                        Conf.getInt(context, PrefKey.GVS_MODULE_VOTES.name() + modId2);

                    // Opens when votes are left or this module holds votes to take back.
                    if (getVotesRemaining(context) != 0 || votesSpent != 0)
                    {
                        showVoteDialog(modId);
                    }
                    else
                    {
                        DialogFactory.showOkMessage(context, R.string.votes_used_up);
                    }
                }
                else
                {
                    showRegisterVoterDialog(null, null, null);
                }
            }
            else
            {
                DialogFactory.showOkMessage(context, R.string.subscribe_to_vote);
            }
        }
    }

    /**
     * Stores the level code and, on the background handler, queries that level's SKU for
     * payQueryListener; a query that cannot start dismisses the connecting dialog.
     */
    public void loadModule(final int modId)
    {
        pendingModuleId = modId;

        AppUtils.postRunnable(context, backgroundH, new Runnable()
        {
            @Override
            public void run()
            {
                billingHelper = BillingShop.getInstance(context, dialog,
                                                                                          true);

                if (billingHelper != null && billingHelper.isReady())
                {
                    final List<String> moreSkuList = new ArrayList<>();
                    String sku = BillingShop.skuForLevel(modId);

                    moreSkuList.add(sku);

                    if (!billingHelper.queryInventory2(true, moreSkuList,
                                                                payQueryListener))
                    {
                        FlexibleDialog.dismissSafely(dialog);
                    }
                }
            }
        }, false, true);
    }

    /**
     * Reads navigation, caller and focus module from a bundle; null leaves the fields unchanged, a
     * missing focus key gives 0.
     */
    public void restoreState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            destination = savedInstanceState.getByte("destination", (byte) 100);
            destinationId = savedInstanceState.getInt("destinationId", -1);
            caller = savedInstanceState.getString(ActionType.CALLER.name());
            focusModuleId = savedInstanceState.getInt(ActionType.FOCUS_MOD_ID_RES_ID.name());
        }
    }

    @Override
    public void onNegative(DialogFragment dialog)
    {
        AppUtils.logDebug("tag=" + dialog.getTag());
        FlexibleDialog.dismissSafely(this.dialog);
    }

	public int themeId;

	/**
	 * Fills the free expander from a new thread with every free module except the focus one,
	 * collapsed, from index 0.
	 */
	public void showLevelsInBackground() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				addAvailableLevels(headerLayout, availableLevelIds, new int[] {focusModuleId},0,false);
			}
		}).start();
	}

	/**
	 * For the billing request code the connecting dialog is dropped; results then reach the shop
	 * helper when it is ready.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (billingHelper!=null && requestCode == billingHelper.getRequestCode()) {
			FlexibleDialog.dismissSafely(dialog);
			dialog = null;
		}
		if (BillingShop.isShopReady(context, billingHelper, dialog)) {
			billingHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Closes an open drawer first; otherwise back works as usual.
	 */
	@Override
	public void onBackPressed() {
		DrawerLayout dl = findViewById(R.id.drawer);
		if (dl != null) {
			if (dl.isDrawerOpen(GravityCompat.START)) {
				dl.closeDrawer(GravityCompat.START);
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Routes clicks by view id: level cards open support info, donate and upgrade start those
	 * flows, support buttons buy or offer to unsubscribe, and month buttons buy codes 106, 112,
	 * 206, 212, 306 or 312.
	 */
	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if (vid == R.id.level_1_click) {
			dialog = BillingShop.showConnectingDialog(context, dialog);
			showSupportInfo(new int[]{1}, false);
		}
		if (vid == R.id.level_2_click) {
			dialog = BillingShop.showConnectingDialog(context, dialog);
			showSupportInfo(new int[]{2}, false);
		}

		if (vid == R.id.level_3_click) {
			dialog = BillingShop.showConnectingDialog(context, dialog);
			showSupportInfo(new int[]{3}, false);
		}

		if (vid == R.id.donate_1_time) {
			showOneTimeSupportOptions("button under levels");
		}
		if (vid == R.id.upgrade) {
			showUpgradeOptions("button under levels");
		}

		if (vid == R.id.support_1) {
			dialog = BillingShop.showConnectingDialog(context, dialog);
			if (supportDialog!=null)supportDialog.dismiss();
			// A flagged, active monthly level offers unsubscribe instead of a new purchase.
			if (mapLevelIdsSubscribed.get(100) && BillingShop.isLevelActive(context,100)) {
				AppUtils.logWithTag("e", "mMapLevelIDsSubscribed.get(Shop.SUPPORT_1_ID)=" + mapLevelIdsSubscribed.get(100) + ", Shop.hasPaidSubscriptionID(mActCtx, Shop.SUPPORT_1_ID)="+
						BillingShop.isLevelActive(context,100));
				showUnsubscribeDialog();
			} else {
				// Reset before loadModule so a failed purchase is retried once.
				lastShownId = 0;
				loadModule(100);
			}
		}
		if (vid == R.id.support_2) {
			dialog = BillingShop.showConnectingDialog(context, dialog);
			if (supportDialog!=null)supportDialog.dismiss();
			if (mapLevelIdsSubscribed.get(200) && BillingShop.isLevelActive(context,200)) {
				showUnsubscribeDialog();
			} else {
				lastShownId = 0;
				loadModule(200);
			}
		}
		if (vid == R.id.support_3) {
			dialog = BillingShop.showConnectingDialog(context, dialog);
			if (supportDialog!=null) supportDialog.dismiss();
			if (mapLevelIdsSubscribed.get(300) && BillingShop.isLevelActive(context,300)) {
				showUnsubscribeDialog();
			} else {
				lastShownId = 0;
				loadModule(300);
			}
		}

		if (vid == R.id.support_1_6m) {
			dialog = BillingShop.showConnectingDialog(context, dialog);
			if (supportDialog!=null) supportDialog.dismiss();
			lastShownId = 0;
			loadModule(106);
		}
		if (vid == R.id.support_1_12m) {
			dialog = BillingShop.showConnectingDialog(context, dialog);
			if (supportDialog!=null)supportDialog.dismiss();
			lastShownId = 0;
			loadModule(112);
		}

		if (vid == R.id.support_2_6m) {
			dialog = BillingShop.showConnectingDialog(context, dialog);
			if (supportDialog!=null)supportDialog.dismiss();
			lastShownId = 0;
			loadModule(206);
		}
		if (vid == R.id.support_2_12m) {
			dialog = BillingShop.showConnectingDialog(context, dialog);
			if (supportDialog!=null)supportDialog.dismiss();
			lastShownId = 0;
			loadModule(212);
		}

		if (vid == R.id.support_3_6m) {
			dialog = BillingShop.showConnectingDialog(context, dialog);
			if (supportDialog!=null) supportDialog.dismiss();
			lastShownId = 0;
			loadModule(306);
		}
		if (vid == R.id.support_3_12m) {
			dialog = BillingShop.showConnectingDialog(context, dialog);
			if (supportDialog!=null) supportDialog.dismiss();
			lastShownId = 0;
			loadModule(312);
		}
		if (vid == R.id.btn_register) {
			showRegisterVoterDialog(null, null, null);
		}
		if (vid == R.id.voting_sys_info) {
			AppUtils.openLinkInBrowser(context, getString(R.string.link_voting_system));
		}
		if (vid == R.id.load_voting_results) {
			loadVotingData(true);
		}

	}

	/**
	 * Sets up contexts, theme and icons, starts the background looper thread, restores state from
	 * the intent extras, binds views and the wait dialog; a CALLER_DONATE caller opens donations
	 * at once. Lists are built in onStart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
		activity = this;
		context = this;

		AppUtils.applyLocale(Modules.this);
		AppUtils.applyTheme(this, themeId = AppUtils.applyThemeToActivity(this));
		iconSet = IconSet.forTheme(context, themeId);

		// worker thread with its own looper for background tasks
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Looper.prepare();
					backgroundHandler = new Handler();
					Looper.loop();
				} catch (Throwable t) {
					AppUtils.logMessage(context, "e", "NonUI looper error:", t);
				}
			}
		}).start();

		launchIntent = getIntent();
		mainHandler = new Handler();

		// Intent extras serve as saved state, so focus and caller come from the launching intent.
		savedState = getIntent().getExtras();
		restoreState(savedState);

		setContentView(R.layout.modules);

		buttonContainer = findViewById(R.id.outer);
		AppUtils.showGoalMenuDialog(context, getSupportActionBar(), iconSet, destination, destinationId);

		if (appState == null || !appState.isDatabaseOpen()) {
			appState = GoalistDatabase.getInstance(appContext);
		}
		handleIntent(getIntent());
		scrollView = findViewById(R.id.scroll_view);

		levelRowB = findViewById(R.id.container);
		levelRowA = findViewById(R.id.voting_results_container);
		donateButton = findViewById(R.id.load_voting_results);
		if (donateButton!=null) donateButton.setOnClickListener(this);
		donateDialog = DialogFactory.createWaitDialog(context, null, false);
	if (!AppUtils.isBlank(caller) &&
			(caller.startsWith(ActionType.CALLER_DONATE.name()))) {
		showOneTimeSupportOptions(caller);
	}
}

	/**
	 * Adds three items that onOptionsItemSelected matches by title.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		AppUtils.setupMenu(context, menu);
		menu.add(R.string.set_voter_id);
		menu.add(R.string.clear_voting_data);
		menu.add(R.string.check_subscriptions);
		return true;
	}

	/**
	 * Disposes the shop and stops the background looper; on API 18 and up quitSafely still
	 * delivers messages already due.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	protected void onDestroy() {
		AppUtils.logError("onDestroy start");
		if (billingHelper!=null) {
			billingHelper.dispose();
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			backgroundHandler.getLooper().quit();
		} else {
			backgroundHandler.getLooper().quitSafely();
		}
		super.onDestroy();
	}

	/**
	 * Copies destination values into an intent lacking destinationId, restores state from it,
	 * redraws the menu and handles it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent!=null && !intent.hasExtra("destinationId")
				) {
			if (destination > 0) intent.putExtra("destination", destination);
			if (destinationId > 0) intent.putExtra("destinationId", destinationId);
		}
		savedState = launchIntent.getExtras();
		restoreState(intent.getExtras());

		AppUtils.showGoalMenuDialog(context, getSupportActionBar(), iconSet, destination, destinationId);
		handleIntent(intent);


	}

	/**
	 * Navigation items go first; then titles select set voter id, clearing all GVS_ preferences,
	 * or a subscription re-check on the background handler.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		String title = (String) item.getTitle();
		if (AppUtils.onNavigationItemSelected(context, item, destination, destinationId)) return true;
		else if (title.equals(getString(R.string.set_voter_id))) {
			showVoterIdDialog();
		} else if (title.equals(getString(R.string.clear_voting_data))) {
			AppUtils.removePreferencesWithPrefix(context, "GVS_", true);
			AppUtils.showOkMessage(context);
		} else if (title.equals(getString(R.string.check_subscriptions))) {
			BillingShop.checkPromoState(context);
			if (!AppUtils.isNetworkConnected(context)) {
				DialogFactory.showOkMessage(context, R.string.enable_internet);
			} else {
				AppUtils.showToastLong(context, R.string.checking);
				checkSupportLevels(context, backgroundHandler);
			}
		}
		return true;
	}

	@Override
	protected void onPause() {
		AppUtils.logError("onPause start");
		super.onPause();
	}

	/**
	 * Restores the scroll position 300 ms later so rebuilt content can lay out first.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		try {
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (scrollView != null && savedInstanceState != null) {
						if (savedInstanceState.containsKey("scrollViewPosition")) {
							scrollView.scrollTo(0, savedInstanceState.getInt("scrollViewPosition"));
						}
					}
				}
			}, 300);

		} catch (Exception e) {
			AppUtils.logWithTag("e", "onRestoreInstanceState error: ");
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		AppUtils.logError("onResume start");
		super.onResume();
	}

	/**
	 * Saves the scroll position; a missing scroll view is caught and printed.
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			outState.putInt("scrollViewPosition", scrollView.getScrollY());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keys starting with support_level_ recompute the support value and refresh the panel;
	 * registered in onStart, removed in onStop.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.startsWith("support_level_")) {
			checkSupportLevels(context);
			refreshQuietly();
		}
	}

	/**
	 * Rebuilds lists only when caller or focus changed; bottomLayout is cleared first so a new
	 * panel is inflated. Voting data is fetched on every start.
	 */
	@Override
	protected void onStart() {
		AppUtils.logError("onStart start");
		super.onStart();
		AppUtils.reportActivityStart2(context);
		if (appState == null || !appState.isDatabaseOpen()) {
			appState = GoalistDatabase.getInstance(appContext);
		}
		if (lastCallerName != null &&  lastCallerName.equals(caller) &&
			focusModuleId == lastSelectedSection) {
		} else {
			bottomLayout = null;
			startRefreshThread();
			lastCallerName = caller;
			lastSelectedSection = focusModuleId;
		}

		AppUtils.getPrefs(appContext).registerOnSharedPreferenceChangeListener(this);

		fetchVotingData(context, backgroundHandler, false, null, null);

	}

	/**
	 * Unregisters the preference listener that onStart registered.
	 */
	@Override
	protected void onStop() {
		AppUtils.logError("onStop start");
		AppUtils.reportActivityStop2(context);
		super.onStop();
		AppUtils.getPrefs(appContext).unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Fills the supported expander from a new thread with every supported module except the focus
	 * one, collapsed, with aux views; without promotion it is built in dialog mode, putting the
	 * panel first.
	 */
	public void refreshVotingResultsAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				addModuleViews(contentLayout, allModuleIds2, new int[] {focusModuleId},0,false,false, !canShowPromotion());
			}
		}).start();

	}

	/**
	 * After a network check, asks for a voter id; onResult handles it under setVoterId.
	 */
	public void showVoterIdDialog() {
		if (!AppUtils.ensureNetworkForAd(context, null, true, false)) {
			return;
		}
		voterIdDialog = new FlexibleDialog(context);
		voterIdDialog.setDialogArgument("title", getString(R.string.set_voter_id));
		voterIdDialog.addElement("textInput", "id");
		voterIdDialog.show(getSupportFragmentManager(), "setVoterId");
	}

	/**
	 * Adds the support options from a new thread; a null container is logged and ignored.
	 */
	public void populateContainerAsync(final LinearLayout container) {
		if (container == null) {
			AppUtils.logWithTag("e","container==null");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				addSupportOptions(container);
			}
		}).start();
	}

	/**
	 * True when any of the level's three codes is flagged, such as 100, 106 or 112 for level 1;
	 * absent codes count as false and levels outside 1 to 3 return false.
	 */
	protected boolean hasSubscriptionForLevel(final int id) {
		if (id == 1) {
			if (mapLevelIdsSubscribed.get(100) ||
					mapLevelIdsSubscribed.get(106) ||
					mapLevelIdsSubscribed.get(112)) return true;
		} else if (id == 2) {
			if (mapLevelIdsSubscribed.get(200) ||
					mapLevelIdsSubscribed.get(206) ||
					mapLevelIdsSubscribed.get(212)) return true;

		} else if (id == 3) {
			if (mapLevelIdsSubscribed.get(300) ||
					mapLevelIdsSubscribed.get(306) ||
					mapLevelIdsSubscribed.get(312)) return true;

		}
		return false;
	}
}
