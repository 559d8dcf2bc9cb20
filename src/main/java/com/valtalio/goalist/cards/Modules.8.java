package com.valtalio.goalist.cards;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.valtalio.goalist.AppState;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.Main;
import com.valtalio.goalist.R;
import com.valtalio.goalist.Utils;
import com.valtalio.goalist.auxiliary.BillingHelper;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateUtils;
import com.valtalio.goalist.auxiliary.ExtraKey;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.dialogs.Messages;
import com.valtalio.goalist.widgets.WidgetUpdater;
import java.util.ArrayList;
import java.util.List;

public class Modules extends AppCompatActivity implements View.OnClickListener, FlexibleDialog.Callback, SharedPreferences.OnSharedPreferenceChangeListener
{

    /**
     * This map is static, so it is shared by all instances of the activity.
     */
    private static SparseBooleanArray mapLevelIdsSubscribed = new SparseBooleanArray();

    private static int pendingModuleId = -1;

    public static int cachedUserLevel;
    public static int cachedVotingPower;

    public static final int[][] modInfo;

    public static final int[] level2ModuleIds;

    public static final int[] extraModuleIds;

    public static int[] allModuleIds2;
    public static int[] removedModuleIds;
    public static int[] settingsItemIds;

    public ScrollView scrollView;

    private String action;

    private BillingHelper billingHelper;

    public FlexibleDialog dialog;
    public FlexibleDialog donateDialog;
    public FlexibleDialog registerDialog;
    public FlexibleDialog resultDialog;
    public FlexibleDialog voterIdDialog;

    public int currentLevel;

    public IconSet iconSet;

    private LinearLayout levelRowB;
    private LinearLayout contentLayout, bottomLayout;

    protected String caller;

    protected int focusModuleId;

    public LinearLayout buttonContainer;

    public Context context;
    public Context appContext;

    public AppState appState;

    public Intent launchIntent;
    // full intent, used when an action for the activity was defined
    public Intent currentIntent;

    protected Handler mainHandler;
    protected Handler backgroundH;

    public int destinationId = -1;
    public byte destination = 100;

    public boolean isPaused = false;

    public void voteForModule(final int moduleId, final int votes)
    {
        if (!Utils.isOnline(context, null, true, false))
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

        val.add(Utils.getPrefString(context, PrefKey.GVS_VOTER_ID.name()));
        val.add("" + moduleId);
        val.add("" + votes);

        // The request runs on its own thread, so the network call stays off the caller's thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                FlexibleDialog.showProgress(context, donateDialog, "SRV_WAIT");
                String errorMsg = getString(R.string.problem_connecting_server_try_again);
                String res = Utils.postRequest("https://www.votes.example/voting/gvs_save_vote.php", key, val);
                boolean isError = false;

                // An empty reply is turned into an error text so that it is shown as a toast
                // below.
                if (Utils.isEmpty(res))
                {
                    res = "10003: " + errorMsg;
                    isError = true;
                }

                // show the response as a toast in debugging mode or when it failed
                if (Main.debugMode || isError)
                {
                    Messages.showToast(context, res);
                }

                // "OK|VOTES_SPENT|VOTES_LEFT"
                if (!isError)
                {
                    String[] resElems = res.split("\\|");

                    if (resElems.length > 1)
                    {
                        if (resElems.length == 3 && resElems[0].equals("OK"))
                        {
                            // A non-numeric field throws from Integer.valueOf. It is reported, and
                            // nothing after the failing line is saved.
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
                                Utils.reportException(context, "e", "Error", e);
                            }
                        }
                        else if (resElems[0].equals("ERROR"))
                        {
                        }
                    }
                }

                // While the activity is paused, the voting data is reloaded instead of only
                // dismissing the dialog.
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

        // index is advanced after every insertion so views land in call order starting at start.
        // For example, start 2 with a bottom layout and one module gives positions 2, 3 (spacer),
        // 4 (header), 5 (spacer) and 6 (row).
        index = start;

        if (bottomLayout != null)
        {
            if (!isDialog)
            {
                if (!skipAuxViews)
                {
                    // Outside a dialog, the bottom layout is placed on top only when no module in
                    // allModuleIds2 is focused. A focusModuleId of 0 or less counts as no focus.
                    if (focusModuleId <= 0 || !Utils.contains(allModuleIds2, focusModuleId))
                    {
                        Utils.addViewAt(context, mainHandler, parentLayout, bottomLayout, index++);
                    }
                }
            }
            else
            {
                Utils.addViewAt(context, mainHandler, parentLayout, bottomLayout, index++);
            }
        }

        for (int moduleId : allModuleIds2)
        {
            // A module is listed only when it is in moduleArray and absent from moduleArray2. The
            // order of the rows always follows allModuleIds2, not the order of either argument.
            if (Utils.contains(moduleArray, moduleId) && !Utils.contains(moduleArray2, moduleId))
            {
                if (skipAuxViews)
                {
                    addLevelRow(index++, parentLayout, moduleId, showAlt);
                }
                else {

                    int groupLevel = 1;

                    // level2ModuleIds is checked before extraModuleIds, so an id present in both
                    // is placed in group 2. Ids in neither default to group 1.
                    if (Utils.contains(level2ModuleIds, moduleId))
                    {
                        groupLevel = 2;
                    }
                    else if (Utils.contains(extraModuleIds, moduleId))
                    {
                        groupLevel = 3;
                    }

                    // we display the header when the current group has changed
                    // which depends on the array
                    if (groupLevel != prevGroup)
                    {
                        View headerView =
                            Utils.inflate(context, parentLayout, R.layout.path_header_item);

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
                            Utils.addViewAt(context, mainHandler, parentLayout, FlexibleDialog.createSpacer(context, 32),
                                   index++);

                            Utils.addViewAt(context, mainHandler, parentLayout, headerView, index++);

                            // space between the new column and the first next row
                            Utils.addViewAt(context, mainHandler, parentLayout,
                                   FlexibleDialog.createSpacer(context, 16), index++);
                        }

                        // prevGroup is updated even when the header could not be inflated, so a
                        // failed header is not retried on the next row of the same group.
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
                Utils.log("e", "!skipAuxViews");

                int previousLevel = BillingHelper.getPreviousLevel(context);

                // purchase type of the previous level
                int levelType = BillingHelper.getPurchaseType(context, previousLevel);

                if (levelType == 1090)
                {
                    int prodId = BillingHelper.getProductId(previousLevel);
                    String sub = BillingHelper.getExpiration(context, prodId);

                    if (sub != null)
                    {
                        TextView tv = (TextView) Utils.inflate(context, parentLayout,
                                                        R.layout.message_view_polite_info);
                        String leftMsg = String.format(getString(R.string.unlocked_for_prev_pur),
                                                       DateUtils.formatDate(sub));

                        tv.setText(leftMsg);

                        Utils.addViewAt(context, mainHandler, parentLayout, tv, index++);
                    }
                    else
                    {
                        String msg = "expiration=null";
                        Utils.log("e", msg);
                    }
                }
                else
                {
                    String msg = "type=" + BillingHelper.getPurchaseType(context, previousLevel);
                    Utils.log("e", msg);
                }
            }
            else
            {
                // Users without vote power get the support footer instead.
                TextView tv = (TextView) Utils.inflate(context, parentLayout,
                                                R.layout.message_view_polite_info);

                tv.setText(R.string.supp_footer);

                Utils.addViewAt(context, mainHandler, parentLayout, tv, index++);
            }
        }
    }

    public void handleIntent(Intent i)
    {
        currentIntent = i;
        action = i.getAction();
        Utils.logDebug("action=" + action);

        // Registering is offered only to users with vote power who have no voter id yet.
        if ("register".equals(action))
        {
            if (hasVoterId(context))
            {
                Messages.showMessage(context, R.string.thanks_for_registering);
            }
            else if (hasVotePower(context))
            {
                showRegisterVoterDialog(null, null, null);
            }
            else
            {
                Messages.showMessage(context, R.string.subscribe_to_vote);
            }
        }

        // The app state is refreshed for any intent, whatever its action, when it is missing or no
        // longer valid.
        if (appState == null || !appState.isValid())
        {
            appState = AppState.getInstance(appContext);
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
     * 0 is returned both for an unknown module and for an index past the end of its definition, so
     * callers cannot tell "absent" from a stored 0.
     */
    public int getAttribute(int modId, int attr)
    {
        int[] mod = findModuleDefById(modId);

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
     * Same rules as getAttribute, but the definition is looked up with findModuleDefByResId.
     */
    public int getAltAttribute(int modId, int attr)
    {
        int[] mod = findModuleDefByResId(modId);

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

    public int getEnabledAttribute(int mod_id)
    {
        // In debug mode the reminders module always reports enabled, whatever attribute 6 holds.
        if (mod_id == R.integer.mod_reminders_id && Main.debugMode)
        {
            return 1;
        }

        return getAttribute(mod_id, 6);
    }

    @Override
    public void onDialogAction(String dialogTag, String action, Object data)
    {
        Utils.logDebug(String.format("tag=%s, action=%s, data=%s)", dialogTag, action, data));

        // The shared dialog is dismissed for every tag before the tag-specific handling runs.
        FlexibleDialog.dismissSafely(dialog);

        if (dialogTag.equals("gvsRegister"))
        {
            if (registerDialog != null)
            {
                if (data.equals(getString(android.R.string.cancel)))
                {
                    return;
                }

                String email = registerDialog.getFieldText("email");
                String name = registerDialog.getFieldText("name");

                // The name is checked before the email, so only one error shows at a time. The
                // dialog is reopened with the entered values so they are not lost.
                if (Utils.isEmpty(name))
                {
                    showRegisterVoterDialog(getString(R.string.name_cannot_be_empty), name, email);
                }
                else if (!Utils.isValidEmail(email))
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
                    voteStr = resultDialog.getSelectedValue("vote");
                    int votesSpent;

                    // A non-numeric selection throws here and is only logged by the catch below,
                    // so no vote is sent.
                    votesSpent = Integer.valueOf(voteStr);

                    int modId = resultDialog.getIntArg("modId", -1);
                    int votesBefore = Conf.getInt(context, PrefKey.GVS_MODULE_VOTES.name() + modId);

                    // decreasing the votes is possible even when none are left
                    if (votesSpent >= 0 && modId > 0 && votesSpent != votesBefore)
                    {
                        if (getVotesRemaining(context) > 0 || votesSpent < votesBefore)
                        {
                            voteForModule(modId, votesSpent);
                        }
                        else
                        {
                            Messages.showMessage(context, R.string.votes_used_up);
                        }
                    }
                }
                catch (Exception e)
                {
                    Utils.logException("e", "Error", e);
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

                String voterId = voterIdDialog.getFieldText("id");

                // An empty id is ignored, and the stored votes are kept.
                if (!Utils.isEmpty(voterId))
                {
                    // clear the stored votes of the previous voter id
                    Utils.removePrefsWithPrefix(context, "GVS_", true);

                    Conf.putString(context, PrefKey.GVS_VOTER_ID.name(), voterId);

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

    @Override
    public void onDialogDismissed(DialogFragment dialog)
    {
        String tag = dialog.getTag();
        Utils.logDebug("tag=" + tag);

        FlexibleDialog.dismissSafely(this.dialog);

        // Unsubscribing is handled when its dialog is dismissed, not through onDialogAction.
        if (tag.equals("unsubscribe"))
        {
            Utils.handleUnsubscribe(context);
        }
    }

    public int getAttribute1(int modId)
    {
        return getAttribute(modId, 1);
    }

    public int getAltAttribute1(int modId)
    {
        return getAltAttribute(modId, 1);
    }

    public int getAttribute7(int modId)
    {
        return getAttribute(modId, 7);
    }

    public void handleModuleClick(View v, int modId)
    {
        if (v == null)
        {
            return;
        }

        int viewId = v.getId();

        int moduleTier = getModuleTier(modId);
        String moduleName = getModuleName(modId);

        // Attributes 3, 4 and 5 hold string resource ids for the info, bug and improvement links.
        // 0 means the module has none.
        int linkInfoId = getAttribute3(modId);
        int linkBugId = getAttribute4(modId);
        int linkImprId = getAttribute5(modId);

        // modId is a resource id. modId2 is the integer value stored in that resource.
        int modId2 = getResources().getInteger(modId);

        if (viewId == R.id.on_off)
        {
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
                    if (getVotingPower(context) < moduleTier)
                    {
                        if (modId == R.integer.mod_cat_id &&
                            Conf.getBoolean(context, "unlockedCustomCategories"))
                        {
                            // don't show the requirement message if the custom category is already unlocked
                        }
                        else if (modId == R.integer.mod_themes_id && Utils.isCustomThemeSet(context))
                        {
                            // don't show the requirement message if the theme is already set
                        }
                        else
                        {
                            // Returning here leaves the module option unsaved, so the switch stays
                            // off.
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

            // The option is saved before the views are refreshed and the widgets updated, so both
            // read the new value.
            saveModuleOption(modId, newValue);

            String msg = String.format("Module %s turned %s by user %s", moduleName, newValue,
                                       Utils.getUserId(context));
            Utils.trackEvent(context, "Settings", "Setting changed", msg);

            Utils.refreshModuleViews(context, buttonContainer);

            // Only the widget belonging to the toggled module is updated.
            if (modId == R.integer.mod_task_widget_id)
            {
                WidgetUpdater.updateTaskWidget(context, appState, null);
            }

            if (modId == R.integer.mod_log_widget_id)
            {
                WidgetUpdater.updateLogWidget(context);
            }

            if (modId == R.integer.mod_progress_bar_widget_id)
            {
                WidgetUpdater.updateProgressBarWidget(context);
            }
        }
        else if (viewId == R.id.btn_forum_info)
        {
            if (linkInfoId > 0)
            {
                Utils.openUrl(context, getString(linkInfoId));
            }

            String msg = String.format("%s link of module %s clicked by user %s", "INFO", moduleName,
                                       Utils.getUserId(context));

            Utils.trackEvent(context, "Links", "Link clicked", msg);
        }
        else if (viewId == R.id.btn_forum_impr)
        {
            // without a link, it heads to a new topic in the improvements subforum
            Utils.openUrl(context,
                                                                                 linkImprId > 0 ?
                                                                                 getString(
                                                                                     linkImprId) :
                                                                                 getString(R.string.module_new_idea));

            String msg = String.format("%s link of module %s clicked by user %s", "IMPR", moduleName,
                                       Utils.getUserId(context));

            Utils.trackEvent(context, "Links", "Link clicked", msg);
        }
        else if (viewId == R.id.btn_forum_bug)
        {
            // without a link, it heads to a new topic in the bugs/issues subforum
            Utils.openUrl(context,
                                                                                 linkBugId > 0 ?
                                                                                 getString(linkBugId) :
                                                                                 getString(R.string.module_new_bug));
            String msg = String.format("%s link of module %s clicked by user %s", "BUG", moduleName,
                                       Utils.getUserId(context));
            Utils.trackEvent(context, "Links", "Link clicked", msg);
        }
        else if (viewId == R.id.settings)
        {
            if (modId == R.integer.mod_mm_id)
            {
                Intent intent2 = new Intent(context, Conf.class);
                intent2.putExtra("action", getString(R.string.module_mm_name));
                context.startActivity(intent2);
                // The mm and monitoring branches return here, so unlike the other settings entries
                // no "Setting clicked" event is tracked for them.
                return;
            } else if (modId == R.integer.mod_monitoring_id)
            {
                Intent intent2 = new Intent(context, Conf.class);
                intent2.putExtra("action", getString(R.string.module_monitoring_name));

                context.startActivity(intent2);
                return;
            } else if (modId == R.integer.mod_themes_id)
            {
                Utils.showThemes(context, destination, destinationId);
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
                Utils.trackEvent(context, "Settings", "Setting clicked",
                                                                    "Day names clicked");

                Intent intent2 = new Intent(context, Conf.class);
                intent2.putExtra("action", context.getString(R.string.mod_day_themes_name));
                context.startActivity(intent2);
            }
            else
            {
                // Modules without a settings screen still fall through to the tracking below.
                Messages.showMessage(context, R.string.coming_soon);
            }

            String msg = String.format("Settings for module %s clicked by user %s", moduleName,
                                       Utils.getUserId(context));

            Utils.trackEvent(context, "Settings", "Setting clicked", msg);
        }
        else if (viewId == R.id.btn_vote)
        {
            String msg = String
                .format("Vote button of module %s clicked by user %s level %s", moduleName,
                        Utils.getUserId(context), mapLevelIdsSubscribed.toString());
            Utils.trackEvent(context, "Voting", "Vote button clicked", msg);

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

                    // The dialog also opens with no votes left when this module already holds
                    // votes, so the user can still lower them.
                    if (getVotesRemaining(context) != 0 || votesSpent != 0)
                    {
                        showVoteDialog(modId);
                    }
                    else
                    {
                        Messages.showMessage(context, R.string.votes_used_up);
                    }
                }
                else
                {
                    showRegisterVoterDialog(null, null, null);
                }
            }
            else
            {
                Messages.showMessage(context, R.string.subscribe_to_vote);
            }
        }
    }

    public void loadModule(final int modId)
    {
        // The id is recorded before the billing query starts in the background.
        pendingModuleId = modId;

        Utils.runInBackground(context, backgroundH, new Runnable()
        {
            @Override
            public void run()
            {
                billingHelper = BillingHelper.create(context, dialog,
                                                                                          true);

                if (billingHelper != null && billingHelper.isReady())
                {
                    final List<String> moreSkuList = new ArrayList<>();
                    String sku = BillingHelper.getSku(modId);

                    moreSkuList.add(sku);

                    // The progress dialog is dismissed only when the query could not be started.
                    if (!billingHelper.querySkuDetails(true, moreSkuList,
                                                                purchaseListener))
                    {
                        FlexibleDialog.dismissSafely(dialog);
                    }
                }
            }
        }, false, true);
    }

    public void restoreState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // These defaults match the field initializers (100 and -1). A missing focus id reads
            // as 0, which addModuleViews treats as no focus.
            destination = savedInstanceState.getByte("destination", (byte) 100);
            destinationId = savedInstanceState.getInt("destinationId", -1);
            caller = savedInstanceState.getString(ExtraKey.CALLER.name());
            focusModuleId = savedInstanceState.getInt(ExtraKey.FOCUS_MOD_ID_RES_ID.name());
        }
    }

    @Override
    public void onDialogCancelled(DialogFragment dialog)
    {
        Utils.logDebug("tag=" + dialog.getTag());
        FlexibleDialog.dismissSafely(this.dialog);
    }

}
