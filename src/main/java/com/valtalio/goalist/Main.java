package com.valtalio.goalist;

import android.accounts.Account;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.checklist.Checklist;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.model.DayStats;
import com.valtalio.goalist.model.Note;
import com.valtalio.goalist.checklist.Task;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Main extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener,
        FlexibleDialog.Callback, AdapterView.OnItemSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener,
        CompoundButton.OnCheckedChangeListener, SearchManager.OnDismissListener {

    /** Orders entries by their third value. */
    static class ThirdFieldComparator implements Comparator<int[]> {
        @Override
        public int compare(int[] first, int[] second) {
            // When either array is null the pair compares equal, and the sort keeps their relative
            // order.
            if (first != null && second != null) {
                // Ascending by the third element: {0,0,2} sorts before {0,0,7}.
                return first[2] - second[2];
            }
            return 0;
        }
    }
    public static boolean clockMode;
    public static String dateFormat;
    public static int lastAddedState = -1;
    public static int lastSelectedIdxC = -1;
    public static int lastSelectedIdxD = -1;
    static volatile int refreshCount;
    public static String currentDateKey;
    public static Calendar selectedDate;
    static volatile boolean refreshPending;
    private static volatile int draggedIndex = -1;
    public static String lastNotifAction;
    public static String searchQuery;
    /**
     * Modes set from the action bar are addBefore, split, replace and addAgain.
     */
    public static String addMode = "add";
    public static List<Note> allNotes;
    private static int mainMode;
    public static boolean dragActive;
    public static boolean dumpState;
    public static float dragStartX;
    public static float dragStartY;
    public static float baseElemHeight;
    public static int destinationId = -1;
    public static int dayMinutes;
    public static ArrayList<ChecklistTask> tasks;
    public static ArrayList<ChecklistTask> otherTasks;
    static int firstTaskIndex;
    static volatile LinearLayout listLayout;
    private static volatile LinearLayout doneTaskListLayout;
    static volatile int markedTaskIdx = -1;
    static volatile int lastMenuPosition = -1;
    static volatile int markedTaskGroupPosition = -1;
    private static volatile int expandedIndex = -1;
    private static volatile int contextMenuIndex = -1;
    static volatile int lastSelectedIdx = -1;
    public static int scrollMode;
    public static int pendingPosition = -1;
    private static boolean dateChangedByUser;
    static boolean doneExpanded;
    private static boolean statsExpanded;
    private static boolean bundleDestinationIgnored;
    static volatile boolean isPaused;
    static volatile boolean canceled;
    public static boolean skipChecklistCheck;
    public static boolean isBusy;
    public static boolean pendingSync;
    public static boolean dbChanged;
    public LinearLayout statsContainer;
    public IconSet actionIds;
    public LinearLayout notesContainer;
    public DayStats dayStats;
    public LinearLayout doneTasksContainer;
    public int dateOffset;
    public LinearLayout upcomingContainer;
    private Account syncAccount;
    public LinearLayout overdueContainer;
    public LinearLayout dateHeader;
    public ImageView syncIcon;
    public LinearLayout listLayout2;
    private String accountName;
    public LinearLayout listLayout3;
    private ActionMode actionMode;
    public LinearLayout indicatorsLayout;
    protected Menu optionsMenu;
    public LinearLayout actionLayout;
    protected Menu actionModeMenu;
    public TextView titleText;
    public TextView subtitleText;
    public TextView emptyText;
    private List<Task> selectedTasks;
    private ChecklistMgr checklistMgr;
    public ChecklistTask selectedTask;
    private ParallelsMgr parallelsMgr;
    public Context baseContext;
    private NoteMgr noteMgr;
    public Context appContext;
    private int checklistItemPosition;
    private Bundle bundle;
    private View anchorView;
    private ChecklistTask pendingTask;
    private Calendar dayStart;
    long dayStartTime;
    private Spinner sortSpinner;
    private String[] sortFields;
    private int spinnerMode;
    private LinearLayout summaryLayout;
    private LinearLayout goalsLayout;
    LinearLayout toolbarLayout;
    private View dateButton;
    private TextView dateTopText;
    private TextView dateBottomText;
    private MainHelper mainHelper;
    String currentDay;
    private long lastSyncTime;
    private Calendar displayedDate;
    public Calendar currentTime;
    private FlexibleDialog durationDialog;
    private FlexibleDialog contextMenuDialog;
    private FlexibleDialog choosePositionDialog;
    private FlexibleDialog dateDialog;
    public GoalistDatabase taskStore;
    private FlexibleDialog confirmDialog;
    public Intent launchIntent;
    private FlexibleDialog alertDialog;
    public Intent resultIntent;
    private FlexibleDialog syncAccountDialog;
    public ScrollView scrollView;
    protected Handler uiHandler;
    public int scrollPosition;
    protected Handler backgroundHandler;
    public int accentColor;
    public boolean callToActionShown;
    public int fontSize;
    public boolean incNotDone;
    public int testResultsFontSize;
    public boolean clickDisabled;
    public boolean pendingRefresh;
    public LinearLayout mainLayout;
    public String lastAction;
    private TableLayout statsTable = null;
    private long lastStatsRefresh = -1L;
    private long lastPlanId = -1L;
    private long endMillis = -1L;
    public SparseArray<LinearLayout> rowViews = new SparseArray<>();
    Map<Integer, Long> lastRefreshTimes = new HashMap<>();
    public ArrayList<Integer[]> conflictRanges = new ArrayList<>();
    public int[] actionBarEditIds = {R.id.ab_edit, R.id.ab_notes,
            R.id.ab_shorten, R.id.ab_lengthen,
            R.id.ab_mark_done, R.id.ab_checklist,
            R.id.ab_pt};
    /**
     * These actions anchor the selection on the first selected task.
     */
    public int[] multiSelectAddIds = {R.id.ab_add_again, R.id.ab_add_before,
            R.id.ab_split, R.id.ab_replace};
    /**
     * A subset of the add actions that open search to choose the task to insert.
     */
    public int[] searchActionIds = {R.id.ab_add_before, R.id.ab_split,
            R.id.ab_replace};
    private ImageView actionImage = null;
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed on prepare.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // A second destroy call, or one with no mode set, only logs and returns.
            if (Main.this.actionMode == null) {
                AppUtils.logError("onDestroyActionMode mActionMode=null, returning");
                return;
            }
            // The field is cleared before unmarking, so any later call to this method stops at the
            // guard above and the unmark and menu refresh run once per action mode.
            Main.this.actionMode = null;
            if (Ops.getStatCount() > 0) {
                Main.this.unmarkAllTasks(true);
            }
            Main main = Main.this;
            main.updateMenu(main.optionsMenu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            String modeName;
            if (itemId == R.id.ab_add_before) {
                modeName = "addBefore";
                Main.setMode(modeName);
            } else if (itemId == R.id.ab_split) {
                modeName = "split";
                Main.setMode(modeName);
            } else if (itemId == R.id.ab_replace) {
                modeName = "replace";
                Main.setMode(modeName);
            } else if (itemId != R.id.ab_add_again) {
                mode.finish();
                Main.this.unmarkAll();
            } else {
                modeName = "addAgain";
                Main.setMode(modeName);
            }
            // Only the four add actions anchor on the first selected task; other items reach here
            // only after the mode has been finished.
            if (AppUtils.containsInt(Main.this.multiSelectAddIds, itemId)) {
                Main main = Main.this;
                main.selectedTask = main.getFirstTask();
                // The stored index is one less than the anchor task's list position, so list
                // position 3 marks index 2.
                Main.contextMenuIndex = Main.this.selectedTask.getListPosition() - 1;
                Main.this.setMarkedPosition(Main.contextMenuIndex);
            }
            // Add-before opens search only when canAddTask allows it; split and replace always do.
            if (AppUtils.containsInt(Main.this.searchActionIds, itemId)
                    && (itemId != R.id.ab_add_before || Main.this.canAddTask())) {
                Main.this.openSearch();
            }
            if (itemId == R.id.ab_add_again && Main.this.getSelectedCount() == 1) {
                Main main = Main.this;
                main.addTaskAgain(main.selectedTask);
                mode.finish();
                Main.this.reloadDayTaskList("onActionItemClicked2");
                // The size is read after the reload, so both bounds point at the last entry of the
                // reloaded list.
                Main.this.reloadList(Main.tasks.size() - 1, Main.tasks.size() - 1, "onActionItemClicked2");
            }
            if (itemId == R.id.ab_add_again && Main.this.getSelectedCount() > 1) {
                List<Task> list = new ArrayList<>();
                // Sorted in place before the loop reads the selected tasks by index.
                Collections.sort(Ops.statsList, new ThirdFieldComparator());
                // The size is read before the add, so the reload starts at the first new position:
                // with 5 tasks, reloading starts at index 5.
                int size = Main.tasks.size();
                for (int i = 0; i < Main.this.getSelectedCount(); i++) {
                    ChecklistTask task = Main.getTaskAt(i);
                    // One missing task aborts the whole multi-add with nothing added, and the
                    // action mode stays open.
                    if (task == null) {
                        return false;
                    }
                    list.add(task);
                }
                Main main = Main.this;
                AppUtils.addMultipleTasks(main.launchIntent, main.appContext, main.taskStore, Main.dayMinutes, list,
                        (byte) 100, Main.destinationId, -1, Main.addMode, false, false);
                mode.finish();
                Main.this.reloadDayTaskList("onActionItemClicked");
                Main.this.reloadList(size, -1, "onActionItemClicked3");
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Main.this.actionModeMenu = menu;
            mode.getMenuInflater().inflate(R.menu.main_multi_tasks, menu);
            return true;
        }
    };

    private void finishChecklist(boolean commit) {
        ChecklistMgr mgr = checklistMgr;
        Context context;
        String message;
        if (mgr == null) {
            context = appContext;
            message = "Checklist MGR is null";
        } else {
            // This first save does not commit; the commit save runs only after the checklist has
            // been applied to the task.
            Checklist checklist = mgr.saveChecklist(false);
            if (checklist != null) {
                AppUtils.logError("checklist returned is not null");
                applyChecklist(checklistMgr.getTask(), checklist);
                if (commit) {
                    checklistMgr.saveChecklist(true);
                }
                // The manager is dropped only on success; when the save returns null it is kept
                // and the failure is logged.
                checklistMgr = null;
                return;
            }
            context = appContext;
            message = "Checklist is null";
        }
        AppUtils.logEvent(context, "e", message, null);
    }

    private void setupDateHeader(LinearLayout container) {
        AppUtils.postRunnable(appContext, backgroundHandler, new Runnable() {
            @Override
            public void run() {
                // Posts to the same UI handler run in posting order, so this removal always runs
                // before the header is added back at the end, even though both are queued from the
                // background thread.
                Main.this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        container.removeAllViews();
                    }
                });
                Main main = Main.this;
                LinearLayout layout = main.dateHeader;
                // Returning here leaves the container empty, because the removal was already
                // posted.
                if (layout == null) {
                    return;
                }
                main.dateButton = layout.findViewById(R.id.current_date);
                if (Main.this.dateButton == null) {
                    return;
                }
                Main main1 = Main.this;
                main1.dateTopText = (TextView) main1.dateButton.findViewById(R.id.date_top);
                Main main2 = Main.this;
                main2.dateBottomText = (TextView) main2.dateButton.findViewById(R.id.date_bottom);
                Main.this.dateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Main.dateChangedByUser = true;
                        // Tapping the date stores the user's choice before the displayed day is
                        // recomputed.
                        AppUtils.saveBooleanPreference(Main.this.appContext, "dateToDisplay", true);
                        Main.this.onDateChanged("mDateDisplayedBtn");
                    }
                });
                Main.this.dateButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        AppUtils.logError("mDateButton LONG CLICK action");
                        Main main = Main.this;
                        // A long press opens a date dialog that starts at the displayed date.
                        main.dateDialog = Main.createDialog(main.appContext, main.backgroundHandler, main.uiHandler,
                                main.getDisplayedDate(), "dateChange");
                        return true;
                    }
                });
                ImageButton prevButton = (ImageButton) Main.this.dateHeader.findViewById(R.id.arrow_left);
                ImageButton nextButton = (ImageButton) Main.this.dateHeader.findViewById(R.id.arrow_right);
                prevButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Main.dateChangedByUser = true;
                        Main main = Main.this;
                        // The arrows move the displayed date one day back or forward and then
                        // share the same change handling as a tap.
                        main.setDateToDisplay(DateTimeUtils.previousDay(main.displayedDate));
                        Main.this.onDateChanged("arrowPrevDay");
                    }
                });
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Main.dateChangedByUser = true;
                        Main main = Main.this;
                        main.setDateToDisplay(DateTimeUtils.nextDay(main.displayedDate));
                        Main.this.onDateChanged("arrowNextDay");
                    }
                });
                Main.this.refreshDateHeader();
                Main.this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (Main.this.dateHeader != null) {
                                // Any exception from re-adding the header is ignored, so the
                                // container may stay empty.
                                container.addView(Main.this.dateHeader);
                            }
                        } catch (Exception e) {}
                    }
                });
            }
        }, false, true);
    }

    private void setupDoneExpander() {
        if ((doneTasksContainer = (LinearLayout) findViewById(R.id.day_list_done_tasks_container)) == null) {
            return;
        }
        LinearLayout layout = AppUtils.createExpanderHeader(appContext, actionIds,
                getString(R.string.expand_done_tasks_header_text), doneExpanded, 10, false);
        if (layout == null) {
            return;
        }
        // Index 0 puts the expander header above the container's existing children.
        doneTasksContainer.addView(layout, 0);
        doneTaskListLayout = AppUtils.getExpanderContent(layout);
        // With no content view, no click listener is attached, so the header does not respond.
        if (doneTaskListLayout == null) {
            return;
        }
        actionImage = AppUtils.getExpanderIcon(layout);
        View.OnClickListener expanderClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Main.doneTaskListLayout == null) {
                    return;
                }
                AppUtils.logError("done expander click. mDoneExpanded=" + Main.doneExpanded);
                Main.doneExpanded = !Main.doneExpanded;
                Main main = Main.this;
                AppUtils.refreshGoalView(main.appContext, main.actionIds, Main.doneExpanded, Main.doneTaskListLayout,
                        Main.this.actionImage);
                // Collapsing clears marks only when the marked index falls within the task range.
                if (!Main.doneExpanded && Main.markedTaskIdx > -1 && Main.markedTaskIdx < Main.this.getTaskCount()) {
                    AppUtils.logError("done expander IF1. mDoneExpanded=" + Main.doneExpanded);
                    Main.this.unmarkAll();
                }
                if (Main.doneExpanded) {
                    AppUtils.logError("done expander IF2. mDoneExpanded=" + Main.doneExpanded);
                    ArrayList<ChecklistTask> taskList = Main.tasks;
                    // Reload only when plans changed after the last refresh of the done list
                    if (taskList != null && taskList.size() > 0
                            && (Ops.getLastPlanChange() > Main.this.lastRefreshTimes.get(4)
                            || Ops.getLastVgptChange() > Main.this.lastRefreshTimes.get(4))) {
                        AppUtils.logError("Populating list");
                        Main main1 = Main.this;
                        // Reloads every task, from index 0 to the last one.
                        main1.loadTasks(0, main1.getTaskCount() - 1, true, false, "Done expander");
                        // After a reload, the scroll waits 200 ms; with no reload it runs on the
                        // next UI turn.
                        Main.this.uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Main main = Main.this;
                                main.scrollView.scrollTo(0, main.doneTasksContainer.getTop());
                                Main.this.unmarkAll();
                            }
                        }, 200L);
                    } else {
                        AppUtils.logError("NOT populating list as: lastRef="
                                + Main.this.lastRefreshTimes.get(4) + ", and lastPlanC="
                                + Ops.getLastPlanChange() + ", lastVGPTC=" + Ops.getLastVgptChange() + ", list=" + Main.tasks);
                        Main.this.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Main main = Main.this;
                                main.scrollView.scrollTo(0, main.doneTasksContainer.getTop());
                                Main.this.unmarkAll();
                            }
                        });
                    }
                }
            }
        };
        AppUtils.getExpanderHeaderView(layout).setOnClickListener(expanderClickListener);
    }

    private void setupDailyNotes() {
        List<Integer> list = getDailyNoteIds();
        // With no daily note ids, no manager is created and noteMgr keeps its previous value.
        if (list != null && list.size() != 0) {
            (noteMgr = new NoteMgr(appContext, backgroundHandler, uiHandler, notesContainer)).setDailyMode(true);
            List<Note> dailyNotes = new ArrayList<>();
            // Hidden ids are stored per date: the preference key is the HIDDEN_DAILY name followed
            // by currentDateKey.
            List<Integer> hiddenIds = AppUtils.parseIntList(Conf.readString(appContext,
                    PrefKey.HIDDEN_DAILY.name() + currentDateKey));
            // Daily notes (type 30) not hidden for the current date
            for (Note note : allNotes) {
                if (note.getType() == 30 && !AppUtils.listContains(hiddenIds, note.getId())) {
                    dailyNotes.add(note);
                }
            }
            noteMgr.setNotes(dailyNotes);
            noteMgr.showNotes(dailyNotes);
        }
    }

    private int currentTaskIndex() {
        ChecklistTask task = selectedTask;
        int index = -1;
        // With no selected task, this falls back to the marked index and stores that task in
        // selectedTask as a side effect.
        if (task == null && Main.markedTaskIdx > -1) {
            ArrayList<ChecklistTask> taskList = tasks;
            if (taskList != null && taskList.size() > Main.markedTaskIdx) {
                selectedTask = tasks.get(Main.markedTaskIdx);
            }
        }
        if (selectedTask == null) {
            return -1;
        }
        // Only replace, split and addBefore use the task's list position; every other mode,
        // including add and addAgain, gives -1.
        return addMode.equals("replace") || addMode.equals("split") || addMode.equals("addBefore")
                ? selectedTask.getListPosition() : index;
    }
}
