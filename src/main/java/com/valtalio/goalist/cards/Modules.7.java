package com.valtalio.goalist.cards;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.e;
import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.R;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Modules extends e
        implements View.OnClickListener, FlexibleDialog.Callback, SharedPreferences.OnSharedPreferenceChangeListener {
    public static final int[][] moduleIdsByLevel;
    public static final int[] allModuleIds;
    public static final int[] level2ModuleIds;
    public static final int[] availableLevelIds;
    /**
     * Index 0 is a placeholder, so levels 1 to 3 index their color views directly.
     */
    public int[] levelColorIds = {0,R.id.level_1_color, R.id.level_2_color, R.id.level_3_color};
    /**
     * Static, so subscription state is shared by every instance.
     */
    private static SparseBooleanArray mapLevelIdsSubscribed = new SparseBooleanArray();
    public static int defaultDestinationId;
    public static int cachedUserLevel;
    /**
     * A cached value of zero or more is returned without calling checkSupportLevels; only a
     * negative cachedIndex makes it recompute. The cache is static, so every instance and thread
     * shares it.
     */
    public static int getVotingPower(Context context) {
        if (cachedIndex >= 0) return cachedIndex;
        else {
            cachedIndex = checkSupportLevels(context);
            return cachedIndex;
        }
    }

    /**
     * The connecting dialog is shown on the calling thread. Billing setup and the SKU query run on
     * backgroundHandler.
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
                // If the query cannot start, the connecting dialog is hidden here. Otherwise
                // donateQueryListener receives the results.
                if(!billingHelper.queryInventory2(true, skus, donateQueryListener)) {
                    FlexibleDialog.hideDialogWhenReady(dialog);
                    AppUtils.logWithTag("e", "displayOneTimeSuppOpts problem with queryInventory");
                }
            }
        },false,true);
    }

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
                    // levelOrder and the SKU list are set before queryInventory2 starts, so they
                    // are in place when supportQueryListener runs.
                    levelOrder = levels;
                    for (String sku : com.valtalio.goalist.auxiliary.BillingShop.getSupportSkus()) {
                        skus.add(sku);
                    }
                    if (!billingHelper.queryInventory2(true, skus, supportQueryListener)) {
                        FlexibleDialog.hideDialogWhenReady(dialog);
                        return;
                    }
                    // expanded is set only when the inventory query actually started.
                    expanded = expand;
                    return;
                }
                // When billing is unavailable or not set up, support levels are read through
                // checkSupportLevels instead.
                checkSupportLevels(context);
            }
        }, false, true);
    }

    protected Map<String,String>skuPrices =new HashMap<String,String>();
    protected int[] levelOrder;
    protected Handler mainHandler;
    protected Handler backgroundHandler;
    protected int focusModuleId;
    private LinearLayout levelRowA;
    private TableLayout levelTable;
    protected static boolean boosted;
    public Intent launchIntent;
    public int destinationId = -1;
    public byte destination = 100;
    public Context context;
    private com.valtalio.goalist.auxiliary.BillingShop billingHelper;
    public GoalistDatabase appState;
    public IconSet iconSet;
    public ScrollView scrollView;
    public FlexibleDialog dialog;
    public FlexibleDialog donateDialog;
    public FlexibleDialog contactDialog;
    public FlexibleDialog registerDialog;
    public int currentLevel;
    private static int cachedIndex;
    public boolean expanded;
    public boolean isPaused = false;
    private void loadVotingData(final boolean expand) {
        AppUtils.postRunnable(context, backgroundHandler, new Runnable() {
            @Override
            public void run() {
                FlexibleDialog.showStatus(context, donateDialog, "SRV_WAIT");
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
                    // The table is inflated only once and reused on later loads. Adding it to
                    // levelRowA is posted to the main thread because this runs on the background
                    // handler.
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
                    // The flag turns true after the first row is built. A bad module id in the
                    // first record aborts with 10005, while later bad ids are just skipped.
                    boolean errorSeen=false;
                    boolean isOdd = true;
                    for (int i=0; i< outputElems.length; i++) {
                        String userElems[] = outputElems[i].split("\\|");
                        int modId;
                        try {
                            modId = Integer.valueOf(userElems[0]);
                        } catch (Exception e) {
                            if (errorSeen) continue;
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

                        // Records with no name resource are skipped before isOdd toggles, so the
                        // odd/even striping stays alternating over the rows actually shown.
                        int stringId = getAltAttribute1(modId);
                        if (stringId <= 0) {
                            AppUtils.logWithTag("e", "Missing data for modId=" + modId);
                            continue;
                        }
                        nameTxt.setText(stringId);
                        votesFromUserTxt.setText("" + Conf.getInt2(
                                context, PrefKey.GVS_MODULE_VOTES.name() + modId));
                        votesTotalTxt.setText(userElems[1]);
                        // The status field is optional and is stored per module under "ModStatus_"
                        // plus the module id.
                        if (userElems.length >= 3) {
                            Conf.putString2(context, "ModStatus_" + modId, userElems[2]);
                        }
                        isOdd = !isOdd;
                        // Record i is inserted at position i + 1, so skipped records still use up
                        // their position. For example, the third record always targets position 3.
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
                // Rows are added through posts to mainHandler. The 250 ms delay lets those posts
                // run and lay out before scrolling to the bottom.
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
     * Same flow as showOneTimeSupportOptions, but it queries the boost SKUs and hands the results
     * to upgradeQueryListener.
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

    public void setModuleOnOff(int modId, String status) {
        // A null status is resolved from the module's current availability.
        if(status==null) {
            if(Modules.isModuleAvailable(context,modId,300)) status="ON";
            else status="OFF";
        }
        // modId is an integer resource whose value is the key passed to cacheView.
        final View parent = cacheView(100, getResources().getInteger(modId), null);
        if (parent ==null ) return;
        final ImageView imgView = parent.findViewById(R.id.on_off);
        if (imgView==null) return;
        int off = (currentLevel >= 10) ? R.drawable.ic_module_disabled_s : R.drawable.ic_module_disabled;
        // Only the exact string "ON" shows the enabled icon; any other value shows the disabled
        // one. A level of 10 or higher switches both icons to their _s variants.
        final int img = status.equals("ON")
                ? ((currentLevel >= 10) ? R.drawable.ic_module_enabled_s : R.drawable.ic_module_enabled)
                : off;
        // The view is updated directly, not posted, so this must be called on the main thread.
        imgView.setImageResource(img);
    }

    public void setVoteCount(int buttonId, final int value) {
        View parent=cacheView(100,buttonId,null);
        if (parent ==null) return;
        final Button btn = (Button)parent.findViewById(R.id.btn_vote);
        if (btn ==null) return;
        // The update is posted to mainHandler, so this may be called from a background thread.
        AppUtils.postRunnable(context,mainHandler,new Runnable() {
            @Override
            public void run() {
                btn.setText(""+value);
            }
        },true,true);
    }

    public void registerVoter(final String email, final String userName) {
        // The network check runs on the calling thread. The request itself runs on a new thread.
        if (!AppUtils.ensureNetworkForAd(context, null,true,false)) {
            return;
        }
        // Keys and values are parallel lists and must be added in matching order.
        final List<String> inputKeys = new ArrayList<>();
        final List<String> inputValues = new ArrayList<>();
        inputKeys.add("email");
        inputValues.add(email);
        inputKeys.add("name");
        inputValues.add(userName);
        inputKeys.add("data");
        inputValues.add(com.valtalio.goalist.cards.Modules.buildPurchaseSummary(context));
        inputKeys.add("em");
        inputValues.add(getMaxValue());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                FlexibleDialog.showStatus(context, donateDialog, "SRV_WAIT");
                final String problemMsg = getString(R.string.problem_connecting_server_try_again);
                String errorMsg = null;
                boolean errorFound = false;
                String httpResponse = AppUtils.postForm("https://www.votes.example/gvs_register_voter.php", inputKeys, inputValues);
                if (AppUtils.isBlank(httpResponse)) {
                    errorFound = true;
                    errorMsg = "10001: " + problemMsg;
                }
                // A blank response shows the 10001 error, skips parsing, and still reaches the
                // dialog hide at the end.
                if (errorFound) DialogFactory.showOkMessageText(context, errorMsg);
                if (!errorFound) {
                    String msgOk = "10002: " + problemMsg;
                    String[] outputElems = httpResponse.split("\\|");
                    if (outputElems.length > 1) {
                        // A reply of "OK|voterId|power" needs at least three fields. "OK|x" or an
                        // unknown first field falls through and shows the generic 10002 message.
                        if (outputElems.length > 2 && outputElems[0].equals("OK")) {
                            Conf.putString2(context, PrefKey.GVS_VOTER_ID.name(), outputElems[1]);
                            int votingPower = 0;
                            try {
                                votingPower = Integer.valueOf(outputElems[2]);
                            } catch (Exception e) {
                                AppUtils.logError("e", "Error converting power", e);
                            }
                            if (votingPower <= 0) {
                                // If the server sends no usable power, it is rebuilt from the
                                // subscribed levels at 100 per level number. For example,
                                // subscribed codes whose levelOfCode values are 1 and 3 give 400.
                                for (int i=0; i< mapLevelIdsSubscribed.size(); i++) {
                                    if (mapLevelIdsSubscribed.valueAt(i)) {
                                        votingPower +=
                                                com.valtalio.goalist.auxiliary.BillingShop.levelOfCode(mapLevelIdsSubscribed.keyAt(i)) * 100;
                                    }
                                }
                            }
                            // Total and remaining power both start at the same value after
                            // registration.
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
                                // Error 10008 (email already registered) offers a contact dialog
                                // instead of the generic message and returns early. donateDialog
                                // was already hidden just above.
                                if (outputElems[1].equals("10008")) {
                                    contactDialog = DialogFactory.createTitledDialog(context,
                                            null, getString(R.string.gvs_email_in_use),
                                            null, null, getString(R.string.nav_contact),
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if (contactDialog!=null) contactDialog.w1();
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

    public void showRegisterVoterDialog(final String error, final String userName, final String email) {
        if (!AppUtils.ensureNetworkForAd(context, null,true,false)) {
            return;
        }
        // Each setter call follows the addItem it configures, so keep each addItem and its setters
        // together and in order.
        registerDialog=new FlexibleDialog(context);
        registerDialog.putArgument("title",getString(R.string.register_as_voter));
        // The error argument is set only when present. Name and email are prefilled only when
        // non-blank, so a retry can keep what the user typed.
        if (error != null) registerDialog.putArgument("error",error);
        registerDialog.addItem("image", "image");
        registerDialog.setImageResource(R.drawable.img_voting_power_top_s);
        registerDialog.addItem("textInput", "name");
        registerDialog.setHintText(getString(R.string.your_name));
        if (!AppUtils.isBlank(userName)) registerDialog.setInitialValue(userName);
        registerDialog.addItem("textInput", "email");
        registerDialog.setHintText(getString(R.string.your_email));
        if (!AppUtils.isBlank(email)) registerDialog.setInitialValue(email);
        registerDialog.addItem("SPACER_MINI", "spacer");
        registerDialog.putInt("height",24);
        registerDialog.addItem("text","whyEmail");
        registerDialog.setBodyText(getString(R.string.why_email));
        registerDialog.showDialog(w(), "gvsRegister");
    }

    /**
     * The id is converted to its level number for the message.
     */
    private void showMinLevelRequirement(int id) {
        DialogFactory.showOkMessageText(context, String.format(getString(R.string.min_supp_level_req),
                com.valtalio.goalist.auxiliary.BillingShop.levelOfCode(id)));
    }

    /**
     * The four rows are added at fixed positions 1 to 4 in this order.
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
     * Rows follow the order of availableLevelIds, not the order of ids. Example: available
     * {a,b,c}, ids {c,a}, ignoreIds {a}, index 2 adds only c, at position 2.
     */
    public void addAvailableLevels(LinearLayout parent, int[] ids, int[] ignoreIds, int index, boolean allowRemove) {
        if (parent==null) return;
        // A negative start index is clamped to 0.
        if (index<=-1) index=0;
        for(int id:availableLevelIds) {
            if(!AppUtils.containsInt(ids,id)) continue;
            if(AppUtils.containsInt(ignoreIds,id)) continue;
            // The index advances only for rows actually added, so the rows stay contiguous.
            addLevelRow(index++,parent,id,allowRemove);
        }
    }
}
