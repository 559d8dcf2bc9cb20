package com.valtalio.goalist;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.cards.TaskCard;
import com.valtalio.goalist.checklist.Checklist;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.ElementStyle;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.TaskSchedule;
import com.valtalio.goalist.checklist.ViewSettings;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Main extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener,
        FlexibleDialog.Callback, AdapterView.OnItemSelectedListener,
        SharedPreferences.OnSharedPreferenceChangeListener, CompoundButton.OnCheckedChangeListener,
        SearchManager.OnDismissListener {
    static int pendingCount;
    private static int mainMode;
    static volatile LinearLayout activeLayout;
    /**
     * -1 marks "none" for these indices and ids.
     */
    static volatile int markedTaskIdx = -1;
    static volatile int lastAddedId = -1;
    static volatile int markedTaskId = -1;
    static volatile int draggedIndex = -1;
    static boolean doneExpanded;
    public static int destinationId = -1;
    public static int dayMinutes;
    public static boolean isNestedControl;
    public IconSet actionIds;
    private Calendar currentDay2;
    private ParallelsMgr parallelsMgr;
    private static boolean statsExpanded;
    public static int durationChange;
    private static volatile int activeRunId = -1;
    public static String currentDateKey;
    public static List<ViewSettings> listItems;
    public GoalistDatabase taskStore;
    public Context baseContext;
    public Context appContext;
    public static ArrayList<ChecklistTask> tasks;
    public static ArrayList<ChecklistTask> otherTasks;
    public static String addMode = "add";
    LinearLayout listLayout2;
    public ScrollView scrollView;
    private static boolean bundleDestinationIgnored;
    private static boolean skipChecklistCheck;

    public static int getHeightForZoom(int prefHeight2) {
        // Integer division, clamped to 14..30. For example, 50 gives 21, 10 gives 14 instead of
        // 13, and 100 gives 30 instead of 31.
        int result = 11 + (prefHeight2 / 5);
        if (result < 14) {
            result = 14;
        } else if (result > 30) {
            result = 30;
        }
        return result;
    }

    public static void openTaskCard(Context context, int id,
                                    int taskCategory, String operation) {
        Intent intent = new Intent(context, TaskCard.class);
        intent.putExtra("destination", (byte) 100);
        intent.putExtra("destinationId", Main.destinationId);
        intent.putExtra("taskId", id);
        intent.putExtra("taskType", taskCategory);
        intent.putExtra("dayMinutes", dayMinutes);
        if (operation != null) {
            intent.putExtra("action", operation);
        }
        context.startActivity(intent);
    }

    private boolean hasUnfixedTasks() {
        // A null lookup stops the scan and answers false, even if a later task is unfixed.
        if (getSelectedCount() == 0) return false;
        for (int i = 0; i < getSelectedCount(); i++) {
            final ChecklistTask task = getTaskAt(i);
            if (task == null) return false;
            if (!task.isFixedDuration()) return true;
        }
        return false;
    }

    private boolean isContiguousSelection() {
        // Needs at least two selected tasks that are all done or all active.
        if (getSelectedCount() < 2) return false;
        if (tasks.size() < 2) return false;
        if (hasMixedDoneState()) return false;
        if (getSelectedCount() == tasks.size()) return true;
        // Sorts Ops.statsList in place by the third field, so getTaskAt indices follow that order
        // afterwards. Selecting every task returns true above without sorting.
        Collections.sort(Ops.statsList, new ThirdFieldComparator());
        for (int i = 0; i < getSelectedCount() - 1; i++) {
            ChecklistTask task1 = getTaskAt(i);
            if (task1 == null) return false;
            ChecklistTask task2 = getTaskAt(i + 1);
            if (task2 == null) return false;
            // Contiguous means the selected list positions rise by exactly one, e.g. 4, 5, 6. A
            // null lookup rejects the selection.
            if (task2.getListPosition() != task1.getListPosition() + 1) return false;
        }
        return true;
    }

    public static int countConsecutive(String direction, int idx, List<ChecklistTask> list, String filter) {
        int result = 0;
        if (list == null) return result;
        // Lists shorter than two, and an unknown direction, both give 0.
        if (list.size() < 2) return result;
        if (direction.equals("above")) {
            // The "above" scan starts two below idx and walks to 0, while "below" starts at idx
            // itself. With idx 5, "above" checks 3..0 and "below" checks 5 onward. Counting stops
            // at the first task that is not fixed-start or is excluded by the filter.
            for (int i = idx - 2; i >= 0; i--) {
                final ChecklistTask task = list.get(i);
                // A filter of "done" counts only done tasks, "active" only unfinished ones, and
                // any other value counts both.
                if (task.isFixedStart() && (!(filter.equals("done") && !task.isDone()))
                        && (!(filter.equals("active") && task.isDone()))) {
                    result++;
                } else {
                    break;
                }
            }
        } else if (direction.equals("below")) {
            for (int i = idx; i < list.size(); i++) {
                ChecklistTask task = list.get(i);
                if (task.isFixedStart() && (!((filter.equals("done") && !task.isDone())))
                        && (!(filter.equals("active") && task.isDone()))) {
                    result++;
                } else {
                    break;
                }
            }
        }
        AppUtils.logWithTag("e", "Returning count=" + result);
        return result;
    }

    private void rescheduleUnfixed() {
        for (int i = 0; i < getSelectedCount(); i++) {
            final ChecklistTask task = getTaskAt(i);
            // Unlike hasUnfixedTasks, a null lookup here is skipped and the loop goes on.
            if (task == null) continue;
            if (!task.isFixedDuration()) {
                fixDuration(task);
            }
        }
    }

    public static ChecklistTask getTaskAt(int idx) {
        if (Ops.getStatCount() == 0) return null;
        if (idx < Ops.getStatCount()) {
            final int[] ids = Ops.statsList.get(idx);
            return findTaskById(ids, tasks);
        }
        return null;
    }

    // Orders selection entries by their third field
    static class ThirdFieldComparator implements Comparator<int[]> {
        /**
         * A null entry compares as equal to anything.
         */
        @Override
        public int compare(int[] lhs, int[] rhs) {
            if (lhs == null) return 0;
            if (rhs == null) return 0;
            return lhs[2] - rhs[2];
        }
    }

    public static int getSelectedIndex() {
        return mainMode;
    }

    public static ChecklistTask findTaskAt(GoalistDatabase module, int type) {
        return module.getNthTask(type, 1, false, tasks);
    }

    public static int addTaskFromSearch(Context context,
                                        GoalistDatabase module, Bundle bundle, byte dest, int destInt,
                                        int minutes, String value, int element, String operation) {
        if (AppUtils.isBlank(operation)) operation = "add";
        // Only -100 opens the task card. Every other value creates an ultra task with the duration
        // derived here, but only values below -100 report that duration to analytics.
        int duration = AppUtils.negateWithOffset(minutes);
        int dayMins = 1440;
        // Without a bundle the day length defaults to 1440, the minutes in 24 hours.
        if (bundle != null) dayMins = bundle.getInt("dayMinutes", 1440);
        if (minutes < -100) {
            AppUtils.sendAnalyticsEvent(context, "Creating elements", "Task added to day list", "Search - Add new task ultra " + duration + "m");
        } else {
            AppUtils.sendAnalyticsEvent(context, "Creating elements", "Task added to day list", "Search - Add new task");
        }
        if (minutes == -100) // Create normal task
        {
            Intent intent = new Intent(context, TaskCard.class);
            AppUtils.copyNavigationExtras(intent, bundle);
            intent.putExtra("taskType", 2);
            if (value != null) intent.putExtra("taskName", value);
            intent.putExtra("operation", operation);
            intent.putExtra("position", element);
            intent.putExtra("destination", dest);
            intent.putExtra("destinationId", destInt);
            intent.putExtra("dayMinutes", dayMins);
            intent.putExtra("quickAdd", true);
            intent.putExtra("categoryId", 2);
            context.startActivity(intent);
        } else // Create ultra task
        {
            final ElementStyle category = module.getCategoryById(2);
            final Task dynamic = new Task();
            dynamic.setName(value);
            dynamic.setCategoryId(2);
            dynamic.setTypeId(2);
            dynamic.setGoalId(-1);
            dynamic.setParentId(-1);
            dynamic.setRecurrenceId(-1);
            boolean fixedDur = Conf.getBoolean(context, PrefKey.NTO_ULTRA_FD.name());
            dynamic.setFixedDurationEnabled(fixedDur);
            boolean alarm = Conf.getBoolean(context, PrefKey.NTO_ULTRA_ALARM.name());
            dynamic.setAlarmEnabled(alarm);
            dynamic.setPlannedDuration(context, duration);
            dynamic.setColor(category.getColor());
            String[] results = module.addTask(dynamic);
            if (results[0].equals("OK")) {
                try {
                    // From here minutes holds the new task id. If the insert fails, the caller
                    // gets back the original minutes value instead.
                    minutes = Integer.valueOf(results[1]);
                    dynamic.setId(minutes);
                } catch (Exception e) {
                    AppUtils.logMessage(context, "e",
                            "addOneOff ultra failed [1]:", null);
                }
            } else {
                AppUtils.logMessage(context, "e",
                        "addOneOff ultra failed [2]:", null);
            }
            if (!AppUtils.isBlank(operation)) {
                // A task for a parallel task is stored, and its id returned, without being added
                // to the day list.
                if (operation.equals("addParallelTask")) {
                    return minutes;
                }
                final ChecklistTask noteClone = new ChecklistTask();
                noteClone.initFromTask(context, dynamic);
                noteClone.applyDuration(context, duration);
                // The clone mirrors the two preference flags read for the stored task.
                if (fixedDur) {
                    noteClone.setFixedDurationMinutes(duration);
                }
                if (alarm) {
                    noteClone.enableAlarm();
                } else {
                    noteClone.disableAlarm();
                }
                AppUtils.addTaskFromItem(context, module, dayMins, noteClone,
                        dest, destInt, element, operation, false, false);
            }
        }
        return minutes;
    }

    private synchronized void removeTaskFromOrder(ChecklistTask task) {
        if (task == null) return;
        for (int i = 0; i < getSelectedCount(); i++) {
            final int[] ids = Ops.statsList.get(i);
            if (ids == null) return;
            // An entry matches only when both the id (field 0) and the active number (field 1)
            // agree. A null entry ends the scan.
            if (ids[0] != task.getId()) continue;
            if (ids[1] != task.getActiveNumber()) continue;
            Ops.statsList.remove(i);
        }
    }

    private void addToParallelTask(Task relatedTask, boolean add) {
        final ParallelsMgr mgr = parallelsMgr;
        if (mgr == null) {
            AppUtils.logWithTag("e", "mParallelsMgr is null");
            return;
        }
        final Task task = mgr.getParentTask();
        if (task == null) {
            AppUtils.logWithTag("e", "related task is null");
            return;
        }
        AppUtils.logError("Adding task to PT");
        // The related task never runs longer than its parent. A planned 90 minutes under a
        // 60-minute parent becomes 60.
        if (relatedTask.getPlannedDuration() > task.getDuration()) {
            relatedTask.setDuration(appContext, task.getDuration());
        } else {
            relatedTask.setDuration(appContext, relatedTask.getPlannedDuration());
        }
        final TaskSchedule clone = new TaskSchedule();
        clone.fromTask(baseContext, relatedTask);
        parallelsMgr.addTask(clone, true, add);
    }

    private synchronized void removeFirstTask() {
        final ChecklistTask task = getFirstTask();
        removeTaskFromOrder(task);
    }

    private ChecklistTask getFirstTask() {
        if (getSelectedCount() == 0) return null;
        final int[] ids = Ops.statsList.get(0);
        return findTaskById(ids, tasks);
    }

    private ChecklistTask getLastTask() {
        if (getSelectedCount() == 0) return null;
        AppUtils.logError("selectedGetLast getting idx=" + (getSelectedCount() - 1));
        final int[] ids = Ops.statsList.get(getSelectedCount() - 1);
        return findTaskById(ids, tasks);
    }

    private boolean containsLastOrCurrent() {
        if (getSelectedCount() == 0) return false;
        if (tasks.size() == 0) return false;
        final ChecklistTask lastTask = tasks.get(tasks.size() - 1);
        // The last task counts only while unfinished, but the current task counts whether done or
        // not.
        if (lastTask != null && !lastTask.isDone() && containsTask(lastTask)) return true;
        final int current = getCurrentTaskIndex();
        if (current >= 0 && current < tasks.size()) {
            final ChecklistTask currentTask = tasks.get(getCurrentTaskIndex());
            if (currentTask != null && containsTask(currentTask)) return true;
        }
        return false;
    }

    private boolean hasMixedDoneState() {
        final int count = getSelectedCount();
        if (count == 0) return false;
        if (tasks.size() == 0) return false;
        boolean hasActive = false;
        boolean hasDone = false;
        for (int i = 0; i < getSelectedCount(); i++) {
            final ChecklistTask task = getTaskAt(i);
            // A missing task answers false. The loop returns true as soon as a done and an active
            // task have both been seen.
            if (task == null) return false;
            if (task.isDone() && hasActive) return true;
            if (task.isDone()) {
                hasDone = true;
            } else {
                if (hasDone) return true;
                hasActive = true;
            }
        }
        return hasActive && hasDone;
    }

    private boolean canSelectNeighbor() {
        if (getSelectedCount() == 0) return false;
        if (tasks.size() == 0) return false;
        final ChecklistTask firstTask = getFirstTask();
        if (firstTask == null) return false;
        // True when either the task found by getNthTask for the first selected task's priority, or
        // the first entry of tasks, is itself selected.
        final ChecklistTask newTask = findTaskAt(taskStore, firstTask.getPriority());
        if (newTask != null && containsTask(newTask)) return true;
        final ChecklistTask lastTask = tasks.get(0);
        return lastTask != null && containsTask(lastTask);
    }

    /**
     * Returns the checklist id the task now uses, or -1 when it has none or the save failed.
     */
    private int saveChecklistTemplate(ChecklistTask currentTaskObject, Checklist newChecklistObject) {
        if (newChecklistObject == null) {
            AppUtils.logWithTag("e", "New checklist is null");
            return -1;
        }
        final int id = newChecklistObject.getChecklistId();
        final Checklist oldChecklistObject = taskStore.getChecklistById(id);
        final String newEncoded = newChecklistObject.getEncoded(10);
        // A checklist not stored yet is added only when its encoding is non-blank, and the task is
        // pointed at it.
        if (oldChecklistObject == null && !AppUtils.isBlank(newEncoded)) {
            AppUtils.logError("Checklist id=" + id + " doesn't exist yet, adding");
            AppUtils.sendAnalyticsEvent(appContext, "Usage", "Checklist of a task used", String.format("Checklist of a task: %s", "new template created"));
            taskStore.addChecklist(newChecklistObject);
            currentTaskObject.setChecklistId(id);
            taskStore.updateTaskChecklistId(currentTaskObject);
            return id;
        }
        if (newEncoded == null) {
            AppUtils.logWithTag("e", "New encoded is null, returning -1");
            return -1;
        }
        // An empty encoding detaches the task. The stored checklist is deleted only when
        // hasConflictingSlot reports no other use.
        if (newEncoded != null && newEncoded.equals("")) {
            AppUtils.logWithTag("w", "New encoded is empty, removing it");
            AppUtils.sendAnalyticsEvent(appContext, "Usage", "Checklist of a task used", String.format("Checklist of a task: %s", "existing template removed"));
            currentTaskObject.setChecklistId(-1);
            taskStore.updateTaskChecklistId(currentTaskObject);
            if (!taskStore.hasConflictingSlot(currentTaskObject, id)) {
                taskStore.deleteChecklist(id);
            }
            return -1;
        }
        if (newEncoded.equals(oldChecklistObject.getEncoded(10))) {
            AppUtils.logError("No changes to the checklist");
            return oldChecklistObject.getChecklistId();
        }

        // At this point, it exists and has changed
        AppUtils.logError("Checklist changed");
        // When hasConflictingSlot holds, the edit is stored as a new row (id -1), so the existing
        // one stays untouched. An unparsable new id returns -1 and leaves the task unchanged.
        if (taskStore.hasConflictingSlot(currentTaskObject, id)) {
            AppUtils.logError("Checklist run before");
            newChecklistObject.setChecklistId(-1);
            final String[] results = taskStore.addChecklist(newChecklistObject);
            final int checklistId;
            try {
                checklistId = Integer.valueOf(results[1]);
            } catch (Exception e) {
                AppUtils.logMessage(appContext, "e", "Error", e);
                return -1;
            }
            currentTaskObject.setChecklistId(checklistId);
            taskStore.updateTaskChecklistId(currentTaskObject);
            AppUtils.sendAnalyticsEvent(appContext, "Usage", "Checklist of a task used", String.format("Checklist of a task: %s", "existing, used template updated"));
            return checklistId;
        }
        AppUtils.logError("Checklist NOT run before");
        // With no conflicting slot, the existing row is overwritten in place.
        taskStore.updateChecklist(newChecklistObject);
        AppUtils.sendAnalyticsEvent(appContext, "Usage", "Checklist of a task used", String.format("Checklist of a task: %s", "existing, unused template updated"));
        return newChecklistObject.getChecklistId();
    }

    public static boolean hasPendingAfter(int pos, List<ChecklistTask> backup) {
        final int size = backup.size();
        if (pos >= size) return false;
        // Scans from pos inclusive and skips done tasks. It is true at the first unfinished
        // fixed-start task.
        for (int i = pos; i < size; i++) {
            final ChecklistTask task = backup.get(i);
            if (task.isDone()) continue;
            if (task.isFixedStart()) {
                return true;
            }
        }
        return false;
    }

    public static FlexibleDialog createCalendarDialog(Context context,
                                                      Handler handler, Handler dismissHandler, String color, String targetUri) {
        try {
            final FlexibleDialog fragment = new FlexibleDialog(context);
            fragment.putArgument("__FD_leftButton", "__FD_hide");
            fragment.putArgument("__FD_rightButton", "__FD_hide");
            fragment.putArgument("__FD_full_width", "__FD_true");
            fragment.setContext(context);
            fragment.setResultHandler(handler);
            fragment.setDismissHandler(dismissHandler);
            fragment.putArgument("__FD_container_no_padding", "__FD_true");
            fragment.setContent("calendar", targetUri);
            fragment.setInitialValue(color);
            FlexibleDialog.applyCalendar(context, fragment, targetUri);
            return fragment;
        } catch (Exception e) {
            AppUtils.logMessage(context, "e", "copyDay():", e);
        }
        return null;
    }

    private void lockFixedTasks() {
        for (int i = 0; i < getSelectedCount(); i++) {
            final ChecklistTask task = getTaskAt(i);
            if (task == null) continue;
            if (task.isFixedDuration()) {
                setFixedDuration(task, true);
            }
        }
    }

    public static ChecklistTask findTaskById(final int[] ids,
                                             List<ChecklistTask> someTasks) {
        if (someTasks == null) return null;
        final int count = someTasks.size();
        if (count == 0) return null;
        if (ids == null) return null;
        // Returns the first task whose id and active number both match fields 0 and 1 of ids. It
        // gives null for a null or empty list.
        for (final ChecklistTask task : someTasks) {
            if (task.getId() == ids[0]) {
                if (task.getActiveNumber() == ids[1]) return task;
            }
        }
        AppUtils.logWithTag("e", "getTaskByIdRid returning null");
        return null;
    }

    private boolean isTaskListEmpty() {
        return tasks == null || tasks.size() == 0;
    }

    public static void setMode(String mode) {
        AppUtils.logWithTag("e", "mode=" + mode);
        addMode = mode;
    }

    private ChecklistTask getTaskByView(View v) {
        int idx = indexOfRow(v);
        if (idx == -1) {
            AppUtils.logMessage(appContext, "e", "getTaskByView: Failed to get idx",
                    null);
            return null;
        }
        try {
            // A stale row index reloads the list from the start and returns null.
            return tasks.get(idx);
        } catch (Exception e) {
            AppUtils.logMessage(appContext, "e", "getTaskByView: Failed to get task",
                    null);
            reloadFromStart("getTaskByView: Failed to get task");
            return null;
        }
    }

    static public String buildEndsAtText(Context context,
                                         List<ChecklistTask> items, Calendar startTime, int minutes,
                                         boolean showTimezones) {
        String text = "";
        // The checks run in order: a zero span always shows the start text. With showTimezones,
        // "all done" needs more than one item with the last one done.
        if (minutes == 0) text = context.getString(R.string.day_list_start_subhead_text);
        else if (showTimezones && items != null && items.size() > 1
                && items.get(items.size() - 1).isDone()) text = context.getString(R.string.all_tasks_done);
        else if (!showTimezones) {
            // Cloned so the caller's Calendar is not moved. A start of 09:00 plus 90 minutes reads
            // 10:30.
            Calendar cal = (Calendar) startTime.clone();
            cal.add(Calendar.MINUTE, minutes);
            final String ts = DateTimeUtils.formatDateTimeMinutes(context, cal);
            text = context.getString(R.string.plan_ends_at) + " " + ts;
        } else text = context.getString(R.string.all_day_planned);
        return text;
    }

    private boolean updateChecklistIcon(ChecklistTask task, View base) {
        if (task == null) return false;
        if (base == null) return false;
        final ImageView iv = (ImageView) base.findViewById(R.id.checklist);
        if (iv == null) return false;
        final boolean hasChecklist = !AppUtils.isBlank(task.getChecklistState());
        // A state containing "/0" shows the zero icon, and any other non-blank state shows the
        // started icon. An id above 0 with a blank state shows the plain icon.
        if (task.getChecklistId() > 0 || hasChecklist) {
            iv.setVisibility(View.VISIBLE);
            if (!hasChecklist) iv.setImageResource(actionIds.getIcon(IconSet.ICON_CHECKLIST));
            else if (!task.getChecklistState().contains("/0")) {
                iv.setImageResource(actionIds.getIcon(IconSet.ICON_CHECKLIST_STARTED));
            } else {
                iv.setImageResource(actionIds.getIcon(IconSet.ICON_CHECKLIST_ZERO));
            }
            return true;
        }
        iv.setVisibility(View.GONE);
        return false;
    }

    /**
     * Chains the tasks back to back from currentDay2, so each start equals the previous end. With
     * a day start of 08:00 and tasks of 30 and 45 minutes, the spans are 08:00–08:30 and
     * 08:30–09:15. Null entries are skipped and add no time.
     */
    final void recalculateStartTimes(String caller) {
        if (isTaskListEmpty()) return;
        long nextStart = currentDay2.getTimeInMillis();
        for (final ChecklistTask task : tasks) {
            if (task == null) continue;
            task.setStartTime(nextStart);
            if (task.isFixedStart()) {
                // A fixed-start value of 1 or less counts as unset. It is repaired to the computed
                // start and saved. A differing stored value is only logged, and the computed chain
                // still wins.
                if (task.getFixedStartMillis() <= 1) {
                    AppUtils.logMessage(appContext, "e",
                            "FS but FS start not set: " + task.getName() + " ms="
                                    + task.getFixedStartMillis(), null);
                    task.setFixedStartMillis(nextStart);
                    taskStore.updateDayTaskFixedStart(task);
                } else if (task.getFixedStartMillis() != nextStart) {
                    AppUtils.logMessage(appContext, "e",
                            "FS start incorrect!!!: name=" + task.getName() + ", FS start="
                                    + task.getFixedStartMillis() + ", startTime=" + task.getStartTime(), null);
                }
            }
            // The cast to long matters: an int product of minutes and 60000 overflows past 35791
            // minutes, while a long keeps the chain of end times correct.
            nextStart += (long) task.getDurationMinutes() * 60000L;
            task.setEndTime(nextStart);
        }
    }

    private void loadDayTasks() {
        listItems = taskStore.findNotesForDay(currentDateKey, null, 30, 40);
    }

    public static int[] computeIconSize(Context context, float minSize,
                                        float factor, int prefHeight1, int prefHeight2) {
        int[] result = new int[2];
        final float floatValue = AppUtils.percentFloat(prefHeight1, prefHeight2);
        // Icon size is factor × floatValue ÷ 3 in dp, e.g. floatValue 60 and factor 1 give 20 dp
        // before conversion. The result is raised to minSize if smaller.
        int iconPx = AppUtils.dpToPxFloat(context, factor * (floatValue / 3));
        if (iconPx < minSize) {
            iconPx = (int) minSize;
        }
        // result[0] is floatValue truncated, and result[1] is the icon size in pixels.
        result[0] = (int) floatValue;
        result[1] = iconPx;
        return result;
    }

    static public Calendar computeStartTime(Context context,
                                            GoalistDatabase taskStore, List<ChecklistTask> someTasks,
                                            int position) {
        // An empty list gives null.
        if (someTasks.size() == 0) return null;
        ChecklistTask firstTask = someTasks.get(0);
        int pos = firstTask.getPriority();
        Calendar startTime = DateTimeUtils.getCalendarForIndex(context, pos,
                taskStore);
        // Adds the durations of tasks positioned before position, stopping at the first one at or
        // past it, so the list must be in position order. Durations 30 and 20 ahead of the target
        // move the start 50 minutes.
        for (final ChecklistTask task : someTasks) {
            if (task.getListPosition() >= position) break;
            startTime.add(Calendar.MINUTE, task.getDurationMinutes());
        }
        return startTime;
    }

    private void updateFixedIcons(ChecklistTask task,
                                  View layoutResourceID2, boolean hideStartIcon) {
        final ImageView fsIcon = (ImageView) layoutResourceID2
                .findViewById(R.id.fixed_start);
        final ImageView fdIcon = (ImageView) layoutResourceID2
                .findViewById(R.id.fixed_duration);
        if (Modules.isModuleAvailable(appContext, R.integer.mod_aa_id,
                300)) {
            // Hiding the start icon also clears the reminder of a fixed-start task, so this view
            // update changes task state.
            if (hideStartIcon) {
                fsIcon.setVisibility(View.GONE);
                if (task.isFixedStart()) {
                    task.clearReminder();
                }
            } else {
                fsIcon.setVisibility(View.VISIBLE);
                if (task.isFixedStart()) {
                    fsIcon.setImageResource(actionIds.getIcon(IconSet.ICON_FIXED_START_ON));
                } else {
                    fsIcon.setImageResource(actionIds.getIcon(IconSet.ICON_FIXED_START_OFF));
                }
            }
            fdIcon.setVisibility(View.VISIBLE);
            if (task.isFixedDuration()) {
                fdIcon.setImageResource(actionIds.getIcon(IconSet.ICON_FIXED_DURATION_ON));
            } else {
                fdIcon.setImageResource(actionIds.getIcon(IconSet.ICON_FIXED_DURATION_OFF));
            }
        } else {
            fsIcon.setVisibility(View.GONE);
            fdIcon.setVisibility(View.GONE);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void refreshOptionsMenu() {
        // invalidateOptionsMenu exists only from API 11, hence the version check.
        if (Build.VERSION.SDK_INT >= 11) invalidateOptionsMenu();
    }
}
