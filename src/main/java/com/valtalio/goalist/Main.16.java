package com.valtalio.goalist;
import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import androidx.appcompat.app.AppCompatActivity;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.cards.Categories;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.checklist.ChecklistState;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.ElementStyle;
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

/**
 * The activity is itself the listener for clicks, long clicks, dialog results, spinner selection,
 * preference changes, check toggles and search dismissal. The list state below is static, so it is
 * shared by every instance of this activity.
 */
public class Main extends AppCompatActivity
        implements View.OnClickListener, View.OnLongClickListener,
        FlexibleDialog.Callback, AdapterView.OnItemSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener,
        CompoundButton.OnCheckedChangeListener, SearchManager.OnDismissListener {

    // current date of the selected view
    public static String currentDateKey;
    static volatile boolean isPaused;
    public static String accountType;
    public static String addMode = "add";
    public static int destinationId = -1;
    public static int dayMinutes;
    public static ArrayList<ChecklistTask> tasks;
    public static ArrayList<ChecklistTask> otherTasks;
    static int viewMode;
    static volatile LinearLayout activeLayout;
    /**
     * Marked task (index)
     */
    static volatile int markedTaskIdx = -1;
    static volatile int lastAddedId = -1;
    static volatile int markedTaskId = -1;
    private static volatile int contextMenuTaskIdx = -1;
    private static volatile int activeRunId = -1;
    static volatile int pendingMarkIdx = -1;
    public static int durationChange;
    private static boolean statsExpanded;
    private static boolean skipChecklistCheck;
    static volatile boolean isRefreshing;
    public static boolean listChanged;
    public static boolean restartPending;
    public IconSet actionIds;
    public LinearLayout contentLayout;
    protected Menu optionsMenu;
    private List<Task> everydayTaskList;
    public ChecklistTask selectedTask;
    public Context baseContext;
    public Context appContext;
    private Bundle pendingBundle;
    LinearLayout listContainer;
    private ThemeHelper colorSchemes;
    private FlexibleDialog contextMenuDialog;
    public GoalistDatabase taskStore;
    public ScrollView scrollView;
    public int scrollPosition;
    public boolean callToActionShown;
    public boolean shouldHideCoa;
    public boolean doneTasksAtTop;
    private long lastPlanId = -1L;

    // orders int arrays by their third element
    static class ThirdValueComparator implements Comparator<int[]> {
        @Override
        public int compare(int[] first, int[] second) {
            if (first != null && second != null) {
                return first[2] - second[2];
            }
            return 0;
        }
    }

    /**
     * Moves the single mark to the clicked row, or clears it when the marked row is clicked again.
     * A click arriving within 250 ms of the last accepted one is dropped, unless isDoubleTap is
     * set.
     */
    public void animateRow(View rowView, boolean calledFromToggleMark, boolean forgetCurrentlyMarked, boolean isDoubleTap) {
        long now = System.currentTimeMillis();
        // If the stored time is in the future, for example after the clock was set back, it is
        // reset. Otherwise every click would be dropped until the clock caught up.
        if (lastPlanId > now) {
            lastPlanId = 0;
        }
        if (!isDoubleTap && (now - lastPlanId < 250L)) {
            AppUtils.logError("now - mLastToggleItemMark < TOGGLE_ITEM_MARK_MARGIN");
            return;
        }
        // The timestamp is only updated once a click passes the debounce, so a burst of fast
        // clicks cannot keep pushing the window forward.
        lastPlanId = now;

        int taskClickedIdx = indexOfRow(rowView);

        AppUtils.logError("taskClickedIdx=" + taskClickedIdx);

        if (taskClickedIdx == -1) {
            AppUtils.logWithTag("w", "toggleItemMark: Failed to get taskClickedIdx");
            unmarkAll();
            reloadFromStart("toggleItemMark: Failed to get taskClickedIdx");
            return;
        }

        View viewCurrentlyMarked = null;
        // If the list is empty or either index no longer fits it, the clicked index is kept in
        // pendingMarkIdx and the list is reloaded. This avoids indexing into a stale list.
        if (isTaskListEmpty() || taskClickedIdx < 0 || taskClickedIdx >= tasks.size() || markedTaskIdx >= tasks.size()) {
            AppUtils.logMessage(appContext, "e", "toggleItemMark: IDX sanity checks failed: , "
                    + "c1=" + (tasks == null) + ", "
                    + "c2=" + ((tasks == null) || tasks.size() == 0) + ", "
                    + "c3=" + (taskClickedIdx < 0) + ", "
                    + "c4=" + (taskClickedIdx >= tasks.size()) + ", "
                    + "c5=" + (tasks == null ? "YY" : markedTaskIdx >= tasks.size()) + ", "
                    + "taskClickedIdx=" + taskClickedIdx + ", "
                    + "mTaskMarkedIdx=" + markedTaskIdx, null);
            pendingMarkIdx = taskClickedIdx;
            refreshDayTaskList(false, "toggleItemMark100");
            reloadKeepingPosition(true, "toggleItemMark100");
            return;
        }

        if (markedTaskIdx > -1) {
            AppUtils.logError("mTaskMarkedIdx=" + markedTaskIdx);

            // When forgetCurrentlyMarked is set, viewCurrentlyMarked stays null. The old row is
            // then not restyled, and the click always moves the mark instead of clearing it.
            if (!forgetCurrentlyMarked) {
                // find view of the currently marked item (uncolor it)
                AppUtils.logError("!forgetCurrentlyMarked");
                viewCurrentlyMarked = getItemOuterView(markedTaskIdx);

                AppUtils.logError("and viewCurrentlyMarked is now=" + viewCurrentlyMarked);

                // sanity check
                if (viewCurrentlyMarked == null) {
                    AppUtils.logWithTag("e", "toggleItemMark returning because viewMarked==null 2");
                    unmarkAll();
                    return;
                }
            }

            // de-marking only the item being clicked?
            if (rowView == viewCurrentlyMarked) {
                AppUtils.logError("toggleItemMark() unmarking all - the same view clicked");
                unmarkAll();
            } else {
                if (colorSchemes != null) {
                    if (viewCurrentlyMarked != null) {
                        colorSchemes.applyItemState(this, viewCurrentlyMarked, "deselected", tasks.get(markedTaskIdx).getKey(), "toggleItemMark1");
                    }
                    colorSchemes.applyItemState(this, rowView, "selected", tasks.get(taskClickedIdx).getKey(), "toggleItemMark2");
                }
                setMarkedPosition(taskClickedIdx);
                // Only toggle clicks record the task's active number and id. Other callers move
                // the index alone.
                if (calledFromToggleMark) {
                    lastAddedId = tasks.get(taskClickedIdx).getActiveNumber();
                    markedTaskId = tasks.get(taskClickedIdx).getTaskId();
                }
            }
        } else { // markedTaskIdx == -1
            if (colorSchemes != null) {
                colorSchemes.applyItemState(this, rowView, "selected", tasks.get(taskClickedIdx).getKey(), "toggleItemMark3");
            }
            setMarkedPosition(taskClickedIdx);
            if (calledFromToggleMark) {
                lastAddedId = tasks.get(taskClickedIdx).getActiveNumber();
                markedTaskId = tasks.get(taskClickedIdx).getTaskId();
            }
        }

        updateMenu(optionsMenu);
        refreshTitle();
    }

    /**
     * Builds a multi-choice dialog of everyday tasks, each with its group label and a checkbox. If
     * there are none, a plain message is shown instead.
     */
    public void showEverydayTasksDialog() {
        long now = System.currentTimeMillis();
        everydayTaskList = Ops.loadTasks(taskStore);
        int taskCount = everydayTaskList.size();
        if (taskCount == 0) {
            // no everyday tasks
            DialogFactory.showOkDialog(this, null, getTextOf(R.string.day_list_no_everyday_tasks_msg), null);
            return;
        }
        contextMenuDialog = new FlexibleDialog(appContext);
        contextMenuDialog.putArgument("__FD_full_width", "__FD_true");
        contextMenuDialog.putArgument("__FD_container_no_padding", "__FD_true");
        contextMenuDialog.putArgument("title", getString(R.string.add_everyday_dialog_title));
        String dialogType = "everydayTasks";
        contextMenuDialog.setDialogType("multichoiceDialog", dialogType);

        int taskCount2 = everydayTaskList.size();

        FlexibleDialog dialogLoading = null;
        // Done/alarm state, headers and last-done times appear only when this module is available.
        // Otherwise the dialog lists tasks in load order, with no headers.
        boolean taskQueueAvailable = Modules.isModuleAvailable(appContext, R.integer.mod_prds_id, 300);
        if (taskQueueAvailable) {
            dialogLoading = DialogFactory.createLoadingDialogInGroup(appContext, null, true);
            FlexibleDialog.showWaitState(appContext, dialogLoading, "wait");
            Ops.processTasks(appContext, taskStore, true, dialogLoading, true);
            Collections.sort(everydayTaskList, new AlarmEventComparator());
        }

        boolean addedAlarming = false;
        boolean addedNotOnTime = false;
        boolean addedOnTime = false;

        for (int i = 0; i < taskCount2; i++) {
            Task task = everydayTaskList.get(i);
            boolean taskDone = false;
            boolean isAlarm = false;
            long timeCompleted = 0;
            if (taskQueueAvailable) {
                Ops.TaskQueue taskQueue = Ops.taskQueue;
                if (taskQueue != null) {
                    int taskIndex = taskQueue.indexOfTask(task.getTaskId());
                    timeCompleted = taskQueue.getNextTaskTime(taskIndex);
                    taskDone = !Ops.isTaskDue(appContext, task, taskIndex);
                    isAlarm = taskQueue.canNotifyTask(appContext, task, taskIndex);
                }
            }
            // Each state header is added at most once, in front of the first task found in that
            // state. The dialog therefore reads as grouped only when tasks of one state sit next
            // to each other after the sort.
            if (taskQueueAvailable && !addedAlarming && !taskDone && isAlarm) {
                contextMenuDialog.addSpacer(dialogType, 12);
                contextMenuDialog.addTextRow(dialogType, getString(R.string.not_done_on_time_alarming), null, null, "red", colorSchemes);
                contextMenuDialog.addSpacer(dialogType, 24);
                addedAlarming = true;
            } else if (taskQueueAvailable && !addedNotOnTime && !taskDone && !isAlarm) {
                contextMenuDialog.addSpacer(dialogType, 8);
                contextMenuDialog.addTextRow(dialogType, getString(R.string.not_done_on_time), null, null, "red", colorSchemes);
                contextMenuDialog.addSpacer(dialogType, 24);
                addedNotOnTime = true;
            } else if (taskQueueAvailable && !addedOnTime && taskDone) {
                contextMenuDialog.addSpacer(dialogType, 8);
                contextMenuDialog.addTextRow(dialogType, getString(R.string.done_on_time), null, null, "green", colorSchemes);
                contextMenuDialog.addSpacer(dialogType, 24);
                addedOnTime = true;
            }

            String groupText;
            if (task.getType() != 1) {
                ElementStyle style = new ElementStyle();
                style.setWidth(task.getCategoryId());
                style.setTag(task.getTagName());
                groupText = Categories.getCategoryLabel(this.appContext, style);
            } else {
                groupText = task.getProjectName()
                        + " > " + task.getCategoryName()
                        + (task.getSubtitle() != null ? " > " + task.getSubtitle() : "");
            }

            contextMenuDialog.addTextRow(dialogType, null, groupText, null, null, null);
            // With the queue, tasks that are not yet done start checked. Without it, a task starts
            // checked only if its id is not already in today's list.
            contextMenuDialog.addCheckRow(dialogType,
                    task.getOrder(), task.getTaskId(),
                    taskQueueAvailable ? !taskDone : !containsTaskId(task.getTaskId()));

            if (taskQueueAvailable) {
                // Completion times of 100000 ms or less are treated as unknown and shown as "?".
                String timeCompletedText = timeCompleted > 100000L
                        ? (DateTimeUtils.formatDateTimeHm(appContext, timeCompleted)
                        + getString(R.string.evn_ago_suffix, DateTimeUtils.formatDurationFlags(appContext, now - timeCompleted,
                        true, true, true, true, false,
                        true, true, false, true, false, null, false)))
                        : "?";
                contextMenuDialog.addTextRow(dialogType, null, null, getString(R.string.last_done) + ": " + timeCompletedText, null, null);
            }

            contextMenuDialog.endGroup(dialogType);
            contextMenuDialog.addSpacer(dialogType, 16);
        }

        if (taskQueueAvailable) {
            // The loading dialog shown before the queue was processed is hidden only after every
            // row has been built.
            FlexibleDialog.hideDialogWhenReady(dialogLoading);
        }

        contextMenuDialog.show(getSupportFragmentManager(), dialogType + "Dialog");
    }

    /**
     * Returns the index of the last finished task, or -1 when the list is empty or has none.
     */
    public int findLastMarkedIndex() {
        if (isTaskListEmpty()) {
            return -1;
        }
        int max = tasks.size();
        if (max == 0) {
            return -1;
        }

        int listIdx = -1;
        for (int pos = 0; pos < max; pos++) {
            ChecklistTask task = tasks.get(pos);
            if (task.isFinished()) {
                listIdx = pos;
            }
        }
        return listIdx;
    }

    /**
     * Does nothing unless the task has a count. The count is reset in memory before it is stored.
     * List positions are 1-based, so the row index is position - 1.
     */
    public void setFixedDuration(ChecklistTask task, boolean isFirstStart) {
        if (!task.hasCount()) {
            return;
        }
        task.resetCount();

        taskStore.updateDayTaskFixedDuration(task);
        if (isFirstStart) {
            View subview = getItemOuterView(task.getListPosition() - 1);
            ImageView imageView = null;
            if (subview != null) {
                imageView = ((ImageView) subview.findViewById(R.id.fixed_duration));
            }
            if (imageView != null) {
                imageView.setImageResource(this.actionIds.getIcon(IconSet.UNFIXED_DURATION));
            }
        }
    }

    /**
     * Scans from index listPosition, which is the row after the task when positions are 1-based.
     * Finished tasks are skipped. The scan stops at the first unfinished, unscheduled task and
     * returns the position of the last scheduled, completed task before it, or 0 if there is none.
     */
    public int findPrecedingFixedEnd(int listPosition) {
        int pos = 0;
        int max = tasks.size();
        for (int idx = listPosition; idx < max; idx++) {
            ChecklistTask task = tasks.get(idx);
            if (!task.isFinished()) {
                if (task.isScheduled()) {
                    if (task.isCompleted()) {
                        pos = task.getListPosition();
                    }
                } else {
                    if (!task.isScheduled()) {
                        return pos;
                    }
                }
            }
        }
        return pos;
    }

    /**
     * Mirrors setFixedDuration for the fixed start: only completed tasks are changed, and the icon
     * is updated only on first start.
     */
    public void setFixedStart(ChecklistTask task, boolean isFirstStart) {
        if (!task.isCompleted()) {
            return;
        }
        task.clearReminder();

        taskStore.updateDayTaskFixedStart(task);
        if (isFirstStart) {
            View subview = getItemOuterView(task.getListPosition() - 1);
            ImageView imageView = null;
            if (subview != null) {
                imageView = ((ImageView) subview.findViewById(R.id.fixed_start));
            }
            if (imageView != null) {
                imageView.setImageResource(this.actionIds.getIcon(IconSet.UNFIXED_START));
            }
        }
    }

    /**
     * Clears the count on every unfinished pending task and resets the icons of rows that have a
     * view. It then clears all fixed durations for destinationId in the store, reopening the store
     * first if it is closed.
     */
    public void clearFixedDurations() {
        int max = tasks.size();
        for (int pos = 0; pos < max; pos++) {
            ChecklistTask task = tasks.get(pos);
            if (task == null || task.isFinished() || !task.isPending()) {
                continue;
            }

            task.setCount(0);

            LinearLayout layoutItem = getListItemView(2, toLayoutIndex(2, pos));
            if (layoutItem == null) {
                continue;
            }
            ImageView imageView = (ImageView) layoutItem.findViewById(R.id.fixed_duration);
            imageView.setImageResource(this.actionIds.getIcon(IconSet.UNFIXED_DURATION));
        }
        if (taskStore == null || !taskStore.isDatabaseOpen()) {
            taskStore = GoalistDatabase.getInstance(this.baseContext);
        }
        if (taskStore == null) {
            return;
        }
        taskStore.unfixAllDurations(destinationId);
    }

    /**
     * optionId 4 gives doneCount - 1 and optionId 2 gives notDoneCount - 1. With 10 tasks and 3
     * done, that is 2 and 6. An empty list, any other id or an exception gives 0.
     */
    public int getLimitIndex(int optionId) {
        try {
            int limitIdx = 0;
            if (isTaskListEmpty()) {
                return limitIdx;
            }
            if (optionId == 4) {
                int latestIdx = countDoneTasks();
                latestIdx -= 1;
                return latestIdx;
            } else if (optionId == 2) {
                limitIdx = tasks.size() - countDoneTasks();
                limitIdx -= 1;
                return limitIdx;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public boolean containsTaskId(int taskId) {
        for (ChecklistTask task : tasks) {
            if (taskId == task.getTaskId()) {
                return true; // already present
            }
        }
        return false;
    }

    public void unmarkAll() {
        unmarkAllTasks(true);
    }

    /**
     * Scales the durations in list so that they sum to requiredListDuration, writing each change
     * to the store. It returns the smallest 0-based row index in list, so the list must not be
     * empty.
     */
    public int adjustListDuration(List<ChecklistTask> list, int requiredListDuration, int treatDesire) {
        int updatedMarkedPosition = list.get(0).getListPosition() - 1;

        for (ChecklistTask task : list) {
            if ((task.getListPosition() - 1) < updatedMarkedPosition) {
                updatedMarkedPosition = task.getListPosition() - 1;
            }
        }

        // Nothing is changed if the target exceeds dayMinutes, is negative, or is below the
        // minimum duration times the number of tasks.
        if (requiredListDuration > dayMinutes || requiredListDuration < 0
                || requiredListDuration < list.size() * AppUtils.getTaskMinDuration(this.appContext)) {
            AppUtils.logMessage(this.appContext, "e",
                    "adjustListDuration - refusing to run - requiredListDuration="
                            + requiredListDuration + "list.size()=" + list.size(), null);
            return updatedMarkedPosition;
        }
        // just update the task simple
        if (list.size() == 1) {
            taskStore.updateDayTaskDuration(destinationId, list.get(0), requiredListDuration, true);
            return updatedMarkedPosition;
        }

        int totalDuration = sumTaskDurations(list);

        if (requiredListDuration == totalDuration) {
            return updatedMarkedPosition;
        }

        // Holds the durations written in this pass, keyed by task id followed by active number.
        // The correction pass below starts from these values rather than from getDuration().
        Map mult = new HashMap<String, Integer>();
        int finalDuration = totalDuration;

        // Each task gets its share of the target, rounded down to a multiple of the default
        // duration. With a default of 15, tasks of 30 and 30 and a target of 90, each becomes 45
        // and the loop stops once the sum reaches 90.
        for (ChecklistTask task : list) {
            float factor = ((float) task.getDuration()) / ((float) totalDuration);
            float desired = factor * ((float) requiredListDuration);
            int desiredInt = (int) desired; // newly requested duration

            desiredInt = (desiredInt / AppUtils.getDefaultTaskDuration(this.appContext)) * AppUtils.getDefaultTaskDuration(this.appContext);

            // When rounding leaves a task unchanged, treatDesire 2002 pushes it one step up.
            // treatDesire 1001 pushes it one step down, but never below the minimum duration.
            if (desiredInt == task.getDuration()) {
                if (treatDesire == 2002) {
                    desiredInt += AppUtils.getDefaultTaskDuration(this.appContext);
                } else if (treatDesire == 1001) {
                    desiredInt = desiredInt - AppUtils.getDefaultTaskDuration(this.appContext);
                    if (desiredInt < AppUtils.getTaskMinDuration(this.appContext)) {
                        desiredInt = desiredInt + AppUtils.getDefaultTaskDuration(this.appContext);
                    }
                }
            }

            // Rounds up when the next step is nearer. With a default of 15, a share of 53 becomes
            // 60 (7 away rather than 8), while a share of 52 stays at 45.
            if (Math.abs((int) desired - desiredInt) >
                    Math.abs((int) desired - (desiredInt + AppUtils.getDefaultTaskDuration(this.appContext)))) {
                if (task.getDuration() != (desiredInt + AppUtils.getDefaultTaskDuration(this.appContext))) {
                    desiredInt += AppUtils.getDefaultTaskDuration(this.appContext);
                }
            }

            if (task.getDuration() == desiredInt) {
                continue;
            }

            // Tasks whose new value falls outside the range from the minimum duration to a full
            // day keep their duration.
            if (desiredInt < AppUtils.getTaskMinDuration(this.appContext)
                    || desiredInt > AppUtils.minutesPerDay) {
                continue;
            }
            finalDuration = finalDuration - task.getDuration() + desiredInt;

            taskStore.updateDayTaskDuration(destinationId, task, desiredInt, true);
            mult.put("" + task.getTaskId() + task.getActiveNumber(), desiredInt);
            if (updatedMarkedPosition == -1 || task.getListPosition() - 1 < updatedMarkedPosition) {
                updatedMarkedPosition = task.getListPosition() - 1;
            }
            if (finalDuration == requiredListDuration) {
                break;
            }
        }

        // Any remainder left by rounding or skipped tasks is placed on the first tasks that can
        // absorb it.
        int diffFinal = requiredListDuration - finalDuration;
        int achievedFinal = 0;

        if (diffFinal != 0 && finalDuration + diffFinal <= dayMinutes && finalDuration + diffFinal >= 0) {
            AppUtils.logWithTag("e", "Uwaga: desired duration not achieved");

            for (ChecklistTask task : list) {
                int extra = diffFinal - achievedFinal;

                int dur = task.getDuration();
                if (mult.get("" + task.getTaskId() + task.getActiveNumber()) != null) {
                    dur = (Integer) mult.get("" + task.getTaskId() + task.getActiveNumber());
                }

                // extra correction
                for (int search = 0; search <= 35; search++) {
                    if ((dur + extra) < AppUtils.getTaskMinDuration(this.appContext)
                            || (dur + extra) > AppUtils.minutesPerDay) {
                        if (extra < 0) {
                            extra += AppUtils.getTaskMinDuration(this.appContext);
                        } else {
                            extra -= AppUtils.getTaskMinDuration(this.appContext);
                        }
                    } else {
                        break;
                    }
                }

                if ((dur + extra) >= AppUtils.getTaskMinDuration(this.appContext)
                        && (dur + extra) <= AppUtils.minutesPerDay) {
                    taskStore.updateDayTaskDuration(destinationId, task, dur + extra, true);
                    if (updatedMarkedPosition == -1 || task.getListPosition() - 1 < updatedMarkedPosition) {
                        updatedMarkedPosition = task.getListPosition() - 1;
                    }
                    achievedFinal += extra;
                }

                if (achievedFinal == diffFinal) {
                    break;
                }
            }
        }

        if (diffFinal != 0 && achievedFinal != diffFinal) {
            String text = "adjustListDuration: required list duration NOT achieved, could not apply "
                    + "diff=" + diffFinal;
            AppUtils.logMessage(this.appContext, "e", text, null);
        }

        return updatedMarkedPosition;
    }

    /**
     * Returns the duration the task can grow to at pos, or its current duration if the check
     * refuses. durationChange is raised to a full day for the check and restored on both return
     * paths.
     */
    public int resolveTaskDuration(ChecklistTask task, int pos, boolean alert) {
        int originalDuration = task.getDuration();
        int savedDurationChange = durationChange;
        durationChange = AppUtils.minutesPerDay;
        ChecklistState checklistState = checkDurationUpAt(pos);
        if (checklistState.isModified()) {
            Map<String, List<ChecklistTask>> updateMap = checklistState.getItemsByGroup();
            int updatedDuration;
            if (updateMap.size() > 0 && updateMap.containsKey("expand")) {
                updatedDuration = checklistState.getSortOrder();
            } else {
                updatedDuration = originalDuration;
            }

            durationChange = savedDurationChange;
            return updatedDuration;
        } else {
            // A refusal is reported according to its filter: "high" gets a plain dialog,
            // "userMayCorrect" gets a dialog offering to unfix, and anything else gets a long
            // toast. Nothing is shown unless alert is set.
            if (alert && checklistState.getFilter().equals("high")) {
                DialogFactory.showOkTitledText(this, null, checklistState.getChecklistCode());
            } else if (alert && checklistState.getFilter().equals("userMayCorrect")) {
                DialogFactory.createDialog(appContext, checklistState.getName(),
                        checklistState.getChecklistCode(),
                        getTextOf(R.string.unfix), getTextOf(android.R.string.ok), "taskFixedUnfix");
            } else {
                if (alert) {
                    AppUtils.showToast(appContext, checklistState.getChecklistCode(), "long");
                }
            }

            durationChange = savedDurationChange;
            return originalDuration;
        }
    }

    public void openSearch() {
        AppUtils.updateIncludeFlags(this.appContext, Main.addMode, true, true);
        onSearchRequested();
    }

    public int getSelectedCount() {
        return Ops.getStatCount();
    }

    /**
     * If the list is empty, nothing is reset, including markedTaskIdx. Otherwise the mark and all
     * selection state are always cleared; givenFast only controls whether row styling is reset
     * first.
     */
    public void unmarkAllTasks(boolean givenFast) {
        if (isTaskListEmpty()) {
            return;
        }
        // A single mark is restyled through markedTaskIdx. A wider selection is restyled through
        // getTaskAt for each selected slot.
        if (givenFast && markedTaskIdx > -1 && tasks.size() > markedTaskIdx && getSelectedCount() <= 1) {
            ChecklistTask task = tasks.get(markedTaskIdx);
            View view = getItemOuterView(markedTaskIdx);
            if (task != null && view != null) {
                if (colorSchemes != null) {
                    colorSchemes.applyItemState(baseContext, view, "deselected", task.getKey(), "unmarkAll1 mTaskMarkedIdx=" + markedTaskIdx + ", selectedSize=" + getSelectedCount());
                }
            }
        } else if (givenFast && getSelectedCount() > 0) {
            try {
                for (int taskIdx = 0; taskIdx < getSelectedCount(); taskIdx++) {
                    ChecklistTask task = getTaskAt(taskIdx);
                    if (task != null) {
                        View view = getItemOuterView(task.getListPosition() - 1);
                        if (view != null) {
                            if (colorSchemes != null) {
                                colorSchemes.applyItemState(baseContext, view, "deselected", task.getKey(), "unmarkAll2");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppUtils.logException("e", "unmarkAll multi error:", e);
            }
        }

        clearTaskList();

        setMarkedPosition(-1);

        lastAddedId = -1;
        markedTaskId = -1;
        selectedTask = null;

        updateMenu(optionsMenu);
        refreshTitle();
    }

    /**
     * The scan starts at index listPosition, so with 1-based positions only the rows after the
     * task are checked.
     */
    public boolean hasFixedAfter(List<ChecklistTask> list, ChecklistTask task) {
        int listPosition = task.getListPosition();
        int listSize = list.size();
        for (int pos = listPosition; pos < listSize; pos++) {
            if (list.get(pos).isFinished()) {
                return true;
            }
        }
        return false;
    }

    /**
     * With alert set, a refused shortening is reported and the current duration is returned.
     * Otherwise the minimum duration is returned.
     */
    public int getMinTaskDuration(ChecklistTask task, int idx, boolean alert) {
        int minTaskDuration = AppUtils.getTaskMinDuration(this.appContext);

        ChecklistState checklistState = checkDurationDownAt(idx);
        if (!checklistState.isModified()) {
            if (alert && checklistState.getFilter().equals("high")) {
                DialogFactory.showOkTitledText(this, null, checklistState.getChecklistCode());
                return task.getDuration();
            } else if (alert && checklistState.getFilter().equals("userMayCorrect")) {
                DialogFactory.createDialog(appContext, checklistState.getName(),
                        checklistState.getChecklistCode(),
                        getTextOf(R.string.unfix),
                        getTextOf(android.R.string.ok), "taskFixedUnfix");
                return task.getDuration();
            }
            if (alert) {
                AppUtils.showToast(appContext,
                        checklistState.getChecklistCode(), "long");
                return task.getDuration();
            }
        }
        AppUtils.logWithTag("i", "getMinTaskDuration returning " + minTaskDuration);
        return minTaskDuration;
    }

    public void openSearchWithOptions(boolean includeEverydayTasks, boolean includeLibraryTasks) {
        // The include flags are stored before onSearchRequested, so the search started there reads
        // the new values.
        AppUtils.updateIncludeFlags(this.appContext, Main.addMode, includeEverydayTasks, includeLibraryTasks);
        onSearchRequested();
    }

    public Calendar getSelectedDateCalendar() {
        // currentDateKey is filled from the displayed date on first use, then parsed.
        if (AppUtils.isEmpty(currentDateKey)) {
            currentDateKey = getDisplayedDate();
        }
        return DateTimeUtils.parseDate(currentDateKey);
    }
}
