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
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.checklist.ChecklistState;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Main extends AppCompatActivity implements View.OnClickListener,
        View.OnLongClickListener,
        FlexibleDialog.Callback,
        AdapterView.OnItemSelectedListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        CompoundButton.OnCheckedChangeListener,
        SearchManager.OnDismissListener {
    public static int lastAddedState = -1;
    public static int dayMinutes;
    public static ArrayList<ChecklistTask> tasks;
    public static String currentDateKey;
    public static int destinationId = -1;
    public static ArrayList<ChecklistTask> otherTasks;
    static volatile LinearLayout activeLayout;
    private static volatile LinearLayout listLayout2;
    static volatile int markedTaskIdx = -1;
    private static volatile int activeRunId = -1;
    static volatile int draggedIndex = -1;

    public static int durationChange;
    private static boolean statsExpanded;
    private static boolean skipChecklistCheck;
    static volatile boolean dateChangePending;
    static volatile boolean isPaused;
    public static boolean clockMode;

    public static String strategizerClassname;
    public static boolean dragActive;
    public static boolean isBusy;
    public static boolean pendingRefresh;
    public ScrollView scrollView;
    public LinearLayout contentLayout;
    public LinearLayout contentLayout2;
    public Context appContext;
    public GoalistDatabase taskStore;
    public LinearLayout mainListLayout;
    public boolean callToActionShown;
    public ArrayList<Integer[]> conflictRanges = new ArrayList<>();
    public Intent launchIntent;
    public Intent launchIntent2;
    protected Handler uiHandler;
    public int scrollPosition;
    private long lastStatsRefresh = -1L;
    Map<Integer, Long> alarmTimes = new HashMap<>();
    private LinearLayout contentLayout3;
    LinearLayout summaryLayout;
    private Spinner sortSpinner;
    private Bundle dayBundle;
    private Calendar currentDay2;
    private FlexibleDialog contextMenuDialog;
    private View anchorView2;
    private long dayStartTime;
    private ActionMode actionMode;

    /**
     * Checks if a duration decrease is possible. Returns ChecklistState with details.
     *
     * @param taskIdx index of the task in the day's task list
     * @return ChecklistState indicating whether the decrease is allowed
     */
    public ChecklistState checkDurationDownAt(int taskIdx) {
        ChecklistState checklistState = new ChecklistState();
        ChecklistTask t2 = tasks.get(taskIdx);

        // START CASE 1: MINIMUM DURATION CHECK
        int code = t2.getDuration();
        int minDuration = AppUtils.getTaskMinDuration(appContext);

        if (code <= minDuration) {
            // Cannot reduce: task is already at minimum length
            checklistState.clearModified();

            String errorTitle = getTextOf(R.string.cannot_change_duration);
            String errorMessage = getTextOf(R.string.task_already_has_min_length_allowed);

            checklistState.setName(errorTitle);
            checklistState.setFilter("low"); // Show toast only
            checklistState.setChecklistCode(errorMessage);

            return checklistState;
        }
        // END CASE 1

        // START CASE 2: TASK IS FIXED
        if (t2.hasCount() && !Conf.getBoolean(appContext, PrefKey.FIX_ONLY_AGAINST_AA.name())) {
            checklistState.clearModified();
            checklistState.setFilter("userMayCorrect");

            String lockedTitle = getTextOf(R.string.cannot_change_duration);
            checklistState.setName(lockedTitle);

            String lockReason;
            if (t2.isPending()) {
                lockReason = getTextOf(R.string.task_is_fixed_duration);
            } else if (t2.isCompleted()) {
                lockReason = getTextOf(R.string.task_is_fixed_start);
            } else {
                // A fixed task that is neither pending nor completed is refused with a title but
                // no message text.
                return checklistState;
            }

            checklistState.setChecklistCode(lockReason);
            return checklistState;
        }
        // END CASE 2

        // START CASE 3: NO OTHER TASKS AFTER OR ONLY ONE TASK EXISTS
        int itemCount = tasks.size();

        // With a single task, or no pending task after this one, the freed minutes go to nobody,
        // so the task only shrinks.
        if (itemCount == 1 || !hasPendingAfter(t2.getListPosition(), tasks)) {
            // Nothing to expand; shrink self only
            checklistState.markModified();

            List<ChecklistTask> shrinkList = new ArrayList<>();
            shrinkList.add(t2);
            checklistState.putGroup("shrink", shrinkList);

            // The result is clamped to the minimum. For example, with a minimum of 10 and a change
            // of 15, a 30-minute task becomes 15, while a 20-minute task becomes 10 rather than 5.
            int newDuration = t2.getDuration() - durationChange;
            if (newDuration < AppUtils.getTaskMinDuration(appContext)) {
                newDuration = AppUtils.getTaskMinDuration(appContext);
            }
            checklistState.setTotalCount(newDuration);
            return checklistState;
        }
        // END CASE 3

        // START CASE 4: MULTIPLE TASKS EXIST - EXPAND AND SHRINK
        List<ChecklistTask> targetList = new ArrayList<>();
        List<ChecklistTask> notDoneAndMoveList = new ArrayList<>();

        // The down path passes 2002 to both list helpers, while the up path passes 1001.
        List<ChecklistTask> pendingAfter = getNotDoneTasksAfter(t2.getListPosition(), 2002);
        List<ChecklistTask> completedToMove = getTasksAboveToMove(t2.getListPosition(), 2002);

        // Merge both lists
        for (ChecklistTask ct : pendingAfter) {
            notDoneAndMoveList.add(ct);
        }
        for (ChecklistTask ct : completedToMove) {
            notDoneAndMoveList.add(ct);
        }

        if (notDoneAndMoveList.size() != 0) {
            // Prioritize: pending-after > all-tasks > completed-to-move
            if (fitsInRemainingSpace(pendingAfter, durationChange)) {
                targetList = pendingAfter;
            } else if (fitsInRemainingSpace(notDoneAndMoveList, durationChange)) {
                targetList = notDoneAndMoveList;
            } else if (fitsInRemainingSpace(completedToMove, durationChange)) {
                targetList = completedToMove;
            }

            // Determine how much can be shrunk (shrinkable minutes vs required change)
            List<ChecklistTask> selfList = new ArrayList<>();
            selfList.add(t2);

            int minutesToShrinkAvailable = totalOverflow(selfList);
            // The shrink is capped by this task's own overflow. For example, an overflow of 8 with
            // a change of 15 shrinks and expands by 8 only.
            int minutesToShrink = (minutesToShrinkAvailable < durationChange) ? minutesToShrinkAvailable : durationChange;
            int minutesToExpand = minutesToShrink;

            if (targetList.size() > 0) {
                checklistState.markModified();
                checklistState.putGroup("expand", targetList);
                // The sort order carries the receivers' combined new length: their current
                // durations plus the expansion.
                checklistState.setSortOrder(sumTaskDurations(targetList) + minutesToExpand);
                checklistState.putGroup("shrink", selfList);

                int resultDuration = t2.getDuration() - minutesToShrink;
                if (resultDuration < AppUtils.getTaskMinDuration(appContext)) {
                    resultDuration = AppUtils.getTaskMinDuration(appContext);
                }
                checklistState.setTotalCount(resultDuration);
                return checklistState;
            }
        }

        // If no expanding possible return error
        String noExpandTitle = getTextOf(R.string.cannot_change_duration);
        checklistState.clearModified();
        checklistState.setName(noExpandTitle);
        checklistState.setFilter("high");
        checklistState.setChecklistCode(getString(R.string.no_tasks_for_aa));

        return checklistState;
    }

    /**
     * Resets the screen state after the displayed date has changed and reloads the day's tasks.
     */
    public void postDateChangeActions(String caller) {
        // The order matters here. Selection, action mode and the stats panel are cleared before
        // the date key changes, and destinationId is looked up only after currentDateKey holds the
        // new date.
        ActionMode mode = actionMode;
        if (mode != null) {
            mode.finish();
        }
        unmarkAll();
        lastAddedState = -1;
        if (Main.statsExpanded) {
            toggleDayPanel();
        }
        currentDateKey = getDisplayedDate();
        dayStartTime = Ops.getDayStartTime(appContext);
        Calendar calendar = currentDay2 = getSelectedDateCalendar();
        dayMinutes = getRemainingMinutes(appContext, calendar);
        if (dayBundle == null) {
            dayBundle = new Bundle();
        }
        dayBundle.putInt("dayMinutes", dayMinutes);
        refreshDateHeader();
        lastStatsRefresh = -1L;
        // The cached task lists are dropped so nothing from the previous day is shown or modified
        // before the reload.
        otherTasks = null;
        tasks = null;
        clearList(2);
        clearList(4);
        // The alarm times for lists 2 and 4 are reset to -1 together with the two lists cleared
        // above.
        alarmTimes.put(2, -1L);
        alarmTimes.put(4, -1L);
        contentLayout3 = null;
        sortSpinner = null;
        int listId = destinationId = taskStore.getDayList(currentDateKey, "default", true).getId();
        Bundle bundle = dayBundle;
        if (bundle != null) {
            bundle.putInt("destinationId", listId);
        }
        refreshDayTaskList(false, "postDateChangeActions");
        updateRemindBanner();
        loadDayTasks();
        // The pending and paused flags are cleared only after the new day's tasks are loaded.
        dateChangePending = false;
        isPaused = false;
        reloadFromStart("postDateChangeActions");
    }

    /**
     * Checks if a duration decrease is possible. Returns ChecklistState with details.
     *
     * @param view the list item view
     * @return ChecklistState indicating whether the decrease is allowed
     */
    public ChecklistState checkDurationDownPossible(View view) {
        ChecklistState checklistState = new ChecklistState();
        // A view that is not found as a task row yields a new ChecklistState that has not been
        // filled in.
        int taskIdx = indexOfRow(view);
        if (taskIdx < 0) {
            AppUtils.logWithTag("w", "checkDurationDownPossible: failed to get taskIdx");
            return checklistState;
        }
        return checkDurationDownAt(taskIdx);
    }

    /**
     * Checks if an expansion (increase) is possible. Returns ChecklistState with details.
     */
    public ChecklistState checkDurationUpAt(int taskIdx) {
        ChecklistState checklistState = new ChecklistState();
        ChecklistTask t2 = tasks.get(taskIdx);

        // start case 1 task entry is fixed BEGIN
        if (t2.hasCount() && !Conf.getBoolean(appContext, PrefKey.FIX_ONLY_AGAINST_AA.name())) {
            AppUtils.logError("design #1Y");
            checklistState.clearModified();
            checklistState.setFilter("userMayCorrect");
            String msg2 = getTextOf(R.string.cannot_change_duration);
            checklistState.setName(msg2);
            if (t2.isPending()) {
                msg2 = getTextOf(R.string.task_is_fixed_duration);
            } else if (t2.isCompleted()) {
                msg2 = getTextOf(R.string.task_is_fixed_start);
            } else {
                return checklistState;
            }
            checklistState.setChecklistCode(msg2);
            return checklistState;
        }
        // end case 1 task entry is fixed END

        if (tasks.size() == 1 || !hasPendingAfter(t2.getListPosition(), tasks)) {
            // start case 2 free space is enough to expand this task BEGIN
            int freeMinutes = getRemainingHeight();

            // Free time alone covers the change, so only this task grows. It is capped at one full
            // day (minutesPerDay).
            if (freeMinutes >= durationChange) {
                AppUtils.logError("design #1N -> #2Y -> #4Y -> #6");
                checklistState.markModified();
                List<ChecklistTask> expandList = new ArrayList<>();
                expandList.add(t2);
                checklistState.putGroup("expand", expandList);
                int taskSortOrder = t2.getDuration() + durationChange;
                if (taskSortOrder > AppUtils.minutesPerDay) {
                    taskSortOrder = AppUtils.minutesPerDay;
                }
                checklistState.setSortOrder(taskSortOrder);
                return checklistState;
            }
            // end case 2 free space is enough to expand this task END

            // start case 3 not enough free space BEGIN
            // determine how many minutes can be made available
            AppUtils.logError("design #4N -> #12");

            List<ChecklistTask> aboveToShrinkList = getNotDoneTasksAfter(t2.getListPosition(), 1001);

            // Only the overflow of the tasks after this one counts toward the minutes that can be
            // taken. If there is none, the shrink list is emptied so its durations are not summed
            // below.
            int notDoneAmount = totalOverflow(aboveToShrinkList);

            if (notDoneAmount > 0) {
                AppUtils.logError("design #15");
                checklistState.putGroup("shrink", aboveToShrinkList);
            } else {
                aboveToShrinkList = new ArrayList<>();
            }

            int minutesToExpand = durationChange;
            List<ChecklistTask> checkedList = new ArrayList<>();
            checkedList.add(t2);

            String msg2;
            int totalAvailable = freeMinutes + notDoneAmount;
            int minutesToShrink;
            int resultingDuration;
            // Expansion goes ahead only if at least one default task duration can be freed.
            // Otherwise the tasks from getTasksAboveToMove are added to the pool.
            if (totalAvailable >= AppUtils.getDefaultTaskDuration(appContext)) {
                AppUtils.logError("design #13Y -> #14");
                minutesToExpand = (minutesToExpand > totalAvailable) ? totalAvailable : minutesToExpand;
                // Free minutes are used first, and only the rest is taken from other tasks. For
                // example, 10 free and 20 overflow with a change of 15 expands by 15 and shrinks
                // others by 5.
                minutesToShrink = minutesToExpand - freeMinutes;
                checklistState.markModified();
                checklistState.putGroup("expand", checkedList);
                resultingDuration = t2.getDuration() + minutesToExpand;
                if (resultingDuration > AppUtils.minutesPerDay) {
                    resultingDuration = AppUtils.minutesPerDay;
                }
            } else {
                AppUtils.logError("design #13N -> #16");
                // Also take shrinkable minutes from the tasks returned by getTasksAboveToMove
                List<ChecklistTask> belowToShrinkList = getTasksAboveToMove(t2.getListPosition(), 1001);

                int amount2 = totalOverflow(belowToShrinkList);

                if (amount2 > 0) {
                    AppUtils.logError("design #17");
                    for (ChecklistTask task : belowToShrinkList) {
                        aboveToShrinkList.add(task);
                    }
                    checklistState.putGroup("shrink", aboveToShrinkList);
                }
                totalAvailable += amount2;
                // Even with both lists, less than a default task duration is available, so the day
                // is reported as full.
                if (totalAvailable < AppUtils.getDefaultTaskDuration(appContext)) {
                    // cannot expand this up; return error
                    checklistState.clearModified();
                    checklistState.setFilter("low");
                    msg2 = getTextOf(R.string.cannot_change_duration);
                    checklistState.setName(msg2);
                    msg2 = getTextOf(R.string.day_full);
                    checklistState.setChecklistCode(msg2);
                    return checklistState;
                } else {
                    AppUtils.logError("design #18Y -> #19");
                }
                minutesToExpand = (minutesToExpand > totalAvailable) ? totalAvailable : minutesToExpand;
                minutesToShrink = minutesToExpand - freeMinutes;
                checklistState.markModified();
                checklistState.putGroup("expand", checkedList);
                resultingDuration = t2.getDuration() + minutesToExpand;
            }
            checklistState.setSortOrder(resultingDuration);
            // The total count is the shrink group's combined length after losing minutesToShrink.
            checklistState.setTotalCount(sumTaskDurations(aboveToShrinkList) - minutesToShrink);
            return checklistState;
            // end case 3 not enough free space END
        } else {
            // start case 4 other tasks exist to be shrunk BEGIN
            List<ChecklistTask> targetList = new ArrayList<>();
            List<ChecklistTask> notDoneAndMoveList = new ArrayList<>();

            List<ChecklistTask> pendingAfter = getNotDoneTasksAfter(t2.getListPosition(), 1001);
            List<ChecklistTask> completedToMove = getTasksAboveToMove(t2.getListPosition(), 1001);

            // Merge both lists
            for (ChecklistTask ct : pendingAfter) {
                notDoneAndMoveList.add(ct);
            }
            for (ChecklistTask ct : completedToMove) {
                notDoneAndMoveList.add(ct);
            }
            // An empty merged list means neither list has anything that could give up minutes.
            if (notDoneAndMoveList.size() == 0) {
                AppUtils.logError("checkDurationUpPossible design #7N -> #8");
                // Nothing to shrink!
                checklistState.clearModified();
                String msg2 = getTextOf(R.string.cannot_change_duration);
                checklistState.setName(msg2);
                checklistState.setFilter("high");
                msg2 = getString(R.string.no_tasks_for_aa);
                checklistState.setChecklistCode(msg2);
                return checklistState;
            }
            // Unlike the down path, a receiver list qualifies here when its overflow reaches the
            // minimum task duration. The same priority order applies: pending after, then merged,
            // then getTasksAboveToMove.
            if (totalOverflow(pendingAfter) >= AppUtils.getTaskMinDuration(appContext)) {
                targetList = pendingAfter;
            } else if (totalOverflow(notDoneAndMoveList) >= AppUtils.getTaskMinDuration(appContext)) {
                targetList = notDoneAndMoveList;
            } else if (totalOverflow(completedToMove) >= AppUtils.getTaskMinDuration(appContext)) {
                targetList = completedToMove;
            }
            if (targetList.size() > 0) {
                AppUtils.logError("design #9Y -> #10");
                // values of minutesToExpand and minutesToShrink depend on the contents of targetList
                int minutesToShrinkAvailable = totalOverflow(targetList);
                // The growth is limited to what the chosen list can give. For example, an overflow
                // of 8 with a change of 15 grows the task by 8, up to at most minutesPerDay.
                int minutesToShrink = (minutesToShrinkAvailable < durationChange) ? minutesToShrinkAvailable : durationChange;
                int minutesToExpand = minutesToShrink;
                AppUtils.logError("design #9Y -> #10 minutesToShrinkAvailable=" + minutesToShrinkAvailable);
                AppUtils.logError("design #9Y -> #10 minutesToShrink=" + minutesToShrink);
                AppUtils.logError("design #9Y -> #10 minutesToExpand=" + minutesToExpand);

                checklistState.markModified();
                checklistState.putGroup("shrink", targetList);
                int shrinkTotal = sumTaskDurations(targetList);
                checklistState.setTotalCount(shrinkTotal - minutesToShrink);
                List<ChecklistTask> checkedList = new ArrayList<>();
                checkedList.add(t2);
                checklistState.putGroup("expand", checkedList);
                int sortOrder = (t2.getDuration() + minutesToExpand > AppUtils.minutesPerDay) ? AppUtils.minutesPerDay : t2.getDuration() + minutesToExpand;
                checklistState.setSortOrder(sortOrder);
            } else {
                AppUtils.logError("design #9N -> #11");
                // Nothing to shrink!
                checklistState.clearModified();
                String msg2 = getTextOf(R.string.cannot_change_duration);
                checklistState.setName(msg2);
                checklistState.setFilter("high");
                msg2 = getString(R.string.no_tasks_for_aa);
                checklistState.setChecklistCode(msg2);
            }
            // end case 4 other tasks exist to be shrunk END
            return checklistState;
        }
    }

    public void applyCheckResult(ChecklistState checkResult, String mode, View model) {
        applyCheckResultToView(checkResult, mode, model, true);
    }

    public void showProgress(final int flag) {
        try {
            if (contentLayout2 == null || uiHandler == null) return;

            // The visibility change is posted through uiHandler rather than applied directly. Here
            // flag is a View visibility constant.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainListLayout.setVisibility(flag);
                }
            });
        } catch (Exception e) {
            AppUtils.logException("e", "showProgress error", e);
        }
    }

    /**
     * Checks if a duration increase is possible. Returns ChecklistState with details.
     *
     * @param view the list item view
     * @return ChecklistState indicating whether the increase is allowed
     */
    public ChecklistState checkDurationUpPossible(View view) {
        ChecklistState checklistState = new ChecklistState();
        int taskIdx = indexOfRow(view);
        if(taskIdx < 0) {
            AppUtils.logWithTag("w", "checkDurationUpPossible: failed to get taskIdx");
            return checklistState;
        }
        return checkDurationUpAt(taskIdx);
    }

    /**
     * @return true if the task is not null and its type is 1
     */
    public boolean isTypeOne(ChecklistTask task) {
        if (task == null) return false;
        return task.getType() == 1;
    }

    public void applyCheckResultToView(ChecklistState checkResult, String type, View model, boolean largeChanges) {
        int taskIndex = indexOfRow(model);
        if(taskIndex < 0) {
            return;
        }
        applyCheckResultAt(checkResult, type, taskIndex, largeChanges);
    }

    /**
     * Positions are 1-based, so the previous task sits at index pos - 2, and the first task never
     * has a previous one. The result is true only when that task is completed but not finished.
     */
    public boolean hasMovablePrevious(ChecklistTask currentItem) {
        int pos = currentItem.getListPosition();
        if (pos > 1) {
            ChecklistTask previous = tasks.get(pos - 2);
            return (!(previous.isFinished())) && previous.isCompleted();
        }
        return false;
    }

    /**
     * Applies a ChecklistState from one of the check methods. When it is modified, the change is
     * written to taskStore and the affected rows are reloaded, and the method returns true. When
     * it is not modified, nothing is changed, the refusal is shown to the user according to its
     * filter, and the method returns false.
     */
    public boolean applyCheckResultAt(ChecklistState checkResult, String type, int taskIdx, boolean largeChanges) {
        ChecklistTask checkedTask = tasks.get(taskIdx);
        boolean success;
        int checkedMarkIdx;
        int startSelectIdx;
        int endSelectIdx;
        int checkedIdxInList;

        // Taken before any change, so after a "remove" the reload range still reaches the old last
        // row.
        int originalItemsQty = tasks.size();

        if (checkResult.isModified()) {
            // Backs up the task list before any store call below changes the day list.
            backupTasks();
            Map<String, List<ChecklistTask>> itemsByGroup = checkResult.getItemsByGroup();

            // Keeps taskIdx only when this task is the last marked one. Otherwise it is -1, and
            // only in the marked case does the reload range start one row earlier.
            checkedMarkIdx = (taskIdx == (findLastMarkedIndex())) ? taskIdx : -1;

            startSelectIdx = taskIdx;
            checkedIdxInList = startSelectIdx;
            success = true;
            endSelectIdx = -1;
            if (itemsByGroup.size() > 0) {
                List<ChecklistTask> itemList;
                int newSelectIdx;
                if (itemsByGroup.containsKey("expand")) {
                    itemList = itemsByGroup.get("expand");
                    // The expand group's position is looked up with the new duration that the
                    // check stored as sort order. A found index above the task pulls the reload
                    // start upward.
                    checkedIdxInList = findIndexInList(itemList, checkResult.getSortOrder());
                    endSelectIdx = originalItemsQty;
                    if ((checkedIdxInList > -1) && (checkedIdxInList < startSelectIdx)) {
                        startSelectIdx = checkedIdxInList;
                    }
                } else {
                    checkedIdxInList = startSelectIdx;
                }
                if (itemsByGroup.containsKey("shrink")) {

                    itemList = itemsByGroup.get("shrink");
                    // Likewise, the shrink group is located with the new total stored as total
                    // count.
                    newSelectIdx = findTaskPosition(itemList, checkResult.getTotalCount());

                    if ((newSelectIdx > -1) && (newSelectIdx < startSelectIdx)) {
                        startSelectIdx = newSelectIdx;
                    }
                    endSelectIdx = originalItemsQty;
                }
            }
            // A non-zero offset moves the marked row by the same amount and sets the target index
            // for up/down moves. For example, taskIdx 4 with offset -2 moves the task to index 2.
            int offset = checkResult.getSelectedIndex();
            if(offset != 0) {
                setMarkedPosition(markedTaskIdx + offset);
            }
            // Update model(s) after change is persisted
            if (type.equals("up")) {
                taskStore.moveUpMultiplePositions(destinationId, tasks, taskIdx, offset + taskIdx);
            } else if (type.equals("down")) {
                taskStore.moveDownMultiplePositions(destinationId, tasks, taskIdx, offset + taskIdx);
            } else if (type.equals("remove")) {
                // List positions are 1-based, so this is true for every task except the last one
                // in the list.
                boolean bottomHalf = (checkedTask.getListPosition()) < (tasks.size());
                taskStore.deleteTaskFromDayList(destinationId, checkedTask, bottomHalf, false);
                if (getSelectedCount() <= 1) {
                    // unmark checked task if it was checked
                    unmarkAll();
                }
                endSelectIdx = originalItemsQty;
            }

            if (type.equals("markDone")) {
                if (getSelectedCount() <= 1) {
                    // unmark checked task if it was checked
                    AppUtils.logError("processCheckResult: markDone - unmarkAll");
                    unmarkAllTasks(false);
                }
            }

            // make list reflect changes
            if (success) {
                // The range is widened per change type so that both swapped rows are reloaded. For
                // example, "up" at taskIdx 5 reloads at least rows 4 to 5.
                if (largeChanges) {
                    int fromIndex2;
                    if (checkedMarkIdx > -1) {
                        startSelectIdx--;
                    }
                    if (type.equals("up")) {
                        fromIndex2 = taskIdx - 1;
                        startSelectIdx = (fromIndex2 < startSelectIdx) ? fromIndex2 : startSelectIdx;
                        endSelectIdx = (taskIdx > endSelectIdx) ? taskIdx : endSelectIdx;
                    } else if (type.equals("down")) {
                        startSelectIdx = (taskIdx < startSelectIdx) ? taskIdx : startSelectIdx;
                        fromIndex2 = taskIdx + 1;
                        endSelectIdx = (fromIndex2 > endSelectIdx) ? fromIndex2 : endSelectIdx;
                    } else if (type.equals("remove")) {
                        startSelectIdx = (taskIdx < startSelectIdx) ? taskIdx : startSelectIdx;
                        endSelectIdx = originalItemsQty;
                    } else if (type.equals("markDone")) {
                        startSelectIdx = (taskIdx < startSelectIdx) ? taskIdx : startSelectIdx;
                        endSelectIdx = taskIdx;
                    }
                    reloadDayTaskList("processCheckResult1");
                    reloadList(startSelectIdx, endSelectIdx, "processCheckResult1");
                } else {
                    AppUtils.logWithTag("e", "processCheckResult: populate is false!");
                }
            }

        } else {
            // "high" refusals get an OK dialog. "userMayCorrect" refusals may get an unfix offer.
            // Every other filter, including "low", falls through to a long toast.
            if (checkResult.getFilter().equals("high")) {
                DialogFactory.showOkTitledText(this,
                        checkResult.getName(),
                        checkResult.getChecklistCode());
            } else if (checkResult.getFilter().equals("userMayCorrect")) {
                // Offer to unfix the task only for duration or move changes refused because the task is fixed
                AppUtils.logError("processCR: checking userMayCorrect. change=" + type + " detail=" + checkResult.getChecklistCode());
                // The unfix offer appears only for duration, up or down changes, and only when the
                // message is one of the two fixed-task texts. Any other userMayCorrect refusal is
                // dropped silently.
                if ((type.startsWith("duration")) || (type.startsWith("up")) || (type.startsWith("down"))) {
                    if ((checkResult.getChecklistCode().equals(getString(R.string.task_is_fixed_duration))) || checkResult.getChecklistCode().equals(getString(R.string.task_is_fixed_start))) {
                        DialogFactory.showConfirmDialog(appContext,
                                checkResult.getName(),
                                checkResult.getChecklistCode(),
                                getTextOf(R.string.unfix),
                                getTextOf(android.R.string.ok), "taskFixedUnfix");
                    }
                }
            } else {
                AppUtils.showToast(appContext, checkResult.getChecklistCode(), "long");
            }
            success = false;
        }
        return success;
    }

    /**
     * Orders int arrays by their element at index 2. A null array compares equal to anything.
     */
    static class ThirdFieldComparator implements Comparator<int[]> {
        @Override
        public int compare(int[] o1, int[] o2) {
            if ((o1 == null) || (o2 == null)) return 0;
            return o1[2] - o2[2];
        }
    }

    /**
     * Orders tasks by their state in Ops.taskQueue. A task missing from the queue compares equal
     * to every other task.
     */
    class AlarmEventComparator implements Comparator<Task> {
        private Ops.TaskQueue queue;

        public AlarmEventComparator() {
            queue = Ops.taskQueue;

            System.currentTimeMillis();
        }

        @Override
        public int compare(Task lhs, Task rhs) {
            boolean lOnTime, rOnTime, rAlarm, lAlarm;
            long lNextAlarmMillis, rNextAlarmMillis, lLastDoneMillis, rLastDoneMillis;
            long lastDoneDiff, nextAlarmDiff;
            AppUtils.logWithTag("i", String.format("EVS Compare 1 lhs=%s rhs=%s", lhs.getName(), rhs.getName()));
            int lhsIdx = queue.indexOfTask(lhs.getId());
            if (lhsIdx < 0) {
                AppUtils.logError("EVS Compare returning 0 because lhsIdx < 0");
                return 0;
            }
            AppUtils.logError("EVS Compare 2");
            // "On time" means Ops.isTaskDue returned false. A task can only alarm when it is not
            // on time.
            lOnTime = !Ops.isTaskDue(Main.this.appContext, lhs, lhsIdx);
            lAlarm = ((!lOnTime) && queue.canNotifyTask(Main.this.appContext, lhs, lhsIdx));
            lLastDoneMillis = queue.getNextTaskTime(lhsIdx);
            lNextAlarmMillis = queue.getTaskDelay(Main.this.appContext, lhsIdx);
            AppUtils.logError("EVS Compare 3");
            int rhsIdx = queue.indexOfTask(rhs.getId());

            if (rhsIdx < 0) {
                AppUtils.logError("EVS Compare returning 0 because rhsIdx < 0");
                return 0;
            }
            AppUtils.logError("EVS Compare 4");

            rOnTime = !Ops.isTaskDue(Main.this.appContext, rhs, rhsIdx);
            rAlarm = ((!rOnTime) && queue.canNotifyTask(Main.this.appContext, rhs, rhsIdx));

            rLastDoneMillis = queue.getNextTaskTime(rhsIdx);
            rNextAlarmMillis = queue.getTaskDelay(Main.this.appContext, rhsIdx);

            // Tasks that are not due sort after due ones.
            if (lOnTime && !rOnTime) {
                AppUtils.logError("EVS Compare returning 1 because l done on time and r not");
                return 1;
            }
            if (!lOnTime && rOnTime) {
                AppUtils.logError("EVS Compare returning -1 because r done on time and l not");
                return -1;
            }
            // both done on time
            if (lOnTime && rOnTime) {
                // Among tasks that are not due, the one with the smaller getTaskDelay value comes
                // first.
                nextAlarmDiff = lNextAlarmMillis - rNextAlarmMillis;
                AppUtils.logError("EVN Compare l&r both done on time returning diff=" + nextAlarmDiff);
                return nextAlarmDiff == 0 ? 0
                        : (nextAlarmDiff > 0 ? 1 : -1);
            }
            // both NOT done on time
            if (!lOnTime && !rOnTime) {
                // Among due tasks, those that can notify come first. Next come tasks with a
                // positive getNextTaskTime value, ordered ascending by it. Remaining ties are
                // broken by getTaskDelay.
                if (lAlarm && !rAlarm) {
                    AppUtils.logError("EVS Compare returning -1 because lShouldAlarm, r not");
                    return -1;
                }
                if (rAlarm && !lAlarm) {
                    AppUtils.logError("EVS Compare returning 1 because rShouldAlarm, l not");
                    return 1;
                }
                if ((lLastDoneMillis <= 0) && (rLastDoneMillis > 0)) {
                    AppUtils.logError("EVS Compare returning 1 because lLD<=0 && rLD > 0");
                    return 1;
                }
                if ((lLastDoneMillis > 0) && (rLastDoneMillis <= 0)) {
                    AppUtils.logError("EVS Compare returning -1 because rLD<=0 && lLD > 0");
                    return -1;
                }
                lastDoneDiff = lLastDoneMillis - rLastDoneMillis;
                AppUtils.logError("EVN Compare l&r both NOT done on time, lastDoneDiff=" + lastDoneDiff);
                if (lastDoneDiff != 0) {
                    AppUtils.logError("EVN Compare l&r both NOT done on time, returning lastDoneDiff=" + lastDoneDiff);
                    return lastDoneDiff > 0 ? 1 : -1;
                }
                nextAlarmDiff = lNextAlarmMillis - rNextAlarmMillis;
                AppUtils.logError("EVN Compare LAST returning nextAlarmDiff=" + nextAlarmDiff);
                return nextAlarmDiff == 0 ? 0
                        : (nextAlarmDiff > 0 ? 1 : -1);
            }
            AppUtils.logError("EVS Compare LAST - returning 0");
            return 0;
        }
    }
}
