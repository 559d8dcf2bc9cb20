package com.valtalio.goalist;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.Categories;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.cards.TaskSetsCard;
import com.valtalio.goalist.checklist.ListOption;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.ViewSettings;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Many fields are static, so their values are shared by every instance of this activity and
 * outlive any one of them.
 */
public class Main extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, FlexibleDialog.Callback, AdapterView.OnItemSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener, CompoundButton.OnCheckedChangeListener, SearchManager.OnDismissListener {

    private static int mainMode;
    private static volatile LinearLayout doneTaskListLayout;
    LinearLayout listLayout;
    public LinearLayout callToActionLayout;
    public boolean callToActionShown;
    public static int destinationId = -1;
    static int globalSimpleTasksCount;
    private int contextMenuPosition;
    public static Calendar selectedDate;
    public static boolean clockMode = false;
    public static int lastSelectedIdxC = -1;
    public static int lastSelectedIdxD = -1;
    public static int lastAddedState = -1;
    public boolean selectActive;
    public static String currentDateKey;
    public static List<ViewSettings> listItems;
    public int dateOffset;
    protected Menu optionsMenu2;
    protected Handler handler;
    protected Handler uiHandler;
    String currentDay;
    private ThemeHelper colorSchemes;
    public int accentColor;
    public IconSet actionIds;
    public Context appContext;
    public static ArrayList<com.valtalio.goalist.checklist.ChecklistTask> otherTasks;
    public static ArrayList<com.valtalio.goalist.checklist.ChecklistTask> tasks;
    public static String addMode = "add";
    static volatile int markedTaskIdx = -1;
    private static volatile int contextMenuTaskIdx = -1;
    static volatile boolean refreshPending;
    private static volatile int lastMenuPosition = -1;
    public com.valtalio.goalist.checklist.ChecklistTask selectedTask;
    private Bundle launchIntent;
    private static boolean skipChecklistCheck;
    public TaskStore taskStore;
    private FlexibleDialog contextMenuDialog;

    public ScrollView scrollView;

    public static boolean isDeviceTablet;
    private ActionMode actionMode;

    // Orders rows by their third column.
    static class ThirdFieldComparator implements Comparator<int[]> {

        @Override
        public int compare(int[] a1, int[] a2) {
            // A null row compares equal to anything, so it keeps its place in a stable sort.
            if (a1 != null && a2 != null) {
                return a1[2] - a2[2];
            }
            return 0;
        }
    }

    private void confirmRemove(String title, String menuId) {
        if (menuId == null) {
            return;
        }
        try {
            String text = null;
            // Each menu has its own pair of settings; when they allow removal without
            // confirmation, the remove action is sent directly instead of opening the dialog.
            if (menuId.equals("nonMmMainMenu") && Conf.getBoolean(appContext, "mCtxRemove1") && Conf.getBoolean(appContext, "mCtxRemoveNoConf1")) {
                text = getString(R.string.remove);
            } else if (menuId.equals("nonMmSubMenu") && Conf.getBoolean(appContext, "mCtxRemove2") && Conf.getBoolean(appContext, "mCtxRemoveNoConf2")) {
                text = getString(R.string.remove);
            } else if (menuId.equals("mmToolbar") && Conf.getBoolean(appContext, "modMmDelToolbarNoConfirmSingle")) {
                text = getString(R.string.remove);
            }

            if (text != null) {
                onDialogNotif("removeTask", null, text);
            } else {
                // The confirm dialog reports the same "removeTask" action as the direct path
                // above.
                DialogFactory.createDialog(appContext, title, getString(R.string.sure_to_remove_it), getString(android.R.string.cancel), getString(R.string.remove), "removeTask");
            }
        } catch (Exception e) {
            AppUtils.logError("e", "Error", e);
        }
    }

    private void setTaskPosition(com.valtalio.goalist.checklist.ChecklistTask task) {
        // The task index is shifted by dateOffset to get its position in the current day.
        markTaskDone(task.getIndex() - dateOffset);
    }

    private void replaceSelectedTasks(int newValue) {
        // Ids of zero or below are ignored.
        if (newValue <= 0) {
            return;
        }
        Task taskToReplace = taskStore.getTaskById(newValue);

        // Taken before any change to the list, for the reload at the end.
        int fieldIndex = Ops.getMinStat() - 1;

        // Checked before mergeContinuousBlocks, so the result describes the selection as it was
        // before merging.
        boolean continuousBlocks = isContiguousSelection();
        mergeContinuousBlocks();
        // Captured before the loop and unmarkAll, which is why the later reload can still use it.
        int firstSelectedPosition = getFirstTask().getListPosition() - 1;

        // An exception stops the remaining replacements, but the refresh, unmark and reload below
        // still run.
        try {
            int i = 0;
            while (i < getSelectedCount()) {
                com.valtalio.goalist.checklist.ChecklistTask task = getTaskAt(i);
                if (task != null) {
                    AppUtils.replaceTaskInDayList(taskStore, taskToReplace, destinationId, task.getListPosition(), true);
                }
                i++;
            }
        } catch (Exception e) {
            AppUtils.logError("e", "AFTER_REPLACE_MULTI error:", e);
        }

        taskStore.refreshWidgets("Main - after replace multi");
        taskStore.notifyDataChanged("Main - after replace multi");

        unmarkAll();

        // For a contiguous selection, the first position and the list are remembered as the last
        // selected place.
        if (continuousBlocks) {
            lastSelectedIdxD = firstSelectedPosition;
            lastAddedState = destinationId;
        }

        refreshDayTaskList(false, "replaceMulti");
        reloadList(fieldIndex, -1, "replaceMulti");
    }

    private void checkYesterdayTasks() {
        // only check once per day
        String lastKey = AppUtils.getStringPref(appContext, PrefKey.LAST_YESTERDAY_CHECK.name());

        if (AppUtils.isBlank(lastKey) || !lastKey.equals(Ops.getTodayKey(appContext))) {
            AppUtils.savePrefString(appContext, PrefKey.LAST_YESTERDAY_CHECK.name(), Ops.getTodayKey(appContext), false);
        } else {
            return;
        }

        // An offset of -1 from today's key picks yesterday's day list.
        String pickedDate = DateTimeUtils.formatDateOffset(appContext, Ops.getTodayKey(appContext), -1);
        ListOption opt = taskStore.getOrAddDayList(pickedDate, "default", true);
        if (opt == null) {
            return;
        }

        List<com.valtalio.goalist.checklist.ChecklistTask> dayTasks = taskStore.getDayTasksForList(opt.getSortNumber(), "checkYesterdayTasks");

        if (dayTasks == null || dayTasks.size() == 0) {
            return;
        }

        // When the last task of yesterday is finished, no message is shown, even if earlier tasks
        // are still undone.
        if (dayTasks.get(dayTasks.size() - 1).isFinished()) {
            return;
        }

        int undone = 0;
        for (com.valtalio.goalist.checklist.ChecklistTask task : dayTasks) {
            if (!task.isFinished()) {
                undone++;
            }
        }

        DialogFactory.showOkMessageText(appContext, getString(R.string.tasks_not_done, undone));
    }

    final void updateCallToAction() {
        if (!Ops.isDayBusy(appContext)) {
            return;
        }

        if (Modules.hasVotePower(appContext)) {
            return;
        }

        if (callToActionLayout == null) {
            return;
        }

        // The call to action shows only while the first task is finished; otherwise it is hidden
        // and the shown flag reset.
        if (tasks == null || tasks.size() == 0 || !tasks.get(0).isFinished()) {
            callToActionLayout.setVisibility(View.GONE);
            callToActionShown = false;
            return;
        }

        // The flag keeps the button from being added a second time while it is already visible.
        if (callToActionShown) {
            return;
        }

        callToActionLayout.setVisibility(View.VISIBLE);
        callToActionShown = true;


        LinearLayout callToAction = AppUtils.createCallToActionButton(appContext, callToActionLayout,
                getString(R.string.day_plan_pt_call_to_action_top), getString(R.string.day_plan_pt_call_to_action_bottom), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Categories.showLearnMore(appContext, ActionType.CALLER_MAIN_PT_LEARN_MORE.name(), R.integer.mod_pt_id, -1, getString(R.string.learn_more_pt) + getString(R.string.learn_more_bottom), (byte) 100, Main.destinationId);
                    }
                }
        );

        if (callToAction == null) {
            return;
        }

        AppUtils.addViewAt(callToActionLayout, callToAction, 0);

    }

    private boolean moveSelectedDown(boolean dryRun) {
        AppUtils.logDebug("moveSelectedDown START dryRun=" + dryRun);

        // Sorting comes before the first and last selected tasks are read. Example: selection at
        // positions 5 to 7 gives fixedIdx 4 and checks for fixed tasks between 3 and 8.
        Collections.sort(Ops.statsList, new ThirdFieldComparator());

        int lastSelectedPosition = getLastTask().getListPosition();
        int fixedIdx = getFirstTask().getListPosition() - 1;

        // A fixed task in the range blocks the move; false is returned with nothing changed, even
        // on a dry run.
        if (hasFixedTaskBetween(fixedIdx - 1, lastSelectedPosition + 1)) {
            return false;
        }

        // A dry run only reports whether the move is possible, so callers can enable or disable
        // the action without touching the list.
        if (dryRun) {
            AppUtils.logDebug("moveSelectedDown would move but dry run");
        } else {
            taskStore.moveUpMultiplePositions(destinationId, tasks, lastSelectedPosition, fixedIdx);
            reloadDayTaskList("moveSelectedDown");
            loadTasks(fixedIdx, lastSelectedPosition, false, false, "moveSelectedDown");
        }

        return true;
    }

    private void resetSelection() {
        clockMode = false;
        lastSelectedIdxC = -1;
        lastSelectedIdxD = -1;
    }

    private boolean moveSelectedUp(boolean dryRun) {

        AppUtils.logDebug("moveSelected START dryRun=" + dryRun);

        Collections.sort(Ops.statsList, new ThirdFieldComparator());

        // Example: selection at positions 5 to 7 gives 3 and 6 here, and the fixed-task check runs
        // between 7 and 2.
        int firstSelectedPosition = getFirstTask().getListPosition() - 2;
        int lastSelectedPosition = getLastTask().getListPosition() - 1;

        if (hasFixedTaskBetween(lastSelectedPosition + 1, firstSelectedPosition - 1)) {
            return false;
        }

        if (dryRun) {
            AppUtils.logDebug("moveSelected would move but dry run");
        } else {
            taskStore.moveDownMultiplePositions(destinationId, tasks, firstSelectedPosition, lastSelectedPosition);
            reloadDayTaskList("moveSelectedUp");
            loadTasks(firstSelectedPosition, lastSelectedPosition, false, false, "moveSelectedUp");
        }

        return true;
    }

    private void reorderTasks(String pickedDateA, String pickedDate) {
        // Both day lists are looked up by date, then the tasks of the first are copied into the
        // second.
        int firstListId = taskStore.getOrAddDayList(pickedDateA, "default", true).getSortNumber();
        int secondListId = taskStore.getOrAddDayList(pickedDate, "default", true).getSortNumber();
        taskStore.copyDayListTasks(firstListId, secondListId);
    }

    private void sendMultiMove(String pickedDate) {
        // The picked date goes through the same path as a dialog result.
        onDialogNotif("moveTasksMulti", null, pickedDate);
    }

    private void showMultiSelectMenu() {

        // This menu is for two or more selected tasks only.
        if (getSelectedCount() < 2) {
            return;
        }

        contextMenuDialog = new FlexibleDialog(appContext);
        contextMenuDialog.setMessageHandler(handler);
        contextMenuDialog.setCallbackHandler(uiHandler);

        contextMenuDialog.putArgument("title", String.format(getString(R.string.mm_title), getSelectedCount()));
        // Both dialog buttons are hidden, so the list items are the only way to act.
        contextMenuDialog.putArgument("__FD_container_no_padding", "__FD_true");
        contextMenuDialog.putArgument("__FD_leftButton", "__FD_hide");
        contextMenuDialog.putArgument("__FD_rightButton", "__FD_hide");

        contextMenuDialog.addList("listDialog", "MM_MAIN_MENU");

        if (Conf.getBoolean(appContext, PrefKey.MM_MORE_TOOLBAR_MULTI_MOVE.name())) {
            contextMenuDialog.addListItem("MM_MAIN_MENU", R.string.move, actionIds.getIcon(IconSet.MOVE));
            contextMenuDialog.addDivider("MM_MAIN_MENU");
        }

        if (Conf.getBoolean(appContext, PrefKey.MM_MORE_TOOLBAR_MULTI_REPLACE.name())) {
            contextMenuDialog.addListItem("MM_MAIN_MENU", R.string.ctx_replace, actionIds.getIcon(IconSet.REPLACE));
            contextMenuDialog.addDivider("MM_MAIN_MENU");
        }

        if (Conf.getBoolean(appContext, PrefKey.MM_MORE_TOOLBAR_MULTI_ALARM_OFF.name()) && anyTaskHasReminder()) {
            contextMenuDialog.addListItem("MM_MAIN_MENU", R.string.ctx_disable_remind, actionIds.getIcon(IconSet.ALARM_OFF));
            contextMenuDialog.addDivider("MM_MAIN_MENU");
        }

        if (Conf.getBoolean(appContext, PrefKey.MM_MORE_TOOLBAR_MULTI_ALARM_ON.name()) && hasUndoneTask()) {
            contextMenuDialog.addListItem("MM_MAIN_MENU", R.string.ctx_enable_remind, actionIds.getIcon(IconSet.ALARM_ON));
            contextMenuDialog.addDivider("MM_MAIN_MENU");
        }

        // The fix and unfix items appear only when that module is available.
        if (Modules.isModuleAvailable(appContext, R.integer.mod_aa_id, 300)) {
            if (Conf.getBoolean(appContext, PrefKey.MM_MORE_TOOLBAR_MULTI_FD.name()) && hasUnfixedTasks()) {
                contextMenuDialog.addListItem("MM_MAIN_MENU", R.string.fix_fd, actionIds.getIcon(IconSet.FIX_FD));
                contextMenuDialog.addDivider("MM_MAIN_MENU");
            }

            if (Conf.getBoolean(appContext, PrefKey.MM_MORE_TOOLBAR_MULTI_UNFD.name()) && anyTaskFixed()) {
                contextMenuDialog.addListItem("MM_MAIN_MENU", R.string.unfix_fd, actionIds.getIcon(IconSet.UNFIX_FD));
                contextMenuDialog.addDivider("MM_MAIN_MENU");
            }
        }

        if (Modules.isModuleAvailable(appContext, R.integer.mod_ts_id, 300) && Conf.getBoolean(appContext, PrefKey.MM_MORE_TOOLBAR_MULTI_CONVERT_TS.name())) {
            // The last item gets no divider after it.
            contextMenuDialog.addListItem("MM_MAIN_MENU", R.string.turn_into_set, actionIds.getIcon(IconSet.TURN_INTO_SET));
        }

        contextMenuDialog.showDialog(getSupportFragmentManager(), "MM_MAIN_MENU");

    }

    private void openConvertSelection() {
        Intent i = new Intent(appContext, TaskSetsCard.class);
        if (launchIntent != null) {
            AppUtils.copyNavigationExtras(i, launchIntent);
        }
        i.putExtra("destination", (byte) 100);
        i.putExtra("destinationId", destinationId);
        i.setAction("convertSelection");
        // Reorder-to-front brings an existing instance of the activity forward instead of stacking
        // a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        appContext.startActivity(i);
    }

    private boolean canConvert() {
        return true;
    }

    private void showIncompleteChecklistDialog(com.valtalio.goalist.checklist.ChecklistTask selectedTask, int[] checklistStats, String title) {
        // Kept in the field so the "markDoneShowChecklistMM" result can act on this task.
        this.selectedTask = selectedTask;

        // checklistStats[1] is the count of incomplete items, used both to pick the plural form
        // and as its value.
        String incompeteText = getResources().getQuantityString(R.plurals.cl_incomplete, checklistStats[1], checklistStats[1]);
        DialogFactory.createDialog(appContext, title, incompeteText,
                getString(R.string.show_checklist), // left button
                getString(R.string.mark_done_anyway), // right button
                "markDoneShowChecklistMM");
    }

    private int countHiddenTasks() {
        // The hidden list is stored per date, under the preference name followed by
        // currentDateKey.
        List<Integer> hiddenTasks = AppUtils.parseIntList(Conf.getString2(appContext, PrefKey.HIDDEN_DAILY.name() + currentDateKey));
        int count = 0;
        for (ViewSettings li : listItems) {
            // Counts only rows of view type 30 whose item id is not in that hidden list.
            if (li.getViewType() == 30 && !AppUtils.listContainsInt(hiddenTasks, li.getItemId())) {
                count++;
            }
        }
        return count;
    }

    private void showIncompleteClsDialog(int incomplete, String title) {
        // No title and no left button; the title text is appended to the message instead.
        DialogFactory.createDialog(appContext, null, getString(R.string.cl_incomplete_mm, incomplete) + title,
                null, // left button
                getString(R.string.mark_done_anyway), // right button
                "markDoneClsNotDone");
    }

    private void toggleMultiSelect(View view, boolean longClick) {
        if (view == null) {
            return;
        }

        AppUtils.logDebug("selectMulti START size=" + getSelectedCount());

        com.valtalio.goalist.checklist.ChecklistTask task = getTaskByView(view);

        // A view that maps to no task makes the whole list reload from the start instead of
        // changing the selection.
        if (task == null) {
            AppUtils.logWithTag("e", "Can't map view to task, populating");
            reloadFromStart("selectMulti Can't map view to task");
            return;
        }


        int accent = AppUtils.applyThemeToActivity(this);

        accentColor = accent;

        if (colorSchemes == null) {
            colorSchemes = ThemeHelper.getInstance(appContext, accent);
        }

        if (colorSchemes == null) {
            AppUtils.logWithTag("e", "Can't get mColorSchemes, populating");
            reloadFromStart("Can't get mColorSchemes");
            return;
        }

        selectedTask = null;
        // Entering multi-select clears any single-task context selection.
        contextMenuTaskIdx = -1;

        // Marks left from an earlier session are cleared before a new action mode starts.
        if (actionMode == null) {
            AppUtils.logDebug("selectMulti mActionMode == null, unmarking all and starting");
            unmarkAll();
            actionMode = startSupportActionMode(actionModeCallback);
        }

        if (containsTask(task)) {
            // deselect
            if (longClick) {
                return;
            }

            AppUtils.logDebug("selectMulti task on the list, removing");

            removeTaskFromOrder(task);

            if (colorSchemes != null) {
                colorSchemes.applyState(appContext, view, "deselected", task.getColorTag(),
                        "selectMulti1");
            }
        } else {
            // select
            AppUtils.logDebug("selectMulti task NOT on the list, adding");

            addSortKey(task);

            colorSchemes.applyState(appContext, view, "selected", task.getColorTag(),
                    "selectMulti2");
        }

        if (getSelectedCount() > 0) {
            AppUtils.logDebug("selectMulti tasks selected: " + getSelectedCount());

            if (getSelectedCount() == 1) {
                actionMode.setTitle(getString(R.string.mm_title1));
                actionMode.setSubtitle(String.format(getString(R.string.mm_subtitle_multi1), DateTimeUtils.formatMinutesCompact(appContext, totalDuration(), false)));
            } else {
                actionMode.setTitle(String.format(getString(R.string.mm_title), getSelectedCount()));
                actionMode.setSubtitle(String.format(getString(R.string.mm_subtitle_multi), DateTimeUtils.formatMinutesCompact(appContext, totalDuration(), false)));
            }
        } else {
            AppUtils.logDebug("selectMulti there are NO tasks selected left");

            // With nothing left selected, the action mode is finished and dropped, so the next
            // selection starts a fresh one.
            actionMode.finish();
            actionMode = null;
            unmarkAllTasks(false);
        }

        updateAddMenuItems(optionsMenu2);
        refreshTitle();

    }

}
