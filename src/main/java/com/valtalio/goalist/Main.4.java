package com.valtalio.goalist;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;


public class Main extends AppCompatActivity
        implements View.OnClickListener,
        View.OnLongClickListener,
        FlexibleDialog.Callback,
        AdapterView.OnItemSelectedListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        CompoundButton.OnCheckedChangeListener,
        SearchManager.OnDismissListener {

    public static String accountType;

    protected Handler uiHandler;
    protected Handler backgroundHandler;

    public static boolean debugDump = false;

    public static ArrayList<ChecklistTask> tasks;

    public Context appContext;
    public Context baseContext;

    // LISTVIEW ACTIONS BLOCK BEGIN //
    static volatile int markedTaskIdx = -1; // holds task position
    static volatile int lastAddedId = -1;
    private static volatile int activeRunId = -1;
    private static volatile int contextMenuTaskIdx = -1;   // holds task position

    public static Calendar selectedDate;
    public static String currentDateKey;

    private Bundle launchBundle;
    public ChecklistTask selectedTask;
    public IconSet actionIds;

    public static int durationChange;
    private static boolean statsExpanded = false;
    private static boolean skipChecklistCheck = false;

    static volatile boolean dateChangePending = false;

    public static boolean clockMode = false;

    static class ThirdFieldComparator implements Comparator<int[]> {
        @Override
        public int compare(final int[] a, final int[] b) {
            if (a == null || b == null)
                return 0;
            // Sorts ascending by the third element, the list position added by addSortKey. If
            // either array is null, the pair counts as equal.
            return a[2] - b[2];
        }
    }

    LinearLayout listLayout2;
    private FlexibleDialog contextMenuDialog;
    /**
     * Each entry is {string resource id, icon}. The list is rebuilt every time the row menu opens.
     */
    public  ArrayList<Integer[]> conflictRanges = new ArrayList<>();
    public ScrollView scrollView;
    public boolean stateFlag;

    public static String addMode = "add";

    /**
     * addAccountExplicitly returns false when the account already exists, and its result is not
     * checked. The same Account object is returned either way. accountType must be set before this
     * is called.
     */
    public static Account getSyncAccount(Context context) {

        // Create the default account of the sync account type
        Account newAccount = new Account("Goalist Sync", accountType);
        AccountManager accountManager = (AccountManager) context.getSystemService(ACCOUNT_SERVICE);
        accountManager.addAccountExplicitly(newAccount, null, null);
        return newAccount;
    }

    /**
     * Builds the long-press menu for a row. Every "...1" setting adds an item to the main list
     * directly. Every "...2" setting collects a {string resource, icon} pair into conflictRanges
     * for the secondary level.
     */
    private void showContextMenu(View markedRow) {

        // Reset so entries, index and task from a previous menu never carry over into this one.
        conflictRanges = new ArrayList<>();
        contextMenuTaskIdx = -1;
        selectedTask = null;

        // Mark the row unless it is the one already marked
        if (markedTaskIdx < 0
                ||
                markedTaskIdx >= 0 && getItemOuterView(markedTaskIdx) != null
                        && !getItemOuterView(markedTaskIdx).equals(markedRow)
        ) {
            // If a row is already marked but its view cannot be found, nothing is toggled.
            toggleItemMark(markedRow);
        }

        // The index is looked up after marking. -1 ends the method without showing any menu.
        contextMenuTaskIdx = indexOfRow(markedRow);

        if (contextMenuTaskIdx == -1) {
            AppUtils.logMessage(appContext, "e",
                    "onCreateContextMenu: Failed to get contextMenuItemPosition", null);
            return;
        }

        // If the list changed and the position is out of range, selectedTask stays null and no
        // menu is shown.
        try {
            selectedTask = tasks.get(contextMenuTaskIdx);
        } catch (final Exception e) {
            AppUtils.logMessage(appContext, "e",
                    "onCreateContextMenu: Failed to get task by mContextMenuTaskIdx", null);
            return;
        }

        // Computed once and reused below. For such tasks the "mark done" items appear even when
        // the hide settings are on.
        boolean onTop = isTypeOne(selectedTask);
        contextMenuDialog = new FlexibleDialog(appContext);
        contextMenuDialog.setBackgroundHandler(backgroundHandler);
        contextMenuDialog.setUiHandler(uiHandler);

        contextMenuDialog.putArgument("title", AppUtils.buildTaskText(baseContext, selectedDate, selectedTask, false, false, null, false));
        contextMenuDialog.putArgument("__FD_container_no_padding", "__FD_true");
        contextMenuDialog.putArgument("__FD_leftButton", "__FD_hide");
        contextMenuDialog.putArgument("__FD_rightButton", "__FD_hide");

        contextMenuDialog.addElement("listDialog", "nonMmMainMenu");
        if (Conf.getBoolean(appContext, "mCtxEdit1")) {
            contextMenuDialog.addMenuItem("nonMmMainMenu", R.string.edit, actionIds.getIcon(IconSet.ICON_EDIT));
            contextMenuDialog.commitGroup("nonMmMainMenu");
        }
        if (Conf.getBoolean(appContext, "mCtxEdit2")) {
            conflictRanges.add(new Integer[]{R.string.edit, actionIds.getIcon(IconSet.ICON_EDIT)});
        }

        if (Conf.getBoolean(appContext, "mCtxNotes1")) {
            contextMenuDialog.addMenuItem("nonMmMainMenu", R.string.notes, actionIds.getIcon(IconSet.ICON_NOTES));
            contextMenuDialog.commitGroup("nonMmMainMenu");
        }
        if (Conf.getBoolean(appContext, "mCtxNotes2"))
            conflictRanges.add(new Integer[]{R.string.notes, actionIds.getIcon(IconSet.ICON_NOTES)});

        // The checklist item is offered when its module is available. Failing that, it is offered
        // when the day has items, there is no vote power, and the MKTNG_CTX_SHOWN_CL flag is not
        // yet set.
        if (Modules.isModuleAvailable(appContext, R.integer.mod_checklist_id, 300)
                ||
                Ops.hasDayItems(appContext) && !Modules.hasVotePower(appContext) &&
                        !AppUtils.getBooleanPref(appContext, PrefKey.MKTNG_CTX_SHOWN_CL.name())

        ) {
            if (Conf.getBoolean(appContext, "mCtxChecklist1")) {
                contextMenuDialog.addMenuItem("nonMmMainMenu", R.string.checklist, actionIds.getIcon(IconSet.ICON_CHECKLIST));
                contextMenuDialog.commitGroup("nonMmMainMenu");
            }
            if (Conf.getBoolean(appContext, "mCtxChecklist2"))
                conflictRanges.add(new Integer[]{R.string.checklist, actionIds.getIcon(IconSet.ICON_CHECKLIST)});
        }

        // Same rule as the checklist item, using the day-busy check and the MKTNG_CTX_SHOWN_PT
        // flag.
        if (Modules.isModuleAvailable(appContext, R.integer.mod_pt_id, 300)
                ||
                Ops.isDayBusy(appContext) && !Modules.hasVotePower(appContext) &&
                        !AppUtils.getBooleanPref(appContext, PrefKey.MKTNG_CTX_SHOWN_PT.name())
        ) {
            if (Conf.getBoolean(appContext, "mCtxParallels1")) {
                contextMenuDialog.addMenuItem("nonMmMainMenu", R.string.parallels, actionIds.getIcon(IconSet.ICON_PARALLELS));
                contextMenuDialog.commitGroup("nonMmMainMenu");
            }
            if (Conf.getBoolean(appContext, "mCtxParallels2"))
                conflictRanges.add(new Integer[]{R.string.parallels, actionIds.getIcon(IconSet.ICON_PARALLELS)});
        }

        if (!selectedTask.isFinished()) {
            if (Conf.getBoolean(appContext, "mCtxDone1") &&
                    (onTop || !Conf.getBoolean(appContext, "mCtxDoneHide1"))) {
                contextMenuDialog.addMenuItem("nonMmMainMenu", R.string.mark_done, actionIds.getIcon(IconSet.ICON_MARK_DONE));
                contextMenuDialog.commitGroup("nonMmMainMenu");
            }
            if (Conf.getBoolean(appContext, "mCtxDone2") &&
                    (onTop || !Conf.getBoolean(appContext, "mCtxDoneHide2")))
                conflictRanges.add(new Integer[]{R.string.mark_done, actionIds.getIcon(IconSet.ICON_MARK_DONE)});
        }

        if (!selectedTask.isFinished() && Conf.getBoolean(appContext, PrefKey.MCTX_START_TIME.name())) {
            contextMenuDialog.addMenuItem("nonMmMainMenu", R.string.set_start_time, actionIds.getIcon(IconSet.ICON_START_TIME));
            contextMenuDialog.commitGroup("nonMmMainMenu");
        }

        if (Conf.getBoolean(appContext, "mCtxAddSame1")) {
            contextMenuDialog.addMenuItem("nonMmMainMenu", R.string.ctx_add_again, actionIds.getIcon(IconSet.ICON_ADD_AGAIN));
            contextMenuDialog.commitGroup("nonMmMainMenu");
        }
        if (Conf.getBoolean(appContext, "mCtxAddSame2"))
            conflictRanges.add(new Integer[]{R.string.ctx_add_again, actionIds.getIcon(IconSet.ICON_ADD_AGAIN)});

        if (Conf.getBoolean(appContext, "mCtxAddBefore1")) {
            contextMenuDialog.addMenuItem("nonMmMainMenu", R.string.ctx_add_before, actionIds.getIcon(IconSet.ICON_ADD_BEFORE));
            contextMenuDialog.commitGroup("nonMmMainMenu");
        }
        if (Conf.getBoolean(appContext, "mCtxAddBefore2"))
            conflictRanges.add(new Integer[]{R.string.ctx_add_before, actionIds.getIcon(IconSet.ICON_ADD_BEFORE)});

        if (Conf.getBoolean(appContext, "mCtxSplit1")) {
            contextMenuDialog.addMenuItem("nonMmMainMenu", R.string.ctx_split, actionIds.getIcon(IconSet.ICON_SPLIT));
            contextMenuDialog.commitGroup("nonMmMainMenu");
        }
        if (Conf.getBoolean(appContext, "mCtxSplit2"))
            conflictRanges.add(new Integer[]{R.string.ctx_split, actionIds.getIcon(IconSet.ICON_SPLIT)});

        if (Conf.getBoolean(appContext, "mCtxReplace1")) {
            contextMenuDialog.addMenuItem("nonMmMainMenu", R.string.ctx_replace, actionIds.getIcon(IconSet.ICON_REPLACE));
            contextMenuDialog.commitGroup("nonMmMainMenu");
        }
        if (Conf.getBoolean(appContext, "mCtxReplace2"))
            conflictRanges.add(new Integer[]{R.string.ctx_replace, actionIds.getIcon(IconSet.ICON_REPLACE)});

        if (Conf.getBoolean(appContext, "mCtxRemove1")) {
            contextMenuDialog.addMenuItem("nonMmMainMenu", R.string.remove, actionIds.getIcon(IconSet.ICON_REMOVE));
            contextMenuDialog.commitGroup("nonMmMainMenu");
        }
        if (Conf.getBoolean(appContext, "mCtxRemove2"))
            conflictRanges.add(new Integer[]{R.string.remove, actionIds.getIcon(IconSet.ICON_REMOVE)});

        if (Conf.getBoolean(appContext, "mCtxMove1")) {
            contextMenuDialog.addMenuItem("nonMmMainMenu", R.string.move, actionIds.getIcon(IconSet.ICON_MOVE));
            contextMenuDialog.commitGroup("nonMmMainMenu");
        }
        if (Conf.getBoolean(appContext, "mCtxMove2"))
            conflictRanges.add(new Integer[]{R.string.move, actionIds.getIcon(IconSet.ICON_MOVE)});

        // Reminder toggles are left out only for type-one tasks on today's date. Finished tasks
        // never get either toggle.
        if (!currentDateKey.equals(Ops.getTodayKey(appContext)) || !isTypeOne(selectedTask)) {

            if (!selectedTask.isFinished() && selectedTask.isEnabled()) {
                if (Conf.getBoolean(appContext, "mCtxNotif1")) {
                    contextMenuDialog.addMenuItem("nonMmMainMenu", R.string.ctx_disable_remind, actionIds.getIcon(IconSet.ICON_DISABLE_REMIND));
                    contextMenuDialog.commitGroup("nonMmMainMenu");
                }
                if (Conf.getBoolean(appContext, "mCtxNotif2"))
                    conflictRanges.add(new Integer[]{R.string.ctx_disable_remind, actionIds.getIcon(IconSet.ICON_DISABLE_REMIND)});

            } else if (!selectedTask.isFinished()) {
                if (Conf.getBoolean(appContext, "mCtxNotif1")) {
                    contextMenuDialog.addMenuItem("nonMmMainMenu", R.string.ctx_enable_remind, actionIds.getIcon(IconSet.ICON_START_TIME));
                    contextMenuDialog.commitGroup("nonMmMainMenu");
                }
                if (Conf.getBoolean(appContext, "mCtxNotif2"))
                    conflictRanges.add(new Integer[]{R.string.ctx_enable_remind, actionIds.getIcon(IconSet.ICON_START_TIME)});
            }
        }

        // A task that is finished and not pending gets neither the fix nor the unfix item.
        if (Modules.isModuleAvailable(appContext, R.integer.mod_aa_id, 300)) {
            if (!selectedTask.isFinished() && !selectedTask.isPending() && !selectedTask.isCompleted()) {
                if (Conf.getBoolean(appContext, "mCtxFD1")) {
                    contextMenuDialog.addMenuItem("nonMmMainMenu", R.string.fix_fd, actionIds.getIcon(IconSet.ICON_FIX_FD));
                    contextMenuDialog.commitGroup("nonMmMainMenu");
                }
                if (Conf.getBoolean(appContext, "mCtxFD2"))
                    conflictRanges.add(new Integer[]{R.string.fix_fd, actionIds.getIcon(IconSet.ICON_FIX_FD)});
            } else if (selectedTask.isPending() && !selectedTask.isCompleted()) {
                if (Conf.getBoolean(appContext, "mCtxFD1")) {

                    contextMenuDialog.addMenuItem("nonMmMainMenu", R.string.unfix_fd, actionIds.getIcon(IconSet.ICON_UNFIX_FD));
                    contextMenuDialog.commitGroup("nonMmMainMenu");
                }
                if (Conf.getBoolean(appContext, "mCtxFD2"))
                    conflictRanges.add(new Integer[]{R.string.unfix_fd, actionIds.getIcon(IconSet.ICON_UNFIX_FD)});
            }

            // This uses the same date and type rule as the reminder toggles. Completed tasks get
            // the unfix item instead.
            if (!selectedTask.isFinished() && !selectedTask.isCompleted() &&
                    (
                            !currentDateKey.equals(Ops.getTodayKey(appContext)) || !isTypeOne(selectedTask)
                    )
            ) {
                if (Conf.getBoolean(appContext, "mCtxFS1")) {
                    contextMenuDialog.addMenuItem("nonMmMainMenu", R.string.fix_fs, actionIds.getIcon(IconSet.ICON_FIX_FS));
                    contextMenuDialog.commitGroup("nonMmMainMenu");
                }
                if (Conf.getBoolean(appContext, "mCtxFS2"))
                    conflictRanges.add(new Integer[]{R.string.fix_fs, actionIds.getIcon(IconSet.ICON_FIX_FS)});
            } else if (selectedTask.isCompleted()) {
                if (Conf.getBoolean(appContext, "mCtxFS1")) {
                    contextMenuDialog.addMenuItem("nonMmMainMenu", R.string.unfix_fs, actionIds.getIcon(IconSet.ICON_UNFIX_FS));
                    contextMenuDialog.commitGroup("nonMmMainMenu");
                }
                if (Conf.getBoolean(appContext, "mCtxFS2"))
                    conflictRanges.add(new Integer[]{R.string.unfix_fs, actionIds.getIcon(IconSet.ICON_UNFIX_FS)});
            }
        }


        if (Conf.getBoolean(appContext, "mCtxHistory")) {
            contextMenuDialog.addMenuItem("nonMmMainMenu", R.string.history_cal, actionIds.getIcon(IconSet.ICON_HISTORY));
            contextMenuDialog.commitGroup("nonMmMainMenu");
        }
        if (Conf.getBoolean(appContext, "mCtxHistory2"))
            conflictRanges.add(new Integer[]{R.string.history_cal, actionIds.getIcon(IconSet.ICON_HISTORY)});

        // The history graph is offered only while debugDump is set.
        if (debugDump) {
            if (Conf.getBoolean(appContext, "mCtxHistoryGraph1")) {
                contextMenuDialog.addMenuItem("nonMmMainMenu", R.string.history_graph, actionIds.getIcon(IconSet.ICON_HISTORY_GRAPH));
                contextMenuDialog.commitGroup("nonMmMainMenu");
            }
            if (Conf.getBoolean(appContext, "mCtxHistoryGraph2"))
                conflictRanges.add(new Integer[]{R.string.history_graph, actionIds.getIcon(IconSet.ICON_HISTORY_GRAPH)});
        }

        // A single secondary item is shown directly, several go behind "more"
        if (conflictRanges.size() == 1) {
            // With one secondary entry, its own label and icon go straight into the menu.
            contextMenuDialog.addMenuItem("nonMmMainMenu", conflictRanges.get(0)[0], conflictRanges.get(0)[1]);
        } else if (conflictRanges.size() > 1) {
            // With no secondary entries, neither an extra item nor "more" is added.
            contextMenuDialog.addMenuItem("nonMmMainMenu", R.string.ctx_menu_more, actionIds.getIcon(IconSet.ICON_MORE));
        }
        // The fragment tag matches the group name used for every item.
        contextMenuDialog.show(getSupportFragmentManager(), "nonMmMainMenu");

    }

    // LISTVIEW ACTIONS BLOCK END //

    private int countTasksOfType(int taskType) {
        int cost = 0;
        // An empty task list counts as zero.
        if (isTaskListEmpty()) return cost;
        for (Task task : tasks) {
            if (task.getTaskType() == taskType) {
                cost = cost + 1;
            }
        }
        return cost;
    }

    private static int mMuteMode;

    private static void showMuteDialog(final Context context) {

        // Read once at open and used later to decide whether the cancel toast is shown.
        final long muteUntil = Conf.getLong(context, PrefKey.MUTED_UNTIL.name());
        final long now = System.currentTimeMillis();

        final FlexibleDialog dialog = new FlexibleDialog(context);
        dialog.putArgument("title", context.getString(R.string.mute_notifs));
        dialog.putArgument("__FD_show_check_all", "__FD_false");
        LinearLayout dialogView = (LinearLayout) AppUtils.inflateLayout(context, null, R.layout.mute);
        dialog.addElement("view", "view");
        dialog.setCustomView(dialogView);
        dialog.addElement("SPACER_MINI", "spacer");
        dialog.putInt("height", 24);

        dialog.addElement("multichoiceDialog", "menu");
        dialog.addCheckItem("menu", context.getString(R.string.mute_plan_notifs), 1, Conf.getBoolean(context, PrefKey.MUTED_UNTIL_SN.name()));
        dialog.addSoundCheckItem("menu", context.getString(R.string.mute_only_sounds), 2, Conf.getBoolean(context, PrefKey.MUTED_UNTIL_SS.name()), true);

        // Ids after 1 and 2 are handed out in pairs: a notification check, then its sounds-only
        // check. The id a group gets depends on which modules come before it. The confirm listener
        // walks the same order with j.
        int i = 3;
        if (Modules.isModuleAvailable(context, R.integer.mod_prds_id, 300)) {
            dialog.addCheckItem("menu", context.getString(R.string.mute_prds_notifs), i, Conf.getBoolean(context, PrefKey.MUTED_UNTIL_PN.name()));
            i++;
            dialog.addSoundCheckItem("menu", context.getString(R.string.mute_only_sounds), i, Conf.getBoolean(context, PrefKey.MUTED_UNTIL_PS.name()), true);
            i++;
        }
        dialog.addCheckItem("menu", context.getString(R.string.mute_goal_alarms), i, Conf.getBoolean(context, PrefKey.MUTED_UNTIL_GAN.name()));
        i++;
        dialog.addSoundCheckItem("menu", context.getString(R.string.mute_only_sounds), i, Conf.getBoolean(context, PrefKey.MUTED_UNTIL_GAS.name()), true);
        i++;
        if (Modules.isModuleAvailable(context, R.integer.mod_reminders_id, 300)) {
            dialog.addCheckItem("menu", context.getString(R.string.mute_rem_notifs), i, Conf.getBoolean(context, PrefKey.MUTED_UNTIL_REMN.name()));
            i++;
            dialog.addSoundCheckItem("menu", context.getString(R.string.mute_only_sounds), i, Conf.getBoolean(context, PrefKey.MUTED_UNTIL_REMS.name()), true);
            i++;
        }

        setupMuteDialog(context, dialogView, muteUntil);

        // The delete button clears only the end time. The per-category flags stay as they were.
        ImageButton delete = (ImageButton) dialogView.findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Conf.removeSetting(context, PrefKey.MUTED_UNTIL.name());
                AppUtils.showToastById(context, R.string.mute_canceled, "short");
            }
        });

        // The negative button acts as confirm here. If no check states come back, nothing is saved
        // and the previous mute settings remain.
        dialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                HashMap<Integer, Boolean> states = dialog.getMultichoiceStates("menu");
                if (states == null) {
                    return;
                }
                // Check ids here must follow the same sequence that showMuteDialog used to add
                // them. Ids 1 and 2 are fixed, and each later module pair takes the next two ids
                // only when that module is available. If the module checks here and there
                // disagree, j points at the wrong item.
                boolean mPlan = states.get(1);
                Conf.putBoolean(context, PrefKey.MUTED_UNTIL_SN.name(), mPlan);
                Conf.putBoolean(context, PrefKey.MUTED_UNTIL_SS.name(), states.get(2));

                int j = 3;
                if (Modules.isModuleAvailable(context, R.integer.mod_prds_id, 300)) {
                    boolean mNonP = states.get(j);
                    // mPlan ends up true if any notification-level mute is checked. The
                    // sounds-only checks are stored but never set mPlan.
                    mPlan = (mNonP || mPlan);
                    Conf.putBoolean(context, PrefKey.MUTED_UNTIL_PN.name(), mNonP);
                    j++;
                    Conf.putBoolean(context, PrefKey.MUTED_UNTIL_PS.name(), states.get(j));
                    j++;
                }

                boolean mGa = states.get(j);
                mPlan = (mGa || mPlan);
                Conf.putBoolean(context, PrefKey.MUTED_UNTIL_GAN.name(), mGa);
                j++;
                Conf.putBoolean(context, PrefKey.MUTED_UNTIL_GAS.name(), states.get(j));
                j++;

                if (Modules.isModuleAvailable(context, R.integer.mod_reminders_id, 300)) {
                    boolean mRem = states.get(j);
                    mPlan = (mRem || mPlan);
                    Conf.putBoolean(context, PrefKey.MUTED_UNTIL_REMN.name(), mRem);
                    j++;
                    Conf.putBoolean(context, PrefKey.MUTED_UNTIL_REMS.name(), states.get(j));
                    j++;
                }

                // mMuteMode holds the mute duration in minutes
                if (mPlan && mMuteMode > 0) {
                    // The cast to long comes before the multiplication, so the
                    // minutes-to-milliseconds product is computed in long arithmetic. For example,
                    // mMuteMode 90 gives 90 * 60 * 1000 = 5,400,000 ms after "now". "now" was
                    // captured when the dialog was built, so the mute runs from opening, not from
                    // confirming.
                    long muteUntil = now + (long) mMuteMode * 60 * 1000;
                    Conf.putLong(context, PrefKey.MUTED_UNTIL.name(), muteUntil);
                } else {
                    Conf.removeSetting(context, PrefKey.MUTED_UNTIL.name());
                    // This muteUntil is the value read when the dialog opened, not the local in
                    // the branch above. The toast appears only if a mute was still running at that
                    // moment.
                    if (muteUntil > now) {
                        AppUtils.showToastById(context, R.string.mute_canceled, "short");
                    }
                }
            }
        });

        FlexibleDialog.showDialog(context, dialog, "mute");

    }

    private synchronized void addSortKey(ChecklistTask task) {

        // The triple order is type, active number, list position. ThirdFieldComparator sorts on
        // index 2, so list position must stay last.
        Ops.statsList.add(new int[]{
                task.getTaskType(),
                task.getActiveNumber(),
                task.getListPosition()
        });
    }

}
