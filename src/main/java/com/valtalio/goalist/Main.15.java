package com.valtalio.goalist;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.checklist.Checklist;
import com.valtalio.goalist.checklist.ChecklistState;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Main extends AppCompatActivity
    implements View.OnClickListener,
            View.OnLongClickListener,
            FlexibleDialog.Callback,
            AdapterView.OnItemSelectedListener,
            SharedPreferences.OnSharedPreferenceChangeListener,
            CompoundButton.OnCheckedChangeListener,
            SearchManager.OnDismissListener
{

    public static boolean selectMode;
    public static String currentDateKey;
    public static int lastSelectedIdxC = -1;
    public static int lastSelectedIdxD = -1;
    public static int showModuleId = -1;
    static volatile int mPopulateGeneration;
    public static String lastNotifAction;
    public static java.util.Calendar selectedDate;
    public static int destinationId = -1;
    public static int dayMinutes;
    public static ArrayList<ChecklistTask> tasks;
    public static ArrayList<ChecklistTask> otherTasks;
    static int fontSize;
    static volatile android.widget.LinearLayout activeLayout;
    private static volatile android.widget.LinearLayout doneTaskListLayout;
    static volatile int markedTaskIdx = -1; // indicates the currently marked task in the current day list
    public static int durationChange;
    public static int pendingPosition = -1;
    private static boolean bundleDestinationIgnored;
    private static boolean statsExpanded;

    /**
     * When true, markTaskDone skips the checklist check once.
     */
    private static boolean skipChecklistCheck;
    static volatile boolean isPaused;
    public static boolean isBusy;
    public static boolean moveUpExperiment;
    public static boolean enableDebugLog;

    public ActionIcons actionIds;
    public ChecklistState ckFolder;
    public LinearLayout contentLayout;
    public int dateOffset;
    private a.a.m.b_2 actionMode;
    private List<Task> everydayTaskList;
    public Context baseContext;
    public Context appContext;
    private Bundle launchExtras;
    private View pendingView;
    private ChecklistTask taskCache;
    private java.util.Calendar pendingCalendar;
    private LinearLayout listLayout2;
    private LinearLayout contentLayout3;
    LinearLayout statsContainer;
    java.lang.String currentDay;
    private FlexibleDialog choosePositionDialog;
    private FlexibleDialog durationDialog;
    private FlexibleDialog contextMenuDialog;
    public GoalistDatabase taskStore;
    public Intent launchIntent;
    private FlexibleDialog syncAccountDialog;
    public ScrollView scrollView;
    protected Handler uiHandler;
    public int scrollPosition;
    public boolean pendingRefresh;
    public int pendingCount;
    private long lastStatsRefresh = -1L;

    static class ThirdFieldComparator implements Comparator<int[]> {
        @Override
        public int compare(int[] a, int[] b) {
            // Orders ascending by the element at index 2. A null array compares equal to anything.
            return (a == null || b == null) ? 0 : a[2] - b[2];
        }
    }

    /**
     * Scans from the task's sort position, used directly as the first index, to the end of today's
     * list. Finished tasks are skipped, the first unfinished but completed task ends the scan, and
     * unscheduled tasks before it are collected. A sort position equal to the list size yields an
     * empty list.
     */
    public List<ChecklistTask> tasksAfter(ChecklistTask task) {
        List<ChecklistTask> deps = new ArrayList<>();
        int nextIdx = task.getSortPosition();
        final ArrayList<ChecklistTask> todayList = tasks;
        int listSize = todayList.size();
        if (nextIdx == listSize) {
            return deps;
        }
        for (int i = nextIdx; i < listSize; i++) {
            ChecklistTask t = todayList.get(i);
            if (!t.isFinished()) {
                if (t.isCompleted()) { break; }
                if (!t.isScheduled()) deps.add(t);
            }
        }
        return deps;
    }

    public void markTaskDone(View listItemView, ChecklistTask task, java.util.Calendar dateToUse) {
        if (task == null || dateToUse == null) { AppUtils.logError("Returning because of null: task=" + task + ", cal=" + dateToUse); return; }
        final Context ctx = appContext;
        if (task.getStartTime() > dateToUse.getTimeInMillis()) {
            DialogFactory.showInfo(this, null, getTextOf(R.string.task_start_time_future), null); return;
        }
        if (!skipChecklistCheck && !shouldShowChecklistOnMd(task)) {
            // These are kept so the answer to the "markDoneShowChecklist" question can resume with
            // the same row, task and date.
            pendingView = listItemView; taskCache = task; pendingCalendar = dateToUse;
            int[] countResult = Checklist.countItems(ctx, task.getTaskId(), taskCache.getNote());
            if (countResult == null || countResult.length < 2) { AppUtils.logWithTag("e", "count is null or size < 2"); }
            else {
                final int notDone = countResult[1];
                String origMsg = "not done # = " + notDone;
                if (notDone > 0) { DialogFactory.showQuestion(ctx, null, getResources().getQuantityString(R.plurals.cl_incomplete, notDone, notDone), getString(R.string.show_checklist), getString(R.string.mark_done_anyway), "markDoneShowChecklist"); return; }
                else AppUtils.logWithTag("e", origMsg);
            }
        }
        // The skip flag is cleared here, so a skip set by the caller covers exactly one call.
        skipChecklistCheck = false;
        if (actionMode != null) actionMode.c();
        boolean lateWithinLimit = false, earlyWithinLimit = false;
        int spentSecs = 0, diffPositive = 0, diffSeconds = 0;
        long diff = 0;
        if (Modules.isModuleAvailable(ctx, R.integer.mod_aa_id, 300)) {
            long[] diffs = getTimeDiffs(task, dateToUse, AppUtils.getTaskMinDurationMillis(ctx));
            diff = diffs[0];
            // The int cast applies to the millisecond value before the division by 1000, so
            // spentSecs is in seconds and diffPositive is whole minutes with the sign dropped. For
            // example, 5,400,000 ms gives 5400 s and 90 minutes.
            spentSecs = (int) diffs[1] / 1000; diffPositive = Math.abs(spentSecs / 60);
            diffSeconds = (int) diffs[2] / 1000; dateOffset = Math.abs(diffSeconds / 60);
            // The threshold is half the minimum task duration plus one millisecond, on either side
            // of zero. With a 10-minute minimum (600,000 ms), a diff below -300,001 counts as
            // early and one above 300,001 counts as late.
            if (diff < ((AppUtils.getTaskMinDurationMillis(ctx) / 2 + 1) * -1)) earlyWithinLimit = true;
            if (diff > 0 && diff > AppUtils.getTaskMinDurationMillis(ctx) / 2 + 1) lateWithinLimit = true;
        }
        // Only tasks starting at or after the day start get the early/late handling. All others
        // just get a zero duration change and a reload.
        if ((lateWithinLimit || earlyWithinLimit) && task.getStartTime() >= Ops.getDayStart(ctx)) {
            long diffMillis = task.getStartTime() - dateToUse.getTimeInMillis();
            int sign = diffMillis < 0 ? -1 : diffMillis == 0 ? 0 : 1;
            java.lang.String diffDescr = "";
            if (diffPositive >= 60) {
                AppUtils.logError("diffPositive>=60 " + diffPositive);
                boolean notLate;
                // Early differences are shown one minute higher than the truncated minute count
                // and late ones as truncated. The branch below 60 minutes follows the same rule.
                if (earlyWithinLimit) { diffPositive++; notLate = true; } else if (lateWithinLimit) notLate = false; else notLate = true;
                diffDescr = DateTimeUtils.formatDurationFlags(ctx, diffPositive * 60000L, false, false, false, true, false, true, true, false, true, false, null, notLate);
                AppUtils.logError("diffPositive>=60 " + diffDescr);
            }
            else { AppUtils.logError("diffPositive<60 " + diffPositive); if (earlyWithinLimit) diffDescr = String.format(getString(R.string.x_minutes), diffPositive + 1); else if (lateWithinLimit) diffDescr = String.format(getString(R.string.x_minutes), diffPositive); AppUtils.logError("diffPositive<60 " + diffDescr); }
            java.lang.String winTitle = diffDescr;
            if (earlyWithinLimit) winTitle = diffDescr + " " + getTextOf(R.string.early_done_title);
            else if (lateWithinLimit && diff <= 86400000L - AppUtils.getTaskMinDuration(ctx) * 1000 * 60) winTitle = diffDescr + " " + getTextOf(R.string.day_list_late_done_title);
            ckFolder = buildMarkDoneOptions(task, earlyWithinLimit, dateOffset);
            if (ckFolder.getName() == null) ckFolder.setName(diffDescr);
            // An unmodified result whose filter is not "userMayCorrect" is applied without asking.
            // "userMayCorrect" gets a yes/no question, and a modified result gets the option menu.
            if (!ckFolder.isModified() && !ckFolder.getFilter().equals("userMayCorrect")) { applyCheckResult(ckFolder, "markDone", listItemView); reloadDayTaskList("onClickAction_markDone2"); reloadFromStart("onClickAction_markDone2"); }
            else { if (!ckFolder.isModified() && ckFolder.getFilter().equals("userMayCorrect")) { AppUtils.logError("pre early/last checks"); DialogFactory.showQuestion(ctx, winTitle, ckFolder.getChecklistCode(), getTextOf(R.string.no), getTextOf(R.string.yes), "markDoneNoChanges"); }
                else if (earlyWithinLimit && (task.getDuration() == AppUtils.getTaskMinDuration(appContext))) { changeTaskDuration(0); reloadDayTaskList("onClickAction_markDone3"); reloadList(task.getSortPosition() - 1, -1, "onClickAction_markDone3"); }
                else if (earlyWithinLimit || lateWithinLimit) {
                    java.lang.String[] optionArray = ckFolder.toStringArray();
                    if (ckFolder.isModified()) { contextMenuDialog = new FlexibleDialog(ctx); contextMenuDialog.putArgument("title", winTitle); contextMenuDialog.putArgument("__FD_container_no_padding", "__FD_true"); contextMenuDialog.putArgument("__FD_leftButton", "__FD_hide"); contextMenuDialog.putArgument("__FD_rightButton", "__FD_hide");
                        contextMenuDialog.addElement("listDialog", "nonMmMdShortenLengthenMenu");
                        for (int i = 0; i < optionArray.length; i++) {
                            if (i > 0) contextMenuDialog.addSeparator("nonMmMdShortenLengthenMenu");
                            int iconIdx = 0;
                            // Icons are picked by matching the option text against localized
                            // strings. Labels that match none of them get icon 0.
                            if (optionArray[i].equals(getString(android.R.string.cancel)))   iconIdx = actionIds.getIcon(ActionIcons.cancel);
                            else if (optionArray[i].equals(getString(R.string.mark_done_opt_leave_as_is))) iconIdx = actionIds.getIcon(ActionIcons.leaveAsIs);
                            else if (optionArray[i].equals(getString(R.string.mark_done_opt_lengthen))) iconIdx = actionIds.getIcon(ActionIcons.lengthen);
                            else if (optionArray[i].equals(getString(R.string.mark_done_opt_shorten)))   iconIdx = actionIds.getIcon(ActionIcons.shorten);
                            contextMenuDialog.addListItem("nonMmMdShortenLengthenMenu", optionArray[i], iconIdx);
                        }
                        contextMenuDialog.F1(w(), "ctxMenu");
                    } else { AppUtils.logMessage(ctx, "e", "tu nie powinien dojsc - early", null); }
                }
            }
        } else { changeTaskDuration(0); reloadDayTaskList("onClickAction_markDone"); reloadList(task.getSortPosition() - 1, -1, "onClickAction_markDone"); }
    }

    /**
     * Mode 2 targets the active list and mode 4 the done list. Any other mode, or a null layout,
     * does nothing.
     */
    public synchronized void removeDayViewAt(int mode, int index) {
        LinearLayout targetLayout = null;
        if (mode == 2 && activeLayout != null) targetLayout = activeLayout;
        else if (mode == 4 && doneTaskListLayout != null) targetLayout = doneTaskListLayout;
        else return;
        targetLayout.removeViewAt(index);
    }

    public void performAction(View listItemView, String actionKey) { dispatchViewAction(listItemView, actionKey, true); }

    /**
     * Requests starting past the last view or with count below 1 are ignored, and count is clamped
     * to the views that remain. With 5 views, start 3 and count 4, 2 views are removed.
     */
    public synchronized void removeViewsRange(int mode, int start, int count) {
        AppUtils.logError("status=" + mode + ", start=" + start + ", count=" + count);
        int total = getListCount(mode);
        if (total == 0) return;
        if (start > total - 1 || count < 1) return;
        int maxCount = total - start; if (count > maxCount) count = maxCount;
        AppUtils.logError("CORRECTED status=" + mode + ", start=" + start + ", count=" + count);
        if (mode == 2 && activeLayout != null) activeLayout.removeViews(start, count);
        if (mode == 4 && doneTaskListLayout != null) doneTaskListLayout.removeViews(start, count);
    }

    @Override
    public void onDialogResult(androidx.fragment.app.b_2 fragment) {
        java.lang.String tag = fragment.N();
        if (tag.equals("okDialog")) return;
        AppUtils.logError("tag=" + tag);
        if (tag.equals("choosePosition")) {
            AppUtils.logError("FFF in choosePosition");
            int doneCount = choosePositionDialog.getIntArgument("nrOfDone", 0); boolean fixed = false;
            int where = choosePositionDialog.getSelection("where");
            int idx = choosePositionDialog.getSelection("taskIdx");
            // The "taskIdx" selection counts only tasks that are not done. Adding doneCount turns
            // it into an index into the full tasks list: with 2 done tasks, a selection of 1 gives
            // 3.
            int taskIdx = idx + doneCount, destPos = 0;
            View outer;
            // Moving up: where == 1 places the task after the chosen one. A fixed task in the
            // range blocks the move, and a one-step move reuses the single "up" action instead of
            // a multi-position move.
            if (taskIdx < markedTaskIdx) {
                int afterDone = taskIdx - 1;
                if (where == 1) fixed = hasFixedTaskBetween(afterDone + 1, markedTaskIdx + 1);
                else fixed = hasFixedTaskBetween(afterDone, markedTaskIdx + 1);
                if (!fixed) { if (where == 1) destPos = taskIdx + 1; else destPos = taskIdx; if (markedTaskIdx - destPos == 1) { outer = getItemOuterView(markedTaskIdx); if (outer != null) performAction(outer, "up"); }
                        else { taskStore.moveUpMultiplePositions(destinationId, tasks, markedTaskIdx, destPos); reloadDayTaskList("FDS choosePosition 1"); int tmp = markedTaskIdx; selectTask(destPos); loadTasks(destPos, tmp, false, false, "FDS choosePo1"); } }
                else { DialogFactory.showAlert(appContext, R.string.cannot_move, R.string.move_not_possible_in_this_version_fs_in_between); return; }
            } else if (taskIdx > markedTaskIdx) {
                fixed = hasFixedTaskBetween(taskIdx + 1, markedTaskIdx - 1);
                // Moving down: where == 0 places the task before the chosen one, so the target is
                // one index lower.
                if (!fixed) { if (where == 0) destPos = taskIdx - 1; else destPos = taskIdx; if (destPos - markedTaskIdx == 1) { outer = getItemOuterView(markedTaskIdx); if (outer != null) performAction(outer, "down"); }
                        else { taskStore.moveDownMultiplePositions(destinationId, tasks, markedTaskIdx, destPos); reloadDayTaskList("FDS choosePosition2"); int tmp = markedTaskIdx; selectTask(destPos); loadTasks(tmp, destPos, false, false, "FDS choosePo2"); } }
                else { DialogFactory.showAlert(appContext, R.string.cannot_move, R.string.move_not_possible_in_this_version_fs_in_between); return; }
            } else { destPos = taskIdx; }
            AppUtils.logError("FFF end of choosePosition mTaskMarkedIdx=" + markedTaskIdx + ", dest=" + destPos + ", taskIdx=" + taskIdx);
            int outerTop = 0; outer = getItemOuterView(markedTaskIdx); if (outer != null) outerTop = outer.getTop();
            int scrollY = 0; scrollY = scrollView.getScrollY();
            // scroll to the marked task if it is far from the current position
            if (Math.abs(outerTop - scrollY) > scrollPosition/2) { final int finalTop = outerTop; uiHandler.post(new Runnable() { @Override public void run() { scrollView.scrollTo(0, finalTop); } }); }
        } else if (tag.equals("editDuration")) {
            int idx = durationDialog.getIntArgument("clickedIdx", -1);
            if (idx < 0) return;
            ChecklistTask clickedTask = null;
            try { clickedTask = tasks.get(idx); } catch (Exception e) { AppUtils.logWithTag("e", "editDuration() - task not found"); e.printStackTrace(); }
            // This keeps the previous durationChange before it is overwritten below.
            pendingPosition = durationChange;
            // The change is the new duration minus the current one. Its sign picks the up or down
            // handler, and it is made positive before the down call: 30 to 45 gives +15 up, and 30
            // to 20 gives -10, run as down by 10.
            durationChange = durationDialog.getNumberValue("duration") - clickedTask.getDuration();
            AppUtils.logError("editDuration set mDurationChange to " + durationChange);
            if (durationChange > 0) { final View outer = getItemOuterView(idx); onClick_durationUp(outer); }
            if (durationChange < 0) { durationChange *= -1; final View outer = getItemOuterView(idx); onClick_durationDown(outer); }
            clampScrollPosition();
        } else if (tag.equals("syncAcc")) {
            if (syncAccountDialog == null) return;
            HashMap<Integer, Boolean> res = syncAccountDialog.getCheckedItems("syncAccMultichoice"); if (res == null) return;
            Conf.setBoolean(appContext, "syncEnabled", res.get(1), true);
            // The sync flag is saved even when a credential field is empty. Username and password
            // are stored only when both are non-empty.
            java.lang.String[] userPass = syncAccountDialog.getTextPair("userPass"); if (userPass[0].equals("") || userPass[1].equals("")) return;
            AppUtils.putSetting(appContext, "syncUsername", userPass[0], true); AppUtils.putSetting(appContext, "syncPassword", userPass[1], true);
            refreshOptionsMenu();
        } else if (tag.equals("everydayTasksDialog")) {
            if (contextMenuDialog == null) return; if (everydayTaskList == null || everydayTaskList.size() <= 0) return;
            int idx, total = everydayTaskList.size();
            List<Task> addTasksList = new ArrayList<Task>();
            HashMap<Integer, Boolean> res = contextMenuDialog.getCheckedItems("everydayTasks");
            // Checked items are keyed by task id, not by position in the list.
            for (idx = 0; idx < total; idx++) { Task task = everydayTaskList.get(idx); if (res.get(task.getId())) { addTasksList.add(task); } }
            AppUtils.trackEvent(baseContext, "Day list operations", "Task added to day list", "Add everyday task");
            Map<String, Integer> resultMap = AppUtils.addTasksToDayList(appContext, taskStore, dayMinutes, addTasksList, (byte)100, destinationId, -1, null, false, false);
            // The list is reloaded only when at least one task was added and not skipped.
            if (addTasksList.size() > 0 && resultMap.get("skipped") < addTasksList.size()) { unmarkAll(); reloadDayTaskList("FDS skipped"); reloadFromStart("FDS skipped"); }
            // The list is replaced so a later result cannot add the same tasks again.
            everydayTaskList = new java.util.ArrayList<Task>();
        }
    }

    /**
     * The destination from the launch extras wins, unless it is ignored or has no day. Next comes
     * the stored "dateToDisplay", then today's key. A stored date equal to today is removed, so
     * later calls read today directly.
     */
    public String getDisplayedDate() {
        final Context ctx = appContext;
        int destinationIdFinal = 0;
        if (launchExtras != null && !bundleDestinationIgnored) destinationIdFinal = launchExtras.getInt("destinationId", 0);
        // The store is reopened if it was closed before reading the destination's day.
        if (destinationIdFinal > 0) { if (taskStore == null || !taskStore.isOpen()) taskStore = GoalistDatabase.getInstance(baseContext); if (taskStore != null) { java.lang.String day = taskStore.getDayForDestination(destinationIdFinal); if (day != null) return day; } }
        java.lang.String date = AppUtils.getSetting(ctx, "dateToDisplay");
        if (date != null) { if (date.equals(Ops.getTodayKey(ctx))) AppUtils.removeSetting(ctx, "dateToDisplay", true); }
        if (AppUtils.isEmpty(date)) date = Ops.getTodayKey(ctx);
        return date;
    }

    /**
     * Keys other than the five actions are ignored, and a null check result applies nothing.
     */
    public void dispatchViewAction(android.view.View listItemView, java.lang.String actionKey, boolean allowModification) {
        ChecklistState result = null;
        if (actionKey.equals("up")) result = checkMoveUpPossible(listItemView);
        else if (actionKey.equals("down")) result = checkMoveDown(listItemView);
        else if (actionKey.equals("durationUp")) result = checkDurationUpPossible(listItemView);
        else if (actionKey.equals("durationDown")) result = checkDurationDownPossible(listItemView);
        else if (actionKey.equals("remove")) result = checkRemovePossible(listItemView);
        if (result == null) return;
        applyCheckResultToView(result, actionKey, listItemView, allowModification);
    }

    /** Returns the text of the given string resource as a String. */
    public String getTextOf(int resourceId) {
        return getText(resourceId).toString();
    }

    /**
     * Returns the index of the first unfinished task, or -1 when the list is empty or every task
     * is finished.
     */
    public int findNextTaskIndex() {
        if (isTaskListEmpty()) {
            return -1;
        }
        int size = tasks.size();
        for (int i = 0; i < size; i++) {
            if (!tasks.get(i).isFinished()) {
                return i;
            }
        }
        return -1;
    }

    public boolean dispatchActionAt(int idx, String actionKey, boolean isUserEditAllowed) {
        ChecklistState result = null;
        if (actionKey.equals("up")) result = computeMoveUp(idx);
        else if (actionKey.equals("down")) result = buildMoveDownOptions(idx);
        else if (actionKey.equals("durationUp")) result = checkDurationUpAt(idx);
        else if (actionKey.equals("durationDown")) result = checkDurationDownAt(idx);
        else if (actionKey.equals("remove")) result = computeRemove(idx);
        if (result == null) return false;
        return applyCheckResultAt(result, actionKey, idx, isUserEditAllowed);
    }

    public void refreshView(View view, boolean render) {
        animateRow(view, true, false, false);
    }

    /**
     * Done tasks take indices 0 to doneCount-1 and live in doneTaskListLayout. The rest are in
     * activeLayout, shifted by doneCount: with 3 done, idx 5 is activeLayout child 2. An
     * out-of-range idx or a missing layout returns null.
     */
    public View getItemOuterView(int idx) {
        int doneCount = countDoneTasks();
        if (doneCount > idx && doneTaskListLayout != null) { return doneTaskListLayout.getChildAt(idx); }
        else if (tasks.size() > idx && activeLayout != null) { return activeLayout.getChildAt(idx - doneCount); }
        else { AppUtils.logError("getItemOuterViewAt NOTHING  dayTaskListIdx=" + idx + " mDayTaskList.size()=" + tasks.size() + " dayTaskListDoneNr=" + doneCount); return null; }
    }

    public boolean removeItemAt(int i, boolean z) {
        return dispatchActionAt(i, "remove", z);
    }

    /**
     * Merging needs at least two selected tasks, at least two tasks in the list and no mix of done
     * and undone among the selection. For a contiguous block, the first task takes the total
     * duration and the others are deleted.
     */
    public boolean mergeContinuousBlocks() {
        int selected = getSelectedCount();
        if (selected < 2) return false;
        else if (tasks.size() < 2) return false;
        else if (hasMixedDoneState()) return false;
        tasks.size();
        // Stats entries are ordered by their third element before the contiguity check.
        java.util.Collections.sort(Ops.statsList, new ThirdFieldComparator());
        boolean cont = isContiguousSelection();
        if (cont) {
            AppUtils.logError("continuous block");
            taskStore.updateDayTaskDuration(destinationId, getFirstTask(), totalDuration(), false);
            AppUtils.logError("updated duration");
            // The tasks to delete are all looked up by index before any is removed from the order.
            java.util.List<ChecklistTask> list = new ArrayList<ChecklistTask>();
            for (int i=1; i< selected; i++) { // start from 1
                AppUtils.logError("deleting task i="+i);
                ChecklistTask task = getTaskAt(i);
                if (task == null) { AppUtils.logError("task null i="+i); break; }
                list.add(task);
            }
            for (ChecklistTask task : list) {
                removeTaskFromOrder(task);
                taskStore.deleteTaskFromDayList(destinationId, task, Boolean.FALSE, true);
            }
            AppUtils.logError("removed others");

            // fix positions
            taskStore.correctDayListPositions(destinationId);
            taskStore.refreshWidgets("selectedMergeContinuousBlocks");
            taskStore.notifyDataChanged("selectedMergeContinuousBlocks");
            AppUtils.logError("fixed positions");

            return true;
        } else return true;
    }

}
