package com.valtalio.goalist;
import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.ViewSettings;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.dialogs.HistoryDialogs;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Most state here is static, so it is shared by every instance of this activity and outlives any
 * single one.
 */
public class Main extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener,
        FlexibleDialog.Callback, AdapterView.OnItemSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener,
        CompoundButton.OnCheckedChangeListener, SearchManager.OnDismissListener {
    public static boolean clickDisabled;
    static volatile int populateGeneration;
    public static Calendar selectedDate;
    static volatile boolean refreshPending;
    public static String accountType;
    public static String syncAuthority;
    public static List<ViewSettings> listItems;
    public static boolean isDirty;
    public static float baseElemHeight;
    public static int destinationId = -1;
    public static int dayMinutes;
    public static ArrayList<ChecklistTask> tasks;
    public static ArrayList<ChecklistTask> otherTasks;
    static int pendingCount;
    static volatile LinearLayout activeLayout;
    /**
     * -1 means no task is marked. The code tests for it with > -1 and < 0.
     */
    static volatile int markedTaskIdx = -1;
    static volatile int lastAddedId = -1;
    static volatile int markedTaskId = -1;
    private static volatile int activeRunId = -1;
    public static int durationChange;
    public static int pendingPosition = -1;
    static boolean doneExpanded;
    public static boolean clockMode;
    public static boolean hasChanges;
    public LinearLayout actionLayout;
    public IconSet actionIds;
    public LinearLayout contentLayout;
    public ImageView headerImage;
    private ActionMode actionMode;
    protected Menu optionsMenu2;
    private ChecklistMgr checklistMgr;
    public ChecklistTask selectedTask;
    private ParallelsMgr parallelsMgr;
    public Context baseContext;
    private NoteMgr notesMgr;
    public Context appContext;
    private Bundle savedState;
    private View anchorView;
    private Calendar pendingCalendar;
    LinearLayout listLayout2;
    private View anchorView2;
    private FlexibleDialog choosePositionDialog;
    private FlexibleDialog contextMenuDialog;
    private FlexibleDialog syncAccountDialog;
    private FlexibleDialog confirmDialog;
    public ScrollView scrollView;
    protected Handler uiHandler;
    protected Handler backgroundHandler;
    public boolean isActive;
    public int savedPosition;
    public LinearLayout rootLayout;
    /**
     * Keyed by list position minus one.
     */
    public SparseArray<LinearLayout> rowViews = new SparseArray<>();
    public int[] actionButtonIds = {R.id.ab_add_again, R.id.ab_add_before,
            R.id.ab_split, R.id.ab_replace};

    static class ThirdFieldComparator implements Comparator<int[]> {
        @Override
        public int compare(final int[] first, final int[] second) {
            // Orders by the element at index 2, so both arrays need at least three elements. A
            // null on either side counts as equal.
            return first == null || second == null ? 0 : first[2] - second[2];
        }
    }

    public void refreshTitle() {
        // The toolbar is created on demand. If it still cannot be found, nothing is updated.
        if (this.rootLayout == null) {
            setupButtons();
        }
        if (this.rootLayout == null) {
            return;
        }
        final int selectedCount = this.getSelectedCount();
        boolean showThemes = true;
        // visibility values: 0 = VISIBLE, 4 = INVISIBLE, 8 = GONE
        if (selectedCount == 0 && Main.markedTaskIdx > -1) {
            AppUtils.findDecButton(this.rootLayout).setVisibility(0);
            AppUtils.findIncrementButton(this.rootLayout).setVisibility(0);
            AppUtils.findCheckButton(this.rootLayout).setVisibility(0);
            AppUtils.findCheckButton(this.rootLayout).setOnClickListener(this);
            AppUtils.findImageButton(this.rootLayout).setVisibility(0);
            AppUtils.findImageButton(this.rootLayout).setOnClickListener(this);
            AppUtils.findMoreButton(this.rootLayout).setVisibility(0);
            AppUtils.findDeleteButton(this.rootLayout).setVisibility(8);
            AppUtils.findShortenButton2(this.rootLayout).setVisibility(8);
            AppUtils.findLengthenButton(this.rootLayout).setVisibility(8);
            AppUtils.findShortenButton(this.rootLayout).setVisibility(8);
            AppUtils.findNotesButton(this.rootLayout).setVisibility(8);
            AppUtils.findReplaceButton(this.rootLayout).setVisibility(8);
            AppUtils.findMoveButton(this.rootLayout).setVisibility(8);
        }
        else if (this.getSelectedCount() > 0) {
            // In the branches below, the check button stands for moving the selection down and the
            // image button for moving it up. A direction that is unavailable stays visible but has
            // its listener cleared, so it is shown but inert. It is hidden only when neither
            // direction applies.
            final boolean contiguousSelection = this.isContiguousSelection();
            final boolean canSelectNeighbor = this.canSelectNeighbor();
            final boolean taskListComplete = this.isListComplete();
            final boolean mixedDoneState = this.hasMixedDoneState();
            final boolean hasPendingTail = this.hasPendingTailTask();
            if (contiguousSelection && canSelectNeighbor && !taskListComplete && !mixedDoneState) {
                if (Conf.getBoolean(this.appContext, "modMmDownToolbarMulti") && this.moveSelectedDown(true)) {
                    AppUtils.findCheckButton(this.rootLayout).setVisibility(0);
                    AppUtils.findCheckButton(this.rootLayout).setOnClickListener(this);
                    AppUtils.findImageButton(this.rootLayout).setVisibility(0);
                    AppUtils.findImageButton(this.rootLayout).setOnClickListener(null);
                }
                else {
                    AppUtils.findCheckButton(this.rootLayout).setVisibility(8);
                    AppUtils.findImageButton(this.rootLayout).setVisibility(8);
                }
            }
            else if (contiguousSelection && hasPendingTail && !taskListComplete && !mixedDoneState) {
                if (Conf.getBoolean(this.appContext, "modMmUpToolbarMulti") && this.moveSelectedUp(true)) {
                    AppUtils.findImageButton(this.rootLayout).setVisibility(0);
                    AppUtils.findImageButton(this.rootLayout).setOnClickListener(this);
                    AppUtils.findCheckButton(this.rootLayout).setVisibility(0);
                    AppUtils.findCheckButton(this.rootLayout).setOnClickListener(null);
                }
                else {
                    AppUtils.findImageButton(this.rootLayout).setVisibility(8);
                    AppUtils.findCheckButton(this.rootLayout).setVisibility(8);
                }
            }
            else if (contiguousSelection && !taskListComplete) {
                final boolean moveDownSelected = this.moveSelectedDown(true);
                final boolean moveUpSelected = this.moveSelectedUp(true);
                final boolean modmmdowntoolbarmulti = Conf.getBoolean(this.appContext, "modMmDownToolbarMulti");
                final boolean modmmuptoolbarmulti = Conf.getBoolean(this.appContext, "modMmUpToolbarMulti");
                if (modmmdowntoolbarmulti && moveDownSelected && modmmuptoolbarmulti && moveUpSelected) {
                    AppUtils.findCheckButton(this.rootLayout).setVisibility(0);
                    AppUtils.findCheckButton(this.rootLayout).setOnClickListener(this);
                    AppUtils.findImageButton(this.rootLayout).setVisibility(0);
                    AppUtils.findImageButton(this.rootLayout).setOnClickListener(this);
                }
                else if (modmmdowntoolbarmulti && moveDownSelected) {
                    AppUtils.findCheckButton(this.rootLayout).setVisibility(0);
                    AppUtils.findCheckButton(this.rootLayout).setOnClickListener(this);
                    AppUtils.findImageButton(this.rootLayout).setVisibility(0);
                    AppUtils.findImageButton(this.rootLayout).setOnClickListener(null);
                }
                else if (modmmuptoolbarmulti && moveUpSelected) {
                    AppUtils.findCheckButton(this.rootLayout).setVisibility(0);
                    AppUtils.findCheckButton(this.rootLayout).setOnClickListener(null);
                    AppUtils.findImageButton(this.rootLayout).setVisibility(0);
                    AppUtils.findImageButton(this.rootLayout).setOnClickListener(this);
                }
                else {
                    AppUtils.findImageButton(this.rootLayout).setVisibility(8);
                    AppUtils.findCheckButton(this.rootLayout).setVisibility(8);
                }
            }
            else {
                AppUtils.findCheckButton(this.rootLayout).setVisibility(8);
                AppUtils.findImageButton(this.rootLayout).setVisibility(8);
            }
            if (this.getSelectedCount() == 1) {
                final ChecklistTask selected = this.getFirstTask();
                if (Conf.getBoolean(this.appContext, "modMmDelToolbarShowSingle")) {
                    AppUtils.findDeleteButton(this.rootLayout).setVisibility(0);
                }
                else {
                    AppUtils.findDeleteButton(this.rootLayout).setVisibility(8);
                }
                if (Conf.getBoolean(this.appContext, PrefKey.MM_REPLACE_TOOLBAR_SHOW_SINGLE.name())) {
                    AppUtils.findReplaceButton(this.rootLayout).setVisibility(0);
                }
                else {
                    AppUtils.findReplaceButton(this.rootLayout).setVisibility(8);
                }
                if (Conf.getBoolean(this.appContext, PrefKey.MM_MOVE_TOOLBAR_SHOW_SINGLE.name())) {
                    AppUtils.findMoveButton(this.rootLayout).setVisibility(0);
                }
                else {
                    AppUtils.findMoveButton(this.rootLayout).setVisibility(8);
                }
                if (Conf.getBoolean(this.appContext, PrefKey.MM_NOTES_TOOLBAR_SHOW_SINGLE.name())) {
                    AppUtils.findNotesButton(this.rootLayout).setVisibility(0);
                }
                else {
                    AppUtils.findNotesButton(this.rootLayout).setVisibility(8);
                }
                // Shorten and lengthen are offered only for today's list, a task of type one and
                // an available module. Index 0 of the flags is treated as "any overdue" and index
                // 1 as "all overdue".
                if (selected != null && this.getDisplayedDate().equals(Ops.getTodayKey(this.appContext)) && this.isTypeOne(selected) && Modules.isModuleAvailable(this.appContext, R.integer.mod_aa_id, 300)) {
                    final boolean[] overdueFlags = this.getOverdueFlags(this.getFirstTask(), Calendar.getInstance());
                    final boolean overDueAny = overdueFlags[0];
                    final boolean overDueAll = overdueFlags[1];
                    // The duration check keeps the shorten action from being offered for a task
                    // already at or below the minimum duration.
                    if (overDueAny && selected.getDuration() > AppUtils.getTaskMinDuration(this.appContext) && Conf.getBoolean(this.appContext, PrefKey.MM_SHORTEN_TOOLBAR_SHOW_SINGLE.name())) {
                        AppUtils.findShortenButton2(this.rootLayout).setVisibility(0);
                    }
                    else {
                        AppUtils.findShortenButton2(this.rootLayout).setVisibility(8);
                    }
                    if (overDueAll && Conf.getBoolean(this.appContext, PrefKey.MM_LENGTHEN_TOOLBAR_SHOW_SINGLE.name())) {
                        AppUtils.findLengthenButton(this.rootLayout).setVisibility(0);
                    }
                    else {
                        AppUtils.findLengthenButton(this.rootLayout).setVisibility(8);
                    }
                }
                else {
                    AppUtils.findShortenButton2(this.rootLayout).setVisibility(8);
                    AppUtils.findLengthenButton(this.rootLayout).setVisibility(8);
                }
                if (selected != null && !selected.isFinished() && this.isTypeOne(selected) && Conf.getBoolean(this.appContext, "modMmMarkDoneToolbarShowSingle")) {
                    AppUtils.findShortenButton(this.rootLayout).setVisibility(0);
                }
                else {
                    AppUtils.findShortenButton(this.rootLayout).setVisibility(8);
                }
                if (!Conf.getBoolean(this.appContext, "modMmMoreToolbarSingle")) {
                    AppUtils.findMoreButton(this.rootLayout).setVisibility(8);
                }
                else {
                    AppUtils.findMoreButton(this.rootLayout).setVisibility(0);
                }
            }
            else {
                if (Conf.getBoolean(this.appContext, "modMmDelToolbarShowSingle")) {
                    AppUtils.findDeleteButton(this.rootLayout).setVisibility(0);
                }
                else {
                    AppUtils.findDeleteButton(this.rootLayout).setVisibility(8);
                }
                if (Conf.getBoolean(this.appContext, PrefKey.MM_REPLACE_TOOLBAR_SHOW_MULTI.name())) {
                    AppUtils.findReplaceButton(this.rootLayout).setVisibility(0);
                }
                else {
                    AppUtils.findReplaceButton(this.rootLayout).setVisibility(8);
                }
                if (Conf.getBoolean(this.appContext, PrefKey.MM_MOVE_TOOLBAR_SHOW_MULTI.name())) {
                    AppUtils.findMoveButton(this.rootLayout).setVisibility(0);
                }
                else {
                    AppUtils.findMoveButton(this.rootLayout).setVisibility(8);
                }
                AppUtils.findShortenButton2(this.rootLayout).setVisibility(8);
                AppUtils.findLengthenButton(this.rootLayout).setVisibility(8);
                AppUtils.findNotesButton(this.rootLayout).setVisibility(8);
                if (!mixedDoneState && contiguousSelection && canSelectNeighbor && Conf.getBoolean(this.appContext, "modMmMarkDoneToolbarShowMulti")) {
                    AppUtils.findShortenButton(this.rootLayout).setVisibility(0);
                }
                else if (Conf.getBoolean(this.appContext, "modMmMarkDoneToolbarShowMulti")) {
                    // INVISIBLE rather than GONE: the option is on but the selection is not
                    // eligible, so the button keeps its slot in the toolbar.
                    AppUtils.findShortenButton(this.rootLayout).setVisibility(4);
                }
                else {
                    AppUtils.findShortenButton(this.rootLayout).setVisibility(8);
                }
                if (!Conf.getBoolean(this.appContext, "modMmMoreToolbarMulti") || !this.canConvert()) {
                    AppUtils.findMoreButton(this.rootLayout).setVisibility(8);
                }
                else {
                    AppUtils.findMoreButton(this.rootLayout).setVisibility(0);
                }
            }
            // The step buttons belong to the marked-task mode only, so any selection hides them.
            AppUtils.findDecButton(this.rootLayout).setVisibility(8);
            AppUtils.findIncrementButton(this.rootLayout).setVisibility(8);
        }
        final String actionText = (String) AppUtils.findButton(this.actionLayout).getText();
        final LinearLayout visibleLayout;
        // With nothing marked or selected, the action layout replaces the toolbar. It is made
        // visible only when themes or ads apply. When themes are off, the wrap button is hidden
        // and the method returns before the final setVisibility.
        if (Main.markedTaskIdx <= -1 && this.getSelectedCount() <= 0) {
            final boolean ads = AppUtils.isAdsEnabled(this.appContext);
            if (AppUtils.isBlank(actionText) || !Modules.isModuleAvailable(this.appContext, R.integer.mod_day_themes_id, 300)) {
                showThemes = false;
            }
            this.rootLayout.setVisibility(8);
            if (showThemes || ads) {
                this.actionLayout.setVisibility(0);
            }
            visibleLayout = AppUtils.findWrapButton(this.actionLayout);
            if (!showThemes) {
                visibleLayout.setVisibility(8);
                return;
            }
        }
        else {
            this.actionLayout.setVisibility(8);
            visibleLayout = this.rootLayout;
        }
        visibleLayout.setVisibility(0);
    }

    public void refreshTaskAsync(final ChecklistTask task, final boolean updateUi, final boolean runLoop) {
        // With updateUi set, notes are shown on the UI thread and no background refresh runs.
        // Otherwise the refresh runs on a new thread with updateUi false.
        if (updateUi) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Main.this.showNotes(task, updateUi, runLoop);
                }
            });
            return;
        }
        new Thread(new ScheduledRefreshTask(this, task, updateUi, runLoop)).start();
    }

    public void clampScrollPosition() {
        // Clamps pendingPosition into the range from the task minimum duration to MIN_PER_DAY. The
        // upper bound is applied last, so it wins if the two bounds cross. Example: the default of
        // -1 becomes the minimum duration.
        Main.durationChange = pendingPosition;
        if (Main.durationChange < AppUtils.getTaskMinDuration(this.appContext)) {
            Main.durationChange = AppUtils.getTaskMinDuration(this.appContext);
        }
        if (Main.durationChange > AppUtils.MIN_PER_DAY) {
            Main.durationChange = AppUtils.MIN_PER_DAY;
        }
    }

    public void showParallels(final ChecklistTask task) {
        if (task == null) {
            AppUtils.logWithTag("e", "task is null");
            return;
        }
        // The selected task and the manager are replaced before the row lookups, so they stay
        // updated even when the method returns early.
        this.selectedTask = task;
        final ParallelsMgr mgr;
        // Existing parallel data is handed to the manager. Otherwise it starts empty.
        if (this.hasParallels(task)) {
            AppUtils.trackEvent(this.appContext, "Usage", "Parallel Tasks of a task used",
                    String.format("%s Parallel Tasks of a task shown", "EXISTING"));
            mgr = new ParallelsMgr(this.appContext, this.backgroundHandler, this.uiHandler, task.getParallelsData());
        }
        else {
            AppUtils.trackEvent(this.appContext, "Usage", "Checklist of a task used",
                    String.format("%s Parallel Tasks of a task shown", "NEW"));
            mgr = new ParallelsMgr(this.appContext, this.backgroundHandler, this.uiHandler);
        }
        this.parallelsMgr = mgr;
        this.parallelsMgr.setTask(task);
        // Row views are keyed by list position minus one, so list positions count from 1.
        final LinearLayout outer = this.rowViews.get(task.getListPosition() - 1);
        if (outer == null) {
            AppUtils.logWithTag("e", "outer is null");
            return;
        }
        final LinearLayout parallelsContainer = outer.findViewById(R.id.pt_container);
        if (parallelsContainer == null) {
            AppUtils.logWithTag("e", "parallelsContainer is null");
            return;
        }
        this.prepareParallelsView();
        this.parallelsMgr.display();
    }

    /**
     * Shows a dialog for choosing where the marked task is placed.
     *
     * @param alternateMessage
     *            - can be null
     */
    public void choosePosition(final String alternateMessage, final int fromIdx, final String type) {
        // A negative index means no task is marked, and then no dialog is shown.
        if (Main.markedTaskIdx < 0) {
            return;
        }
        ChecklistTask anchorTask;
        try {
            // If the marked index is stale, the dialog still opens with a title built from a null
            // task.
            anchorTask = Main.tasks.get(Main.markedTaskIdx);
        }
        catch (Exception e) {
            AppUtils.logWithTag("e", "choosePosition() - task not found");
            e.printStackTrace();
            anchorTask = null;
        }
        (this.choosePositionDialog = new FlexibleDialog(this.appContext)).putArgument("title", AppUtils.buildTaskText(this.baseContext, Main.selectedDate, anchorTask, true, false, null, false));
        this.choosePositionDialog.newElement();
        this.choosePositionDialog.setElementType("text");
        this.choosePositionDialog.setElementText("  " + this.getString(R.string.main_choose_position_intro));
        if (alternateMessage != null) {
            this.choosePositionDialog.putArgument("message", alternateMessage);
        }
        this.choosePositionDialog.newElement();
        this.choosePositionDialog.setElementKey("where");
        this.choosePositionDialog.setElementType("multiLineSpinner");
        this.choosePositionDialog.setList(AppUtils.getStringArray2(this.baseContext, R.array.main_choose_position_spinner));
        if (fromIdx > 0) {
            this.choosePositionDialog.setSelectedIndex(fromIdx);
        }
        int nrDone = 0;
        for (final ChecklistTask task : Main.tasks) {
            if (task.isFinished()) {
                ++nrDone;
            }
        }
        this.choosePositionDialog.putInt("nrOfDone", nrDone);
        final String firstType = this.getString(R.string.day_task_duration_first);
        final String lastType = this.getString(R.string.day_task_duration_last);
        final int preselected;
        // Only an exact match with the "last" label preselects the final entry; any other type,
        // including the "first" label, preselects entry 0. Example: 10 tasks with 3 done give 7
        // entries, and "last" preselects index 6.
        if (type.equals(firstType) || !type.equals(lastType)) {
            preselected = 0;
        }
        else {
            preselected = Main.tasks.size() - nrDone - 1;
        }
        // Sized to the unfinished count, which matches the number of times k is incremented below.
        final String[] taskStrings = new String[Main.tasks.size() - nrDone];
        final int size = Main.tasks.size();
        int k = 0;
        for (int j = 0; j < size; ++j) {
            final ChecklistTask task2 = Main.tasks.get(j);
            if (!task2.isFinished()) {
                final String n;
                // Labels are computed over the unfinished tasks only. The first unfinished task
                // gets the "first" suffix. The "last" suffix goes only to a task that is also the
                // final one of the whole list, so if the list ends with a done task, no entry is
                // labelled last. A lone unfinished task at the end still gets "first", because k
                // == 0 is checked first.
                if (k == 0) {
                    n = " (" + firstType + ")";
                }
                else if (j != size - 1) {
                    n = "";
                }
                else {
                    n = " (" + lastType + ")";
                }
                taskStrings[k] = AppUtils.buildTaskText(this.baseContext, Main.selectedDate, task2, true, true, n, true);
                k++;
            }
        }
        this.choosePositionDialog.newElement();
        this.choosePositionDialog.setElementKey("taskIdx");
        this.choosePositionDialog.setElementType("multiLineSpinner");
        this.choosePositionDialog.setList(taskStrings);
        if (preselected > 0) {
            this.choosePositionDialog.setSelectedIndex(preselected);
        }
        this.choosePositionDialog.show(this.getSupportFragmentManager(), "choosePosition");
    }

    public void scrollToTop() {
        showProgress(0);
    }

    public void backupTasks() {
        if (Main.tasks == null) {
            Main.otherTasks = null;
        }
        else {
            // Shares the same list object; later changes to tasks also show through otherTasks.
            Main.otherTasks = Main.tasks;
        }
    }

    public void selectTask(final int markedTaskIdx) {
        this.setMarkedPosition(markedTaskIdx);
        // The marked position is always stored, but the id fields change only for indexes 1 and
        // above. Index 0 or an out-of-range index leaves the previous ids in place.
        if (Main.tasks != null && Main.tasks.size() > 0 && markedTaskIdx > 0 && markedTaskIdx < Main.tasks.size()) {
            Main.lastAddedId = Main.tasks.get(markedTaskIdx).getActiveNumber();
            Main.markedTaskId = Main.tasks.get(markedTaskIdx).getId();
        }
    }

    public void showTaskHistory() {
        final Task task = this.selectedTask;
        // Without a selected task this does nothing.
        if (task == null) {
            return;
        }
        HistoryDialogs.createTaskHistory(this.appContext, this.actionIds, this.backgroundHandler, this.uiHandler, task.getId(), this.getDisplayedDate()).show(this.getSupportFragmentManager(), "taskHistory");
    }

    protected void bindTaskView(final ChecklistTask task, final View view) {
        if (task == null || view == null || this.scrollView == null || this.contentLayout == null) {
            return;
        }
        // An unfinished task is scrolled so its view is at the top. A finished task is scrolled to
        // the content layout's top plus the view's offset, but only when that offset is positive.
        // Example: a content top of 120 and a view top of 300 scroll to 420.
        if (!task.isFinished()) {
            AppUtils.scrollToViewTop(this.scrollView, view, this.uiHandler);
            return;
        }
        final int positionOffset = view.getTop();
        if (positionOffset > 0) {
            final int sumY = this.contentLayout.getTop() + positionOffset;
            AppUtils.scrollToTop(this.scrollView, sumY, this.uiHandler, false, -1L);
        }
    }

    public void showGraphHistory() {
        final Task task = this.selectedTask;
        // Without a selected task this does nothing.
        if (task == null) {
            return;
        }
        HistoryDialogs.createGraphHistory(this.appContext, this.backgroundHandler, this.uiHandler, "task", task.getId()).show(this.getSupportFragmentManager(), "graphHistory");
    }

    public void showSyncAccountDialog() {
        final String errorMessage;
        // The "already configured" note and the prefilled username and password both depend on
        // stored credentials.
        if (hasSyncCredentials(this.appContext)) {
            errorMessage = (String) this.getText(R.string.sync_account_already_configured);
        }
        else {
            errorMessage = null;
        }
        (this.syncAccountDialog = new FlexibleDialog(this.appContext)).putArgument("title", this.getString(R.string.sync_account_dialog_title));
        if (errorMessage != null) {
            this.syncAccountDialog.putArgument("error", errorMessage);
        }
        // Must be closed through its buttons so the sync choice and credentials are always
        // answered.
        this.syncAccountDialog.setDismissible(false);
        this.syncAccountDialog.putArgument("__FD_show_check_all", "__FD_false");
        this.syncAccountDialog.addSection("multichoiceDialog", "syncAccMultichoice");
        // Choice id 1 starts from the current syncEnabled preference.
        this.syncAccountDialog.addChoice("syncAccMultichoice", "Enable", 1, Conf.getBoolean(this.appContext, "syncEnabled"));
        this.syncAccountDialog.addSection("userPass", "userPass");
        if (hasSyncCredentials(this.appContext)) {
            this.syncAccountDialog.putInitial("userInit", AppUtils.getStringPref(this.appContext, "syncUsername"));
            this.syncAccountDialog.putInitial("passInit", AppUtils.getStringPref(this.appContext, "syncPassword"));
        }
        this.syncAccountDialog.show(this.getSupportFragmentManager(), "syncAcc");
    }

    public void showSelectAllDialog() {
        // Nothing to select in an empty list.
        if (this.isTaskListEmpty()) {
            return;
        }
        if (!Main.doneExpanded && this.findNextTaskIndex() < 0) {
            return;
        }
        // With done tasks expanded and a next-task index other than 0, a negative index selects
        // only finished tasks and needs no dialog. Otherwise both groups are offered, with both
        // choices preselected. Every other case falls through to selecting only unfinished tasks.
        if (Main.doneExpanded && this.findNextTaskIndex() != 0) {
            if (this.findNextTaskIndex() < 0) {
                this.setTasksSelected(false, true);
                return;
            }
            (this.contextMenuDialog = new FlexibleDialog(this.appContext)).putArgument("__FD_container_no_padding", "__FD_true");
            this.contextMenuDialog.addSection("multichoiceDialog", "selectAll");
            this.contextMenuDialog.addChoice("selectAll", "Not done", 1, true);
            this.contextMenuDialog.addChoice("selectAll", "Done", 2, true);
            this.contextMenuDialog.setOnOkClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The list is checked again on OK because it may have changed while the dialog
                    // was open. Choice ids 1 and 2 are the "Not done" and "Done" entries added
                    // above.
                    if (Main.this.contextMenuDialog != null && !Main.this.isTaskListEmpty()) {
                        Main.this.contextMenuDialog.dismiss();
                        final HashMap<Integer, Boolean> multiSelectAll = Main.this.contextMenuDialog.getChoiceStates("selectAll");
                        if (multiSelectAll == null) {
                            return;
                        }
                        final boolean selectUnfinished = multiSelectAll.get(1);
                        final boolean selectFinished = multiSelectAll.get(2);
                        if (!selectUnfinished && !selectFinished) {
                            return;
                        }
                        // When both choices are ticked, selection runs in two passes, first
                        // unfinished and then finished.
                        if (selectUnfinished) {
                            Main.this.setTasksSelected(true, false);
                        }
                        if (selectFinished) {
                            Main.this.setTasksSelected(false, true);
                        }
                    }
                }
            });
            this.contextMenuDialog.show(this.getSupportFragmentManager(), "selectAll");
            return;
        }
        this.setTasksSelected(true, false);
    }

    public int findTaskPosition(final List<ChecklistTask> tasks, final int itemId) {
        return this.adjustListDuration(tasks, itemId, 1001);
    }

    /**
     * Walks the tasks in list order and stops at the first unfinished task when unfinished ones
     * are not wanted, so finished tasks are only reached if they come before any unfinished one. A
     * task is toggled when its done state matches a requested flag. Row views are looked up by
     * list position minus one.
     */
    public void setTasksSelected(final boolean selectUnfinished, final boolean selectFinished) {
        for (final ChecklistTask task : Main.tasks) {
            if (!selectUnfinished && !task.isFinished()) {
                break;
            }
            if (!selectUnfinished || task.isFinished()) {
                if (!selectFinished || !task.isFinished()) {
                    continue;
                }
            }
            this.toggleMultiSelect(this.getItemOuterView(task.getListPosition() - 1), true);
        }
    }

    public int getRemainingHeight() {
        // Minutes not yet taken by pending tasks, never below 0. Example: 600 day minutes with 650
        // pending gives 0.
        final int h = Main.dayMinutes - Main.pendingCount;
        return (h <= 0) ? 0 : h;
    }
}
