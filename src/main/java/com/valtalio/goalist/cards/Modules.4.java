package com.valtalio.goalist.cards;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.R;
import com.valtalio.goalist.auxiliary.BillingShop;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.dialogs.FlexibleDialog;

public class Modules extends AppCompatActivity implements View.OnClickListener, FlexibleDialog.DialogCallback,
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static SparseBooleanArray mapLevelIdsSubscribed = new SparseBooleanArray();
    public static final int[] availableLevelIds;
    public static final int[] supportModuleIds;
    public static final int[] supportModuleV2Ids;
    public static final int[] behavioralModuleIds;
    private static SparseArray<String> configCache;
    public ScrollView scrollView;
    public IconSet iconSet;
    private LinearLayout levelRowA;
    private LinearLayout levelRowB;
    private LinearLayout headerLayout;
    private LinearLayout contentLayout;
    private LinearLayout bottomLayout;
    protected int focusModuleId;
    public Context context;
    protected Handler mainHandler;
    protected Handler backgroundHandler;
    public int destinationId = -1;
    public boolean freeExpanded = true;
    public boolean dialogsEnabled = true;

    // Builds a "||"-separated summary of subscriptions, boosts, unlocked features and promo codes.
    public static String getPurchaseHistory(Context context) {
        // Fills mapLevelIdsSubscribed before it is read below; the map is static and shared by all
        // instances.
        loadSubscriptionStates(context);
        String history = AppUtils.readString(context, PrefKey.BUY_HISTORY.name());
        if (history == null) {
            history = "";
        }
        int boostIndex = 0;
        for (int i = 0; i < mapLevelIdsSubscribed.size(); i++) {
            int levelId = mapLevelIdsSubscribed.keyAt(i);
            String label = BillingShop.getLevelLabel(context, BillingShop.getLevelKey(levelId));
            int state = BillingShop.getLevelState(context, levelId);
            // A "||" goes in only after an existing entry, so the result never starts with a
            // separator.
            if (!AppUtils.isNullOrEmpty(history)) {
                history = history + "||";
            }
            // Each level entry has the form "id|state|label|flag". For example, level 3 in state 1
            // with label "Pro" gives "3|1|Pro|SUBSCRIBED".
            history = history + levelId + "|" + state + "|" + label + "|"
                    + (mapLevelIdsSubscribed.valueAt(i) ? "SUBSCRIBED" : "NOT SUBSCRIBED");
        }
        for (; boostIndex < BillingShop.getBoostIds().length; boostIndex++) {
            int boostId = BillingShop.getBoostIds()[boostIndex];
            String label = BillingShop.getBoostLabel(context, boostId);
            // Only boosts whose stored flag is true are listed; the others are left out.
            if (AppUtils.getBoolean(context, BillingShop.getBoostPrefKey(boostId))) {
                if (!AppUtils.isNullOrEmpty(history)) {
                    history = history + "||";
                }
                history = history + "BOOST " + boostId + "|" + label;
            }
        }
        // The category and theme entries are always added, so the result is never empty, even with
        // no purchases or codes.
        String withCategories = !AppUtils.isNullOrEmpty(history) ? history + "||" : history;
        withCategories = withCategories + "MOD|CAT EDIT|"
                + (AppUtils.getBoolean(context, "unlockedCustomCategories") ? "UNLOCKED" : "NOT UNLOCKED");
        String withThemes = !AppUtils.isNullOrEmpty(withCategories) ? withCategories + "||" : withCategories;
        withThemes = withThemes + "MOD|THEMES|"
                + (!AppUtils.areThemesUnlocked(context) ? "NOT UNLOCKED" : "UNLOCKED");
        // Promo codes are added as a single "CODES|..." entry, and only when some are stored.
        String promoCodes = Conf.getString2(context, PrefKey.PROMO_CODES.name());
        if (!AppUtils.isNullOrEmpty(promoCodes)) {
            if (!AppUtils.isNullOrEmpty(withThemes)) {
                withThemes = withThemes + "||";
            }
            withThemes = withThemes + "CODES|" + promoCodes;
        }
        return formatHistory(withThemes);
    }

    public static String getModulesVersion() {
        return "100";
    }

    public static boolean hasVoterId(Context context) {
        // True only when a non-empty voter id is stored.
        return !AppUtils.isNullOrEmpty(Conf.getString2(context, PrefKey.GVS_VOTER_ID.name()));
    }

    private void setupExpanders() {
        AppUtils.logError("START");
        // A focused id in the free list or any support list switches that section to its "other"
        // header, and it is shown again above the expanders.
        boolean foundFree = AppUtils.containsInt(availableLevelIds, this.focusModuleId);
        boolean foundSup = AppUtils.containsInt(supportModuleIds, this.focusModuleId) ||
                           AppUtils.containsInt(supportModuleV2Ids, this.focusModuleId) ||
                           AppUtils.containsInt(behavioralModuleIds, this.focusModuleId);
        refreshQuietly();
        AppUtils.logError("Setting up free modules expander");

        final LinearLayout freeExpander = AppUtils.createExpanderLayout(this.context, this.iconSet,
                getString(foundFree ? R.string.free_mod_header_other : R.string.free_mod_header),
                this.freeExpanded, 10, true);
        this.headerLayout = AppUtils.findExpanderContainer(freeExpander);
        final ImageView freeArrow = AppUtils.findExpanderUpDownIcon(freeExpander);
        // Toggling expands or collapses the section. Content is only loaded on expand when the
        // container is still empty, so reopening does not load it twice.
        AppUtils.findExpanderInnerView(freeExpander).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Modules.this.freeExpanded = !Modules.this.freeExpanded;
                AppUtils.refreshItemView(Modules.this.context, Modules.this.iconSet, Modules.this.freeExpanded, Modules.this.headerLayout, freeArrow);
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
        // Only a section that starts expanded loads at once; a collapsed one loads on its first
        // expand.
        if (this.freeExpanded) {
            showLevelsInBackground();
        }
        AppUtils.logError("Setting up supported modules expander");

        final LinearLayout suppExpander = AppUtils.createExpanderLayout(this.context, this.iconSet,
                getString(foundSup ? R.string.supp_mod_header_other : R.string.supp_mod_header),
                this.dialogsEnabled, 10, true);
        this.contentLayout = AppUtils.findExpanderContainer(suppExpander);
        final ImageView suppArrow = AppUtils.findExpanderUpDownIcon(suppExpander);
        // Works like the free expander, but its open state is kept in dialogsEnabled.
        AppUtils.findExpanderInnerView(suppExpander).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Modules.this.dialogsEnabled = !Modules.this.dialogsEnabled;
                AppUtils.refreshItemView(Modules.this.context, Modules.this.iconSet, Modules.this.dialogsEnabled, Modules.this.contentLayout, suppArrow);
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
                // Keeps the first child of levelRowB and removes the rest, so each run rebuilds
                // the row from a single fixed top view.
                Modules.this.levelRowB.removeViews(1, Modules.this.levelRowB.getChildCount() - 1);
                LinearLayout layoutIntro = (LinearLayout) Modules.this.findViewById(R.id.intro);
                TextView tvMainHeader = (TextView) Modules.this.findViewById(R.id.header_main);
                TextView tvMainText = (TextView) Modules.this.findViewById(R.id.text_main);
                if (!Modules.hasVotePower(Modules.this.context)) {
                    // 0 is View.VISIBLE. The intro stays hidden for users with vote power.
                    AppUtils.setViewVisibility(Modules.this.context, Modules.this.mainHandler, Modules.this.backgroundHandler, layoutIntro, 0);
                    AppUtils.setViewVisibility(Modules.this.context, Modules.this.mainHandler, Modules.this.backgroundHandler, tvMainHeader, 0);
                    AppUtils.setViewVisibility(Modules.this.context, Modules.this.mainHandler, Modules.this.backgroundHandler, tvMainText, 0);
                }
                // Inserts start at index 1, just below the kept first child; every view added
                // below moves the index down by one.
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
                        if (showPromo) {
                            AppUtils.addViewAt(Modules.this.levelRowB, Modules.this.bottomLayout, insertIndex);
                            insertIndex++;
                        }
                        Modules.this.addModuleViews(Modules.this.levelRowB, new int[]{Modules.this.focusModuleId}, new int[0], insertIndex, true, true, false);
                        insertIndex++;
                        if (!Modules.hasVotePower(Modules.this.context)) {
                            if (showPromo) {
                                // A missing module title becomes "", so the header still formats.
                                tvMainHeader.setText(String.format(Modules.this.getString(R.string.header_ask_for_support_focused), new Object[]{AppUtils.getStringOrDefault(Modules.this.context, Modules.this.getModuleTitleRes(Modules.this.focusModuleId), "")}));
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
                // The index counts every focused view inserted above. The free expander goes at
                // this index and the supported expander right after it.
                final int finalInsertIndex = insertIndex;
                AppUtils.logError("Replacing expander views");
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
                    // The 350 ms delay is longer than the 300 ms expander insertion, so the scroll
                    // runs once both expanders are in the row.
                    AppUtils.scrollToViewTopDelayed(Modules.this.scrollView, Modules.this.levelRowB, Modules.this.mainHandler, true, 350L);
                }
            }
        }, true, true);
        AppUtils.logError("END");
    }

    private void showUnsubscribeDialog() {
        FlexibleDialog dialog = new FlexibleDialog(this.context);
        dialog.setArgument("__FD_rightButton", "Google Play");
        TextView view = (TextView) AppUtils.inflateView(this.context, this.headerLayout, R.layout.fd_text_view);
        // If the view can't be inflated, the dialog is still shown, just without the explanatory
        // text.
        if (view != null) {
            view.setText(R.string.how_unsubscribe);
            dialog.setOption("view", "view");
            dialog.setCustomView(view);
        }
        dialog.show(getSupportFragmentManager(), "unsubscribe");
    }

    private void saveModuleOption(int moduleConfOnOffResource, String newVal) {
        // The resource holds the numeric module id. The same id is used in the stored key and in
        // the cache, so both stay in step.
        int id = getResources().getInteger(moduleConfOnOffResource);
        Conf.putString2(this.context, "ModConfOnOff_" + id, newVal);
        // The cache is updated along with the stored value, so later cached reads see the new
        // value without reloading.
        configCache.put(id, newVal);
        setModuleOnOff(moduleConfOnOffResource, newVal);
    }
}
