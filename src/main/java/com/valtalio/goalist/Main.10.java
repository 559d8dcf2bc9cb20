package com.valtalio.goalist;
import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.checklist.Checklist;
import com.valtalio.goalist.checklist.ChecklistState;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

public class Main extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener,
        FlexibleDialog.Callback, AdapterView.OnItemSelectedListener,
        SharedPreferences.OnSharedPreferenceChangeListener, CompoundButton.OnCheckedChangeListener,
        SearchManager.OnDismissListener {

    public static Calendar selectedDate;
    public static int lastSelectedIdxD = -1;
    public static int lastAddedState = -1;
    public static int destinationId = -1;
    public static String accountType;
    public static String currentDateKey;
    public static ArrayList<ChecklistTask> tasks;
    public static ArrayList<ChecklistTask> otherTasks;

    static volatile int draggedIndex = -1;
    static int pendingCount = 0;
    static volatile int populateGeneration = 0;
    private static boolean skipChecklistCheck = false;
    protected Handler uiHandler;
    protected Handler backgroundHandler;
    private int expandedPosition;
    private ChecklistMgr checklistMgr;
    public LinearLayout listLayout;
    LinearLayout listLayout2;
    public LinearLayout actionLayout;
    public LinearLayout rootLayout;
    public Context appContext;
    public ScrollView scrollView;
    public Context baseContext;
    public GoalistDatabase taskStore; //application's database
    public ChecklistTask selectedTask;

    // Orders int arrays by their third element; null arrays compare as equal
    static class ThirdFieldComparator implements Comparator<int[]> {
        @Override
        public int compare(int[] a, int[] b) {
            if (a == null || b == null) return 0;
            // Ascending by the third element; an array shorter than three elements throws
            // ArrayIndexOutOfBoundsException.
            return a[2] - b[2];
        }
    }

    /**
     * Works out whether the task at the given index can be moved up and which
     * neighbouring tasks would have to expand or shrink for it.
     */
    public ChecklistState computeMoveUp(int selectedIdx) {
        // Each return either clears the modified flag and sets name, filter and code for the
        // message, or marks it modified with the index and groups to apply.
        ChecklistState result = new ChecklistState();
        ChecklistTask current = tasks.get(selectedIdx);

        // The message depends on list size, so a single-task list gets its own text.
        if (selectedIdx == 0 || isTypeOne(current)) {
            AppUtils.logError("design #1");
            // DESIGN #1: Cannot be moved, ie first task in the list
            result.clearModified();
            result.setName(getTextOf(R.string.cannot_move));
            result.setFilter("low");
            result.setChecklistCode(getTextOf(
                    (tasks.size() > 1) ? R.string.task_already_at_top : R.string.task_cannot_be_moved_single));
            return result;
        }

        if (current.isCompleted()) {
            AppUtils.logError("design #2");
            // DESIGN #2: Fixed tasks cannot be moved at all, they must keep their start time
            result.clearModified();
            result.setName(getTextOf(R.string.cannot_move));
            result.setFilter("userMayCorrect");
            result.setChecklistCode(getTextOf(R.string.task_is_fixed_start));
            return result;
        }

        if (!hasMovablePrevious(current)) {
            AppUtils.logError("design #3");
            // DESIGN #3: There's no task before that can be moved.
            result.markModified();
            // A modified result with index -1 means nothing above needs resizing.
            result.setSelectedIndex(-1);
            return result;
        }

        if (isMovable(current)) {
            AppUtils.logError("design #3b");
            result.clearModified();
            result.setName(getTextOf(R.string.cannot_move));
            result.setFilter("high");
            result.setChecklistCode(getTextOf(R.string.no_tasks_for_aa));
            return result;
        }

        AppUtils.logError("design #4 + #6");
        List<ChecklistTask> notDoneTasksBefore = getNotDoneTasksBefore(current.getListPosition());
        //DESIGN #4: this is the overflow available
        int overflow = totalOverflow(notDoneTasksBefore);

        if (notDoneTasksBefore.size() == 0) {
            AppUtils.logError("design #5");
            // DESIGN #5: there is no room above available
            result.clearModified();
            result.setName(getTextOf(R.string.cannot_move));
            result.setFilter("high");
            result.setChecklistCode(getTextOf(R.string.no_tasks_for_aa));
            return result;
        }

        AppUtils.logError("design #7, #11");
        // Guards the lookup of pending tasks after the current position.
        if (current.getListPosition() != tasks.size() && hasPendingAfter(current.getListPosition(), tasks)) {
            AppUtils.logError("design #11Y -> #12 (there is an FS task after TM)");
            List<ChecklistTask> notDoneTasksAfter = getNotDoneTasksAfter(current.getListPosition() , 2002);
            if (notDoneTasksAfter.size() == 0 || (current.isScheduled() && (overflow < current.getDuration()))) {
                AppUtils.logError("design #12N -> #13");
                // DESIGN #13: Cannot be moved, no available time and no tasks in the list
                result.clearModified();
                result.setName(getTextOf(R.string.cannot_move));
                result.setFilter("high");
                result.setChecklistCode(getTextOf(R.string.no_tasks_for_aa));
                return result;
            }

            AppUtils.logError("design #12Y -> #14 TUUUU1???");
            result.markModified();
            int consecutiveSameCategory = countConsecutive("above", current.getListPosition(), tasks, current.getCategory());
            // The count of same-category tasks above, or 1 when there are none, so this value is
            // never zero.
            result.setSelectedIndex((consecutiveSameCategory != 0 ? consecutiveSameCategory : 1));
            result.putGroup("expand", notDoneTasksAfter);
            // The sort order holds the expand group's total duration plus the moving task's
            // duration.
            result.setSortOrder(sumTaskDurations(notDoneTasksAfter) + current.getDuration());
            // This adds to the same list used for the overflow. The overflow was computed before
            // the add, so it never includes the current task.
            if (!current.isScheduled()) notDoneTasksBefore.add(current);
            result.putGroup("shrink", notDoneTasksBefore);
            // For tasks of 30 and 45 before a 20-minute task: unscheduled gives 30+45+20-20 = 75,
            // scheduled gives 30+45-20 = 55.
            result.setTotalCount(sumTaskDurations(notDoneTasksBefore) - current.getDuration());
            return result;
        } else {
            AppUtils.logError("design #7N -> #8 or #11N -> #8");
        }

        // An unscheduled task only needs the minimum task duration of slack above it, but a
        // scheduled task needs its full duration.
        if ((!current.isScheduled() && overflow >= AppUtils.getTaskMinDuration(appContext)) || (current.isScheduled() && (overflow >= (current.getDuration())))) {
            AppUtils.logError("design #9");
            // DESIGN #9: Place in free slot
            result.markModified();
            int consecutiveSameCategory = countConsecutive("above", current.getListPosition(), tasks, current.getCategory());
            // The count is negated, so a negative index marks the free-slot result, while the
            // expand-and-shrink result below keeps it positive. The zero count is replaced by 1
            // first, because 0 * -1 would lose the sign.
            result.setSelectedIndex((consecutiveSameCategory != 0 ? consecutiveSameCategory : 1) * -1);
            if (!current.isScheduled()) notDoneTasksBefore.add(current);
            result.putGroup("shrink", notDoneTasksBefore);
            result.setTotalCount(sumTaskDurations(notDoneTasksBefore) - current.getDuration());
            return result;
        }

        AppUtils.logError("design #10");
        // DESIGN #10: Cannot be moved, no available time
        result.clearModified();
        result.setName(getTextOf(R.string.cannot_move));
        result.setFilter("high");
        result.setChecklistCode(getTextOf(R.string.no_tasks_for_aa));
        return result;
    }

    public boolean fitsInRemainingSpace(List<ChecklistTask> list, int remainingMinutes) {
        int dayMinutes = AppUtils.minutesPerDay;
        for (ChecklistTask task : list) {
            // Each task gives back the part of the day it leaves unfilled. An empty list returns
            // true only when remainingMinutes is already zero or less.
            int available = dayMinutes - task.getDuration();
            remainingMinutes -= available;
        }
        return remainingMinutes <= 0;
    }

    public ChecklistState checkMoveUpPossible(View taskView) {
        ChecklistState state = new ChecklistState();
        int idx = indexOfRow(taskView);
        // A row that cannot be found yields a default state instead of an exception.
        if (idx < 0) {
            AppUtils.logMessage(appContext, "e", "checkMoveUpPossible: failed to get view/idx", null);
            return state;
        }
        return computeMoveUp(idx);
    }

    // Total duration of the tasks beyond the minimum duration each one needs
    public int totalOverflow(List<ChecklistTask> tasksBefore) {
        int total = 0;
        for (ChecklistTask task : tasksBefore) {
            total += task.getDuration();
        }
        // For tasks of 30, 45 and 20 minutes with a 15-minute minimum: 95 - 3*15 = 50. An empty
        // list gives 0.
        return total - tasksBefore.size() * AppUtils.getTaskMinDuration(appContext);
    }

    public void reloadDayTaskList(String prefs) {
        refreshDayTaskList(true, prefs);
    }

    /**
     * Works out whether the task at the given index can be removed and which
     * tasks would have to expand to fill its place.
     */
    public ChecklistState computeRemove(int selectedIdx) {
        ChecklistState result = new ChecklistState();
        ChecklistTask current = tasks.get(selectedIdx);
        List<ChecklistTask> tasksToExpand = new ArrayList<>();

        // Removing the last task leaves no following task to resize, so it is allowed as is.
        if (selectedIdx == tasks.size() - 1) {
            result.markModified();
            return result;
        }

        // Removal is refused when the task is movable and a movable task precedes it.
        if (isMovable(current) && hasMovablePrevious(current)) {
            result.clearModified();
            result.setName(getTextOf(R.string.cannot_remove) + ": " + current.getStatus());
            result.setFilter("high");
            result.setChecklistCode(getString(R.string.no_tasks_for_aa));
            return result;
        }

        if (!hasPendingAfter(current.getListPosition(), tasks)) {
            result.markModified();
            return result;
        }

        List<ChecklistTask> tasksAbove = getNotDoneTasksBefore(current.getListPosition());
        List<ChecklistTask> tasksBelow = tasksAfter(current);
        // Tasks below take precedence; the tasks above expand only when none follow.
        if (tasksBelow.size() > 0) {
            tasksToExpand = tasksBelow;
        } else if (tasksAbove.size() > 0) {
            tasksToExpand = tasksAbove;
        }
        if (tasksToExpand.size() == 0) {
            //cannot be removed, no tasks below nor above
            result.clearModified();
            result.setName(getTextOf(R.string.cannot_remove) + ": " + current.getStatus());
            result.setFilter("high");
            result.setChecklistCode(getTextOf(R.string.no_tasks_for_aa));
            return result;
        }
        result.markModified();
        result.putGroup("expand", tasksToExpand);
        // The sort order holds the expand group's duration plus the removed task's duration, which
        // is the time they must cover.
        result.setSortOrder(sumTaskDurations(tasksToExpand) + current.getDuration());
        return result;
    }

    public void refreshDayTaskList(boolean backup, String message) {
        // With backup the current list is saved first; without it the stored other list is
        // dropped.
        if (backup)
            backupTasks();
        else
            otherTasks = null;
        // With no open database the list becomes empty rather than null, so callers can still
        // iterate it.
        if (taskStore == null || !taskStore.isDatabaseOpen()) {
            AppUtils.logWithTag("e", "refreshDayTaskList DB not ok");
            tasks = new ArrayList<>();
        }
        if (taskStore != null && taskStore.isDatabaseOpen()) {
            // Today's list comes from Ops; any other selected day is read from the database.
            tasks = (lastSelectedIdxD == Ops.getTodayId(baseContext)) ? Ops.getDayList(baseContext) :
                    taskStore.getDayTasksForList(lastSelectedIdxD, "refreshDaytaskList");
        }
    }

    public void setupButtons() {
        LinearLayout buttonRow = AppUtils.createBottomToolbar(this.appContext, this.uiHandler, this.listLayout, true, true, true, true, true, true, false);
        // rootLayout is replaced by the new toolbar, and all the button lookups below depend on
        // that.
        this.rootLayout = buttonRow;
        AppUtils.findDecButton(buttonRow).setOnClickListener(this);
        AppUtils.findDecButton(this.rootLayout).setOnLongClickListener(this);
        AppUtils.findIncrementButton(this.rootLayout).setOnClickListener(this);
        AppUtils.findIncrementButton(this.rootLayout).setOnLongClickListener(this);
        AppUtils.findCheckButton(this.rootLayout).setOnClickListener(this);
        AppUtils.findCheckButton(this.rootLayout).setOnLongClickListener(this);
        AppUtils.findImageButton(this.rootLayout).setOnClickListener(this);
        AppUtils.findImageButton(this.rootLayout).setOnLongClickListener(this);
        AppUtils.findMoreButton(this.rootLayout).setOnClickListener(this);
        AppUtils.findDeleteButton(this.rootLayout).setOnClickListener(this);
        AppUtils.findShortenButton2(this.rootLayout).setOnClickListener(this);
        AppUtils.findLengthenButton(this.rootLayout).setOnClickListener(this);
        AppUtils.findShortenButton(this.rootLayout).setOnClickListener(this);
        AppUtils.findButtonTwo(this.rootLayout).setOnClickListener(this);
        AppUtils.findReplaceButton(this.rootLayout).setOnClickListener(this);
        AppUtils.findMoveButton(this.rootLayout).setOnClickListener(this);
        // The ad handler is passed only when ads are enabled; otherwise null goes in its place.
        LinearLayout actionRow = AppUtils.createBottomToolbar(this.appContext, AppUtils.isAdsEnabled(this.appContext) ? this.uiHandler : null, this.listLayout, true, false, false, false, false, false, true);
        this.actionLayout = actionRow;
        AppUtils.findButton(actionRow).setAllCaps(false);
    }

    public ChecklistState checkRemovePossible(View taskView) {
        ChecklistState state = new ChecklistState();
        int idx = indexOfRow(taskView);
        if (idx < 0) {
            AppUtils.logMessage(appContext, "e", "checkRemovePossible: failed to get taskIdx", null);
            return state;
        }
        return computeRemove(idx);
    }

    public void showChecklist(ChecklistTask item, boolean after, String text) {
        if (item == null) {
            AppUtils.logWithTag("e", "task is null");
            return;
        }

        if (!Modules.isModuleAvailable(appContext, R.integer.mod_checklist_id, 300)) {
            return;
        }

        selectedTask = item;

        if (hasChecklistData(item)) {
            // When the preference is on and this call comes after the task, a checklist that is
            // already complete is not shown again.
            if (Conf.getBoolean(appContext, PrefKey.CL_SHOW_ON_MD_UNLESS_DONE.name()) && after && Checklist.isCompleteFromCode(appContext, item.getChecklistId(), item.getNote())) {
                return;
            }
            AppUtils.sendAnalyticsEvent(appContext, "Usage", "Checklist of a task used", String.format("%s Checklist of a task shown", "EXISTING"));
            // An existing checklist is opened from its id and note; otherwise an empty manager is
            // created.
            checklistMgr = new ChecklistMgr(appContext, this.backgroundHandler, this.uiHandler, item.getChecklistId(), item.getNote());
        } else {
            AppUtils.sendAnalyticsEvent(appContext, "Usage", "Checklist of a task used", String.format("%s Checklist of a task shown", "NEW"));
            checklistMgr = new ChecklistMgr(appContext, this.backgroundHandler, this.uiHandler);
        }

        this.checklistMgr.setItemSource(item);
        this.checklistMgr.setTitle(text);
        this.checklistMgr.showDialog();
    }

    public boolean shouldShowChecklistOnMd(ChecklistTask task) {
        if (!Modules.isModuleAvailable(appContext, R.integer.mod_checklist_id, 300)) {
            return true;
        }
        if (!Conf.getBoolean(appContext, PrefKey.CL_SHOW_ON_MD.name()))
            return true;

        // Returns true unless the module is available, the preference is on, and the task has a
        // positive checklist id whose checklist is not complete.
        return task.getChecklistId() <= 0 || Checklist.isCompleteFromCode(appContext, task.getChecklistId(), task.getNote());
    }

    public void runUpdateInBackground(final int everyNDay) {
        // Each call starts a new thread that nothing tracks or joins, so showEveryNDialog runs off
        // the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                showEveryNDialog(everyNDay);
            }
        }).start();
    }
}
