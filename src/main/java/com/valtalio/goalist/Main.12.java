package com.valtalio.goalist;

import android.accounts.Account;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import com.valtalio.goalist.auxiliary.TimeFormatter;
import com.valtalio.goalist.cards.Categories;
import com.valtalio.goalist.checklist.ChecklistState;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.dialogs.DialogHelper;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Main extends androidx.appcompat.app.e
        implements
        View.OnClickListener,
        View.OnLongClickListener,
        FlexibleDialog.Callback,
        AdapterView.OnItemSelectedListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        CompoundButton.OnCheckedChangeListener,
        SearchManager.OnDismissListener {

    public static String addMode = "add";
    public static int destinationId = -1;
    public static int dayMinutes;

    // tasks of the day list
    public static ArrayList<ChecklistTask> tasks;
    /**
     * -1 means no task is marked.
     */
    static volatile int markedTaskIdx = -1;

    // index of the task the context menu was opened for
    private static volatile int contextMenuTaskIdx = -1;

    static volatile int draggedIndex = -1;


    /**
     * Holds a positive minute difference. The direction is set by the caller.
     */
    public static int durationChange;

    /**
     * Receives the previous durationChange before it is replaced.
     */
    public static int pendingPosition = -1;

    private static boolean bundleDestinationIgnored = false;

    private static boolean statsExpanded = false;

    public static boolean clockMode;

    public static boolean dragActive;

    public ScrollView scrollView;
    private long lastStatsRefresh = -1;

    private Account syncAccount;
    public static String syncAuthority;

    public Context baseContext;
    public Context appContext;
    public ActionIds actionIds;
    public TaskDatabase taskStore;

    private LinearLayout statsContainer;
    public ImageView dateIcon;

    LinearLayout listLayout2;

    protected Handler uiHandler;
    private int expandedPosition;
    static int pendingCount;

    /**
     * Orders int arrays ascending by the element at index 2, so every non-null array must have at
     * least three elements. If either side is null, the pair compares as equal.
     */
    static class ThirdFieldComparator implements Comparator<int[]> {

        @Override
        public int compare(int[] a, int[] b) {
            if (a == null || b == null) {
                return 0;
            }
            return a[2] - b[2];
        }

    }

    /**
     * idx is a 1-based position, and the upward walk starts at list index idx - 2 (idx 5 starts at
     * index 3). Done and fixed tasks are skipped, and the first defaulted task ends the walk.
     * Action 1001 collects tasks still above the minimum duration, so they can shrink. Action 2002
     * collects tasks below maxDuration, so they can grow.
     */
    public List<ChecklistTask> getTasksAboveToMove(int idx, int action) {
        AppUtils.logDebug("notDoneFxAboveAndBeforeOtherFs startPosition=" + idx + ", action=" + action);
        List<ChecklistTask> tasksToMove = new ArrayList<>();
        int taskPosition = idx - 2;
        if (taskPosition < 0) return tasksToMove;

        AppUtils.logDebug("notDoneFxAboveAndBeforeOtherFs starting looking from idx=" + taskPosition);

        for (int i = taskPosition; i >= 0; i--) { // walk the task list upwards
            ChecklistTask objAtIdx = tasks.get(i);
            AppUtils.log("notDoneFxAboveAndBeforeOtherFs starting checking idx=" + i + ", task=", objAtIdx.getTitle());
            if (objAtIdx.isDone()) continue;
            if (objAtIdx.isDefaulted()) break;
            if (objAtIdx.isFixed()) continue;

            AppUtils.log("notDoneFxAboveAndBeforeOtherFs task=", objAtIdx.getTitle() + " is not fixed");
            // cases below will be true when we need a correction
            if ((action == 1001 && objAtIdx.getDuration() > AppUtils.getMinDuration(appContext)) || (action == 2002 && objAtIdx.getDuration() < AppUtils.maxDuration)) {
                tasksToMove.add(objAtIdx);
                AppUtils.logDebug("notDoneFxAboveAndBeforeOtherFs adding task=" + objAtIdx.getTitle() + " because its duration=" + objAtIdx.getDuration() + ", mDurationCh=" + durationChange + ", action=" + action);
            }
            else AppUtils.log("notDoneFxAboveAndBeforeOtherFs task=", objAtIdx.getTitle() + " not added to the list");
        }

        return tasksToMove;
    }


    /**
     * Collapsing only flips the flag. Expanding scrolls to the list. The scroll is posted so it
     * runs after the current UI work, and after 300 ms when the stats layout was rebuilt.
     */
    public void toggleDayPanel() {
        statsExpanded = !statsExpanded;
        AppUtils.toggleStatsPanel(appContext, actionIds, statsExpanded, statsContainer, dateIcon);

        if (statsExpanded && refreshStatsView(expandedPosition, false, true))
        {
            refreshStatsLayout(statsContainer);

            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, listLayout2.getTop());
                }
            }, 300);
        }
        else if (statsExpanded) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, listLayout2.getTop());
                }
            });
        }
    }



    /**
     * Nothing happens unless a context-menu task is set. A non-positive or unchanged duration
     * still saves the task, removes the view and clears marks. Out-of-range or impossible changes
     * show a message and return before anything is saved.
     */
    public void changeTaskDuration(int newDuration) {
        if (contextMenuTaskIdx > -1) {
            ChecklistTask obj = tasks.get(contextMenuTaskIdx);
            if (newDuration > 0) { // user entered a number
                int oldDuration = obj.getDuration();
                String title = getString(R.string.mark_done_new_duration_wrong_title);
                if (newDuration != oldDuration) {
                    if (newDuration < AppUtils.getMinDuration(appContext)) {
                        DialogHelper.showMessage(this, title, getTextOf(R.string.mark_done_new_duration_too_low), null);
                        return;
                    }
                    if (newDuration > AppUtils.maxDuration) {
                        DialogHelper.showMessage(this, title, getTextOf(R.string.mark_done_new_duration_too_high), null);
                        return;
                    }

                    if (newDuration > oldDuration) {
                        if (contextMenuTaskIdx < 0) {
                            AppUtils.log("e", "ERROR: mContextMenuTaskIdx=" + contextMenuTaskIdx);
                            return;
                        }

                        // When the room found is below the request, the call returns silently if
                        // the room equals the task's current duration. Otherwise the message
                        // depends on whether pending tasks follow.
                        int durationToMove = resolveTaskDuration(obj, contextMenuTaskIdx, true);
                        if (durationToMove < newDuration) {
                            if (durationToMove == obj.getDuration()) return;
                            DialogHelper.showMessage(this, title, (hasPendingAfter(obj.getPosition(), tasks))
                                    ? getString(R.string.no_tasks_for_aa)
                                    : getString(R.string.mark_done_new_duration_sum_too_high), null);
                            return;
                        }

                        ChecklistState state = checkDurationUpAt(contextMenuTaskIdx);
                        if (state == null || !state.isPossible()) {
                            DialogHelper.showMessage(this, title, getString(R.string.mark_done_new_duration_sum_too_high), null);
                            return;
                        }

                        // The previous durationChange must be stored before it is overwritten. The
                        // stored change is always positive (30 to 45 gives 15), and the direction
                        // comes from which toggle is called.
                        pendingPosition = durationChange;
                        durationChange = newDuration - oldDuration;
                        toggleDurationUp(contextMenuTaskIdx, false);
                        clampScrollPosition();
                    } else if (newDuration < oldDuration) {
                        View outerView = (contextMenuTaskIdx >= 0) ? getItemOuterView(contextMenuTaskIdx) : null;
                        ChecklistState state = (outerView != null) ? checkDurationDownPossible(outerView) : null;
                        if (state == null || !state.isPossible()) {
                            DialogHelper.showMessage(this, title, state.getMessage(), null);
                            return;
                        }
                        // 45 to 30 also gives 15, and toggleDurationDown applies it as a decrease.
                        pendingPosition = durationChange;
                        durationChange = oldDuration - newDuration;
                        toggleDurationDown(outerView, false);
                        clampScrollPosition();
                    }
                }
                obj.setDuration(appContext, newDuration);
            }
            // This flag is set before the save and the view removal.
            dragActive = true;
            taskStore.updateTask(destinationId, obj);
            removeDayViewAt(2, 0);
            unmarkAllTasks(false);
        }
    }

    /**
     * A zero pendingCount never counts as filled, even when dayMinutes is 0.
     */
    public boolean isDayFilled() {
        return pendingCount > 0 && pendingCount == dayMinutes;
    }

    /**
     * idx is a 1-based position, and idx - 2 is the list index of the task just above it. For idx
     * 1 there is nothing above. The walk goes upward, stops at a done task, and collects tasks
     * that are not fixed. A run of defaulted tasks starting directly above is walked through and
     * collected. A defaulted task met after any non-defaulted one ends the walk.
     */
    public List<ChecklistTask> getNotDoneTasksBefore(int idx) {
        List<ChecklistTask> tasksToMove = new ArrayList<>();
        if (idx == 1) return tasksToMove;

        idx -= 2; // the element before, corresponding to list index

        boolean unschedulable = false;
        for (int i = idx; i >= 0; i--) {
            ChecklistTask obj = tasks.get(i);
            if (i == idx && obj.isDefaulted()) unschedulable = true; // check for defaulted task in position right before current task
            if (i < idx && !obj.isDefaulted()) unschedulable = false; // check for others (must be sequential)
            if (obj.isDone()) break;
            if (obj.isDefaulted() && !unschedulable) break;
            if (!obj.isFixed()) tasksToMove.add(obj);
        }
        return tasksToMove;
    }

    /**
     * Returns true only when no problem was found and nothing was written. A false result means
     * either a store write was attempted or an inconsistency alert was shown, so tasks may no
     * longer match the store. The rule being kept is that positions run 1..n and each task's
     * position equals its list index + 1. An empty list counts as healthy.
     */
    public boolean isDayListHealthy() {

        // task list is empty
        if (isTaskListEmpty()) return true;

        int t = tasks.size();

        boolean doublePositionFound = false;
        boolean firstPositionZero = false;
        int pos1stFixed;
        int pos2ndFixed;
        int curPos0;
        int prevPos = -1;
        for (int i = 0; i < t; i++) {
            ChecklistTask obj = tasks.get(i);
            int curPos = obj.getPosition();
            // Only neighbours are compared, so duplicates are found only when tasks is ordered by
            // position.
            if (prevPos == curPos) {
                AppUtils.log("e", "dayListHealthy() double position detected");
                // first try to correct the first (1st) one
                pos1stFixed = curPos - 1;
                if (pos1stFixed > 0) {
                    // check if the new position is available
                    if (! hasTaskWithId(pos1stFixed) ) {
                        AppUtils.log("w", "dayListHealthy() double position correction possible, trying");
                        if (taskStore.updateTaskPosition(destinationId, tasks.get(i - 1), pos1stFixed, false, true) > 0) {
                            AppUtils.log("w", "dayListHealthy() double position fix seems to succeed in DB, returning");
                            // One successful write ends the call, so later checks wait for the
                            // next call.
                            return false;
                        }
                        AppUtils.log("e", "dayListHealthy() double position fix failed in DB, letting other checks run");
                    } else {
                        AppUtils.log("e", "dayListHealthy() double position correction for 1st of the 2 NOT possible, checking 2nd of the 2");
                        pos2ndFixed = curPos + 1;
                        // check if the new position is available
                        if (! hasTaskWithId(pos2ndFixed) ) {
                            AppUtils.log("w", "dayListHealthy() double position correction possible, trying");
                            if (taskStore.updateTaskPosition(destinationId, tasks.get(i), pos2ndFixed, false, true) > 0) {
                                AppUtils.log("w", "dayListHealthy() double position fix seems to succeed in DB, returning");
                                return false;
                            }
                            AppUtils.log("e", "dayListHealthy() double position fix failed in DB, letting other checks run");
                        }
                        else AppUtils.log("e", "dayListHealthy() double position correction NOT possible, new position in use, leaving for next checks");
                    }
                }
                doublePositionFound = true;
            }
            prevPos = curPos;
        }

        // check if the first task has 0 position
        int firstObjPos = tasks.get(0).getPosition();
        if (firstObjPos == 0) {
            AppUtils.log("e", "dayListHealthy() first position 0 detected, looking for a gap");
            curPos0 = -1;
            prevPos = -1;
            dumpTaskList(tasks, "Before correction");

            // check the first object that has gap and use it as new position for the first task
            for (int i = 1; i < t; i++) {
                // Index 1 is skipped because prevPos is still -1 there and any position would look
                // like a gap. For positions 0,1,2,4 the gap is 3, and the first task moves to 3.
                if (i != 1 && tasks.get(i).getPosition() > prevPos + 1) {
                    curPos0 = prevPos + 1;
                    AppUtils.log("i", "dayListHealthy() gap found: " + curPos0);
                    break;
                }
                prevPos = tasks.get(i).getPosition();
            }
            if (curPos0 > 0) {
                AppUtils.log("i", "dayListHealthy() trying to update task 0 to position: " + curPos0);
                if (taskStore.updateTaskPosition(destinationId, tasks.get(0), curPos0, false, true) > 0) {
                    AppUtils.log("w", "dayListHealthy() position update seems to succeed in DB, returning");
                    return false;
                }
                AppUtils.log("e", "dayListHealthy() position update failed in DB, letting other checks run");
            }
            else AppUtils.log("e", "dayListHealthy() gap not found, letting other checks run");
            firstPositionZero = true;
        }

        // if a fix failed
        if (doublePositionFound || firstPositionZero) {
            AppUtils.log("e", "dayListHealthy() auto fixes failed, doublePositionFound=" + doublePositionFound + " firstPositionZero=" + firstPositionZero);
            boolean correctionCarriedOut = true;
            for (int i = 0; i < t; i++) {
                int curPos = tasks.get(i).getPosition();
                int suggestedPos = i + 1;
                AppUtils.log("i", "dayListHealthy() next position in DB = " + curPos);
                if (curPos == suggestedPos) {
                    AppUtils.log("i", "dayListHealthy() position is correct");
                    continue;
                }
                AppUtils.log("e", "dayListHealthy() position should be = " + suggestedPos + ", correcting");

                if (taskStore.updateTaskPosition(destinationId, tasks.get(i), suggestedPos, false, true) > 0) {
                    AppUtils.log("i", "dayListHealthy() position correction seems to succeed in DB");
                }
                else {
                    AppUtils.log("e", "dayListHealthy() position correction fix failed in DB, letting other checks run");
                    correctionCarriedOut = false;
                    break;
                }
            }
            if (correctionCarriedOut) return false;
        }

        // check if there are fixed tasks which are placed past the 1st unfixed task
        for (int i = 0; i < t; i += 1) {
            ChecklistTask obj = tasks.get(i);
            if (! obj.isDone() &&  hasFixedAfter(tasks, tasks.get(i))) {
                for (int j = i + 1; j < t; j += 1) {
                    ChecklistTask obj2 = tasks.get(j);
                    taskStore.unfixTask(destinationId, obj2);
                }

                DialogHelper.showAlert(appContext, String.format(getString(R.string.sorry_list_inconsistency_found),
                        TimeFormatter.formatTime(appContext, computeStartTime(baseContext, taskStore, tasks, tasks.get(i).getPosition()))));
                return false;
            }
        }

        // In the last pass, write failures are only logged. False is returned whenever a mismatch
        // was seen, whatever the write result.
        boolean positionFixAttempted = false;
        for (int i = 0; i < t; i += 1) {
            int suggestedPos = i + 1;
            boolean correctionIsNeeded = false;

            if (tasks.get(i).getPosition() < suggestedPos) {
                AppUtils.log("e", "dayListHealthy(): TOO LOW position detected for task + " + tasks.get(i).getTitle() + " should be: " +
                        suggestedPos + " and is: " + tasks.get(i).getPosition());
                dumpTaskList(tasks, "Before correction");
                positionFixAttempted = true;
                correctionIsNeeded = true;
            }
            if (tasks.get(i).getPosition() > suggestedPos) {
                AppUtils.log("e", "dayListHealthy(): TOO HIGH position detected for task: " + tasks.get(i).getTitle() + " should be: " +
                        suggestedPos + " and is: " + tasks.get(i).getPosition());
                dumpTaskList(tasks, "Before correction");
                positionFixAttempted = true;
                correctionIsNeeded = true;
            }

            if (correctionIsNeeded) {
                AppUtils.log("i", "dayListHealthy() trying to correct position in DB");
                if (taskStore.updateTaskPosition(destinationId, tasks.get(i), suggestedPos, false, true) > 0) {
                    AppUtils.log("i", "dayListHealthy() position fix seems to succeed in DB");
                }
                else AppUtils.log("e", "dayListHealthy() position fix failed in DB");
            }
        }

        return !positionFixAttempted;
    }

    /**
     * startPosition is used as a list index, so a 1-based position p starts at the task after it
     * (index p). It uses the same filters as getTasksAboveToMove.
     */
    public List<ChecklistTask> getNotDoneTasksAfter(int startPosition, int action) {
        List<ChecklistTask> tasksToMove = new ArrayList<>();
        int listSize = tasks.size();
        if (startPosition == listSize) return tasksToMove; // this is the last item on the list
        for (int i = startPosition; i < listSize; i++) { // traverse the elements from startPosition
            ChecklistTask obj = tasks.get(i);
            if (obj.isDone()) continue;
            if (obj.isDefaulted()) break; // defaulted (uncompletable) tasks
            if (obj.isFixed()) continue; // fixed tasks

            // cases below will be true when we need a correction
            if ((action == 1001 && obj.getDuration() > AppUtils.getMinDuration(appContext)) || (action == 2002 && obj.getDuration() < AppUtils.maxDuration)) {
                tasksToMove.add(obj);
                AppUtils.logDebug("notDoneFxBelowAndBeforeOtherFs adding task=" + obj.getTitle() + " because its duration=" + obj.getDuration() + ", mDurationCh=" + durationChange + ", action=" + action);
            }
        }
        return tasksToMove;
    }

    public void requestServerSync() {
        if (isAutoSyncEnabled(baseContext)) {
            // A manual sync makes the sync framework ignore backoff and sync settings. Expedited
            // puts the request at the head of the queue.
            Bundle settingsBundle = new Bundle();
            settingsBundle.putBoolean(
                    ContentResolver.SYNC_EXTRAS_MANUAL, true);
            settingsBundle.putBoolean(
                    ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

            AppUtils.showToast(appContext, "Requesting sync to server", "long");
            ContentResolver.requestSync(syncAccount, syncAuthority, settingsBundle);
        }
        else DialogHelper.showMessage(appContext, null,
                getTextOf((hasSyncCredentials(baseContext)) ? R.string.enable_sync_in_settings : R.string.sync_account_not_configured)
                , null);
    }

    public void addTaskAgain(ChecklistTask obj) {
        AppUtils.trackEvent(baseContext, "Day list operations", "Task added to day list",
                "Add the same task(" + obj.getName() + ")");
        // The caller's object loses its id before it is added again.
        obj.setId(null);
        AppUtils.addTaskTo(appContext, taskStore, dayMinutes, obj, (byte) 100, destinationId, -1, "addAgain", false, false);
    }

    /**
     * Only the unbroken run of done tasks from the top is counted. For done, done, not done, done
     * the result is 2.
     */
    public int countDoneTasks() {
        if (isTaskListEmpty()) return 0;
        int counter = 0, size = tasks.size();

        ChecklistTask obj;

        for (int i = 0; i < size; i++) {
            obj = tasks.get(i);
            if (obj.isDone()) counter += 1;
            else break; // this means this is the first yet not done item from top
        }
        return counter;
    }

    /**
     * The task's position, not its list index, is passed to the picker.
     */
    public void openCategoryPicker(ChecklistTask obj) {
        if (obj == null) {
            AppUtils.log("e", "task is null");
            return;
        }
        int itemLeftPosition = obj.getPosition();

        Intent intent = new Intent(this, Categories.class);
        intent.putExtra("destination", (byte) 100);
        intent.putExtra("destinationId", destinationId);

        intent.putExtra("dayMinutes", dayMinutes);
        intent.putExtra("operation", addMode);
        intent.putExtra("position", itemLeftPosition);

        startActivity(intent);
    }

}
