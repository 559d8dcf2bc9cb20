package com.valtalio.goalist;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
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
import androidx.drawerlayout.widget.DrawerLayout;
import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.BillingShop;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.DevOptions;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.Backup;
import com.valtalio.goalist.cards.Categories;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.cards.TaskCard;
import com.valtalio.goalist.cards.TaskSetsCard;
import com.valtalio.goalist.checklist.Checklist;
import com.valtalio.goalist.checklist.ChecklistEntry;
import com.valtalio.goalist.checklist.ChecklistState;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.CodedValue;
import com.valtalio.goalist.checklist.ElementStyle;
import com.valtalio.goalist.checklist.GoalProgress;
import com.valtalio.goalist.checklist.GoalSettings;
import com.valtalio.goalist.checklist.ListOption;
import com.valtalio.goalist.checklist.MapTagElement;
import com.valtalio.goalist.checklist.ReminderItem;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.checklist.TaskSchedule;
import com.valtalio.goalist.checklist.TaskSet;
import com.valtalio.goalist.checklist.TaskSnapshot;
import com.valtalio.goalist.checklist.ViewSettings;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.notifs.AlarmReceiver;
import com.valtalio.goalist.notifs.NotificationHelper;
import com.valtalio.goalist.widgets.WidgetUpdater;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Many fields are static, so their values are shared by every instance of this activity and
 * outlive any one of them.
 * This activity is its own listener for clicks, long clicks, dialog callbacks, spinner selection,
 * preference changes, checkbox changes and search dismissal. Fields declared static belong to the
 * class, not to one instance, so static helpers such as importGexFile can use them.
 * Most state here is static, so it is shared by every instance of this activity and outlives any
 * single one.
 * Main screen of the checklist. Most of its state is static so that posted runnables, dialogs and
 * helper classes all see the same day, list, tasks and selection. Indices such as sTaskMarkedIdx
 * and sContextMenuTaskIdx are 0-based and use -1 for "none".
 * The activity is itself the listener for clicks, long clicks, dialog results, spinner selection,
 * preference changes, check toggles and search dismissal. The list state below is static, so it is
 * shared by every instance of this activity.
 */
public class Main extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, FlexibleDialog.Callback, AdapterView.OnItemSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener, CompoundButton.OnCheckedChangeListener, SearchManager.OnDismissListener {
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

    public static boolean clockMode = false;
    public static String dateFormat;
    public static int lastAddedState = -1;
    public static int lastSelectedIdxC = -1;
    public static int lastSelectedIdxD = -1;
    static volatile int refreshCount;
    // current date of the selected view
    public static String currentDateKey;
    public static java.util.Calendar selectedDate;
    static volatile boolean refreshPending = false;
    static volatile int draggedIndex = -1;
    public static String lastNotifAction;
    public static String searchQuery;
    /**
     * Modes set from the action bar are addBefore, split, replace and addAgain.
     */
    public static String addMode = "add";
    public static List<ViewSettings> allNotes;
    private static int mainMode;
    public static boolean dragActive = false;
    public static boolean dumpState;
    public static float dragStartX;
    public static float dragStartY;
    public static float baseElemHeight;
    public static int destinationId = -1;
    public static int dayMinutes;
    public static ArrayList<com.valtalio.goalist.checklist.ChecklistTask> tasks;
    public static ArrayList<com.valtalio.goalist.checklist.ChecklistTask> otherTasks;
    static int firstTaskIndex;
    static volatile LinearLayout listLayout;
    private static volatile android.widget.LinearLayout doneTaskListLayout;
    /**
     * A value of -1 means no task is marked. Otherwise this is an index into tasks.
     */
    static volatile int markedTaskIdx = -1;
    /**
     * -1 in these index and id fields means no entry.
     */
    private static volatile int lastMenuPosition=-1;
    static volatile int markedTaskGroupPosition = -1;
    private static volatile int expandedIndex = -1;
    private static volatile int contextMenuIndex = -1;
    static volatile int lastSelectedIdx = -1;
    public static int scrollMode;
    /**
     * Receives the previous durationChange before it is replaced.
     */
    public static int pendingPosition = -1;
    private static boolean dateChangedByUser;
    static boolean doneExpanded;
    private static boolean statsExpanded = false;
    private static boolean bundleDestinationIgnored = false;
    static volatile boolean isPaused;
    static volatile boolean canceled;
    private static boolean skipChecklistCheck = false;
    public static boolean isBusy;
    public static boolean pendingSync;
    public static boolean dbChanged;
    private LinearLayout statsContainer;
    public IconSet actionIds;
    public LinearLayout notesContainer;
    public LinearLayout doneTasksContainer;
	public static int dateOffset;
    public LinearLayout upcomingContainer;
    private Account syncAccount;
    public LinearLayout overdueContainer;
    public LinearLayout dateHeader;
    public ImageView syncIcon;
    static volatile LinearLayout listLayout2;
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
    public ChecklistTask selectedTask = null;
    private ParallelsMgr parallelsMgr;
    public Context baseContext;
    private NoteMgr noteMgr;
    public Context appContext;
    private int checklistItemPosition;
    private Bundle bundle;
    private View anchorView;
    private ChecklistTask pendingTask;
    private Calendar dayStart;
  private long dayStartTime;
    private Spinner sortSpinner;
    private String[] sortFields;
    private int spinnerMode;
    private LinearLayout summaryLayout;
    private LinearLayout goalsLayout;
    LinearLayout toolbarLayout;
    private View dateButton;
    private TextView dateTopText;
    private TextView dateBottomText;
    java.lang.String currentDay;
    private long lastSyncTime;
    private Calendar displayedDate;
    public Calendar currentTime;
    private FlexibleDialog durationDialog;
    private FlexibleDialog contextMenuDialog;
    private FlexibleDialog choosePositionDialog;
    private FlexibleDialog dateDialog;
    public GoalistDatabase taskStore;
    private FlexibleDialog confirmDialog;
    private Intent launchIntent;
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
	public static boolean clickDisabled;
	public static boolean pendingRefresh;
    public LinearLayout mainLayout;
    public String lastAction;
    private TableLayout statsTable = null;
    private long lastStatsRefresh = -1L;
    private long lastPlanId = -1L;
    private long endMillis = -1L;
    /**
     * Keyed by list position minus one.
     */
    public SparseArray<LinearLayout> rowViews = new SparseArray<>();
    Map<Integer, Long> lastRefreshTimes = new HashMap<>();
    /**
     * Each entry is {string resource id, icon}. The list is rebuilt every time the row menu opens.
     */
    public  ArrayList<Integer[]> conflictRanges = new ArrayList<>();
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

    private void completeChecklist(boolean commit) {
        ChecklistMgr mgr = checklistMgr;
        Context context;
        String message;
        if (mgr == null) {
            context = appContext;
            message = "Checklist MGR is null";
        } else {
            // This first save does not commit; the commit save runs only after the checklist has
            // been applied to the task.
            Checklist checklist = mgr.buildChecklist(false);
            if (checklist != null) {
                AppUtils.logError("checklist returned is not null");
                updateChecklistRun(checklistMgr.getItemSource(), checklist);
                if (commit) {
                    checklistMgr.buildChecklist(true);
                }
                // The manager is dropped only on success; when the save returns null it is kept
                // and the failure is logged.
                checklistMgr = null;
                return;
            }
            context = appContext;
            message = "Checklist is null";
        }
        AppUtils.logMessage(context, "e", message, null);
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
                        AppUtils.savePrefBoolean(Main.this.appContext, "dateToDisplay", true, false);
                        Main.this.onDateChanged("mDateDisplayedBtn");
                    }
                });
                Main.this.dateButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        AppUtils.logError("mDateButton LONG CLICK action");
                        Main main = Main.this;
                        // A long press opens a date dialog that starts at the displayed date.
                        main.dateDialog = Main.createCalendarDialog(main.appContext, main.backgroundHandler, main.uiHandler,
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
                        main.setDateToDisplay(DateTimeUtils.previousDayString(main.currentDay2));
                        Main.this.onDateChanged("arrowPrevDay");
                    }
                });
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Main.dateChangedByUser = true;
                        Main main = Main.this;
                        main.setDateToDisplay(DateTimeUtils.nextDayString(main.currentDay2));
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
        LinearLayout layout = AppUtils.createExpanderLayout(appContext, actionIds,
                getString(R.string.expand_done_tasks_header_text), doneExpanded, 10, false);
        if (layout == null) {
            return;
        }
        // Index 0 puts the expander header above the container's existing children.
        doneTasksContainer.addView(layout, 0);
        doneTaskListLayout = AppUtils.findExpanderContainer(layout);
        // With no content view, no click listener is attached, so the header does not respond.
        if (doneTaskListLayout == null) {
            return;
        }
        actionImage = AppUtils.findExpanderUpDownIcon(layout);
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
                            && (Ops.getLastPlanChange() > Main.this.alarmTimes.get(4)
                            || Ops.getLastGoalCheck() > Main.this.alarmTimes.get(4))) {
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
                                + Main.this.alarmTimes.get(4) + ", and lastPlanC="
                                + Ops.getLastPlanChange() + ", lastVGPTC=" + Ops.getLastGoalCheck() + ", list=" + Main.tasks);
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
        AppUtils.findExpanderHeader(layout).setOnClickListener(expanderClickListener);
    }

    private void setupDailyNotes() {
        List<Integer> list = getReminderIds();
        // With no daily note ids, no manager is created and noteMgr keeps its previous value.
        if (list != null && list.size() != 0) {
            (noteMgr = new NoteMgr(appContext, backgroundHandler, uiHandler, notesContainer)).setFilterActive(true);
            List<ViewSettings> dailyNotes = new ArrayList<>();
            // Hidden ids are stored per date: the preference key is the HIDDEN_DAILY name followed
            // by currentDateKey.
            List<Integer> hiddenIds = AppUtils.parseIntList(Conf.getString2(appContext,
                    PrefKey.HIDDEN_DAILY.name() + currentDateKey));
            // Daily notes (type 30) not hidden for the current date
            for (ViewSettings note : listItems) {
                if (note.getMaxRows() == 30 && !AppUtils.listContainsInt(hiddenIds, note.getFontSize())) {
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

    static int pendingCount = 0;
    static volatile android.widget.LinearLayout activeLayout;
    static volatile int lastAddedId = -1;
    static volatile int markedTaskId = -1;
    // index of the task the context menu was opened for
    private static volatile int contextMenuTaskIdx = -1;
    public ChecklistState ckFolder;
    public LinearLayout contentLayout;
    public ImageView dateIcon;
    public TextView titleView;
    private int contextMenuPosition;
    private View rootView;
    private int statType;
    private LinearLayout contentLayout3;
    private ThemeHelper colorSchemes;
    public int layoutVersion;
    public boolean pendingRefresh2;
    Map<Integer, Long> alarmTimes = new HashMap<Integer, Long>();

    /**
     * Builds the start view for a day list: one request card or a quote, followed by the action
     * buttons. Selection is cleared first, even when activeLayout is null and nothing else
     * happens.
     */
    private void buildDayListStart() {
        unmarkAll();
        selectedTask = null;
        contextMenuTaskIdx = -1;

        if (activeLayout == null) {
            return;
        }
        
        long lastGvsReg = AppUtils.getLongPref2(appContext, PrefKey.GVS_LAST_REG_REQ.name());
        long lastGvsVote = AppUtils.getLongPref2(appContext, PrefKey.GVS_LAST_VOTE_REQ.name());
        long lastRateReq = AppUtils.getLongPref2(appContext, PrefKey.LAST_RATE_REQ.name());
        long lastForumReq = AppUtils.getLongPref2(appContext, PrefKey.LAST_FORUM_REQ.name());
        long nowMillis = System.currentTimeMillis();

        // At most one request card (register, vote, forum, rate) is shown, otherwise a quote view
        final LinearLayout dayRequests;

        // 2419200000 ms is 28 days (28 × 86,400,000). hasVoterId makes the register and vote
        // branches exclusive: registration is offered only to non-voters, the vote card only to
        // voters with votes left.
        if (Ops.getMapListTaskCount() > 20 && nowMillis - lastGvsReg > 2419200000L
                && Modules.hasVotePower(appContext) && !Modules.hasVoterId(appContext) && !pendingRefresh2) {
            // Setting this flag blocks every request branch on later calls while it stays true, so
            // at most one request card appears per flag cycle.
            pendingRefresh2 = true;
            dayRequests = (LinearLayout) AppUtils.inflateLayout(appContext, activeLayout, R.layout.day_list_start_gvs_register);
            if (dayRequests == null)
                return;
            final TextView msg1 = dayRequests.findViewById(R.id.msg1);
            final TextView msg2 = dayRequests.findViewById(R.id.msg2);
            Button btn = dayRequests.findViewById(R.id.btn);
            String messages[] = getResources().getStringArray(R.array.gvs_register);
            if (messages.length > 0) {
                Random generator = new Random();
                int idx = generator.nextInt(messages.length);
                // split takes a regex, so the pipe is escaped; a bare "|" would be an empty
                // alternation and split between every character. Entries are "title|body|button",
                // and fields past the third are ignored here.
                String msgDetails[] = messages[idx].split("\\|");
                if (msgDetails.length >= 3) {
                    msg1.setText(msgDetails[0]);
                    msg2.setText(msgDetails[1]);
                    btn.setText(msgDetails[2]);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.openRegistration(appContext);
                        }
                    });
                }
            }
            // The timestamp is saved even when the string array is empty or an entry has fewer
            // than three fields, so the 28-day wait restarts whether or not any text was shown.
            AppUtils.saveRelativeTime(appContext,PrefKey.GVS_LAST_REG_REQ.name(),nowMillis);
        } else if (Ops.getMapListTaskCount() > 20 && nowMillis - lastGvsVote > 2419200000L
                && Modules.hasVotePower(appContext) && Modules.hasVoterId(appContext)
                && Modules.getVotesRemaining(appContext) > 0 && !pendingRefresh2) {
            pendingRefresh2 = true;
            dayRequests = (LinearLayout) AppUtils.inflateLayout(appContext, activeLayout, R.layout.day_list_start_gvs_register);
            if (dayRequests == null)
                return;
            final TextView msg1 = dayRequests.findViewById(R.id.msg1);
            final TextView msg2 = dayRequests.findViewById(R.id.msg2);
            Button btn = dayRequests.findViewById(R.id.btn);
            String messages[] = getResources().getStringArray(R.array.gvs_vote);
            if (messages.length > 0) {
                Random generator = new Random();
                int idx = generator.nextInt(messages.length);
                String msgDetails[] = messages[idx].split("\\|");
                if (msgDetails.length >= 3) {
                    msg1.setText(msgDetails[0]);
                    // The second field is a format pattern that receives the remaining vote count.
                    msg2.setText(String.format(msgDetails[1],Modules.getVotesRemaining(appContext)));
                    btn.setText(msgDetails[2]);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.openModules(appContext,null,-1, (byte) 100,destinationId);
                        }
                    });
                }
            }
            AppUtils.saveRelativeTime(appContext, PrefKey.GVS_LAST_VOTE_REQ.name(), nowMillis);
        } else if (nowMillis - lastForumReq > 2419200000L && Ops.isDayBusy(appContext)
                && !pendingRefresh2) {
            pendingRefresh2 = true;
            dayRequests = (LinearLayout) AppUtils.inflateLayout(appContext, activeLayout, R.layout.day_list_start_rate_us);
            if (dayRequests == null)
                return;
            ImageView img = dayRequests.findViewById(R.id.img);
            final TextView msg1 = dayRequests.findViewById(R.id.msg1);
            final TextView msg2 = dayRequests.findViewById(R.id.msg2);
            Button btn = dayRequests.findViewById(R.id.btn);
            String messages[]= getResources().getStringArray(R.array.join_forum);
            if (messages.length > 0) {
                Random generator = new Random();
                int idx = generator.nextInt(messages.length);
                String msgDetails[] = messages[idx].split("\\|");
                String forumLink = getString(R.string.goalist_forum);
                // An optional fourth field overrides the default forum link for this message only.
                if (msgDetails.length >= 4)
                    forumLink = msgDetails[3];
                if (msgDetails.length >= 3) {
                    msg1.setText(msgDetails[0]);
                    msg2.setText(msgDetails[1]);
                    btn.setText(msgDetails[2]);
                    AppUtils.bindClickOpenLink(appContext,btn,forumLink);
                }
            }
            AppUtils.saveRelativeTime(appContext,PrefKey.LAST_FORUM_REQ.name(),nowMillis);
        } else if (nowMillis - lastRateReq > 1814400000L && Ops.isDayBusy(appContext)
                && !pendingRefresh2) {
            pendingRefresh2 = true;
            dayRequests = (LinearLayout) AppUtils.inflateLayout(appContext, activeLayout, R.layout.day_list_start_rate_us);
            if (dayRequests == null)
                return;
            ImageView img = dayRequests.findViewById(R.id.img);
            final TextView msg1 = dayRequests.findViewById(R.id.msg1);
            final TextView msg2 = dayRequests.findViewById(R.id.msg2);
            Button btn = dayRequests.findViewById(R.id.btn);
            String messages[]= getResources().getStringArray(R.array.rate_req);
            if (messages.length > 0) {
                Random generator = new Random();
                int idx = generator.nextInt(messages.length);
                String msgDetails[] = messages[idx].split("\\|");
                if (msgDetails.length >= 3) {
                    msg1.setText(msgDetails[0]);
                    msg2.setText(msgDetails[1]);
                    btn.setText(msgDetails[2]);
                }
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.refreshActivity(appContext);
                    }
                });
            }
            AppUtils.saveRelativeTime(appContext,PrefKey.LAST_RATE_REQ.name(),nowMillis);
        } else {
            // Only the quote path scrolls to the top; request cards leave the scroll position as
            // is.
            scrollToTop();
            dayRequests = AppUtils.createDayQuoteView(appContext, actionIds, activeLayout, 10);
        }

        LinearLayout buttons;
        // Layout version 10 and above builds the buttons in code; lower versions use the fixed
        // legacy layout with this activity as click listener.
        boolean useLightButtons = layoutVersion >= 10;
        if (useLightButtons) {
            buttons = (LinearLayout) AppUtils.inflateLayout(appContext,activeLayout,
                    R.layout.day_list_start_buttons_light);
        } else
            buttons = (LinearLayout) AppUtils.inflateLayout(appContext,activeLayout,R.layout.day_list_start_buttons);

        if (useLightButtons) {
           Map<?,?> views=null;
           View copyDayOuter=null, addOtxrOuter=null, addTsOuter=null, showTutOuter=null,
                   addEveryNOuter=null;
            // Copy-day is offered when any of the three counts is positive.
            if (Ops.getMapListTaskCount() > 0 || taskStore.countActiveTasks() > 0
                    || taskStore.countRows("map_list_task") > 0) {
                views=AppUtils.createTagItem(appContext,actionIds,colorSchemes,buttons,
                                appContext.getString(R.string.day_list_start_copy_day),
                                AppUtils.getThemeResourceId(appContext,R.attr.ic_copy));				
                copyDayOuter=(View) views.get("container");
                if (copyDayOuter!=null) {
                    copyDayOuter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dateDialog=createCalendarDialog(appContext,
                                    backgroundHandler,uiHandler,
                                    getDisplayedDate(),
                                    "datePickCopyDay");
                        }
                    });
                }
                buttons.addView(copyDayOuter);
            }

            views=AppUtils.createTagItem(appContext,actionIds,colorSchemes,buttons,
                            appContext.getString(R.string.day_list_start_add_task),
                            AppUtils.getThemeResourceId(appContext,R.attr.ic_add_item));
            addOtxrOuter=(View) views.get("container");
            if (addOtxrOuter!=null) {
                addOtxrOuter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        taskStore.rebuildSearchIndex(false);
                        startSearch(null,true,null,false);
                    }
                });
            }
            buttons.addView(addOtxrOuter);

            if (taskStore.countActiveTasks() > 0) {
                int addRecId;
                // The periodic wording needs both vote power and the module version; otherwise the
                // everyday wording is used.
                if (Modules.hasVotePower(appContext)
                        && Modules.meetsModuleVersion(appContext,
                        R.integer.mod_prds_id))
                    addRecId=R.string.add_periodic_tasks;
                else
                    addRecId=R.string.main_menu_add_everyday;
                views=AppUtils.createTagItem(appContext,actionIds,colorSchemes,buttons,
                        appContext.getString(addRecId),
                        AppUtils.getThemeResourceId(appContext,R.attr.ic_recurrent));
                addEveryNOuter=(View) views.get("container");
                if (addEveryNOuter!=null) {
                    addEveryNOuter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showEverydayTasksDialog();
                        }
                    });
                }
                buttons.addView(addEveryNOuter);

            }

            views=AppUtils.createTagItem(appContext,actionIds,colorSchemes,buttons,
                    appContext.getString(R.string.day_list_start_add_ts),actionIds.getIcon(IconSet.ADD_TS));
            addTsOuter=(View) views.get("container");
            if (addTsOuter!=null) {
                addTsOuter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        taskStore.rebuildSearchIndex(false);
                        startSearch(null,true,null,false);
                    }
                });
            }
            buttons.addView(addTsOuter);

          {
                views=AppUtils.createTagItem(appContext,actionIds,colorSchemes,buttons,
                                appContext.getString(R.string.day_list_start_help),
                                AppUtils.getThemeResourceId(appContext,R.attr.ic_manual));
                showTutOuter=(View) views.get("container");
                if (showTutOuter!=null) {
                    showTutOuter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.openWelcome(appContext);
                        }
                    });
                }
                buttons.addView(showTutOuter);
            }

        } else { // !useLightButtons

            View copyDayOuter = buttons.findViewById(R.id.copy_day_outer);
            Button copyDay = buttons.findViewById(R.id.copy_day);
            View addTsOuter = buttons.findViewById(R.id.add_ts_outer);
            Button addTs = buttons.findViewById(R.id.add_ts);
            View showTutOuter = buttons.findViewById(R.id.show_tut_outer);
            Button showTut = buttons.findViewById(R.id.show_tut);
            View showRelOuter = buttons.findViewById(R.id.show_rel_outer);
            Button showRel = buttons.findViewById(R.id.show_rel);
            View addEveryNOuter = buttons.findViewById(R.id.add_everyn_outer);
            Button addEveryN = buttons.findViewById(R.id.add_everyn);
            View addTaskOuter = buttons.findViewById(R.id.add_task_outer);
            Button addTask = buttons.findViewById(R.id.add_task);
            // Returning here leaves activeLayout and alarmTimes untouched, so the previous content
            // stays on screen.
            if (copyDay == null || addEveryN == null || addTask == null || showTut == null || showRel == null
                    || addTs == null) {
                return;
            }
            // The legacy layout keeps the copy-day button only when all three counts are positive;
            // the light layout shows it when any one is.
            if (Ops.getMapListTaskCount() == 0 || taskStore.countActiveTasks() <= 0
                    || taskStore.countRows("map_list_task") <= 0) {
                if (copyDayOuter != null) {
                    copyDayOuter.setVisibility(View.GONE);
                    // Nulling the reference keeps the listener block below from wiring the hidden
                    // button.
                    copyDay = null;
                }
            }

            if (taskStore.countActiveTasks() <= 0 && addEveryNOuter != null) {
                addEveryNOuter.setVisibility(View.GONE);
                addEveryN = null;
            }

            if (addTs != null) {
                addTs.setCompoundDrawablesWithIntrinsicBounds(0, 0, actionIds.getIcon(IconSet.ADD_TS), 0);
            }

            if (addEveryN != null && Modules.hasVotePower(appContext)
                    && Modules.meetsModuleVersion(appContext, R.integer.mod_prds_id)) {
                addEveryN.setText(R.string.add_periodic_tasks);
            }

            try {
                if (copyDay != null) {
                    copyDay.setOnClickListener(this);
                }
                if (addEveryN != null) {
                    addEveryN.setOnClickListener(this);
                }

                if (addTs != null) {
                    addTs.setOnClickListener(this);
                }

                if (addTask != null) {
                    addTask.setOnClickListener(this);
                }
                if (showRel != null) {
                    showRel.setOnClickListener(this);
                }
                if (showTut != null) {
                    showTut.setOnClickListener(this);
                }
            } catch (Exception e) {
                AppUtils.logError("e", "setUpEmptyListView error: ", e);
            }
        }

        // Both entries get the same time used for the request checks above.
        alarmTimes.put(2, nowMillis);
        alarmTimes.put(4, nowMillis);

        // Views are built on the calling thread but attached on uiHandler. removeAllViews runs
        // first so a rebuild replaces the old content rather than appending to it.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listLayout2 != null)
                    listLayout2.setVisibility(View.GONE);
                if (contentLayout != null)
                    contentLayout.setVisibility(View.GONE);

                if (activeLayout != null) {
                    activeLayout.removeAllViews();
                    if (dayRequests != null) {
                        activeLayout.addView(FlexibleDialog.createSpacer(appContext, 24));
                        activeLayout.addView(dayRequests);
                    }
                    if (buttons != null) {
                        activeLayout.addView(FlexibleDialog.createSpacer(appContext, 16));
                        activeLayout.addView(buttons);
                    }
                }
            }
        });

    }

    /**
     * id is 1-based: id 3 targets tasks index 2. In replace mode id must be between 1 and
     * tasks.size(), or tasks.get throws; with id 0 both indexes stay -1.
     */
    private void populateSearchResult(int id) {
        // Replace always clears marks; addBefore clears them only when something is selected;
        // other modes keep the selection.
        if (addMode.equals("replace"))
            unmarkAll();
        else if (getSelectedCount() > 0)
            if (addMode.equals("addBefore"))
                unmarkAll();

        if (!addMode.equals("split"))
            reloadDayTaskList("processSearchResultPopulateAfterSingleOper");

        int idxFrom=-1,idxTo=-1;
        if (addMode.equals("replace") && id > 0) {
            idxFrom = id - 1;
            AppUtils.logError("MODE_REPLACE populateIdxFrom=" + idxFrom);
            ChecklistTask taskInfo= tasks.get(idxFrom);
            lastAddedId=taskInfo.getActiveNumber();
            markedTaskId=taskInfo.getId();
            idxTo=idxFrom;
        } else if (addMode.equals("addBefore")) {
            idxFrom = id - 1;
            AppUtils.logError("MODE_ADD_BEFORE populateIdxFrom=" + idxFrom);
        } else if (addMode.equals("add") || addMode.equals("addAgain"))
            idxTo=idxFrom = tasks.size()-1;
        // Split mode skips both reloads, so the list is left as it was.
        if (!addMode.equals("split"))
            reloadList(idxFrom, idxTo, "processSearchResPopAfterSingleOp (REPLACE/SPLIT)");
    }

    /**
     * The stats container is hidden whenever the stats module is unavailable; otherwise the
     * expander goes in at index 0, above existing children.
     */
    private void setUpStatsContainer() {
        listLayout2=(LinearLayout) findViewById(R.id.day_list_stats_container);
        if (Modules.isModuleAvailable(appContext,R.integer.mod_stats_id,300)==false) {
            AppUtils.setViewVisibility(appContext,
                    uiHandler, backgroundHandler, listLayout2,View.GONE);
            return;
        }
        LinearLayout statsLayout=AppUtils.createExpanderLayout(appContext,actionIds,
                getString(R.string.expand_stats_header_text),statsExpanded,10,true);
        if (statsLayout==null)
            return;
        listLayout2.addView(statsLayout,0);
        statsContainer=AppUtils.findExpanderContainer(statsLayout);
        dateIcon=AppUtils.findExpanderUpDownIcon(statsLayout);
        View.OnClickListener toggleListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDayPanel();
            }
        };
        View inner=AppUtils.findExpanderInnerView(statsLayout);
        inner.setOnClickListener(toggleListener);
    }

    /**
     * Returns true only when the table was rebuilt. Without loadedStats, an existing table is kept
     * unless the last day check is newer than the last refresh.
     */
    private boolean refreshStatsView(int childCount, boolean loadedStats, boolean updateLayout) {
        if (!Modules.isModuleAvailable(appContext, R.integer.mod_stats_id, 300)) {
            return false;
        }
        if (!loadedStats) {
            if (statsTable != null && Ops.getLastDayCheck() <= lastStatsRefresh) {
                return false;
            }
        }

        // A loading string is passed only when updateLayout is set; otherwise 0 is passed.
        int resId=(updateLayout ? R.string.loading_stats:0);
        statsTable = AppUtils.createStatsTable(appContext, taskStore,
                statsContainer, "default", currentDateKey, currentDateKey,
                childCount, pendingRefresh, incNotDone, resId);
        lastStatsRefresh=System.currentTimeMillis();

        return true;
    }

    private void markTaskDone(int childCount) {
        if (selectedTask == null) {
            AppUtils.logError(
                    "mContextMenuTask is null");
            return;
        }
        // skipChecklistCheck is one-shot: it is cleared below, so the next call checks the
        // checklist again unless set anew.
        if (!skipChecklistCheck && !shouldShowChecklistOnMd(selectedTask)) {
            int[] countInt = Checklist.countItemsByState(
                    appContext,
                    selectedTask.getChecklistId(),
                    selectedTask.getNote());
            // countInt[1] holds the incomplete item count; any value above zero shows the
            // confirmation dialog and stops here.
            if (countInt != null && countInt.length >= 2) {
                if (countInt[1] > 0) {
                    // Kept so the dialog's answer can act on the same row later.
                    contextMenuPosition = childCount;
                    DialogFactory.createDialog(
                            appContext,
                            null,
                            getResources().getQuantityString(
                                    R.plurals.cl_incomplete, countInt[1],
                                    countInt[1]),
                            getString(R.string.show_checklist),
                            getString(R.string.mark_done_anyway),
                            "markDoneAndAdjustShowChecklist");
                    return;
                }
                AppUtils.logWithTag("e","not done # = " + countInt[1]);
            } else {
                AppUtils.logWithTag("e","count is null or size < 2");
            }
        }
        // Reached only when no dialog was shown, so the flag survives until the marking actually
        // happens.
        skipChecklistCheck = false;

        // The duration change comes before both reloads so the rebuilt list reflects it.
        changeTaskDuration(childCount);

        reloadDayTaskList("markDoneAndAdjust");
        reloadList(contextMenuTaskIdx,-1,"markDoneAndAdjust");
    }

    private void markDoneWithOffset(ChecklistTask t) {
        // The row index is shifted by dateOffset: row 3 with offset 2 passes 5.
        markTaskDone((t.getDuration() + dateOffset));
    }

    /**
     * Removes every key mapped to this exact layout instance; values are compared by reference,
     * not equals.
     */
    private void removeCachedLayout(LinearLayout layout) {
        int rowCount=rowViews.size();
        // backwards, so removing an entry does not shift the ones still to check
        for (int i=rowCount - 1; i >= 0; i--)
            if (rowViews.valueAt(i) == layout) {
                rowViews.remove(rowViews.keyAt(i));
            }
    }

    private void markSelectedTasksDone() {
        boolean somethingDone = false;
        if (getSelectedCount() <= 0) {
            return;
        }
        // statsList is put in ascending order of its third element before tasks are processed.
        Collections.sort(Ops.statsList, new ThirdFieldComparator());
        ChecklistTask firstTask = getFirstTask();
        // Taken once, before the loop removes tasks: a first task at list position 5 gives 4, or 3
        // when the done section is expanded.
        int lastScrollableIdx2 = firstTask.getListPosition() - 1;
        if (doneExpanded)
            lastScrollableIdx2--;        
        while (getSelectedCount() > 0) {
            firstTask = getFirstTask();
            if (firstTask == null) {
                AppUtils.logWithTag("e", "MARK_DONE_MULTI null task");
                // A null entry is still removed, otherwise the selected count would never drop and
                // the loop would not end.
                removeFirstTask();
                continue;
            }
            taskStore.markTaskDone(destinationId,firstTask);

            // Each pass removes the day view at the same fixed slot, matching the one task just
            // removed from the selection.
            removeDayViewAt(2, 0);
            removeFirstTask();
            somethingDone = true;
        }
        // The follow-up runs only when at least one task was written, not when every entry was
        // null.
        if (somethingDone)
            finishMultiAction("markDoneMulti", lastScrollableIdx2, -1);

    }    

    public LinearLayout callToActionLayout;
    static int globalSimpleTasksCount;
    public boolean selectActive;
	/** tasks for the day */
	public static List<ViewSettings> listItems;
    protected Menu optionsMenu2;
    protected Handler handler;
    public static boolean isDeviceTablet;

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
                onResult("removeTask", null, text);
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
        markTaskDone(task.getDuration() - dateOffset);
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
        onResult("moveTasksMulti", null, pickedDate);
    }

    private void showMultiSelectMenu() {

        // This menu is for two or more selected tasks only.
        if (getSelectedCount() < 2) {
            return;
        }

        contextMenuDialog = new FlexibleDialog(appContext);
        contextMenuDialog.setDialogHandler(handler);
        contextMenuDialog.setCallbackHandler(uiHandler);

        contextMenuDialog.putArgument("title", String.format(getString(R.string.mm_title), getSelectedCount()));
        // Both dialog buttons are hidden, so the list items are the only way to act.
        contextMenuDialog.putArgument("__FD_container_no_padding", "__FD_true");
        contextMenuDialog.putArgument("__FD_leftButton", "__FD_hide");
        contextMenuDialog.putArgument("__FD_rightButton", "__FD_hide");

        contextMenuDialog.addElement("listDialog", "MM_MAIN_MENU");

        if (Conf.getBoolean(appContext, PrefKey.MM_MORE_TOOLBAR_MULTI_MOVE.name())) {
            contextMenuDialog.addListItem("MM_MAIN_MENU", R.string.move, actionIds.getIcon(IconSet.ICON_MOVE));
            contextMenuDialog.addDivider("MM_MAIN_MENU");
        }

        if (Conf.getBoolean(appContext, PrefKey.MM_MORE_TOOLBAR_MULTI_REPLACE.name())) {
            contextMenuDialog.addListItem("MM_MAIN_MENU", R.string.ctx_replace, actionIds.getIcon(IconSet.ICON_REPLACE));
            contextMenuDialog.addDivider("MM_MAIN_MENU");
        }

        if (Conf.getBoolean(appContext, PrefKey.MM_MORE_TOOLBAR_MULTI_ALARM_OFF.name()) && anyTaskEnabled()) {
            contextMenuDialog.addListItem("MM_MAIN_MENU", R.string.ctx_disable_remind, actionIds.getIcon(IconSet.ICON_REMIND_OFF));
            contextMenuDialog.addDivider("MM_MAIN_MENU");
        }

        if (Conf.getBoolean(appContext, PrefKey.MM_MORE_TOOLBAR_MULTI_ALARM_ON.name()) && hasUndoneTask()) {
            contextMenuDialog.addListItem("MM_MAIN_MENU", R.string.ctx_enable_remind, actionIds.getIcon(IconSet.ICON_REMIND_ON));
            contextMenuDialog.addDivider("MM_MAIN_MENU");
        }

        // The fix and unfix items appear only when that module is available.
        if (Modules.isModuleAvailable(appContext, R.integer.mod_aa_id, 300)) {
            if (Conf.getBoolean(appContext, PrefKey.MM_MORE_TOOLBAR_MULTI_FD.name()) && hasUnfixedTasks()) {
                contextMenuDialog.addListItem("MM_MAIN_MENU", R.string.fix_fd, actionIds.getIcon(IconSet.ICON_FIX_FD));
                contextMenuDialog.addDivider("MM_MAIN_MENU");
            }

            if (Conf.getBoolean(appContext, PrefKey.MM_MORE_TOOLBAR_MULTI_UNFD.name()) && anyTaskHasCount()) {
                contextMenuDialog.addListItem("MM_MAIN_MENU", R.string.unfix_fd, actionIds.getIcon(IconSet.ICON_UNFIX_FD));
                contextMenuDialog.addDivider("MM_MAIN_MENU");
            }
        }

        if (Modules.isModuleAvailable(appContext, R.integer.mod_ts_id, 300) && Conf.getBoolean(appContext, PrefKey.MM_MORE_TOOLBAR_MULTI_CONVERT_TS.name())) {
            // The last item gets no divider after it.
            contextMenuDialog.addListItem("MM_MAIN_MENU", R.string.turn_into_set, actionIds.getIcon(IconSet.TURN_INTO_SET));
        }

        contextMenuDialog.show(getSupportFragmentManager(), "MM_MAIN_MENU");

    }

    private void openConvertSelection() {
        Intent i = new Intent(appContext, TaskSetsCard.class);
        if (launchIntent != null) {
            AppUtils.copyNavigationExtras(i, launchExtras);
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
            if (li.getMaxRows() == 30 && !AppUtils.listContainsInt(hiddenTasks, li.getFontSize())) {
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
                colorSchemes.applyState(appContext, view, "deselected", task.getColorName(),
                        "selectMulti1");
            }
        } else {
            // select
            AppUtils.logDebug("selectMulti task NOT on the list, adding");

            addSortKey(task);

            colorSchemes.applyState(appContext, view, "selected", task.getColorName(),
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

    public static String accountType;
    public static boolean debugDump = false;
    // Features that nothing switches on in this version.
    public static boolean htmlFeatures, useAppLanguage, ttsLanguagesSupported, extraAdsEnabled;
    public static boolean graphsEnabled = true;
    private static volatile int activeRunId = -1;
    private Bundle launchBundle;
    /**
     * Holds a positive minute difference. The direction is set by the caller.
     */
    public static int durationChange;
    static volatile boolean dateChangePending = false;
    public boolean stateFlag;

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
        contextMenuDialog.setDialogHandler(backgroundHandler);
        contextMenuDialog.setCallbackHandler(uiHandler);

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
                    contextMenuDialog.addMenuItem("nonMmMainMenu", R.string.ctx_disable_remind, actionIds.getIcon(IconSet.ICON_REMIND_OFF));
                    contextMenuDialog.commitGroup("nonMmMainMenu");
                }
                if (Conf.getBoolean(appContext, "mCtxNotif2"))
                    conflictRanges.add(new Integer[]{R.string.ctx_disable_remind, actionIds.getIcon(IconSet.ICON_REMIND_OFF)});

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
        dialog.addCheckbox("menu", context.getString(R.string.mute_plan_notifs), 1, Conf.getBoolean(context, PrefKey.MUTED_UNTIL_SN.name()));
        dialog.addCheckboxItem("menu", context.getString(R.string.mute_only_sounds), 2, Conf.getBoolean(context, PrefKey.MUTED_UNTIL_SS.name()), true);

        // Ids after 1 and 2 are handed out in pairs: a notification check, then its sounds-only
        // check. The id a group gets depends on which modules come before it. The confirm listener
        // walks the same order with j.
        int i = 3;
        if (Modules.isModuleAvailable(context, R.integer.mod_prds_id, 300)) {
            dialog.addCheckbox("menu", context.getString(R.string.mute_prds_notifs), i, Conf.getBoolean(context, PrefKey.MUTED_UNTIL_PN.name()));
            i++;
            dialog.addCheckboxItem("menu", context.getString(R.string.mute_only_sounds), i, Conf.getBoolean(context, PrefKey.MUTED_UNTIL_PS.name()), true);
            i++;
        }
        dialog.addCheckbox("menu", context.getString(R.string.mute_goal_alarms), i, Conf.getBoolean(context, PrefKey.MUTED_UNTIL_GAN.name()));
        i++;
        dialog.addCheckboxItem("menu", context.getString(R.string.mute_only_sounds), i, Conf.getBoolean(context, PrefKey.MUTED_UNTIL_GAS.name()), true);
        i++;
        if (Modules.isModuleAvailable(context, R.integer.mod_reminders_id, 300)) {
            dialog.addCheckbox("menu", context.getString(R.string.mute_rem_notifs), i, Conf.getBoolean(context, PrefKey.MUTED_UNTIL_REMN.name()));
            i++;
            dialog.addCheckboxItem("menu", context.getString(R.string.mute_only_sounds), i, Conf.getBoolean(context, PrefKey.MUTED_UNTIL_REMS.name()), true);
            i++;
        }

        setupMuteButtons(context, dialogView, muteUntil);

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
                if (mPlan && mainMode > 0) {
                    // The cast to long comes before the multiplication, so the
                    // minutes-to-milliseconds product is computed in long arithmetic. For example,
                    // mMuteMode 90 gives 90 * 60 * 1000 = 5,400,000 ms after "now". "now" was
                    // captured when the dialog was built, so the mute runs from opening, not from
                    // confirming.
                    long muteUntil = now + (long) mainMode * 60 * 1000;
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

        // The triple order is id, active number, list position. ThirdFieldComparator sorts on
        // index 2, so list position must stay last.
        Ops.statsList.add(new int[]{
                task.getId(),
                task.getActiveNumber(),
                task.getListPosition()
        });
    }

    public LinearLayout contentLayout2;
	public TextView					progressText;
	private Calendar			currentDay2;
	public static boolean		hasChanges;
	private Bundle savedArgs;
	private int expandedPosition;
	long lastUpdate;
    static volatile int populateGeneration = 0;

	private LinearLayout createStatsSpinner() {
		sortFields = this.getResources().getStringArray(R.array.stats_show_by);
		contentLayout3 = (LinearLayout) AppUtils.inflateLayout(appContext, null, R.layout.day_list_stats_spinner);
		sortSpinner = (Spinner) contentLayout3.findViewById(R.id.stats_by);
		CheckBox scale = (CheckBox) contentLayout3.findViewById(R.id.scale_24h);
		CheckBox incNotDone = (CheckBox) contentLayout3.findViewById(R.id.inc_not_done);
		scale.setChecked(pendingRefresh);
		scale.setOnCheckedChangeListener(this);
		incNotDone.setChecked(this.incNotDone);
		incNotDone.setOnCheckedChangeListener(this);

		if(sortSpinner != null) {
			AppUtils.setSpinnerItems(appContext, sortSpinner, sortFields);
			sortSpinner.setSelection(expandedPosition);
			AppUtils.logError("setting mStatsBySpinner.setOnItemSelectedListener(this)");
			sortSpinner.setOnItemSelectedListener(this);
		}
		return contentLayout3;
	}

	private void applyDoneTasks() {
		// getSelectedCount is re-read on every pass, so a selection that shrinks while tasks are
		// marked shortens the loop.
		for (int i = 0; i < getSelectedCount(); i++) {
			ChecklistTask task = getTaskAt(i);
			if (task == null) continue;
			if (task.isEnabled()) {
				markDone(task, true);
			}
		}
	}

	private void applyUndoneTasks() {
		for (int i = 0; i < getSelectedCount(); i++) {
			ChecklistTask task = getTaskAt(i);
			if (task == null) continue;
			if (!task.isEnabled()) {
				markTaskUndone(task, true);
			}
		}
	}

	/**
	 * Both indexes are inclusive, and endIdx is clamped to the last element. With size 3, start 1
	 * and end 10, elements 1 and 2 are summed. An empty list returns 0 when startIdx is 0 or more.
	 */
	public static int sumDurations(List<ChecklistTask> tasks, int startIdx, int endIdx) {
		if (endIdx > tasks.size() - 1)
			endIdx = tasks.size() - 1;
		int result = 0;
		for (int i = startIdx; i <= endIdx; i++) {
			result += ((ChecklistTask) tasks.get(i)).getDuration();
		}
		return result;
	}

	// Runs after the day list is populated: scrolls to and highlights the relevant row.
	// Stops early whenever a newer populate run has started.
	final Runnable createPopulateTask(final long listId, final int dayListSize, final int ltat) {

		return (new Runnable() {
			@Override
			public void run() {
				// The generation is compared again before each step because a newer populate run
				// may start at any point. A stale run must not touch rows that were rebuilt.
				if (ltat != populateGeneration) {
					AppUtils.logWithTag("e", "Populate thread nr changed, exiting 14");
					return;
				}
				boolean viewRefreshed = false;
				if(statsExpanded){
					if(refreshStatsView(expandedPosition, false, false)){
						refreshStatsLayout(statsContainer);
					}
				}
				ChecklistTask task = null;
				boolean animate = false, scrolledToMultipleTasksAdded = false;
				// Only one target is picked, in this order: the last task in clock mode, then the
				// multiple-add index, then the single-add index, then a pending notification
				// action.
				if(lastAddedState == destinationId && clockMode) {
					AppUtils.logError("mLastTaskJustAdded="+ clockMode);
					if (dayListSize > 0) {
						task = tasks.get(dayListSize - 1);
						animate = true;
					}
				} else if (lastAddedState == destinationId && (lastSelectedIdxC > -1) && (lastSelectedIdxC < dayListSize)) {
					AppUtils.logError("mMultipleTasksJustAddedAtIdx="+ lastSelectedIdxC);
					task = (ChecklistTask) tasks.get(lastSelectedIdxC);
				} else if (lastAddedState == destinationId && lastSelectedIdxD > -1) {
					AppUtils.logError("mTaskJustAddedAtIdx=" + lastSelectedIdxD);
					if (dayListSize <= lastSelectedIdxD) {
						AppUtils.logWithTag("e", "mDayTaskList size=" + dayListSize+", smaller than mTaskJustAddedAtIdx");
					} else {
						task = (ChecklistTask) tasks.get(lastSelectedIdxD);
						animate = true;
					}
				} else {
					if(lastNotifAction != null) {
						AppUtils.logError("mNotificationReceived=" + lastNotifAction);
						scrolledToMultipleTasksAdded = lastNotifAction.equals("NOTIF_LIST_END");
						if (lastNotifAction.equals("NOTIF_START_NEXT_TASK")) {
							lastSelectedIdxD = findNextTaskIndex();
							if (lastSelectedIdxD > -1 && dayListSize > lastSelectedIdxD) {
								task = (ChecklistTask) tasks.get(lastSelectedIdxD);
								animate = true;
							}
						}
						// The notification action is consumed here so a later populate does not
						// act on it again.
						lastNotifAction = null;
					}
				}

                if (ltat != populateGeneration) {
                    return;
                }

				// Replace mode never scrolls to or rebinds the chosen task.
				if(task != null && !addMode.equals("replace")) {
					// The list position is 1-based and rowViews is keyed from 0, so position 3
					// maps to key 2.
					int idx = task.getListPosition() - 1;
					if(contextMenuTaskIdx != idx || addMode.equals("addBefore") || addMode.equals("split")) {
						View v = rowViews.get(idx);
						if(v == null){
							AppUtils.logWithTag("e", "view=null");
						} else {
							viewRefreshed = true;
							if (animate) {
								animateRow(v, true, false, true);
							}
							bindTaskView(task, v);
						}
					}
				} else {
					if(scrolledToMultipleTasksAdded) {
						scrollView.scrollTo(0, 0);
						viewRefreshed = true;
					}
				}

				if (ltat != populateGeneration) {
					AppUtils.logWithTag("e", "Populate thread nr changed, exiting 16");
					return;
				}

				// This is a fallback when nothing was refreshed above: the row under the context
				// menu is rebound instead.
				if(!viewRefreshed && activeRunId > -1 && contextMenuTaskIdx > -1){
					if(dayListSize > contextMenuTaskIdx)task = (ChecklistTask) tasks.get(contextMenuTaskIdx);
					if(rowViews.size() > contextMenuTaskIdx) {
						final View view = rowViews.get(contextMenuTaskIdx);
						bindTaskView(task, view);
						// The flag is cleared after a rebind so that the delayed scroll below does
						// not also run.
						activeRunId  = -1;
						viewRefreshed = true;
					}
				}

				// activeRunId is used here as a vertical scroll offset in pixels.
				if(!viewRefreshed && activeRunId > -1){
					AppUtils.postDelayedSafely(appContext, uiHandler, new Runnable() {
						@Override
						public void run() {
							scrollView.scrollTo(0, activeRunId);
							activeRunId = -1;
						}
					}, -1L);
				}

				resetSelection();

				if (ltat != populateGeneration) {
					AppUtils.logWithTag("e", "Populate thread nr changed, exiting 17");
					return;
				}
				if (markedTaskIdx > -1 && (tasks != null && tasks.size() > markedTaskIdx)) {
					ChecklistTask markedTask = tasks.get(markedTaskIdx);
					final View view = getItemOuterView(markedTaskIdx);
					if (markedTask != null && view != null) {
						Rect scrollBounds = new Rect();
						scrollView.getHitRect(scrollBounds);
						// The marked task is rebound only when its row lies entirely outside the
						// visible scroll area.
						if (!view.getLocalVisibleRect(scrollBounds)) {
							bindTaskView(markedTask, view);
						}
					}
				}

                updateMenu(optionsMenu);
				refreshTitle();
			}
		});
	}

	/**
	 * The list counts as complete only if there is a selection, there are tasks, and the done
	 * states are not mixed.
	 */
	private boolean isListComplete() {
		if (getSelectedCount() == 0) return false;
		if (tasks.size() == 0) return false;
		if (hasMixedDoneState()) return false;
		ChecklistTask first = getFirstTask();
		if (first == null) return false;
		if (first.isFinished()) {
			return countDoneTasks() == getSelectedCount();
		}

		// When the first task is unfinished, the selection must match exactly the tasks that are
		// not done.
		return tasks.size() - countDoneTasks() == getSelectedCount();
	}

	/**
	 * The text is built on the calling thread, and only the final setText is posted to the UI
	 * thread. The text is dropped if a newer populate run has started.
	 */
	final void updateSummaryText(final int dayListSize, final int ltat){
		if(contentLayout2 == null || tasks == null) return;
		try {
            final StringBuilder sb = new StringBuilder("");
            sb.append(buildEndsAtText(appContext, tasks, currentDay2, pendingCount, isDayFilled()));

            if (pendingCount > 0) {
                sb.append(String.format(" | " + getString(R.string.x_tasks_on_list), dayListSize));
            }

            int doneCount = countDoneTasks();
            if ((doneCount > 0) && (tasks != null)) {
                if (pendingCount < dayMinutes || !(tasks.get(tasks.size() - 1)).isFinished()) {
                    sb.append(String.format(" " + getString(R.string.x_done), new Object[]{Integer.valueOf(doneCount)}));
                }
            }

            hideSummary();
            uiHandler.post(new Runnable() {
                public void run() {
                    if (ltat != populateGeneration) {
                        AppUtils.logWithTag("e", "Populate thread nr changed, exiting 13");
                        return;
                    }
                    if (progressText != null) {
                        progressText.setText(sb);
                    }
                }
            });
        } catch (Exception e) {
            AppUtils.logWithTag("e", "Error");
        }
	}

	/**
	 * The day has 1440 minutes. An offset of 60 gives 1380.
	 */
	public static int getRemainingMinutes(Context context, Calendar now) {
		return 1440 - AppUtils.getClockShiftMinutes(context, now);
	}

	/**
	 * The stats list gets a new instance rather than being cleared in place. Holders of the old
	 * list keep their contents.
	 */
	private synchronized void clearTaskList() {
		Ops.statsList = new ArrayList<>();
		if(actionMode != null) actionMode.finish();
		refreshTitle();
	}

	public static boolean hasSyncCredentials(Context context) {
		return !AppUtils.isBlank(AppUtils.getStringPref(context, "syncUsername")) && !AppUtils.isBlank(AppUtils.getStringPref(context, "syncPassword"));
	}

	public static boolean isAutoSyncEnabled(Context context) {
		if (!Conf.getBoolean(context, "syncEnabled")) return false;
		// Debug dump ignores the enableAutoSync preference, but credentials are still required.
		if(debugDump) return hasSyncCredentials(context);
		return AppUtils.getBooleanPref(context, "enableAutoSync") && hasSyncCredentials(context);
	}

    final void showEmptyList(){
        // Views are hidden on the UI thread because this may be called from a populate worker.
        uiHandler.post(new Runnable() {
            public void run() {
                clearList(2);
                listLayout2.setVisibility(View.GONE);
                contentLayout.setVisibility(View.GONE);
                buildDayListStart();
            }
        });
    }

	/**
	 * A match requires the same task id and active number. The scan stops at the first null task
	 * and reports not found.
	 */
	private boolean containsTask(ChecklistTask searchedTask) {
		if (searchedTask == null) return false;
		int count = getSelectedCount();
		if (count == 0) return false;
		for (int i = 0; i < count; i++) {
			ChecklistTask task = getTaskAt(i);
			if (task == null) return false;
			if ((task.getTaskId() == searchedTask.getTaskId()) && (task.getActiveNumber() == searchedTask.getActiveNumber())) {
				return true;
			}
		}
		return false;
	}

	public static int sumTaskDurations(List<ChecklistTask> tasks) {
		if (tasks == null) return 0;
		int taskDuration = 0;
		for (int i = 0, loopMax = tasks.size(); i < loopMax; i++) {
			taskDuration += ((ChecklistTask) tasks.get(i)).getDuration();
		}
		return taskDuration;
	}

	/**
	 * As in containsTask, a null entry ends the scan with false.
	 */
	private boolean hasUndoneTask() {
		if (getSelectedCount() == 0) return false;
		for (int i = 0; i < getSelectedCount(); i++) {
			ChecklistTask task = (getTaskAt(i));
			if (task == null) return false;
			if (!task.isEnabled())
				return true;
		}
		return false;
	}

	private List<Integer> getReminderIds() {
		List<Integer> reminderIds = new ArrayList<>();
		for (ViewSettings viewSettings : listItems) {
			if (viewSettings.getMaxRows() == 30) {
				reminderIds.add(viewSettings.getLineSpacing());
			}
		}
		return reminderIds;
	}

    public static boolean debugEnabled;
    /**
     * Volatile makes each write to these statics visible to other threads, but a read-modify-write
     * such as an increment is still not atomic.
     */
    static volatile int dragTaskIdInit = -1;
    static volatile int dragTaskPositionInit = -1;
    public Intent launchIntent2;

    /** Imports a GEX backup file line by line, reusing elements that already exist */
    public static void importGexFile(final Context context, Handler taskHandler, String path){
        // A blank path fails before the wait dialog is shown, so there is no dialog to dismiss on
        // this path.
        if(AppUtils.isBlank(path)){
            AppUtils.logWithTag("e", "path is empty");
            DialogFactory.showOkMessage(context, R.string.import_failed);
            return;
        }
        final FlexibleDialog pleaseWait2 = DialogFactory.showLoadingDialog(context);
        FlexibleDialog.showDialog(context, pleaseWait2, "importGexWait");
        final File file = new File(path);
        if(!file.exists()){
            AppUtils.logWithTag("e", "file doesn't exist");
            DialogFactory.showOkMessage(context, R.string.import_failed);
            return;
        }
        final GoalistDatabase db = GoalistDatabase.getInstance(context);

        // All row parsing and database writes happen inside this runnable, which is posted through
        // taskHandler.
        AppUtils.postRunnable(context, taskHandler, new Runnable() {
            @Override
            public void run() {
                BufferedReader reader = null;

                // Maps a type prefix plus backup id, such as "V3", to the color of the matching
                // local element. Goal and task rows copy their color from here.
                Map<String, String> uniqueNames = new HashMap<String, String>();

                // Maps the same keys to the id of the element in this database, whether it was
                // found or created. Later rows resolve every reference through this map, so a row
                // must come after the rows it refers to. A "G" row naming value 3 needs an earlier
                // "V" row with id 3. Otherwise get returns null, unboxing throws, and the import
                // stops at that line.
                Map<String, Integer> uniqueIds = new HashMap<String, Integer>();
                // The whole Task is kept because "MTS" rows modify and store the task object and
                // "MTE" rows read its id.
                Map<String, Task> importedTasks = new HashMap<String, Task>();
                // Holds ids of tasks that were found by name rather than created. The note pass
                // after the loop reads it.
                List<Integer> existingTaskIds = new ArrayList<Integer>();
                // Holds ids of task sets that were found by name. Their "MTS" member rows are
                // skipped.
                List<Integer> existingSetIds = new ArrayList<Integer>();
                List<Integer> setPositions = new ArrayList<Integer>();
                int skippedCount = 0;
                int createdCount = 0;
                try {
                    reader = new BufferedReader(new FileReader(file));

                String line;
                    List<ViewSettings> logsToVerify = new ArrayList<ViewSettings>();
                // Rows are handled strictly in file order. A row whose first field matches no
                // branch is ignored.
                while ((line = reader.readLine()) != null) {
                        try {
                            line = line.trim();
                            // The line is trimmed first, so whitespace-only lines are skipped as
                            // well.
                            if(AppUtils.isBlank(line)){
                                AppUtils.logError("Empty line");
                                continue;
                            }
                            // The separator is a pipe, any one character, then another pipe. For
                            // example "TS|x|7|Home" splits into "TS", "7" and "Home".
                            String[] fields = line.split("\\|.\\|");

                            if(fields[0].equals("V")) {
                                // value row: compare name with existing values, if it doesn't exist then create it
                                int valueOldId = Integer.valueOf(fields[1]);
                                String valueName = Backup.unescapeHtml(fields[2]);
                                String valueColor = fields[3];
                                int valueImportance = Integer.valueOf(fields[4]);
                                String valueNotes = "";
                                // Notes are optional, so a row with only five fields imports with
                                // empty notes.
                                if (fields.length > 5) {
                                    valueNotes = Backup.unescapeHtml(fields[5]);
                                }

                                // Values match by name alone. An existing value is reused and
                                // keeps its own color and importance, not the ones in the backup.
                                GoalProgress value = db.findValueByName(valueName);
                                if (value != null) {
                                    AppUtils.logError("Value already exists: " + valueName);
                                    skippedCount++;
                                } else {
                                    AppUtils.logError("Creating value " + valueName
                                            + " color " + valueColor + " imp=" + valueImportance);
                                    value = new GoalProgress();
                                    value.setLabel(valueName);
                                    value.setThreshold(valueImportance);
                                    value.setColorName(valueColor);
                                    value.setNotes(valueNotes);
                                    db.getStringsFor(value);
                                    createdCount++;
                                }
                                uniqueIds.put("V" + valueOldId, value.getGoalId());
                                uniqueNames.put("V" + valueOldId, value.getColor());
                            } else if(fields[0].equals("C")){
                                int categoryOldId = Integer.valueOf(fields[1]);
                                String categoryName = Backup.unescapeHtml(fields[2]);
                                String categoryColor = fields[3];

                                ElementStyle category = db.getCategoryByName(categoryName);
                                if(category != null){
                                    AppUtils.logError("Category already exists: " + categoryName);
                                    skippedCount++;
                                } else {
                                    AppUtils.logError("Creating category " + categoryName + " color " + categoryColor);
                                    category = new ElementStyle();
                                    category.setTag(categoryName);
                                    category.setColor(categoryColor);
                                    db.addCategory(category);

                                    createdCount++;
                                }
                                uniqueIds.put("C" + categoryOldId, category.getId());
                                uniqueNames.put("C" + categoryOldId, category.getColor());
                            } else if(fields[0].equals("G")){
                                int goalOldId = Integer.valueOf(fields[1]);
                                // Holds the local value id taken from uniqueIds. Goals match by
                                // name within that value, so the same name under another value
                                // creates a new goal.
                                int valueOldId = uniqueIds.get("V"+fields[2]);
                                String goalName = Backup.unescapeHtml(fields[3]);
                                // A goal takes the color of its value.
                                String goalColor = uniqueNames.get("V"+fields[2]);
                                String goalNotes = "";
                                if (fields.length > 4) {
                                    goalNotes = Backup.unescapeHtml(fields[4]);
                                }

                                ChecklistEntry goal = db.getGoalByName(goalName, valueOldId);

                                if(goal != null){
                                    AppUtils.logError("Goal already exists: " + goalName);
                                    skippedCount++;
                                } else {
                                    AppUtils.logError("Creating goal " + goalName);
                                    goal = new ChecklistEntry();
                                    goal.setValueId(valueOldId);
                                    goal.setName(goalName);
                                    goal.setNotes(goalNotes);
                                    goal.setColor(goalColor);
                                    db.addGoal(goal);

                                    createdCount++;
                                }
                                uniqueIds.put("G"+goalOldId, goal.getSequence());
                            } else if(fields[0].equals("TG")){
                                int projectOldId = Integer.valueOf(fields[1]);
                                int valueOldId = uniqueIds.get("V"+fields[2]);
                                int goalOldId = uniqueIds.get("G"+fields[3]);
                                String projectName = Backup.unescapeHtml(fields[4]);
                                String projectNotes = "";
                                if (fields.length > 5) {
                                    projectNotes = Backup.unescapeHtml(fields[5]);
                                }

                                // Task groups match by name within the mapped goal.
                                TaskSnapshot project = db.getProjectByName(projectName, goalOldId);

                                if(project != null){
                                    AppUtils.logError("Task Group already exists: " + projectName);
                                    skippedCount++;
                                } else {
                                    AppUtils.logError("Creating task group " + projectName);
                                    project = new TaskSnapshot();
                                    project.setCount(valueOldId);
                                    project.setSequence(goalOldId);
                                    project.setName(projectName);
                                    project.setPayload(projectNotes);
                                    db.getValuesArray(project);
                                    createdCount++;
                                }
                                uniqueIds.put("TG"+projectOldId, project.getRevision());
                            } else if(fields[0].equals("TA")){
                                int taskOldId = Integer.valueOf(fields[1]);

                                int categoryOldId;
                                // "-1" means no category and is passed through without a lookup.
                                if(fields[2].equals("-1")){
                                    categoryOldId = -1;
                                } else {
                                    categoryOldId = uniqueIds.get("C"+fields[2]);
                                }

                                int valueOldId = -1;
                                // When a task has a category, value, goal and task group all stay
                                // -1 even if the row names them. Otherwise each "-1" stays -1 and
                                // every other id is mapped.
                                if(categoryOldId > -1 || fields[3].equals("-1")){
                                    // leave valueOldId = -1
                                } else {
                                    valueOldId = uniqueIds.get("V"+fields[3]);
                                }

                                int goalOldId = -1;
                                if(categoryOldId > -1 || fields[4].equals("-1")){
                                    // leave goalOldId = -1
                                } else {
                                    goalOldId = uniqueIds.get("G"+fields[4]);
                                }

                                int projectOldId = -1;
                                if(categoryOldId > -1 || fields[5].equals("-1")){
                                    // leave projectOldId = -1
                                } else {
                                    projectOldId = uniqueIds.get("TG"+fields[5]);
                                }

                                String taskName = Backup.unescapeHtml(fields[6]);
                                int taskLevel = Integer.valueOf(fields[7]);
                                int taskImportance = Integer.valueOf(fields[8]);
                                // Notes, monitor link and objectives are stored as they appear in
                                // the file, while the name is unescaped.
                                String taskNotes = fields[9];
                                String taskMonitorLink = fields[10];
                                String taskObjectives = fields[11];
                                // Fields 12 and 13 are optional, and null marks them as absent.
                                String taskChecklist = null;
                                if(fields.length > 12){
                                    taskChecklist = fields[12];
                                }
                                String taskChecklistName = null;
                                if(fields.length > 13){
                                    taskChecklistName = Backup.unescapeHtml(fields[13]);
                                }

                                String taskColor;
                                // The color comes from the value when fields[3] is set, and from
                                // the category otherwise. With neither set, no key matches and the
                                // color is null.
                                if(!fields[3].equals("-1")){
                                    taskColor = uniqueNames.get("V"+fields[3]);
                                } else {
                                    taskColor = uniqueNames.get("C"+fields[2]);
                                }

                                // check if a task with the same name exists: if it exists then remember its ID, if it doesn't then create it
                                Task task;
                                // Tasks match by name within the mapped task group, or within -1
                                // when there is none.
                                task = db.getTaskByName(taskName, projectOldId);
                                if(task != null){
                                    AppUtils.logError("Task already exists: " + taskName);
                                    skippedCount++;
                                    // Found tasks are recorded so the note pass can tell which
                                    // tasks this import did not create.
                                    existingTaskIds.add(task.getId());
                                } else {
                                    AppUtils.logError("Creating task " + taskName);
                                    task = new Task();
                                    task.setCategoryId(categoryOldId);
                                    task.setValueId(valueOldId);
                                    task.setGoalId(goalOldId);
                                    task.setProjectId(projectOldId);
                                    task.setName(taskName);
                                    task.setColor(taskColor); // backup task color (category or value)
                                    task.setTaskType(taskLevel);
                                    task.setDurationClamped(context, taskImportance);
                                    task.setEveryDay(taskNotes);
                                    task.setSerializedState(taskMonitorLink);
                                    task.setFdByDefault(taskObjectives);
                                    if(taskChecklist != null){
                                        task.setDayListIds(taskChecklist);
                                        // replace the backup's note IDs with the IDs of the imported notes
                                        for(Integer i : task.getDayListIds()){
                                            int d = uniqueIds.get("NOG"+i);
                                            if(i != d){
                                                task.removeDayListId(i);
                                                task.addDayListId(d);
                                            }
                                        }
                                    }
                                    db.addTask(task);
                                    createdCount++;
                                }
                                // create a checklist from its name if the task has none yet
                                if(task.getChecklistId() < 1 && !AppUtils.isBlank(taskChecklistName)){
                                    Checklist cl2 = new Checklist();
                                    cl2.setTitle(taskChecklistName);
                                    db.addChecklist(cl2);
                                    task.setChecklistId(cl2.getChecklistId());
                                    db.updateTaskChecklistId(task);
                                }

                                // Both found and created tasks are registered under their backup
                                // id.
                                importedTasks.put("TA"+taskOldId, task);
                            } else if(fields[0].equals("NOG")){
                                int noteG1OldId = Integer.valueOf(fields[1]);
                                int noteG1Seq = Integer.valueOf(fields[2]);
                                String noteG1Footer = Backup.unescapeHtml(fields[3]);
                                int noteG1ShowUtn = Integer.valueOf(fields[4]);
                                int noteG1ShowAmd = Integer.valueOf(fields[5]);
                                int noteG1EnableHtml = Integer.valueOf(fields[6]);
                                int noteG1Rows = Integer.valueOf(fields[7]);
                                int noteG1LineSpacing = Integer.valueOf(fields[8]);

                                // There is no lookup by name here, so every "NOG" row adds a new
                                // note.
                                ViewSettings note = new ViewSettings();
                                note.setMaxRows(noteG1Seq);
                                note.setFooter(noteG1Footer);
                                note.setShowUtn(noteG1ShowUtn);
                                note.setShowAmd(noteG1ShowAmd);
                                note.setEnableHtml(noteG1EnableHtml);
                                note.setSimplifiedHtml(noteG1Rows);
                                // A positive line spacing holds a backup task id at this point.
                                // Such notes are collected for the pass after the loop, which puts
                                // in the local task id once all task rows have been read.
                                if(noteG1LineSpacing > 0) {
                                    note.setLineSpacing(noteG1LineSpacing);
                                    logsToVerify.add(note);
                                }

                                db.addNote(note);
                                createdCount++;

                                // The value returned by getFontSize after addNote is what later
                                // rows use as this note's local id. The note pass passes the same
                                // value to deleteNote.
                                uniqueIds.put("NOG"+noteG1OldId, note.getFontSize());
                            } else if(fields[0].equals("TS")){
                                int taskSetOldId = Integer.valueOf(fields[1]);
                                String taskSetName = Backup.unescapeHtml(fields[2]);

                                TaskSet taskSet = db.getTaskSetByName(taskSetName);

                                if(taskSet != null){
                                    AppUtils.logError("Task Set already exists: " + taskSetName);
                                    skippedCount++;
                                    existingSetIds.add(taskSet.getId());
                                } else {
                                    AppUtils.logError("Creating task set " + taskSetName);
                                    taskSet = new TaskSet();
                                    taskSet.setLabel(taskSetName);
                                    db.addTaskSet(taskSet);

                                    createdCount++;
                                }

                                uniqueIds.put("TS"+taskSetOldId, taskSet.getId());
                            } else if(fields[0].equals("MTS")){
                                int taskSetOldId = Integer.valueOf(fields[1]);
                                // A member row whose set never appeared is skipped.
                                if(!uniqueIds.containsKey("TS"+taskSetOldId)){
                                    continue;
                                }
                                int taskSetId = uniqueIds.get("TS"+taskSetOldId);

                                if(existingSetIds.contains(taskSetId)){
                                    // skip child rows of existing set
                                    continue;
                                }
                                int taskOldId = Integer.valueOf(fields[2]);
                                int taskSetDuration = Integer.valueOf(fields[3]);
                                String taskSetNotes = fields[4];
                                String taskSetObjectives = fields[5];
                                String taskSetChecklistName = fields[6];

                                // The task must come from an earlier "TA" row.
                                Task task = importedTasks.get("TA"+taskOldId);

                                if(-1 != taskSetId){
                                    // A new list is made whenever taskSetId is not -1. The drawn
                                    // position is only kept unique against the numbers this list
                                    // holds.
                                    setPositions = new ArrayList<Integer>();
                                }

                                int newNumber = AppUtils.randomNotInList(32767, setPositions);
                                setPositions.add(newNumber);
                                task.setActiveNumber(newNumber);
                                task.setDuration(context, taskSetDuration);
                                task.setFdByDefault(taskSetNotes);
                                task.setFsByDefault(taskSetObjectives);
                                task.setRemindDefault(taskSetChecklistName);
                                db.addTaskToSet(task, taskSetId, true, -1);
                            } else if(fields[0].equals("LG")){
                                int groupOldId = Integer.valueOf(fields[1]);
                                String groupName = Backup.unescapeHtml(fields[2]);

                                // Log groups match by name.
                                CodedValue trackerGroup = db.getManualTrackerGroupByName(groupName);

                                if(trackerGroup != null){
                                    AppUtils.logError("Log Group already exists: " + groupName);
                                    skippedCount++;
                                } else {
                                    AppUtils.logError("Creating log group " + groupName);
                                    trackerGroup = new CodedValue();
                                    trackerGroup.setValue(groupName);
                                    db.addManualTrackerGroup(trackerGroup);
                                    createdCount++;
                                }
                                uniqueIds.put("LG"+groupOldId, trackerGroup.getCode());
                            } else if(fields[0].equals("LOG")){
                                int mtrOldId = Integer.valueOf(fields[1]);
                                // The group must have an earlier "LG" row.
                                int mtrGroupOldId = uniqueIds.get("LG"+fields[2]);
                                int mtrDataType = Integer.valueOf(fields[3]);
                                String mtrName = Backup.unescapeHtml(fields[4]);
                                String mtrNotes = fields[5];
                                int mtrNumDecimals = Integer.valueOf(fields[6]);
                                String mtrUnits = fields[7];

                                // Logs match by name alone, across all groups.
                                TaskObject manualTracker = db.getManualTrackerByName(mtrName);

                                if(manualTracker != null){
                                    AppUtils.logError("Log already exists: " + mtrName);
                                    skippedCount++;
                                } else {
                                    AppUtils.logError("Creating log " + mtrName);
                                    manualTracker = new TaskObject();
                                    manualTracker.setSortIndex(mtrGroupOldId);
                                    manualTracker.setDataType(mtrDataType);
                                    manualTracker.setTitle(mtrName);
                                    manualTracker.setNotes(mtrNotes);
                                    manualTracker.setNumDecimals(mtrNumDecimals);
                                    manualTracker.setUnits(mtrUnits);
                                    db.addManualTracker(manualTracker);

                                    createdCount++;
                                }

                                uniqueIds.put("LOG"+mtrOldId, manualTracker.getId());
                            } else if(fields[0].equals("TAG")){
                                int tagOldId = Integer.valueOf(fields[1]);
                                String tagName = Backup.unescapeHtml(fields[2]);
                                String tagGroup = fields[3];

                                ReminderItem tag = db.getTagByName(tagName);

                                if(tag != null){
                                    AppUtils.logError("Tag already exists: " + tagName);
                                    skippedCount++;
                                } else {
                                    AppUtils.logError("Creating tag " + tagName);
                                    tag = new ReminderItem();
                                    tag.setName(tagName);
                                    tag.setItemFlag(tagGroup);
                                    db.addTag(tag);
                                    createdCount++;
                                }
                                uniqueIds.put("TAG"+tagOldId, tag.getId());
                            } else if(fields[0].equals("MTE")){
                                int mteTagIdOld = uniqueIds.get("TAG"+fields[1]);
                                // "-1" is passed through and other ids are mapped. The tracker
                                // column is resolved with the "V" prefix.
                                int mteTrackerIdOld = fields[2].equals("-1") ? -1 : uniqueIds.get("V"+fields[2]);
                                int mteGoalIdOld = fields[3].equals("-1") ? -1 : uniqueIds.get("G"+fields[3]);
                                int mteGoalGroupIdOld = fields[4].equals("-1") ? -1 : uniqueIds.get("TG"+fields[4]);
                                // The task id is read from the imported Task, so its "TA" row must
                                // come first.
                                int mteTaskIdOld = fields[5].equals("-1") ? -1 : importedTasks.get("TA"+fields[5]).getId();
                                int mteDuration = Integer.valueOf(fields[6]);

                                MapTagElement mte = new MapTagElement();
                                mte.setTagId(mteTagIdOld);
                                mte.setValueId(mteTrackerIdOld);
                                mte.setGoalId(mteGoalIdOld);
                                mte.setProjectId(mteGoalGroupIdOld);
                                mte.setTaskId(mteTaskIdOld);
                                mte.setTaskType(mteDuration);
                                // There is no existence check, so every "MTE" row adds a mapping.
                                db.addMapTagElement(mte, false);
                            } else if(fields[0].equals("MON")){
                                // The goal comes from fields[4]. A monitor is created only when
                                // buildGraphCard returns no tracker for that goal.
                                int goalSrcId = uniqueIds.get("G"+fields[4]);
                                // only create a monitor if the goal has none yet
                                if(AppUtils.buildGraphCard(context, goalSrcId, -1, 0, true, false).getTracker() != null){
                                    AppUtils.logError("Goal already has a monitor, src ID=" + goalSrcId);
                                    skippedCount++;
                                } else {
                                    int mtrGoalTagOldId;
                                    int monType = Integer.valueOf(fields[3]);
                                    // A type 0 monitor gets a new tag with group "H" and no name
                                    // set. fields[1] is not read in that case.
                                    if(monType == 0){
                                        // monitors of type 0 get a new tag in group "H"
                                        ReminderItem monitorTag = new ReminderItem();
                                        monitorTag.setItemFlag("H");
                                        db.addTag(monitorTag);
                                        mtrGoalTagOldId = monitorTag.getId();
                                    } else {
                                        mtrGoalTagOldId = fields[1].equals("-1") ? -1 : uniqueIds.get("TAG"+fields[1]);
                                    }

                                    int mtrGoalLogIdOld = fields[2].equals("-1") ? -1 : uniqueIds.get("LOG"+fields[2]);

                                    String monId = fields[5];

                                    AppUtils.logError("Creating a monitor for goal src ID=" + goalSrcId);
                                    GoalSettings goalTracker = new GoalSettings();
                                    goalTracker.setCycles(mtrGoalTagOldId);
                                    goalTracker.setStep(mtrGoalLogIdOld);
                                    goalTracker.setSequence(monType);
                                    goalTracker.setLabel("goal");
                                    goalTracker.setPriority(goalSrcId);
                                    goalTracker.setSettingsData(monId);
                                    db.addTracker(goalTracker);
                                    createdCount++;
                                }
                            }
                        } catch (Exception e) {
                            // Any failure in a row ends the whole import: a bad number, a missing
                            // field or an unknown reference. The file is closed and the failing
                            // line is shown. Rows already written stay in the database, nothing
                            // here removes them, and the counts are not reported.
                            AppUtils.logMessage(context, "e", "Import error line: " + line, e);
                            FlexibleDialog.hideDialogWhenReady(pleaseWait2);
                            DialogFactory.showOkMessageText(
                                    context,
                                    (context.getString(R.string.import_failed) + ": " + line));
                            reader.close();
                            return;
                        }
                    } //while (checking each line)

                    // This runs after all rows are read, so a note listed before its task row can
                    // still be matched. A note whose backup task was never imported keeps its old
                    // line spacing.
                    for(ViewSettings n : logsToVerify){
                        int noteG2Rows = n.getLineSpacing();
                        if(importedTasks.containsKey("TA"+noteG2Rows)){
                            Task task = importedTasks.get("TA"+noteG2Rows);
                            int taskId = task.getId();
                            // If the task already existed and already has a checklist, the new
                            // note is deleted and counted as skipped instead of created.
                            if(existingTaskIds.contains(taskId) && !AppUtils.isBlank(task.getDayListString())){
                                db.deleteNote(n.getFontSize());
                                createdCount--;
                                skippedCount++;
                            } else {
                                n.setLineSpacing(taskId);
                                db.updateNote(n);
                            }
                        }
                    }

                    reader.close();
                } catch (IOException e) {
                    AppUtils.logThrowable(e);
                    FlexibleDialog.hideDialogWhenReady(pleaseWait2);
                    DialogFactory.showOkMessage(context, R.string.import_failed);
                    return;
                }
                FlexibleDialog.hideDialogWhenReady(pleaseWait2);
                DialogFactory.showOkMessageText(
                        context,
                        ("Import finished. " + createdCount + " new elements created, " + skippedCount + " already existed or were skipped."));
            }
        }, false, true);
    }

    /**
     * Logs only when debugEnabled is set. Durations below 100 get one leading space: 42 becomes "
     * 42", 150 stays "150", 7 becomes " 7".
     */
    public static void dumpTaskList(List<ChecklistTask> taskList, String description){
        if(debugEnabled){
            AppUtils.logError("DUMP >>>>>>> " + description);
            AppUtils.logError("DUMP of task list - size=" + taskList.size());
            for(ChecklistTask v : taskList){
                // add a leading white space to numbers smaller than 100
                String seqPosition = v.getDuration() < 100 ? " " : "";
                seqPosition += v.getDuration();
                AppUtils.logError(
                        "[DUMP] i:" + v.getId() +
                        " p:" + v.getListPosition() +
                        " d:" + seqPosition +
                        " " + v.getName() +
                        " " + v.getStatus() +
                        " " + v.getColor() +
                        " [" + v.getNote() + "] "
                );
            }
        }
    }

    /**
     * Returns true as soon as one of the first getSelectedCount tasks is enabled. A null task ends
     * the scan with false, even if a later task is enabled.
     */
    private boolean anyTaskEnabled(){
        if (getSelectedCount() == 0) {
            return false;
        }
        for(int i=0; i<getSelectedCount(); i++){
            ChecklistTask task = Main.getTaskAt(i);
            if (task == null){
                return false;
            }
            if(task.isEnabled()){
                return true;
            }
        }
        return false;
    }

    /**
     * For example 45 gives 2, 119 gives 3 and 120 gives 0. Negative minutes give 1. The longest
     * range maps to 0, not 4.
     */
    public static int rangeBucket(int minutes) {
        if (minutes < 30)  return 1; // under 30 min
        if (minutes < 60)  return 2; // 30-59 min
        if (minutes < 120) return 3; // 60-119 min
        return 0; // 120 min or more
    }

    /**
     * Uses the same scan as anyTaskEnabled: it returns true on the first task with a count and
     * false at the first null task.
     */
    private boolean anyTaskHasCount(){
        if (getSelectedCount() == 0) {
            return false;
        }
        for(int i=0; i<getSelectedCount(); i++){
            ChecklistTask task = Main.getTaskAt(i);
            if (task == null){
                return false;
            }
            if(task.hasCount()){
                return true;
            }
        }
        return false;
    }

    public static boolean isNestedControl;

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
        int duration = AppUtils.toNegativeOffsetId(minutes);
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
            dynamic.setTaskType(2);
            dynamic.setGoalId(-1);
            dynamic.setValueId(-1);
            dynamic.setProjectId(-1);
            boolean fixedDur = Conf.getBoolean(context, PrefKey.NTO_ULTRA_FD.name());
            dynamic.setFdEnabled(fixedDur);
            boolean alarm = Conf.getBoolean(context, PrefKey.NTO_ULTRA_ALARM.name());
            dynamic.setRemindEnabled(alarm);
            dynamic.setDurationClamped(context, duration);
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
                noteClone.copyFrom(context, dynamic);
                noteClone.setDuration(context, duration);
                // The clone mirrors the two preference flags read for the stored task.
                if (fixedDur) {
                    noteClone.setCount(duration);
                }
                if (alarm) {
                    noteClone.markEnabled();
                } else {
                    noteClone.markDisabled();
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
        if (relatedTask.getDefaultDuration() > task.getDuration()) {
            relatedTask.setDuration(appContext, task.getDuration());
        } else {
            relatedTask.setDuration(appContext, relatedTask.getDefaultDuration());
        }
        final TaskSchedule clone = new TaskSchedule();
        clone.copyFrom(baseContext, relatedTask);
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
        final int current = findNextTaskIndex();
        if (current >= 0 && current < tasks.size()) {
            final ChecklistTask currentTask = tasks.get(findNextTaskIndex());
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
            // As in FlexibleDialog.newCalendarDialog: the worker handler first, then the UI one.
            fragment.setDialogHandler(handler);
            fragment.setCallbackHandler(dismissHandler);
            fragment.putArgument("__FD_container_no_padding", "__FD_true");
            fragment.addElement("calendar", targetUri);
            fragment.setInitialValue(color);
            FlexibleDialog.showInBackground(context, fragment, targetUri);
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
                unfixDuration(task, true);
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
        final boolean hasChecklist = !AppUtils.isBlank(task.getNote());
        // A state containing "/0" shows the zero icon, and any other non-blank state shows the
        // started icon. An id above 0 with a blank state shows the plain icon.
        if (task.getChecklistId() > 0 || hasChecklist) {
            iv.setVisibility(View.VISIBLE);
            if (!hasChecklist) iv.setImageResource(actionIds.getIcon(IconSet.ICON_CHECKLIST));
            else if (!task.getNote().contains("/0")) {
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
    final void recalculate(String caller) {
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
                    task.setReminderTime(nextStart);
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

    public static int savedSelection = -1;
    public LinearLayout rootLayout;
    public LinearLayout quotesContainer;
    public LinearLayout bottomLayout;
    private View anchorView2;
    private FlexibleDialog fd;
    public boolean incDone;
    public LinearLayout mainListLayout;

    private void updateMenu(Menu menu) {
        if (menu == null) {
            return;
        }

        boolean showModEdit = Conf.getBoolean(appContext, PrefKey.MCTX_EDIT.name());
        boolean showModNotes = Conf.getBoolean(appContext, PrefKey.MCTX_NOTES.name());
        boolean checklistAvailable = Modules.isModuleAvailable(appContext, R.integer.mod_checklist_id, 300);
        boolean showModChecklist = checklistAvailable && Conf.getBoolean(appContext, PrefKey.MCTX_CHECKLIST.name());
        boolean ptAvailable = Modules.isModuleAvailable(appContext, R.integer.mod_pt_id, 300);
        boolean showModPt = ptAvailable && Conf.getBoolean(appContext, PrefKey.MCTX_PT.name());
        boolean showModSearchWhenOne = Conf.getBoolean(appContext, PrefKey.MCTX_SEARCH_WHEN_1_MARKED.name());

        try {
            MenuItem edit = menu.findItem(R.id.ab_edit);
            MenuItem notes = menu.findItem(R.id.ab_notes);
            MenuItem checklist = menu.findItem(R.id.ab_checklist);
            MenuItem pt = menu.findItem(R.id.ab_pt);
            MenuItem add_bottom = menu.findItem(R.id.ab_search_add);

            // An index of -1 or lower means no row is marked. All per-task actions are then
            // hidden.
            if (markedTaskIdx <= -1) {
                edit.setVisible(false);
                notes.setVisible(false);
                checklist.setVisible(false);
                pt.setVisible(false);
            } else {
                // Items are only ever shown here, never hidden. An item whose setting is off keeps
                // whatever visibility it already had.
                if (showModEdit) {
                    edit.setVisible(true);
                }
                if (showModNotes) {
                    notes.setVisible(true);
                }
                if (showModChecklist) {
                    checklist.setVisible(true);
                }
                if (showModPt) {
                    pt.setVisible(true);
                }
                // This early return leaves the search/add item hidden while a row is marked,
                // unless its own setting allows it.
                if (!showModSearchWhenOne) {
                    add_bottom.setVisible(false);
                    return;
                }
            }
            add_bottom.setVisible(true);
        } catch (Exception e) {
            com.valtalio.goalist.AppUtils.logError("e", "Error", e);
        }
    }

    /**
     * The list must be ordered by list position, because the loop stops at the first task at or
     * after until. For example, start plus tasks of 30 and 45 minutes gives start + 4,500,000 ms.
     * An empty list returns startTime unchanged.
     */
    public static long addDurationsUntil(int until, List<ChecklistTask> tasks, long startTime) {
        long total = startTime;
        if (tasks.size() == 0) {
            return total;
        }
        for (ChecklistTask task : tasks) {
            if (task.getListPosition() >= until) {
                break;
            }
            // The cast to long happens before multiplying, so large minute counts cannot overflow
            // int arithmetic.
            total += ((long) task.getDurationMinutes() * 60000);
        }
        return total;
    }

    final boolean setTaskTimeLabels(ChecklistTask task, View row, boolean taskIsCurrent, boolean immediate) {
        if (row == null) {
            com.valtalio.goalist.AppUtils.logWithTag("e", "entry is null");
            return false;
        }
        if (task == null) {
            com.valtalio.goalist.AppUtils.logWithTag("e", "task is null");
            return false;
        }
        // The "done today" part is shown only when debugDump is set, and only for the current task
        // on today's list.
        boolean showDoneToday = debugDump;
        String lateLabel;
        boolean isLate;
        if (taskIsCurrent && Ops.getTodayKey(appContext).equals(getDisplayedDate())) {
            // A start or end below 1000 ms is treated as not yet computed, so start times are
            // recalculated before they are used for the label.
            if (task.getStartTime() < 1000 || task.getEndTime() < 1000) {
                recalculate("setFromTo");
            }
            long now = System.currentTimeMillis();
            long delta = now - task.getEndTime();
            // remaining time is rounded to the nearest minute
            if (delta < 0) {
                // Negative deltas are pushed back by just under half a minute before the integer
                // division by 60000. For example, -100000 ms becomes -129999 and shows as -2
                // minutes instead of -1; positive deltas are only truncated.
                delta -= 29999;
            }
            // Within one minute either side of the end time no label is shown. Otherwise a "late"
            // or "left" label is added, and the method returns true in both cases.
            if (Math.abs(delta) > 60000) {
                lateLabel = " &bull; " + getString(delta > 0 ? R.string.hm_late : R.string.hm_left, DateTimeUtils.formatMinutes(appContext, (int) (delta / 60000)));
                isLate = true;
            } else {
                lateLabel = "";
                isLate = false;
            }
            int elapsedMinutes = 0;
            // Progress restarts from whole minutes since the start. Less than a full minute, or a
            // start in the future, counts as zero.
            if (task.getStartTime() < now) {
                long diffMs = now - task.getStartTime();
                if (diffMs > 60000) {
                    elapsedMinutes = (int) (diffMs / 60000);
                }
            }
            task.setProgress(elapsedMinutes);
            // finished entries come first; add the time already spent on the same task today
            for (int i = 0; i < tasks.size(); i++) {
                // The scan stops at the first unfinished entry. Finished entries placed after an
                // unfinished one are not added to the progress.
                if (!tasks.get(i).isFinished()) {
                    break;
                }
                if (tasks.get(i).getTaskId() == task.getTaskId()) {
                    task.addProgress(tasks.get(i).getDurationMinutes());
                }
            }
        } else {
            lateLabel = "";
            showDoneToday = false;
            isLate = false;
        }
        String doneTodayLabel = "";
        if (showDoneToday) {
            doneTodayLabel = " &bull; <b>" + getString(R.string.done_today, DateTimeUtils.formatMinutes(appContext, task.getProgress())) + "</b>";
        }
        TextView startEndTv = (TextView) row.findViewById(R.id.start_end);
        String startEndText = task.getStartTimeText(appContext, currentTime) + " - " + task.getEndTimeText(appContext, currentTime) + lateLabel + doneTodayLabel;
        // When immediate is true the text is set directly, so the caller must already be on the UI
        // thread. Otherwise the update is posted through the handlers.
        if (immediate) {
            AppUtils.setHtmlText(startEndTv, startEndText);
        } else {
            com.valtalio.goalist.AppUtils.setTextOnUiThread(appContext, uiHandler, backgroundHandler, startEndTv, startEndText, "html");
        }
        return isLate;
    }

    final void showQuoteLayout(long newTimestamp) {
        if (quotesContainer == null) {
            com.valtalio.goalist.AppUtils.logWithTag("e", "mQuotesLL==null");
            return;
        }
        LinearLayout entry = com.valtalio.goalist.AppUtils.createDayQuoteView(appContext, actionIds, activeLayout, 10);
        if (entry == null) {
            return;
        }
        // New quotes are inserted at the top. The timestamp only advances when a quote view was
        // actually created.
        com.valtalio.goalist.AppUtils.addViewAt(quotesContainer, entry, 0);
        lastUpdate = newTimestamp;
    }

    private void updateAddMenuItems(Menu menu) {
        if (menu == null) {
            return;
        }

        boolean showModAddAgain = Conf.getBoolean(appContext, PrefKey.MM_AB_ADD_AGAIN.name());
        boolean showModAddBefore = Conf.getBoolean(appContext, PrefKey.MM_AB_ADD_BEFORE.name());
        boolean showModSplit = Conf.getBoolean(appContext, PrefKey.MM_AB_SPLIT.name());
        boolean showModReplace = Conf.getBoolean(appContext, PrefKey.MM_AB_REPLACE.name());

        // With all four settings off the menu is left untouched.
        if (!showModAddAgain && !showModAddBefore && !showModSplit && !showModReplace) {
            return;
        }

        try {
            MenuItem add_again = menu.findItem(R.id.ab_add_again);
            MenuItem add_before = menu.findItem(R.id.ab_add_before);
            MenuItem split = menu.findItem(R.id.ab_split);
            MenuItem replace = menu.findItem(R.id.ab_replace);

            // Split is offered only when the first task is longer than the configured minimum
            // duration.
            if (this.getSelectedCount() == 1 || markedTaskIdx > -1) {
                if (showModAddAgain) {
                    add_again.setVisible(true);
                }
                if (showModAddBefore) {
                    add_before.setVisible(true);
                }
                int minutes = this.getFirstTask().getDurationMinutes();
                float minDuration = AppUtils.getTaskMinDuration(appContext);
                if (minutes > minDuration && showModSplit) {
                    split.setVisible(true);
                }
                if (showModReplace) {
                    replace.setVisible(true);
                }
            } else if (this.getSelectedCount() > 1) {
                if (showModAddAgain) {
                    add_again.setVisible(true);
                }
                add_before.setVisible(false);
                split.setVisible(false);
                if (showModReplace) {
                    replace.setVisible(true);
                }
            }
        } catch (Exception e) {
            com.valtalio.goalist.AppUtils.logError("e", "Error", e);
        }
    }

    private void refreshStatsLayout(LinearLayout statsLL) {
        if (statsLL == null) {
            return;
        }
        // The layout is cleared first so repeated calls do not stack spinners and tables. If the
        // stats module is unavailable, it stays empty.
        statsLL.removeAllViews();
        if (!Modules.isModuleAvailable(appContext, R.integer.mod_stats_id, 300)) {
            return;
        }
        statsLL.addView(createStatsSpinner());
        // The table is added only once it has been built.
        if (statsTable != null) {
            statsLL.addView(statsTable);
        }
    }

    public static void setupMuteButtons(final Context context, View view, long alarmTime) {
        // nowMs is captured once, so every "muted until" time is measured from when the buttons
        // were set up, not from the click.
        final long nowMs = System.currentTimeMillis();
        if (alarmTime > 0 && alarmTime > nowMs) {
            // mainMode holds the remaining mute minutes, rounded up by adding one. For example, an
            // alarm 90 s away gives 1 + 1 = 2. A zero or past alarm gives 0.
            mainMode = (int) ((alarmTime - nowMs) / 60000) + 1;
        } else {
            mainMode = 0;
        }

        final Button left1 = (Button) view.findViewById(R.id.btnMinus1);
        final Button left2 = (Button) view.findViewById(R.id.btnMinus2);
        final Button left3 = (Button) view.findViewById(R.id.btnMinus3);
        final Button right1 = (Button) view.findViewById(R.id.btnPlus1);
        final Button right2 = (Button) view.findViewById(R.id.btnPlus2);
        final Button right3 = (Button) view.findViewById(R.id.btnPlus3);
        left1.setText("-1" + context.getString(R.string.minute_abbr));
        left2.setText("-5" + context.getString(R.string.minute_abbr));
        left3.setText("-12" + context.getString(R.string.hour_abbr));
        right1.setText("+15" + context.getString(R.string.minute_abbr));
        right2.setText("+1" + context.getString(R.string.hour_abbr));
        right3.setText("+24" + context.getString(R.string.hour_abbr));

        final TextView mutedForTv = (TextView) view.findViewById(R.id.mutedFor);
        final TextView mutedUntilTv = (TextView) view.findViewById(R.id.mutedUntil);
        if (Main.mainMode >= 0) {
            mutedForTv.setText(DateTimeUtils.formatDurationFlags(context, Main.mainMode * 60000L, true, true, true, true, false, true, true, false, true, false, null, true));
        }
        // The initial "until" text is only set for a positive mute. The click handler is what
        // writes "-" for zero.
        if (Main.mainMode > 0) {
            String formatted = DateTimeUtils.formatDateTimeRelative(context, nowMs + (Main.mainMode * 60000L));
            mutedUntilTv.setText(formatted);
        }
        final TextView finalMutedForTv = mutedForTv;
        final TextView finalMutedUntilTv = mutedUntilTv;
        View.OnClickListener cl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btnMinus1) {
                    mainMode--;
                }
                if (v.getId() == R.id.btnMinus2) {
                    mainMode = mainMode - 5;
                }
                if (v.getId() == R.id.btnMinus3) {
                    mainMode = mainMode - (12 * 60);
                }
                if (v.getId() == R.id.btnPlus1) {
                    mainMode = mainMode + 15;
                }
                if (v.getId() == R.id.btnPlus2) {
                    mainMode = mainMode + 60;
                }
                if (v.getId() == R.id.btnPlus3) {
                    mainMode = mainMode + (24 * 60);
                }
                // Decrements can go below zero, so the value is clamped here. At zero the "until"
                // field shows "-".
                if (mainMode < 0) {
                    mainMode = 0;
                }
                finalMutedForTv.setText(DateTimeUtils.formatDurationFlags(context, mainMode * 60000L, true, true, true, true, false, true, true, false, true, false, null, true));
                String finalText;
                if (Main.mainMode == 0) {
                    finalText = "-";
                } else {
                    finalText = DateTimeUtils.formatDateTimeRelative(context, nowMs + (Main.mainMode * 60000L));
                }
                finalMutedUntilTv.setText(finalText);
            }
        };
        left1.setOnClickListener(cl);
        left2.setOnClickListener(cl);
        left3.setOnClickListener(cl);
        right1.setOnClickListener(cl);
        right2.setOnClickListener(cl);
        right3.setOnClickListener(cl);
    }

    private void updateChecklistRun(ChecklistTask task, Checklist checklist) {
        // The template is saved first because the run needs the id it returns.
        int checklistId = saveChecklistTemplate(task, checklist);
        storeChecklistRun(task, checklist, checklistId);
    }

    private boolean hasChecklistData(ChecklistTask task) {
        if (task == null) {
            com.valtalio.goalist.AppUtils.logMessage(appContext, "e", "Task is null", null);
            return false;
        }
        boolean hasData = false;
        // A note alone counts as checklist data, even with no checklist items.
        if (task.getChecklistId() > 0 || !com.valtalio.goalist.AppUtils.isBlank(task.getNote())) {
            hasData = true;
        }
        return hasData;
    }

    private void setParallelsClickHandlers() {
        ParallelsMgr mgr = parallelsMgr;
        if (mgr == null) {
            return;
        }
        // Both entry points set the parallel-task mode before opening search, so the chosen result
        // is added as a parallel task.
        mgr.setExtraListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode("addParallelTask");
                openSearchWithOptions(false, false);
            }
        });
        parallelsMgr.setRefreshAction(new Runnable() {
            @Override
            public void run() {
                setMode("addParallelTask");
                openSearchWithOptions(false, false);
            }
        });
    }

    private void storeChecklistRun(ChecklistTask task, Checklist checklist, int checklistId) {
        // A non-positive id means the template could not be saved. The stored run is cleared and
        // the checklist icon is removed from the row.
        if (checklistId <= 0) {
            com.valtalio.goalist.AppUtils.logWithTag("w", "Checklist ID is <= 0, removing its RUN data");
            task.setNote(null);
            taskStore.updateDayTaskChecklistRun(task, "", -1);
            // List positions are 1-based while row views are looked up by 0-based index, hence the
            // minus one.
            View view = getItemOuterView(task.getListPosition() - 1);
            ImageView iconIv = null;
            if (view != null) iconIv = (ImageView) view.findViewById(R.id.checklist);
            if (iconIv != null) {
                iconIv.setVisibility(View.GONE);
            }
            return;
        }
        boolean idChanged = checklistId != checklist.getChecklistId();
        checklist.setChecklistId(checklistId);
        String output = checklist.getEncoded(20);
        // The encoded run is only written when it differs from the stored note, which avoids
        // redundant database writes and analytics events.
        if (com.valtalio.goalist.AppUtils.isBlank(task.getNote()) || !task.getNote().equals(output)) {
            AppUtils.logInfo("RUN data changed, storing: " + output);
            task.setNote(output);
            // The new id is passed only when it changed. Otherwise -1 is passed.
            taskStore.updateDayTaskChecklistRun(task, output, !idChanged ? -1 : checklistId);
            updateChecklistIcon(task, getItemOuterView(task.getListPosition() - 1));
            com.valtalio.goalist.AppUtils.sendAnalyticsEvent(appContext, "Usage", "Checklist of a task used", String.format("Checklist of a task: %s", "existing run data updated"));
        } else {
            AppUtils.logInfo("No changes to the checklist RUN data: " + output);
        }
    }

    private boolean hasPtData(ChecklistTask task) {
        if (task == null) {
            com.valtalio.goalist.AppUtils.logMessage(appContext, "e", "Task is null", null);
            return false;
        }
        boolean hasData = false;
        if (task.getParallelId() > 0) {
            hasData = true;
        }
        return hasData;
    }

    private void finishMultiAction(String actionName, int mAction, int firstChanged) {
        // The mark is cleared before the action mode ends, so the menu refresh triggered by ending
        // it sees no marked row.
        setMarkedPosition(-1);
        if (actionMode != null) {
            actionMode.finish();
        }
        // A selection made without the action mode (the task menu's move) is done with, too.
        clearTaskList();
        // The day list is reloaded before loadTasks, so the redraw works on the updated data.
        reloadDayTaskList("postMultiActions");
        // Drag mode is switched on only after marking several tasks done while tasks remain.
        if (actionName.equals("markDoneMulti") && tasks.size() > 0) {
            dragActive = true;
        }
        loadTasks(mAction, firstChanged, false, false, "postMultiActions");
    }

    private void updatePtIcon(ChecklistTask task, View row, ImageView pt) {
        if (task == null || row == null) {
            return;
        }
        if (pt == null) {
            pt = (ImageView) row.findViewById(R.id.pt);
        }
        if (pt == null) {
            return;
        }
        if (task.getParallelId() > 0) {
            pt.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space in the row, so rows with and without parallel tasks
            // stay aligned.
            pt.setVisibility(View.INVISIBLE);
        }
    }

    private void bindTaskRow(LinearLayout row, boolean isMarked, boolean keepSelection, boolean keepHighlight,
            boolean compactMode, boolean nameSet, ChecklistTask task, int position, int sectionIndex,
            float fontScaleDp, boolean refreshOps) {
        try {
            if (row == null) {
                com.valtalio.goalist.AppUtils.logWithTag("e", "entry is null, returning");
                return;
            }
            boolean isCurrent;
            // A task only counts as current when the displayed date is today.
            if (currentDateKey.equals(Ops.getTodayKey(appContext)) && isCurrentTask(task)) {
                isCurrent = true;
            } else {
                isCurrent = false;
            }
            int[] metrics = computeIconSize(appContext, dragStartX, baseElemHeight, task.getDurationMinutes(), dayMinutes);
            if (Modules.isModuleAvailable(appContext, R.integer.mod_checklist_id, 300)) {
                updateChecklistIcon(task, row);
            }
            setTaskTimeLabels(task, row, isCurrent, true);
            ((Calendar) selectedDate.clone()).add(Calendar.MINUTE, task.getDurationMinutes());
            if (!compactMode) {
                ((TextView) row.findViewById(R.id.duration))
                        .setText(DateTimeUtils.formatDurationFlags(appContext, task.getDurationMinutes() * 60000L, false, false, false, true,
                        false, true, true, false, true, false, null, false));
            }
            ImageView ptIv = null;
            TextView nameTv;
            if (nameSet && compactMode) {
                nameTv = null;
            } else {
                nameTv = (TextView) row.findViewById(R.id.name);
                if (!nameSet) {
                    nameTv.setText(task.getTitle());
                }
            }
            TextView notesTv = (TextView) row.findViewById(R.id.notes);
            if (isMarked && !doneExpanded) {
                removeCachedLayout(row);
            }
            // The row is cached by list position and replaces any row stored earlier for that
            // position.
            rowViews.put(position, row);
            updateFixedIcons(task, row, isCurrent);
            ImageView remindIv = (ImageView) row.findViewById(R.id.remind);
            int iconRes;
            // Icon priority is finished, then current, then reminder on, then reminder off.
            if (task.isFinished()) {
                iconRes = actionIds.getIcon(IconSet.ICON_DONE);
                remindIv.setImageResource(iconRes);
            } else if (isCurrent) {
                iconRes = actionIds.getIcon(IconSet.ICON_CURRENT);
                remindIv.setImageResource(iconRes);
            } else if (task.isEnabled()) {
                iconRes = actionIds.getIcon(IconSet.ICON_REMIND_ON);
                remindIv.setImageResource(iconRes);
            } else if (!task.isEnabled()) {
                iconRes = actionIds.getIcon(IconSet.ICON_REMIND_OFF);
                remindIv.setImageResource(iconRes);
            }
            if (!isMarked) {
                ptIv = (ImageView) row.findViewById(R.id.pt);
                if (ptIv != null) {
                    ptIv.setImageResource(actionIds.getIcon(IconSet.ICON_PARALLEL));
                }
            }
            if (Modules.isModuleAvailable(appContext, R.integer.mod_pt_id, 300)) {
                updatePtIcon(task, row, ptIv);
            }
            // highlight the row matching the pending selection, the multi-selection or the requested task
            if (lastAddedId == task.getActiveNumber() && markedTaskId == task.getTaskId()) {
                if (Main.markedTaskIdx != position || !isMarked || !keepSelection || !keepHighlight) {
                    setMarkedPosition(position);
                    colorSchemes.applyState(this, row, "selected", task.getKey(), "UTV2");
                }
                // activeRunId is cleared after the first row that uses it, so no later row picks
                // up the same request.
                activeRunId = -1;
            } else if (colorSchemes != null && getSelectedCount() > 0 && containsTask(task)) {
                if (colorSchemes == null) {
                    return;
                }
                colorSchemes.applyState(this, row, "selected", task.getKey(), "UTV3");
                activeRunId = -1;
            } else if (activeRunId <= 0 || task.getTaskId() != activeRunId) {
                if ((!keepHighlight || !keepSelection) && colorSchemes != null) {
                    colorSchemes.applyState(this, row, "deselected", task.getKey(), "UTV4");
                }
            } else {
                // The requested task is only marked here when it occurs exactly once in the list.
                // Otherwise it would be ambiguous which row to mark.
                if ((!isMarked || !keepSelection) && getOccurrenceCount(task.getTaskId()) == 1) {
                    setMarkedPosition(position);
                    colorSchemes.applyState(this, row, "selected", task.getKey(), "UTV22");
                }
                activeRunId = -1;
            }
            applyItemStyle(appContext, task, row, isMarked, compactMode, nameTv, notesTv,
                    NoteMgr.buildNotesText(appContext, task, currentDateKey, listItems), metrics[1], fontScaleDp);
        } catch (Exception e) {
            com.valtalio.goalist.AppUtils.logError("e", "Error", e);
        }
        // This is outside the try block, so Ops is refreshed even when updating the row threw.
        if (refreshOps) {
            Ops.markDayChecked(appContext, "updateTaskView");
        }
    }

    public static void confirmImportFile(final Context context, final Handler handler, final File file) {
        // A null file is logged and no dialog is shown.
        if (file == null) {
            com.valtalio.goalist.AppUtils.logWithTag("e", "file is null");
            return;
        }
        final FlexibleDialog dialog = new FlexibleDialog(context);
        dialog.putArgument("message", "Would you like to import all elements from file: " + file.getName() + " ?");
        dialog.putArgument("__FD_rightButton", context.getString(R.string.backup_import));
        dialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is hidden before the import starts.
                FlexibleDialog.hideDialogWhenReady(dialog);
                Main.importGexFile(context, handler, file.getPath());
            }
        });
        FlexibleDialog.showDialog(context, dialog, "importGex");
    }

  public static boolean needsRefresh;
  public static String lastQuery;
  public static int selectedPosition = -1;
  public static String lastMessage;
  /**
   * Volatile, so a write from one thread is seen by readers on another.
   */
  static volatile int scrollTarget = -1;
  static volatile int scrollOffset = -1;
  static volatile int highlightPosition = -1;
  private static boolean initialized;
  private static boolean resumed;
  public static boolean dayListDirty;
  public LinearLayout detailsLayout;
  public LinearLayout alertLayout;
  public ChecklistTask contextMenuTask;
  private Bundle extras;

  // Orders int arrays by their third element.
  static class ThirdElementComparator implements Comparator<int[]> {
     @Override
     public int compare(int[] left, int[] right) {
        // Null arrays compare as equal, so they keep their relative place in a stable sort.
        return (left != null && right != null ? (left[2] - right[2]) : 0);
    }

  }

   public static void applyItemStyle(final Context context, final Task task, LinearLayout layout, boolean displayOn,
                                      boolean uxCompact, final TextView nameText, final TextView extraText, String notesText,
                                      int displayHeight, float alertHeight) {
    if (!uxCompact) {
      // Bold applies to tasks of 60 minutes or more when name size is set, or to every task when
      // the bold setting is on.
      if ((task.getMinutes() >= 60 && Conf.getBoolean(context, PrefKey.DAY_PLAN_SET_NAME_TXT_SIZE.name())) || Conf.getBoolean(context, PrefKey.DAY_PLAN_NAME_BOLD.name())) {
        nameText.setTextAppearance(context, R.style.Bold);
      } else if (displayOn && task.getMinutes() < 60 && !Conf.getBoolean(context, PrefKey.DAY_PLAN_NAME_BOLD.name())) {
        nameText.setTextAppearance(context, R.style.Normal);
      }
      if (Conf.getBoolean(context, PrefKey.DAY_PLAN_SET_NAME_TXT_SIZE.name())) {
        int textSize = getHeightForZoom(task.getMinutes());
        nameText.setTextSize(textSize);
      }
      if (Conf.getBoolean(context, PrefKey.DAY_PLAN_SET_NAME_MAX_LINES.name())) {
        int maxLines = rangeBucket(task.getMinutes());
        if (maxLines > 0) {
          nameText.setMaxLines(maxLines);
        }
      }

      LinearLayout lowerContainer = layout.findViewById(R.id.lower_container);
      // A configured fixed height takes priority over every other height rule.
      if (Conf.getInt(context, PrefKey.DAY_PLAN_ELEM_FIXED_HEIGHT.name()) > 0) {
        LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, Conf.getInt(context, PrefKey.DAY_PLAN_ELEM_FIXED_HEIGHT.name()));
        lowerContainer.setLayoutParams(par);
      } else if (displayHeight > alertHeight && Conf.getBoolean(context, PrefKey.DAY_PLAN_SET_HEIGHT.name())) {
        LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) alertHeight);
        lowerContainer.setLayoutParams(par);
      } else {
        // The minimum height is always applied here, and wrap content only while the display is
        // on.
        lowerContainer.setMinimumHeight(displayHeight);
        if (displayOn) {
          LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
          lowerContainer.setLayoutParams(par);
        }
      }
    }

    // Notes are applied even in compact mode.
    applyNotesView(context, task, extraText, notesText, displayOn);
  }

  private void updateDetailsVisibility() {
    // The details area is shown while either of its two parts is visible.
    detailsLayout.setVisibility(((alertLayout.getVisibility() == View.VISIBLE) ||
            (bottomLayout.getVisibility() == View.VISIBLE)) ? View.VISIBLE : View.GONE);
  }

  private static void applyNotesView(Context context, Task task, TextView extraText, String notesText, boolean displayOn) {
    int showNoteFrom = Conf.getInt(context, PrefKey.DAY_PLAN_SHOW_NOTES_FROM.name());
    if (Conf.getBoolean(context, PrefKey.DAY_PLAN_SET_NOTES_HEIGHT.name())) {
      // This returns before setText, so hidden notes keep their old text.
      if (task.getMinutes() < showNoteFrom || AppUtils.isEmpty(notesText)) {
        extraText.setVisibility(View.GONE);
        return;
      }
      // Visibility changes only while the display is on; otherwise it is left as it was.
      if (displayOn) { extraText.setVisibility(View.VISIBLE); }
      // one more line of notes for every configured step of minutes above the threshold
      int maxlines = AppUtils.safeDivide(task.getMinutes() - showNoteFrom, Conf.getInt(context, PrefKey.DAY_PLAN_NOTES_NEXT_LINE_EVERY.name())) + 1;
      extraText.setMaxLines(maxlines);
    }
    else {
      if (AppUtils.isEmpty(notesText)) {
        extraText.setVisibility(View.GONE);
        return;
      }
      if (displayOn) {
        extraText.setVisibility(View.VISIBLE);
        // A large line cap, so notes are effectively shown in full.
        extraText.setMaxLines(1000);
      }
    }
    extraText.setText(notesText);
    }

    public ChecklistState buildMarkDoneOptions(ChecklistTask task, boolean finish, int available) {
        ChecklistState state = new ChecklistState();
        // The count and reminder are reset before the module check, so this happens even when no
        // options are offered.
        if (task.hasCount()) {
            task.resetCount();
            task.clearReminder();
        }
        // With the module inactive, the state is marked modified with no option names.
        if (!Modules.isModuleAvailable(appContext, R.integer.mod_aa_id, 300)) {
            state.markModified();
            return state;
        }
        // When this task is the only one or nothing is pending after it, only the task itself is
        // adjusted.
        if (tasks.size() != 1 && hasPendingAfter(task.getListPosition(), tasks)) {
            int currentPos = task.getListPosition();
            if (finish) {
                List<ChecklistTask> catalogTasks = getNotDoneTasksAfter(currentPos, 2002);
                // Option order is fixed: the action first, then "leave as is", then cancel.
                if (catalogTasks.size() > 0) {
                    state.markModified();
                    state.addName(getTextOf(R.string.mark_done_opt_shorten));
                    state.addName(getTextOf(R.string.mark_done_opt_leave_as_is));
                    state.addName(getTextOf(android.R.string.cancel));
                    state.putGroup("expand", catalogTasks);
                    state.setSortOrder(sumTaskDurations(catalogTasks) + available);
                } else {
                    state.clearModified();
                    state.setFilter("userMayCorrect");
                    state.setChecklistCode(getTextOf(R.string.day_list_early_cannot_aa));
                }
                return state;
            }
            List<ChecklistTask> tasksToShrink = getNotDoneTasksAfter(currentPos, 1001);

            // Later tasks can only be shrunk when their combined overflow covers the minutes
            // needed.
            if (totalOverflow(tasksToShrink) >= available) {
                state.markModified();
                state.addName(getTextOf(R.string.mark_done_opt_lengthen));
                state.addName(getTextOf(R.string.mark_done_opt_leave_as_is));
                state.addName(getTextOf(android.R.string.cancel));
                state.putGroup("shrink", tasksToShrink);
                state.setTotalCount(sumTaskDurations(tasksToShrink) - available);
            } else {
                state.clearModified();
                state.setFilter("userMayCorrect");
                state.setChecklistCode(getTextOf(R.string.day_list_late_cannot_aa));
            }
            return state;
        }
        state.markModified();
        if (!finish) {
            // Lengthening is offered only for a task that started at or after the day start.
            // Otherwise the state is marked modified with no names.
            if (task.getStartTime() >= dayStartTime) {
                state.addName(getTextOf(R.string.mark_done_opt_lengthen));
            } else {
                return state;
            }
        } else if (finish && task.getMinutes() > AppUtils.getTaskMinDuration(appContext)) {
            state.addName(getTextOf(R.string.mark_done_opt_shorten));
        } else {
            return state;
        }
        state.addName(getTextOf(R.string.mark_done_opt_leave_as_is));
        state.addName(getTextOf(android.R.string.cancel));
        return state;
    }

    /**
     * A task counts as fixed here when it is completed but not finished. Positions at or past the
     * end of the list give false.
     */
    public boolean isMovable(ChecklistTask task) {
        int currentPos = task.getListPosition();
        if (currentPos < tasks.size()) {
            return !tasks.get(currentPos).isFinished() && tasks.get(currentPos).isCompleted();
        }
        return false;
    }

    public ChecklistState buildMoveDownOptions(int sourcePos) {
        ChecklistState state = new ChecklistState();
        ChecklistTask task = tasks.get(sourcePos);
        // The last row cannot move down. The message depends on whether it is the only task.
        if (sourcePos == tasks.size() - 1) {
            AppUtils.log("design #1 - not passed");
            state.clearModified();
            state.setName(getTextOf(R.string.cannot_move));
            state.setFilter("low");
            state.setChecklistCode(getTextOf(tasks.size() > 1 ? R.string.task_already_at_bottom : R.string.task_cannot_be_moved_single));
            return state;
        }
        // These checks run in order, and each one that fails returns at once.
        if (task.isCompleted()) {
            AppUtils.log("design #2");
            state.clearModified();
            state.setName(getTextOf(R.string.cannot_move));
            state.setFilter("userMayCorrect");
            state.setChecklistCode(getTextOf(R.string.task_is_fixed_start));
            return state;
        }
        // The lookup goes by the task's stored list position, so it reads the row at that index
        // rather than the passed object.
        if (!isMovable(task)) {
            state.markModified();
            state.setSelectedIndex(1);
            return state;
        }
        if (hasMovablePrevious(task)) {
            AppUtils.log("design #3b");
            state.clearModified();
            state.setName(getTextOf(R.string.cannot_move));
            state.setFilter("high");
            state.setChecklistCode(getTextOf(R.string.no_tasks_for_aa));
            return state;
        }
        AppUtils.log("design #4 + #6");
        List<ChecklistTask> firstTasksToShrink = getNotDoneTasksBefore(task.getListPosition());
        if (firstTasksToShrink.size() == 0) {
            AppUtils.log("design #5");
            state.clearModified();
            state.setName(getTextOf(R.string.cannot_move));
            state.setFilter("high");
            state.setChecklistCode(getTextOf(R.string.no_tasks_for_aa));
            return state;
        }
        AppUtils.log("design #7");
        if (tasks.size() == task.getListPosition() + 1) {
            AppUtils.log("design #8");
            // There must be room left in the day for at least a task of minimum length.
            if (pendingCount <= dayMinutes - AppUtils.getTaskMinDuration(appContext)) {
                AppUtils.log("design #10");
                if (fitsInRemainingSpace(firstTasksToShrink, task.getMinutes())) {
                    AppUtils.log("design #11");
                    state.markModified();
                    state.setSelectedIndex(1);
                    state.putGroup("expand", firstTasksToShrink);
                    state.setSortOrder(sumTaskDurations(firstTasksToShrink) + task.getMinutes());
                } else {
                    AppUtils.log("design #12");
                    state.clearModified();
                    state.setName(getTextOf(R.string.cannot_move));
                    state.setFilter("high");
                    state.setChecklistCode(getTextOf(R.string.no_tasks_for_aa));
                }
                return state;
            } else {
                AppUtils.log("design #9");
                state.clearModified();
                state.setName(getTextOf(R.string.cannot_move));
                state.setFilter("high");
                state.setChecklistCode(getString(R.string.no_tasks_for_aa));
                return state;
            }
        }
        AppUtils.log("design #13");
        List<ChecklistTask> secondTasksToShrink = tasksAfter(tasks.get(sourcePos + 1));
        int additionalSpace = totalOverflow(secondTasksToShrink);
        // Unless the task has a count, it also gives up its minutes above the minimum. With an
        // overflow of 20, 45 task minutes and a minimum of 15, the space is 20 + 30 = 50.
        if (additionalSpace > 0 && !task.hasCount()) {
            additionalSpace += task.getMinutes() - AppUtils.getTaskMinDuration(appContext);
        }
        if (secondTasksToShrink.size() > 0) {
            AppUtils.log("design #20Y or #21N");
            int prevFixed = findPrecedingFixedEnd(task.getListPosition());
            int nextFixed = findPrecedingFixedEnd(secondTasksToShrink.get(secondTasksToShrink.size() - 1).getListPosition());
            // Shrinking is needed when a fixed end follows the tasks to shrink, or when the free
            // day time cannot hold the task.
            if (nextFixed > 0 || dayMinutes - pendingCount < task.getMinutes()) {
                AppUtils.log("design #20/21N -> #14");
                // An unscheduled task only needs room for the minimum length; a scheduled one
                // needs its full length.
                if ((!task.isScheduled() && additionalSpace >= AppUtils.getTaskMinDuration(appContext)) ||
                        ((task.isScheduled() && additionalSpace >= task.getMinutes()))) {
                    AppUtils.log("design #15");
                    // The space is capped at the task's own length, so 50 becomes 45 for a 45
                    // minute task.
                    additionalSpace = (additionalSpace < task.getMinutes()) ? additionalSpace : task.getMinutes();
                    state.markModified();
                    // The selected index is an offset from the task to the preceding fixed end,
                    // not a list position.
                    state.setSelectedIndex(prevFixed - task.getListPosition());
                    state.putGroup("expand", firstTasksToShrink);
                    state.setSortOrder(sumTaskDurations(firstTasksToShrink) + task.getMinutes());
                    // An unscheduled task is shrunk together with the later tasks. Its minutes
                    // were already counted in the space above.
                    if (!task.isScheduled()) {
                        secondTasksToShrink.add(task);
                    }
                    state.putGroup("shrink", secondTasksToShrink);
                    state.setTotalCount(sumTaskDurations(secondTasksToShrink) - additionalSpace);
                    return state;
                } else {
                    AppUtils.log("design #16");
                    AppUtils.log("because: lastFsAfterListToShrinkPosition=" + nextFixed + "minutesToShrinkAvailable=" + additionalSpace);
                    state.clearModified();
                    state.setName(getTextOf(R.string.cannot_move));
                    state.setFilter("high");
                    state.setChecklistCode(getString(R.string.no_tasks_for_aa));
                    return state;
                }
            } else {
                AppUtils.log("design #21Y");
                state.markModified();
                state.setSelectedIndex(prevFixed - task.getListPosition());
                state.putGroup("expand", firstTasksToShrink);
                state.setSortOrder(sumTaskDurations(firstTasksToShrink) + task.getMinutes());
                return state;
            }
        }
        AppUtils.log("design #18");
        if ((!task.isScheduled() && pendingCount <= dayMinutes - AppUtils.getTaskMinDuration(appContext))
                || ((task.isScheduled() && pendingCount <= dayMinutes - task.getMinutes()))) {
            AppUtils.log("design #19");
            state.markModified();
            state.putGroup("expand", firstTasksToShrink);
            state.setSortOrder(sumTaskDurations(firstTasksToShrink) + task.getMinutes());
            state.setSelectedIndex(findPrecedingFixedEnd(task.getListPosition()) - task.getListPosition());
            int remainingSpace = dayMinutes - pendingCount;
            // If the free time is shorter than the task, the task itself is shrunk to fit. With
            // 480 day minutes, 450 pending and a 45 minute task, it is cut to 30.
            if (remainingSpace < task.getMinutes()) {
                List<ChecklistTask> selfShrink = new ArrayList<>();
                selfShrink.add(task);
                state.putGroup("shrink", selfShrink);
                state.setTotalCount(remainingSpace);
            }
            return state;
        } else {
            AppUtils.log("design #18N -> #22");
            state.clearModified();
            state.setName(getTextOf(R.string.cannot_move));
            state.setFilter("high");
            state.setChecklistCode(getTextOf(R.string.no_tasks_for_aa));
            return state;
        }
    }

    /**
     * Both ends are excluded. Equal or adjacent indices, or a walk past the list bounds, give
     * false. The scan runs in either direction.
     */
    public boolean hasFixedTaskBetween(int firstTaskIdx, int secondTaskIdx) {
        if (Math.abs(firstTaskIdx - secondTaskIdx) <= 1) {
            return false;
        }
        if (firstTaskIdx < secondTaskIdx) {
            for (int i = firstTaskIdx + 1; i < secondTaskIdx; i++) {
                if (i > tasks.size() - 1) return false;
                if (!tasks.get(i).isFinished() && tasks.get(i).isCompleted()) return true;
            }
        } else
        if (firstTaskIdx > secondTaskIdx) {
            for (int i = firstTaskIdx - 1; i > secondTaskIdx; i--) {
                if (i < 0) return false;
                if (!tasks.get(i).isFinished() && tasks.get(i).isCompleted()) return true;
            }
        }
        return false;
    }

    public void handleSearchResult(Intent intent, int selectedId) {
        AppUtils.log("start intent=" + intent + ", taskId=" + selectedId + ", mAddMode=" + addMode);
        int insertPosition = currentTaskIndex();
        List<Task> taskList;
        AppUtils.log("position calculate=" + insertPosition);
        if (selectedId < 1) {
            // ids at or below -10000 stand for a task set
            if (selectedId <= -10000) {
                AppUtils.log("adding task set");
                // Task set ids are offset by 10000 and negated: -10003 gives set 3, and -10000
                // gives set 0.
                taskList = taskStore.getSetTasks((selectedId + 10000) * -1);
                if (addMode.equals("addParallelTask")) {
                    for (Task task : taskList) {
                        addToParallelTask(task, false);
                    }
                } else {
                    boolean populateTaskIds = false;
                    boolean consolidateEvents = false;
                    AppUtils.buildStatsMap(appContext, taskStore, dayMinutes, taskList, (byte) 100,
                            destinationId, insertPosition, addMode, populateTaskIds, consolidateEvents);
                    unmarkAll();
                    reloadDayTaskList("processSearchResult");
                    reloadFromStart("processSearchResult");
                }
                return;
            }
            // Ids from -99 downward are search menu entries. They are handled only when an intent
            // came with the result; without one the method just returns.
            if (intent != null && selectedId <= -99) {
                // -99 does not add anything itself. It opens the editor or the category screen
                // that fits the current add mode, then clears the selection.
                if (selectedId == -99) {
                    if (addMode.equals("add")) {
                        boolean dayList = true;
                        AppUtils.startCategoriesActivity(appContext, (byte) 100, destinationId, dayList);
                    } else if (addMode.equals("addBefore")) {
                        Intent cardsIntent = new Intent(appContext, Categories.class);
                        cardsIntent.putExtra("destination", (byte) 100);
                        cardsIntent.putExtra("destinationId", destinationId);
                        cardsIntent.putExtra("dayMinutes", dayMinutes);
                        cardsIntent.putExtra("addBefore", selectedTask.getListPosition());
                        cardsIntent.putExtra("operation", addMode);
                        startActivity(cardsIntent);
                    } else if (addMode.equals("split") || addMode.equals("replace")) {
                        openCategoryPicker(selectedTask);
                    }
                    unmarkAll();
                    return;
                }

                AppUtils.log("New task option chosen");
                // This expects the intent to carry extras with a user query. Without them the call
                // throws before any task is added.
                String userQuery = intent.getExtras().get(SearchManager.USER_QUERY).toString();
                AppUtils.log("processSearchResult calling addOneOff, mode=" + addMode + ", position=" + insertPosition);
                int newTaskId = addTaskFromSearch(appContext, taskStore, launchExtras, (byte) 100, destinationId, selectedId, userQuery, insertPosition, addMode);
                // A new task goes into the parallel task only when it got a positive id and the
                // mode is "addParallelTask". Every other outcome is handled below.
                if (newTaskId <= 0 || !addMode.equals("addParallelTask")) {
                    // Replacement needs "replace" mode, at least one selected task, a new id of 0
                    // or more, and an id below -100. Otherwise -100 only clears the selection and
                    // lower ids refresh the list at the insert position.
                    if (!addMode.equals("replace") || getSelectedCount() <= 0 || newTaskId <= -1 || selectedId >= -100) {
                        if (selectedId == -100) unmarkAll();
                        if (selectedId < -100) populateSearchResult(insertPosition);
                    } else replaceSelectedTasks(newTaskId);
                } else addToParallelTask(taskStore.getTaskById(newTaskId), true);
            }
            return;
        }

        AppUtils.log("A task chosen");
        // With one selected task or none, the chosen task is added. With two or more, only
        // "replace" mode does anything.
        if (getSelectedCount() < 2) {
            taskList = new ArrayList<>();
            Task selectedTask = taskStore.getTaskById(selectedId);
            if (addMode.equals("addParallelTask")) {
                addToParallelTask(selectedTask, true);
            } else {
                // A missing task is ignored only here; the parallel branch above gets whatever the
                // lookup returned.
                if (selectedTask == null) return;
                taskList.add(selectedTask);

                AppUtils.log("task=" + selectedTask.getName() + ", mode=" + addMode + ", position=" + insertPosition + ", mContextMenuTask=" + (contextMenuTask == null ? null : contextMenuTask.getName()));
                AppUtils.addMultipleTasks(launchIntent, appContext, taskStore, dayMinutes, taskList, (byte) 100, destinationId, insertPosition, addMode, false, false);
                populateSearchResult(insertPosition);
            }
        } else if (addMode.equals("replace")) {
            replaceSelectedTasks(selectedId);
        }
    }

    public ChecklistState checkMoveDown(View itemView) {
        ChecklistState state = new ChecklistState();
        int sourcePos = indexOfRow(itemView);
        // When the row cannot be mapped to a task, an empty state is returned.
        if (sourcePos < 0) {
            AppUtils.logWithTag("w", "checkMoveDownPossible: failed to get taskIdx");
            return state;
        }
        return buildMoveDownOptions(sourcePos);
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
            // Cannot be moved, ie first task in the list
            result.clearModified();
            result.setName(getTextOf(R.string.cannot_move));
            result.setFilter("low");
            result.setChecklistCode(getTextOf(
                    (tasks.size() > 1) ? R.string.task_already_at_top : R.string.task_cannot_be_moved_single));
            return result;
        }

        if (current.isCompleted()) {
            AppUtils.logError("design #2");
            // Fixed tasks cannot be moved at all, they must keep their start time
            result.clearModified();
            result.setName(getTextOf(R.string.cannot_move));
            result.setFilter("userMayCorrect");
            result.setChecklistCode(getTextOf(R.string.task_is_fixed_start));
            return result;
        }

        if (!hasMovablePrevious(current)) {
            AppUtils.logError("design #3");
            // There's no task before that can be moved.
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
        // this is the overflow available
        int overflow = totalOverflow(notDoneTasksBefore);

        if (notDoneTasksBefore.size() == 0) {
            AppUtils.logError("design #5");
            // there is no room above available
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
                // Cannot be moved, no available time and no tasks in the list
                result.clearModified();
                result.setName(getTextOf(R.string.cannot_move));
                result.setFilter("high");
                result.setChecklistCode(getTextOf(R.string.no_tasks_for_aa));
                return result;
            }

            AppUtils.logError("design #12Y -> #14 TUUUU1???");
            result.markModified();
            int consecutiveSameCategory = countConsecutive("above", current.getListPosition(), tasks, current.getStatus());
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
            // Place in free slot
            result.markModified();
            int consecutiveSameCategory = countConsecutive("above", current.getListPosition(), tasks, current.getStatus());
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
        // Cannot be moved, no available time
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
            tasks = (destinationId == Ops.getTodayId(baseContext)) ? Ops.getDayList(baseContext) :
                    taskStore.getDayTasksForList(destinationId, "refreshDaytaskList");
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
        AppUtils.getDoneButton(this.rootLayout).setOnClickListener(this);
        AppUtils.findNotesButton(this.rootLayout).setOnClickListener(this);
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

    public static String syncAuthority;
    public static boolean isDirty;
    public ImageView headerImage;
    private NoteMgr notesMgr;
    private Bundle savedState;
    private java.util.Calendar pendingCalendar;
    public boolean isActive;
    public int savedPosition;
    public int[] actionButtonIds = {R.id.ab_add_again, R.id.ab_add_before,
            R.id.ab_split, R.id.ab_replace};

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
            AppUtils.getDoneButton(this.rootLayout).setVisibility(8);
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
            final boolean hasPendingTail = this.containsLastOrCurrent();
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
                    AppUtils.getDoneButton(this.rootLayout).setVisibility(0);
                }
                else {
                    AppUtils.getDoneButton(this.rootLayout).setVisibility(8);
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
                    AppUtils.getDoneButton(this.rootLayout).setVisibility(0);
                }
                else if (Conf.getBoolean(this.appContext, "modMmMarkDoneToolbarShowMulti")) {
                    // INVISIBLE rather than GONE: the option is on but the selection is not
                    // eligible, so the button keeps its slot in the toolbar.
                    AppUtils.getDoneButton(this.rootLayout).setVisibility(4);
                }
                else {
                    AppUtils.getDoneButton(this.rootLayout).setVisibility(8);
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
        if (Main.durationChange > AppUtils.minutesPerDay) {
            Main.durationChange = AppUtils.minutesPerDay;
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
        if (this.hasPtData(task)) {
            AppUtils.trackEvent(this.appContext, "Usage", "Parallel Tasks of a task used",
                    String.format("%s Parallel Tasks of a task shown", "EXISTING"));
            mgr = new ParallelsMgr(this.appContext, this.backgroundHandler, this.uiHandler, task.getParallelId());
        }
        else {
            AppUtils.trackEvent(this.appContext, "Usage", "Checklist of a task used",
                    String.format("%s Parallel Tasks of a task shown", "NEW"));
            mgr = new ParallelsMgr(this.appContext, this.backgroundHandler, this.uiHandler);
        }
        this.parallelsMgr = mgr;
        this.parallelsMgr.setParentTask(task);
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
        this.setParallelsClickHandlers();
        this.parallelsMgr.buildDialog();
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
        this.choosePositionDialog.setTag("where");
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
        this.choosePositionDialog.setStoredInt("nrOfDone", nrDone);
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
        this.choosePositionDialog.setTag("taskIdx");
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
        DialogFactory.createHistoryCalendarDialog(this.appContext, this.actionIds, this.backgroundHandler, this.uiHandler, task.getId(), this.getDisplayedDate()).show(this.getSupportFragmentManager(), "taskHistory");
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
        DialogFactory.createHistoryDialog(this.appContext, this.backgroundHandler, this.uiHandler, "task", task.getId()).show(this.getSupportFragmentManager(), "graphHistory");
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
        this.syncAccountDialog.addElement("multichoiceDialog", "syncAccMultichoice");
        // Choice id 1 starts from the current syncEnabled preference.
        this.syncAccountDialog.addChoice("syncAccMultichoice", "Enable", 1, Conf.getBoolean(this.appContext, "syncEnabled"));
        this.syncAccountDialog.addElement("userPass", "userPass");
        if (hasSyncCredentials(this.appContext)) {
            this.syncAccountDialog.setElementArgument("userInit", AppUtils.getStringPref(this.appContext, "syncUsername"));
            this.syncAccountDialog.setElementArgument("passInit", AppUtils.getStringPref(this.appContext, "syncPassword"));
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
            this.contextMenuDialog.addElement("multichoiceDialog", "selectAll");
            this.contextMenuDialog.addChoice("selectAll", "Not done", 1, true);
            this.contextMenuDialog.addChoice("selectAll", "Done", 2, true);
            this.contextMenuDialog.setRightClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The list is checked again on OK because it may have changed while the dialog
                    // was open. Choice ids 1 and 2 are the "Not done" and "Done" entries added
                    // above.
                    if (Main.this.contextMenuDialog != null && !Main.this.isTaskListEmpty()) {
                        Main.this.contextMenuDialog.dismiss();
                        final HashMap<Integer, Boolean> multiSelectAll = Main.this.contextMenuDialog.getMultichoiceStates("selectAll");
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
            if ((action == 1001 && objAtIdx.getDuration() > AppUtils.getTaskMinDuration(appContext)) || (action == 2002 && objAtIdx.getDuration() < AppUtils.minutesPerDay)) {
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
        AppUtils.refreshGoalView(appContext, actionIds, statsExpanded, statsContainer, dateIcon);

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
                    if (newDuration < AppUtils.getTaskMinDuration(appContext)) {
                        DialogFactory.showOkDialog(this, title, getTextOf(R.string.mark_done_new_duration_too_low), null);
                        return;
                    }
                    if (newDuration > AppUtils.minutesPerDay) {
                        DialogFactory.showOkDialog(this, title, getTextOf(R.string.mark_done_new_duration_too_high), null);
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
                            DialogFactory.showOkDialog(this, title, (hasPendingAfter(obj.getPosition(), tasks))
                                    ? getString(R.string.no_tasks_for_aa)
                                    : getString(R.string.mark_done_new_duration_sum_too_high), null);
                            return;
                        }

                        ChecklistState state = checkDurationUpAt(contextMenuTaskIdx);
                        if (state == null || !state.isModified()) {
                            DialogFactory.showOkDialog(this, title, getString(R.string.mark_done_new_duration_sum_too_high), null);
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
                        if (state == null || !state.isModified()) {
                            DialogFactory.showOkDialog(this, title, (state != null) ? state.getChecklistCode() : null, null);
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
            // Marking done is what every caller asks for: the row's status becomes "done".
            taskStore.markTaskDone(destinationId, obj);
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
                        if (taskStore.setDayTaskPosition(destinationId, tasks.get(i - 1), pos1stFixed, false, true) > 0) {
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
                            if (taskStore.setDayTaskPosition(destinationId, tasks.get(i), pos2ndFixed, false, true) > 0) {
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
                if (taskStore.setDayTaskPosition(destinationId, tasks.get(0), curPos0, false, true) > 0) {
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

                if (taskStore.setDayTaskPosition(destinationId, tasks.get(i), suggestedPos, false, true) > 0) {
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

                DialogFactory.showAlertDialog(appContext, null, String.format(getString(R.string.sorry_list_inconsistency_found),
                        DateTimeUtils.formatDateTimeMinutes(appContext, computeStartTime(baseContext, taskStore, tasks, tasks.get(i).getPosition()))), null);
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
                if (taskStore.setDayTaskPosition(destinationId, tasks.get(i), suggestedPos, false, true) > 0) {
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
            if ((action == 1001 && obj.getDuration() > AppUtils.getTaskMinDuration(appContext)) || (action == 2002 && obj.getDuration() < AppUtils.minutesPerDay)) {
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
        else DialogFactory.showOkDialog(appContext, null,
                getTextOf((hasSyncCredentials(baseContext)) ? R.string.enable_sync_in_settings : R.string.sync_account_not_configured)
                , null);
    }

    public void addTaskAgain(ChecklistTask obj) {
        AppUtils.trackEvent(baseContext, "Day list operations", "Task added to day list",
                "Add the same task(" + obj.getName() + ")");
        // The caller's object loses its id before it is added again.
        obj.setActiveNumber(-1);
        AppUtils.addTaskFromItem(appContext, taskStore, dayMinutes, obj, (byte) 100, destinationId, -1, "addAgain", false, false);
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

	static volatile boolean isPopulating;
	static volatile boolean activeListShown;
	private Bundle bundleArgs;

	// Orders int arrays by their third element
	static class SortKeyComparator implements Comparator<int[]> {
		@Override
		public int compare(int[] first, int[] second) {
			// A null on either side compares as equal.
			if (first != null && second != null) {
				return first[2] - second[2];
			}
			return 0;
		}
	}

	// listMode 2 = active list, 4 = done list
	public void populateList(final int listMode, int listIdx, int objectCount2, boolean isActiveList, int xPos, LinearLayout listLayout) {

        // The child count is taken before any row is posted, because rows are attached later on
        // the UI thread. The cleanup at the end compares against this count.
        final int rowIdx = getListCount(listMode);
		final int myPopulateNr = populateGeneration;
		if (currentDay2 == null)
			currentDay2 = getSelectedDateCalendar();

		long timer = ((Calendar) currentDay2.clone()).getTimeInMillis();
		long prevEnd = timer;
		boolean recomputed = false;

		for (; listIdx <= objectCount2; listIdx++) {
			if (myPopulateNr != populateGeneration) {
				AppUtils.logWithTag("e", "__populateList: Detected new thread running, myPopulateNr==" + myPopulateNr
						+ " mPopulateListThreadNr==" + populateGeneration + " mTaskMarkedIdx == " + markedTaskIdx + ", returning");
				return;
			}
			if (isTaskListEmpty())
				return;
			if (tasks.size() <= listIdx) {
				AppUtils.logWithTag("e", "__populateList looping over the mDayTaskList size");
				return;
			}
			final ChecklistTask task = tasks.get(listIdx);
			if (listMode == 2 && task.isFinished())
				continue;
			// The done list stops at the first unfinished task, so finished tasks have to sit
			// contiguously from the start index.
			if (listMode == 4 && !task.isFinished())
				break;
			if (listMode == 2 && dragActive) {
				AppUtils.logWithTag("e", "showing notes? of " + AppUtils.formatTextOptions(task.getTitle(), 20, true, true));
				refreshTaskAsync(task, true, true);
				dragActive = false;
			}
			long newEnd;
			// Times are kept in epoch milliseconds and durations in minutes, hence the factor
			// 60000. Example: a day start of 08:00 with durations 30 and 45 gives 08:00–08:30 and
			// then 08:30–09:15.
			if (listIdx == 0) { 											// first list item
				newEnd = task.getDuration() * 60000L + timer;
			}
			else if (listIdx > 0 && !recomputed) {
				timer += sumDurations(tasks, 0, listIdx - 1) * 60000L;
				newEnd = task.getDuration() * 60000L + timer;
				recomputed = true;
			} else {
				newEnd = task.getDuration() * 60000L + prevEnd;
				timer = prevEnd;
			}

			final int viewIdx = adjustOffset(listMode, listIdx);
			task.setStartTime(timer);
			task.setEndTime(newEnd);

			final boolean flagged = (task.getListNumber() == 1);
			// If both references point to the same list, every row would compare equal to itself
			// and never be rebound. Dropping the snapshot forces a full rebind.
			if (otherTasks == tasks)
				otherTasks = null;
			if (!isActiveList && otherTasks != null && listIdx < otherTasks.size()) {
                final ChecklistTask checklistOther = otherTasks.get(listIdx);
                final LinearLayout yPos = getListItemView(listMode, viewIdx);
                // The row is reused only if nothing shown on it changed. A flag counts as changed
                // only when the task is flagged now and was not before. The text getters must not
                // return null here, since equals is called on them.
                if (yPos != null && (!task.isFinished() || isPaused)
                        && task.getTaskId() == checklistOther.getTaskId()
                        && task.getStatus() == checklistOther.getStatus()
                        && task.getPosition() == checklistOther.getPosition()
                        && task.getDuration() == checklistOther.getDuration()
                        && (task.getListNumber() == checklistOther.getListNumber() || task.getListNumber() != 1)
                        && timer == checklistOther.getStartTime()
                        && task.getDescription().equals(checklistOther.getDescription())
                        && task.getDescription().equals(checklistOther.getDescription())
                        && task.getTitle().equals(checklistOther.getTitle())
                        && task.getColorName().equals(checklistOther.getColorName()))
                {
                    // Nothing to re-render, so keep the old time texts
                    task.setStartTimeText(checklistOther.getStartTimeText(appContext, selectedDate));
                    task.setEndTimeText(checklistOther.getEndTimeText(appContext, selectedDate));
                    prevEnd = newEnd;
                    continue;
                }
                // The row exists but differs from the snapshot, so it is rebound in place. A flag
                // change marks every part as changed.
                if (yPos != null) {
                    final int idx = listIdx;
                    final boolean flag = flagged;
                    this.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (myPopulateNr != populateGeneration) {return;}
                            boolean flagChanged = (task.getListNumber() != checklistOther.getListNumber());
                            bindTaskRow(yPos, true,
                                    !flagChanged && task.getStatus() == checklistOther.getStatus(),
                                    !flagChanged && task.getDescription().equals(checklistOther.getDescription()),
                                    !flagChanged && task.getDuration() == checklistOther.getDuration(),
                                    !flagChanged && task.getTitle().equals(checklistOther.getTitle()), task, idx,
                                    1,
                                    dragStartY,
                                    flag);
                        }
                    });
                    prevEnd = newEnd;
                    continue;
                }
            }
			// The row is built and bound here but attached only in the posted runnable. A stale
			// generation then discards it unattached.
			final LinearLayout yPos = (LinearLayout) AppUtils.inflateLayout(appContext, listLayout, R.layout.day_list_item);
            bindTaskRow(yPos, false, false, false, false, false, task, listIdx, 1, dragStartY, flagged);

			this.uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (myPopulateNr != populateGeneration) {
						return;
					}
                    if (viewIdx == 0 && listMode == 4)
                        AppUtils.logWithTag("e", "Can viewIdx==0 in DONE?? Did expander disappear?");
					addListItemView(listMode, yPos, viewIdx);
					yPos.setOnClickListener(Main.this);
					yPos.setOnLongClickListener(Main.this);
				}
			});

			prevEnd = newEnd;
		}

		// Remove views left over from the previous rendering
		this.uiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (myPopulateNr != populateGeneration) {
					AppUtils.logWithTag("e", "HANDLER populate nr changed excess rm");
					return;
				}
                int firstIdx = getLimitIndex(listMode) + 1;
                int excessViews = rowIdx - firstIdx;
                if (excessViews > 0) {
				    AppUtils.logError("orig=" + rowIdx + " curr/first=" + firstIdx + " exc=" + excessViews);
                    try {
                        removeViewsRange(listMode, firstIdx, excessViews);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
			}
		});

	}

	/**
	 * This does nothing if the task is already disabled. The state is stored before the reminder
	 * notification is cancelled. The row index is the one-based position minus one.
	 */
	public void markDone(ChecklistTask task, boolean executeRefresh) {
		if (!task.isEnabled())
			return;
		task.markDisabled();

		taskStore.updateDayTaskRemind(task);
		NotificationHelper.cancelNotif(appContext, Ops.taskNotifId(task.getTaskId()));

		if (executeRefresh)
			((ImageView) getItemOuterView(task.getPosition() - 1).findViewById(R.id.remind)).setImageResource(actionIds.getIcon(IconSet.ICON_REMIND_OFF));
	}

    public void toggleDurationDown(View row, boolean isDescending) {
        dispatchViewAction(row, "durationDown", isDescending);
    }

    public void showEveryNDialog(final int taskId) {
        FlexibleDialog loadDialog = DialogFactory.createLoadingDialogInGroup(this.appContext, null, true);
        FlexibleDialog.showDialog(this.appContext, loadDialog, "loadShowEveryN");
        boolean itemsCreated = false;
        Ops.processTasks(appContext, taskStore, true, loadDialog, false);

        long now = System.currentTimeMillis();
        final Task task = taskStore.getTaskById(taskId);
        if (task == null) {
            AppUtils.logWithTag("e", "Got null for task id=" + taskId);
            return;
        }

        Ops.TaskQueue everyNData = Ops.taskQueue;
        if (everyNData == null) {
            AppUtils.logWithTag("e", "Got null for EveryNData");
            return;
        }
        int taskPos = everyNData.indexOfTask(taskId);
        long dueAt = everyNData.getNextTaskTime(taskPos);
        // A next time still in the future is cleared to -1, so the dialog shows the not-done text
        // instead of a negative age.
        if (now < dueAt) {
            everyNData.setNextTaskTime(this.appContext, taskPos, -1L);
            dueAt = -1L;
        }

        String info1;
        if (dueAt > 1000000L) {
            info1 = this.getString(R.string.last_done_ago, DateTimeUtils.formatDurationFlags(this.appContext, now - dueAt, true, true, true, true, false, true, true, false, true, false, null, false)) + "\n\n"
                    + this.getString(R.string.env_do_every, task.getFormattedDuration(this.appContext, false, false) + "\n");
        }
        else {
            info1 = this.getString(R.string.env_not_done_over) + " " + task.getFormattedDuration(this.appContext, false, false);
        }

        (this.contextMenuDialog = new FlexibleDialog(this.appContext)).putArgument("title", task.getTitle());
        contextMenuDialog.putArgument("__FD_leftButton", "__FD_hide");
        contextMenuDialog.putArgument("__FD_rightButton", getString(R.string.close));
        contextMenuDialog.addElement("text", "topMsg");
        contextMenuDialog.setElementText(info1);
        contextMenuDialog.addElement("listDialog", "actions");
        contextMenuDialog.addPathElement("actions", getString(R.string.actions), null, null, null, colorSchemes);
        contextMenuDialog.setItemListener("actions", getString(R.string.edit), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Main.openTaskCard(appContext, taskId, task.getTaskType(), null);
                FlexibleDialog.dismissDialog(contextMenuDialog);
            }
        });
        contextMenuDialog.addButtonRes("actions", R.string.edit);
        contextMenuDialog.addListDivider("actions");

        final List taskList = new ArrayList<>();
        taskList.add(task);
        final int selectedIdx = markedTaskIdx;
        long stopWaitingAfter = 0L;
        // Waits at most 15 polls of 100 ms (1.5 s) for population to finish, so that tasks
        // reflects the current day. It blocks the calling thread, and interruptions are ignored.
        while ((isPopulating || isTaskListEmpty()) && stopWaitingAfter < 1500L) {
            try {
                Thread.sleep(100L);
                stopWaitingAfter += 100L;
            } catch (Exception e) {
            }
        }
        int lastItemIdx;
        if (tasks != null)
            lastItemIdx = tasks.size() - 1;
        else
            lastItemIdx = -1;

        // Offered only when the selection lies inside the list. It inserts before selectedIdx + 1,
        // the selected task's 1-based position, so the task goes in just before it, and reloads
        // from there.
        if (selectedIdx > -1 && selectedIdx <= lastItemIdx) {
            contextMenuDialog.setItemListener("actions", getString(R.string.evn_schedule_1st), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int maxActiveIndex = selectedIdx + 1;
                    AppUtils.addMultipleTasks(launchIntent, appContext, taskStore, dayMinutes, taskList, (byte) 100, destinationId, maxActiveIndex, "addBefore", false, false);
                    reloadDayTaskList("schedule1st");
					reloadList(maxActiveIndex - 1, -1, "schedule1st");
                    FlexibleDialog.dismissDialog(contextMenuDialog);
                }
            });
            contextMenuDialog.addButtonRes("actions", R.string.evn_schedule_1st);
            contextMenuDialog.addListDivider("actions");
            itemsCreated = true;
        }
        // Inserts one slot further down, before selectedIdx + 2. There is no upper bound check
        // against the list size.
        if (selectedIdx > -1) {
            contextMenuDialog.setItemListener("actions", getString(R.string.evn_schedule_2nd), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int maxActiveIndex = selectedIdx + 2;
                    AppUtils.addMultipleTasks(launchIntent, appContext, taskStore, dayMinutes, taskList, (byte) 100, destinationId, maxActiveIndex, "addBefore", false, false);
                    reloadDayTaskList("schedule2nd");
					reloadList(maxActiveIndex - 1, -1, "schedule2nd");
                    FlexibleDialog.dismissDialog(contextMenuDialog);
                }
            });
            contextMenuDialog.addButtonRes("actions", R.string.evn_schedule_2nd);
            contextMenuDialog.addListDivider("actions");
            itemsCreated = true;
        }
        // Append is offered when no other action was added, when at least one task follows the
        // selection, or when the list holds at most one task. In that last case the label drops
        // "last".
        if (!itemsCreated || (selectedIdx > -1 && (lastItemIdx - selectedIdx) >= 1) || lastItemIdx <= 0) {
            int takeLabelRes = R.string.evn_schedule_last;
            if (lastItemIdx <= 0)
                takeLabelRes = R.string.evn_schedule;

            contextMenuDialog.setItemListener("actions", getString(takeLabelRes), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.addMultipleTasks(launchIntent, appContext, taskStore, dayMinutes, taskList, (byte) 100, destinationId, -1, "add", false, false);
                    reloadDayTaskList("scheduleLast");
                    reloadList(tasks.size() - 1, -1, "scheduleLast");
                    FlexibleDialog.dismissDialog(contextMenuDialog);
                }
            });
            contextMenuDialog.addButtonRes("actions", takeLabelRes);
        }

        FlexibleDialog.showDialog(this.appContext, contextMenuDialog, "showEveryN");
        FlexibleDialog.dismissDialog(loadDialog);
	}

    /**
     * Both bounds start at the current duration. An increase only raises the maximum and a
     * decrease only lowers the minimum. If the bound cannot move, no dialog is shown.
     */
    public void editDuration2(String position, int rowIdx, int dirFlag) {
        if (rowIdx < 0)
            return;

		AppUtils.logError("editDuration CP 1");
        ChecklistTask task = null;
        try {
            task = tasks.get(rowIdx);
        } catch (Exception e) {
            AppUtils.logWithTag("e", "editDuration() - task not found");
            e.printStackTrace();
            return;
        }

        int maxDur = task.getDuration();
        int minDur = task.getDuration();
        if (dirFlag == AppUtils.getIncButtonId()) {
            AppUtils.logError("editDuration CP 2");
            maxDur = resolveTaskDuration(task, rowIdx, true);
            if (maxDur == task.getDuration()) // no free time next
                return;
			AppUtils.logError("editDuration CP 3");
        } else if (dirFlag == AppUtils.getBtnDecId()) {
			AppUtils.logError("editDuration CP 4");
			minDur = getMinTaskDuration(task, rowIdx, true);
            if (minDur == task.getDuration())
                return;
			AppUtils.logError("editDuration CP 5");
        }
		AppUtils.logError("editDuration CP 6");
		AppUtils.logError("editDuration MIN=" + minDur + " MAX=" + maxDur);
		durationDialog = new FlexibleDialog(this.appContext);
		durationDialog.putArgument("title", String.format(this.getString(R.string.edit_duration_dialog_title), task.getTitle()));
		durationDialog.addElement("SPACER_MINI", "spacer");
		durationDialog.setElementArgument("height", 20);
		durationDialog.beginElement();
		durationDialog.setTag("duration");
		durationDialog.setType("seekbarDuration");
		durationDialog.setStartTime(task.getStartTime());
		durationDialog.setMin(minDur);
		durationDialog.setMax(maxDur);
		durationDialog.setInitialIntValue(task.getDuration());
		durationDialog.setStoredInt("clickedIdx", rowIdx);
		durationDialog.show(this.getSupportFragmentManager(), "editDuration");
    }

    public void toggleDurationUp(int position, boolean isDescending) {
        dispatchActionAt(position, "durationUp", isDescending);
    }

    public void showNotes(ChecklistTask task, boolean showOnly, boolean isFromBackFace) {
        // With both start preferences on and checklist data present, the checklist replaces the
        // notes entirely.
        if (showOnly && Conf.getBoolean(this.appContext, PrefKey.CL_SHOW_ON_START.name())
                && Conf.getBoolean(this.appContext, PrefKey.CL_SHOW_ON_START_INSTEAD.name())
                && this.hasChecklistData(task)) {
            showChecklist(task, showOnly, null);
            return;
        }

        (this.notesMgr = new NoteMgr(this.appContext, this.backgroundHandler, this.uiHandler, this.listLayout)).setFilterTag(currentDateKey);
        this.notesMgr.setFilterActive(showOnly);
		notesMgr.setMainTask(task);
        // If filtering leaves no notes, the checklist is shown instead (when enabled), otherwise
        // nothing.
        if (showOnly && !this.notesMgr.hasVisibleNotes()) {
            if (showOnly && this.hasChecklistData(task) && Conf.getBoolean(this.appContext, PrefKey.CL_SHOW_ON_START.name())) {
                this.showChecklist(task, showOnly, null);
            }
            return;
        }

        // This tag lets the notes dialog go on to the checklist once it closes.
        String uiTag = showOnly && Conf.getBoolean(this.appContext, PrefKey.CL_SHOW_ON_START.name()) && this.hasChecklistData(task)
                ? "showNotesThenChecklist" : "showNotes";
        this.notesMgr.setUiTag(uiTag);

        if (showOnly && this.notesMgr.hasVisibleNotes() || !showOnly) {
            this.notesMgr.showNotesDialog(false, null, false);
        } else if (showOnly && Conf.getBoolean(this.appContext, PrefKey.CL_SHOW_ON_START.name()) && this.hasChecklistData(task)) {
            this.showChecklist(task, showOnly, null);
        }
    }

	public int findIndexInList(List<ChecklistTask> tasks, int origin) {
 		return adjustListDuration(tasks, origin, 2002);
	}

    /**
     * Synchronized with clearList because both change the same containers. An existing child at
     * the position is replaced, otherwise the view is appended. An unknown mode or a missing
     * container drops the view.
     */
    public synchronized void addListItemView(int listMode, View view, int position) {
        if (activeLayout == null)
            activeLayout = (LinearLayout) findViewById(R.id.day_list_active_tasks_container);
        if (doneTaskListLayout == null)
            doneTaskListLayout = (LinearLayout) findViewById(R.id.day_list_done_tasks_container);

        LinearLayout list;
        if (listMode == 2 && activeLayout != null) {
            list = activeLayout;
        } else if (listMode == 4 && doneTaskListLayout != null) {
            list = doneTaskListLayout;
        } else
            return;
        if (this.getListCount(listMode) > position) {
            removeDayViewAt(listMode, position);
            list.addView(view, position);
        }
        else
            list.addView(view);
    }

	public void copyTasksToClipboard() {
		if (isTaskListEmpty())
			return;

		// Titles are separated by a blank line, and the text ends with one as well.
		StringBuilder text = new StringBuilder("");
		for (ChecklistTask task : tasks) {
			text.append(task.getTitle() + "\n\n");
		}

		AppUtils.copyToClipboard(appContext, text.toString());
		AppUtils.showOkMessage(appContext);
	}

	/**
	 * This is the counterpart of markDone. It does nothing if the task is already enabled and
	 * never touches notifications.
	 */
	public void markTaskUndone(ChecklistTask task, boolean executeRefresh) {
		if (task.isEnabled())
			return;
		task.markEnabled();
		taskStore.updateDayTaskRemind(task);
		if (executeRefresh)
			((ImageView) getItemOuterView(task.getPosition() - 1).findViewById(R.id.remind)).setImageResource(actionIds.getIcon(IconSet.ICON_REMIND_ON));
	}

    /**
     * Returns a row only while its list is shown: the active list needs activeListShown, the done
     * list needs isPaused. Otherwise it returns null, even if the view exists.
     */
    public LinearLayout getListItemView(int listMode, int position) {
        LinearLayout list;
        if (listMode == 2 && activeListShown) {
            if (activeLayout == null)
                return null;
            list = activeLayout;
        }
        else {
            if (listMode != 4 || !isPaused)
                return null;
            if (doneTaskListLayout == null)
                return null;
            list = doneTaskListLayout;
        }
        return (LinearLayout) list.getChildAt(position);
    }

    /**
     * Unfinished tasks without a count get their current duration as the count. The database is
     * reopened if needed before all durations are fixed for destinationId.
     */
    public void refreshDurations() {
		int size = tasks.size();
		for (int i = 0; i < size; i++) {
			ChecklistTask task = tasks.get(i);
			if (!task.isFinished() && !task.hasCount()) {
				task.setCount(task.getDuration());

				LinearLayout view = this.getListItemView(2, adjustOffset(2, i));
				if (view == null)
					AppUtils.logMessage(appContext, "e", "view is null for " + task.getTitle(), null);
				else {
					ImageView fixedImggaImg = ((ImageView) view.findViewById(R.id.fixed_duration));
					if (fixedImggaImg != null) {
						IconSet icons = this.actionIds;
						if (icons != null)
							fixedImggaImg.setImageResource(icons.getIcon(IconSet.ICON_FIXED_DURATION_ON));
					}
				}
			}
		}

        // The icons are updated first, so they can change even when no database is available.
        if (taskStore == null || !taskStore.isDatabaseOpen())
            taskStore = GoalistDatabase.getInstance(this.baseContext);
        if (taskStore == null)
            return;

		taskStore.fixAllDurations(destinationId);
	}

	public void fixDuration(ChecklistTask task) {
		// An existing count is kept, so repeated calls neither overwrite it nor write it again.
		if (task.hasCount())
			return;
		task.setCount(task.getDuration());
		taskStore.updateDayTaskFixedDuration(task);

		View view = getItemOuterView(task.getPosition() - 1);
		if (view != null) {
			ImageView fixedImggaImg = ((ImageView) view.findViewById(R.id.fixed_duration));
			if (fixedImggaImg != null)
				fixedImggaImg.setImageResource(actionIds.getIcon(IconSet.ICON_FIXED_DURATION_ON));
		}
	}

    /**
     * Sums the first getSelectedCount tasks, skipping a selection that no longer matches a task. It
     * returns 0 when Ops.statsList is null or nothing is selected.
     */
    public int totalDuration() {
		if (Ops.statsList == null)
			return 0;

		if (getSelectedCount() == 0)
			return 0;

		int totalDuration = 0;
		for (int i = 0; i < getSelectedCount(); i++) {
			ChecklistTask task = getTaskAt(i);
			if (task != null)
				totalDuration += task.getDuration();
		}
		return totalDuration;
	}

	/**
	 * Unknown modes and missing containers count as 0 rows.
	 */
	public int getListCount(int listMode) {
		LinearLayout list;
		if (listMode == 2) {
			if (activeLayout == null)
				return 0;
			list = activeLayout;
		}
		else if (listMode == 4) {
			if (doneTaskListLayout == null)
				return 0;
			list = doneTaskListLayout;
		} else
			return 0;
		return list.getChildCount();
	}

	/**
	 * The icon is updated on the row at contextMenuTaskIdx, not at the task's position. That index
	 * must still refer to this task when this runs.
	 */
	public void markFixedStart(ChecklistTask task) {
		if (task.isCompleted())
			return;
		task.markCompleted();
		task.setReminderTime(task.getStartTime()); // this will be the new start
		taskStore.updateDayTaskFixedStart(task);

		View view = getItemOuterView(contextMenuTaskIdx);
		if (view != null) {
			ImageView fixedImggaImg = ((ImageView) view.findViewById(R.id.fixed_start));
			if (fixedImggaImg != null)
				fixedImggaImg.setImageResource(actionIds.getIcon(IconSet.ICON_FIXED_START_ON));
		}
	}

	/**
	 * Missing containers and modes other than 2 and 4 are ignored.
	 */
	public synchronized void clearList(int listMode) {
		LinearLayout list;
		if (listMode == 2 && activeLayout != null) {
			list = activeLayout;
		}
		else {
            if (listMode != 4 || doneTaskListLayout == null)
                return;
			list = doneTaskListLayout;
		}
		list.removeAllViews();
	}

    public static boolean sFirstLaunch;
    public static int sSplitListId = -1;
    static volatile int sLoadCounter;
    public static String sDay;
    public static Calendar sDayCalendar;
    static volatile boolean sLoading;
    private static volatile int sHistoryTaskId = -1;
    public static String sListName;
    public static String sAddMode = "add";
    public static List<ViewSettings> sViewSettings;
    private static int sMainMode;
    public static int sListId = -1;
    public static int sDayMinutes;
    public static ArrayList<ChecklistTask> sTasks;
    public static ArrayList<ChecklistTask> sDoneTasks;
    static int sTaskCount;
    static volatile LinearLayout sTaskListLayout;
    private static volatile LinearLayout sHistoryLayout;
    static volatile int sTaskMarkedIdx = -1;
    static volatile int sNotesTaskListId = -1;
    static volatile int sNotesTaskId = -1;
    private static volatile int sLastTaskIdx = -1;
    private static volatile int sContextMenuTaskIdx = -1;
    static volatile int sScrollToIdx = -1;
    private static boolean sDayChanged;
    static boolean sHistoryMode;
    private static boolean sDayShown;
    private static boolean sSkipChecklistCheck;
    static volatile boolean sListBusy;
    public static boolean sShowDone;
    public static boolean sShowHidden;
    public static boolean sSplitNoScroll;
    public LinearLayout mTaglineLayout;
    public IconSet mIcons;
    public LinearLayout mHeaderLayout;
    public LinearLayout mFooterLayout;
    public LinearLayout mDateLayout;
    public LinearLayout mStatsLayout;
    private ActionMode mActionMode;
    public LinearLayout mQuotesLayout;
    public LinearLayout mAlertLayout;
    private ChecklistMgr mChecklistMgr;
    public ChecklistTask mContextMenuTask;
    private ParallelsMgr mParallelsMgr;
    public Context mBase;
    private NoteMgr mNotesMgr;
    public Context mCtx;
    private int mPendingDurationChange;
    private Bundle mExtras;
    private View mPendingView;
    private ChecklistTask mPendingTask;
    private Calendar mPendingCal;
    private int mWarnings;
    private LinearLayout mListLayout;
    private LinearLayout mListLayout2;
    LinearLayout mRealTaskListLayout;
    private View mEmptyView;
    private TextView mBottomText;
    String mPendingText;
    public Calendar mCalendar2;
    private FlexibleDialog mConfirmDialog;
    private FlexibleDialog mVoteDialog;
    private FlexibleDialog mInfoDialog;
    private FlexibleDialog mDatePickDialog;
    public GoalistDatabase mDb;
    private FlexibleDialog mSizeBigDialog;
    private FlexibleDialog mChoosePositionDialog;
    public Intent mIntent;
    private FlexibleDialog mTaglineDialog;
    public ScrollView mScrollView;
    protected Handler mMainHandler;
    protected Handler mClickHandler;
    public boolean mRefreshNeeded;
    public LinearLayout mActionLayout;
    private long mLastClickTime = -1L;
    private long mLastLongClickTime = -1L;
    public ArrayList<Integer[]> mSubMenuItems = new ArrayList<>();
    private ImageView mHistoryImage = null;

    /**
     * Orders selection entries by their third value.
     */
    static class SelectionComparator implements Comparator<int[]> {
        @Override
        public int compare(int[] first, int[] second) {
            if (first != null && second != null) {
                return first[2] - second[2];
            }
            return 0;
        }
    }

    /**
     * Single entry point for every FlexibleDialog result, routed by tag. The tags that don't need
     * a task are handled first and return at once. Later branches first resolve mContextMenuTask
     * and its row view, then act on the button text passed in data.
     */
    @Override
    public void onResult(String tag, String extra, Object data) {
        syncResultState();
        // Runs before any tag check so that every dialog close is recorded, including the plain OK
        // dialog.
        Ops.silenceSpeech(mCtx);
        if (tag.equals("okDialog")) {
            return;
        }
        Task task = mContextMenuTask;
        if (task != null) {
            task.getName();
        }
        NoteMgr notesMgr = mNotesMgr;
        int noteId = -1;
        // A hidden daily note arrives here with its id as a string in data. Hidden ids are kept
        // per day under HIDDEN_DAILY followed by sDay, so hiding a note affects only the day
        // shown.
        if (notesMgr != null && tag.equals("__FD_hide")) {
            try {
                noteId = Integer.valueOf((String) data);
            } catch (Exception e) {
                AppUtils.logException("e", "Error", e);
            }
            // noteId is still -1 when data was null or did not parse, and nothing is stored in
            // that case.
            if (noteId < 0) {
                AppUtils.logWithTag("e", "note id < 0");
                return;
            }
            AppUtils.logWithTag("e", "note id = " + noteId);
            String hiddenIds = Conf.getString2(mCtx, PrefKey.HIDDEN_DAILY.name() + sDay);
            String newHiddenIds;
            if (AppUtils.isEmpty(hiddenIds)) {
                newHiddenIds = "" + noteId;
            } else {
                // An existing value is parsed into a list, the new id is appended and the list is
                // joined again.
                List<Integer> ids = AppUtils.parseIntList(hiddenIds);
                ids.add(Integer.valueOf(noteId));
                newHiddenIds = AppUtils.joinIntLists(ids);
            }
            Conf.putString2(mCtx, PrefKey.HIDDEN_DAILY.name() + sDay, newHiddenIds);
            loadDayTasks();
            updateRemindBanner();
            return;
        }
        AppUtils.logInfo("FDN checkpoint 1");
        if (tag.equals(ActionType.SET_START_DIALOG.name())) {
            if (data.equals(getString(com.valtalio.goalist.R.string.learn_more))) {
                AppUtils.openLinkInBrowser(mCtx, getString(com.valtalio.goalist.R.string.set_start_time_link_ctx));
            } else if (data.equals(getString(com.valtalio.goalist.R.string.dont_show_again))) {
                Conf.putBoolean(mCtx, PrefKey.MCTX_START_TIME.name(), false);
            }
            return;
        }
        AppUtils.logInfo("FDN checkpoint 2");
        if (tag.equals(ActionType.MARK_DONE_NOT_TOP.name())) {
            if (data.equals(getString(com.valtalio.goalist.R.string.dont_show_again))) {
                Conf.putBoolean(mCtx, "mCtxDoneHide1", true);
                Conf.putBoolean(mCtx, "mCtxDoneHide2", true);
            }
            return;
        }
        AppUtils.logInfo("FDN checkpoint 3");
        if (tag.equals(ActionType.LIST_END_NOTIF_INFO.name())) {
            if (data.equals(getString(com.valtalio.goalist.R.string.dont_show_again))) {
                Conf.putBoolean(mCtx, PrefKey.LIST_END_NOTIF_INFO_DISABLE.name(), true);
            }
            return;
        }
        AppUtils.logInfo("FDN checkpoint 4");
        if (tag.equals("taskHistory")) {
            if (data == null) {
                return;
            }
            String currentDay = currentDateKey;
            String day = (String) data;
            // Picking the day already shown does nothing.
            if (currentDay.equals(day)) {
                return;
            }
            sDayChanged = true;
            Task historyTask = mContextMenuTask;
            // History mode is entered only when a task was the source. The bar is shown only on
            // the switch into history mode, so repeated picks don't add it again.
            if (historyTask != null) {
                sHistoryTaskId = historyTask.getId();
                if (!sHistoryMode) {
                    sHistoryMode = true;
                    AppUtils.refreshGoalView(mCtx, mIcons, true, sHistoryLayout, mHistoryImage);
                }
            }
            // The selection is cleared before the day changes, so no selected entries from the old
            // day carry into the new day's list.
            unmarkAll();
            setDateToDisplay(day);
            onDateChanged("FD notif TASK_HISTORY");
            return;
        }
        AppUtils.logInfo("FDN checkpoint 5");
        if (tag.equals("dateChange")) {
            if (data.equals(sDay)) {
                return;
            }
            sDayChanged = true;
            // A plain date change always leaves history mode and marks the day as not yet shown.
            sHistoryMode = false;
            sDayShown = false;
            setDateToDisplay((String) data);
            onDateChanged("FD notif DATE_CHANGE");
            return;
        }
        AppUtils.logInfo("FDN checkpoint 6");
        if (tag.equals("datePickCopyDay")) {
            // Acts only while the picker dialog reference is held. data is the source day, and the
            // copy goes into the current sDay.
            if (mDatePickDialog == null) {
                return;
            }
            if (data != null) {
                // Clone and recalculate run on the main handler. Syncing each copied task is
                // queued on the click handler, while reloadList runs right away in this runnable.
                AppUtils.postRunnable(mCtx, mMainHandler, new Runnable() {
                    @Override
                    public void run() {
                        Main.this.reorderTasks((String) data, Main.sDay);
                        Main.this.recalculate("FDN cloneList");
                        // The list is read again, so that the copied tasks are the ones synced
                        // and shown.
                        Main.this.reloadDayTaskList("FDN cloneList");
                        Main.sTasks = Main.tasks;
                        if (Main.sTasks != null) {
                            Main main = Main.this;
                            AppUtils.postRunnable(main.mCtx, main.mClickHandler, new Runnable() {
                                @Override
                                public void run() {
                                    for (ChecklistTask copiedTask : Main.sTasks) {
                                        AppUtils.recordFormatEvent(Main.this.mCtx, copiedTask);
                                    }
                                }
                            }, false, true);
                        }
                        Main.this.reloadFromStart("FDN cloneList");
                    }
                }, true, true);
            } else {
                AppUtils.logWithTag("e", "data is null");
            }
            return;
        }
        AppUtils.logInfo("FDN checkpoint 7");
        if (tag.equals("datePickMoveTasks")) {
            // A move needs at least one selected task. The picker is dismissed before the move is
            // queued.
            if (mDatePickDialog != null && getSelectedCount() != 0) {
                FlexibleDialog.dismissSafely(mDatePickDialog);
                if (data != null) {
                    AppUtils.postRunnable(mCtx, mMainHandler, new Runnable() {
                        @Override
                        public void run() {
                            Main.this.sendMultiMove((String) data);
                            Main.this.refreshListSizes();
                        }
                    }, true, true);
                } else {
                    AppUtils.logWithTag("e", "data is null");
                }
            }
            return;
        }
        AppUtils.logInfo("FDN checkpoint 8");
        if (tag.equals("searchFailed")) {
            if (data.equals(getString(com.valtalio.goalist.R.string.search_create_task_button))) {
                AppUtils.logInfo("Notif(): search failed, create - calling process");
                handleSearchResult(mIntent, -100);
            }
            return;
        }
        AppUtils.logInfo("FDN checkpoint 9");
        if (tag.equals("clearList")) {
            // Besides the database clear, both in-memory lists are replaced with empty ones before
            // the reload, so the reload cannot draw tasks from the cleared list.
            if (data.equals(getString(android.R.string.ok))) {
                mDb.clearList(sListId);
                unmarkAll();
                Main.sDoneTasks = new ArrayList<>();
                tasks = sTasks = new ArrayList<>();
                reloadFromStart("FDN clearList");
            }
            return;
        }
        AppUtils.logInfo("FDN checkpoint 10");
        if (tag.equals("editTagline")) {
            if (data.equals(getString(com.valtalio.goalist.R.string.save))) {
                FlexibleDialog taglineDialog = mTaglineDialog;
                if (taglineDialog != null) {
                    String tagline = taglineDialog.getTextValue("editTagline");
                    // The input is stored even when null, but the tagline view is updated only for
                    // a non-null value.
                    Conf.putString2(mCtx, "tgl", tagline);
                    if (tagline != null) {
                        AppUtils.findButton(mTaglineLayout).setText(tagline);
                    }
                    refreshDateHeader();
                }
            }
            return;
        }
        AppUtils.logInfo("FDN checkpoint 11");
        // Fallback chain for the task the menu acted on. First the stored context index is tried,
        // then the marked index. moveTasksMulti is left out because it works on the selection, not
        // on a single task.
        if (mContextMenuTask == null && sContextMenuTaskIdx > -1 && !tag.equals("moveTasksMulti")) {
            try {
                mContextMenuTask = sTasks.get(sContextMenuTaskIdx);
            } catch (Exception e) {
                AppUtils.logMessage(null, "e", "mContextMenuTask == null && mContextMenuTaskIdx=" + sContextMenuTaskIdx, null);
            }
        }
        AppUtils.logInfo("FDN checkpoint 12");
        // The marked index becomes the context index only when the lookup by it succeeds.
        if (mContextMenuTask == null && Main.sTaskMarkedIdx > -1) {
            try {
                mContextMenuTask = sTasks.get(Main.sTaskMarkedIdx);
                sContextMenuTaskIdx = Main.sTaskMarkedIdx;
            } catch (Exception e) {
                AppUtils.logMessage(null, "e",
                        "mContextMenuTask=null, mTaskMarkedIdx=" + Main.sTaskMarkedIdx + ", mContextMenuTaskIdx=" + sContextMenuTaskIdx, null);
            }
        }
        AppUtils.logInfo("FDN checkpoint 13");
        if (sContextMenuTaskIdx == -1 && Main.sTaskMarkedIdx > -1) {
            AppUtils.logInfo("mContextMenuTaskIdx=-1, mTaskMarkedIdx=" + Main.sTaskMarkedIdx + " so using it");
            sContextMenuTaskIdx = Main.sTaskMarkedIdx;
            mContextMenuTask = sTasks.get(sContextMenuTaskIdx);
        }
        AppUtils.logInfo("FDN checkpoint 14");
        // With neither index known, the index is derived from the task's 1-based position. For
        // example, position 4 gives index 3.
        if (sContextMenuTaskIdx == -1 && Main.sTaskMarkedIdx == -1) {
            ChecklistTask contextTask = mContextMenuTask;
            if (contextTask != null) {
                sContextMenuTaskIdx = contextTask.getPosition() - 1;
                AppUtils.logInfo("mContextMenuTaskIdx=-1 && mTaskMarkedIdx=-1 so converting to IDX from mContextMenuTask.position getting "
                        + (mContextMenuTask.getPosition() - 1));
            }
        }
        // The task resolved above is the one the screen's own helpers act on.
        selectedTask = mContextMenuTask;
        contextMenuTaskIdx = sContextMenuTaskIdx;
        AppUtils.logInfo("FDN checkpoint 15");
        View view;
        try {
            // The row view is found by the task's position when a task is known, otherwise by the
            // stored index. If the lookup throws with at most one task selected, handling stops.
            // With a larger selection it goes on with a null view.
            view = mContextMenuTask != null ? getItemOuterView(mContextMenuTask.getPosition() - 1) : getItemOuterView(sContextMenuTaskIdx);
        } catch (Exception e) {
            if (getSelectedCount() <= 1) {
                return;
            }
            AppUtils.logWithTag("e",
                    "failed to get view: mContextMenuTask=" + mContextMenuTask + ", mContextMenuTaskIdx=" + sContextMenuTaskIdx + ", mTaskMarkedIdx="
                    + Main.sTaskMarkedIdx);
            view = null;
        }
        AppUtils.logInfo("FDN checkpoint 16");
        // A missing view is tolerated only for multi-selection, for Cancel, or for the
        // notes-then-checklist tag.
        if (view == null && data != null && !data.equals(getString(android.R.string.cancel))
                && !AppUtils.equalsNullable(tag, "showNotesThenChecklist")) {
            if (getSelectedCount() <= 1) {
                AppUtils.logWithTag("e", "return because selectedSize <= 1");
                AppUtils.logWithTag("e",
                        "failed to get view: mContextMenuTask=" + mContextMenuTask + ", mContextMenuTaskIdx=" + sContextMenuTaskIdx
                        + ", mTaskMarkedIdx=" + Main.sTaskMarkedIdx);
                return;
            }
            AppUtils.logWithTag("e",
                    "selectedSize > 1 but failed to get view: mContextMenuTask=" + mContextMenuTask + ", mContextMenuTaskIdx=" + sContextMenuTaskIdx
                    + ", mTaskMarkedIdx=" + Main.sTaskMarkedIdx);
        }
        AppUtils.logInfo("FDN checkpoint 17");
        if (tag.equals("markDoneNoChanges") && data.equals(getString(com.valtalio.goalist.R.string.yes))) {
            AppUtils.logInfo("TU 1");
            changeTaskDuration(0);
            recalculate("FDN MARK_DONE_NO_CHANGES");
            refreshAfterChange(sContextMenuTaskIdx, -1, "FDN MARK_DONE_NO_CHANGES");
        }
        AppUtils.logInfo("FDN checkpoint 18");
        if (tag.equals("markDoneAndAdjustShowChecklist")) {
            if (data.equals(ActionType.CL_DONE.name())
                    || data.equals(getString(com.valtalio.goalist.R.string.mark_done_anyway))) {
                // The skip flag is raised before the retried mark-done runs. The checklist is
                // completed first only when CL_DONE was chosen, not for "mark done anyway".
                skipChecklistCheck = true;
                if (data.equals(ActionType.CL_DONE.name())) {
                    completeChecklist(false);
                }
                markTaskDone(mPendingDurationChange);
                return;
            }
            showChecklist(mContextMenuTask, false, tag);
        }
        AppUtils.logInfo("FDN checkpoint 19");
        if (tag.equals("markDoneShowChecklist")) {
            if (data.equals(ActionType.CL_DONE.name())
                    || data.equals(getString(com.valtalio.goalist.R.string.mark_done_anyway))) {
                skipChecklistCheck = true;
                if (data.equals(ActionType.CL_DONE.name())) {
                    completeChecklist(false);
                }
                markTaskDone(mPendingView, mPendingTask, mPendingCal);
                return;
            }
            showChecklist(mPendingTask, false, tag);
        }
        AppUtils.logInfo("FDN checkpoint 20");
        if (tag.equals("markDoneShowChecklistMM") || tag.equals("markDoneClsNotDone")) {
            if (data.equals(ActionType.CL_DONE.name())
                    || data.equals(getString(com.valtalio.goalist.R.string.mark_done_anyway))) {
                if (data.equals(ActionType.CL_DONE.name())) {
                    completeChecklist(false);
                }
                skipChecklistCheck = true;
                // The multi-select path repeats its action by replaying a click on the Done button
                // of the action layout.
                onClick(AppUtils.getDoneButton(mActionLayout));
                return;
            }
            if (tag.equals("markDoneShowChecklistMM")) {
                ChecklistTask checklistTask = mContextMenuTask;
                // With no context task, the checklist shown is that of the first selected task
                // whose checklist is not done. If every checklist is done, null is passed.
                if (checklistTask == null) {
                    // first selected task whose checklist is not done yet
                    for (int i = 0; i < getSelectedCount(); i++) {
                        if (!isChecklistDone(getTaskAt(i))) {
                            checklistTask = getTaskAt(i);
                            break;
                        }
                    }
                }
                showChecklist(checklistTask, false, tag);
            }
        }
        AppUtils.logInfo("FDN checkpoint 21");
        if (tag.equals("taskFixedUnfix") && mContextMenuTask != null && data.equals(getString(com.valtalio.goalist.R.string.unfix))) {
            // If only the start is fixed, both start and duration are unfixed. If the duration is
            // fixed, only the duration is unfixed. A task with neither fixed is left unchanged.
            if (!mContextMenuTask.hasCount()) {
                if (mContextMenuTask.isCompleted()) {
                    unfixStart(mContextMenuTask, true);
                    unfixDuration(mContextMenuTask, true);
                }
            } else {
                unfixDuration(mContextMenuTask, true);
            }
        }
        AppUtils.logInfo("FDN checkpoint 22");
        if (tag.equals("removeTask") && data.equals(getString(com.valtalio.goalist.R.string.remove))) {
            // The marked index is used only when it lies inside sTasks. Otherwise the index comes
            // from the context task's 1-based position.
            int removeIdx = Main.sTaskMarkedIdx;
            if (removeIdx < 0 || removeIdx >= sTasks.size()) {
                ChecklistTask contextTask = mContextMenuTask;
                if (contextTask != null) {
                    removeIdx = contextTask.getPosition() - 1;
                } else {
                    AppUtils.logMessage(mCtx, "e", "mTaskMarkedIdx zly i ctxMenuTask null!", null);
                }
            }
            removeItemAt(removeIdx, true);
            unmarkAll();
            ActionMode actionMode = mActionMode;
            if (actionMode != null) {
                actionMode.finish();
            }
        }
        AppUtils.logInfo("FDN checkpoint 23");
        // The && binds tighter than the ||. So a delete runs only after the Remove button, while
        // moveTasksMulti runs for any data, with data taken as the destination list name.
        if (tag.equals("deleteTasksMulti") && data.equals(getString(com.valtalio.goalist.R.string.remove))
                || tag.equals("moveTasksMulti")) {
            AppUtils.logWithTag("e", "DELETE/MOVE MULTI START size=" + getSelectedCount());
            if (getSelectedCount() <= 0) {
                return;
            }
            int destListId;
            if (tag.equals("moveTasksMulti")) {
                try {
                    destListId = mDb.getOrAddDayList((String) data, "default", true).getId();
                } catch (Exception e) {
                    AppUtils.logThrowable(e);
                    return;
                }
            } else {
                destListId = -1;
            }
            // Only a move needs a valid destination id above 0 and room on that list.
            if (tag.equals("moveTasksMulti")) {
                if (destListId <= 0) {
                    AppUtils.logWithTag("e", "listId=" + destListId);
                    return;
                }
                // a list holds at most one day of minutes
                if (mDb.getTotalMinutes(destListId) + totalDuration() > 1440) {
                    DialogFactory.showOkMessage(mCtx,
                            com.valtalio.goalist.R.string.not_enough_space_on_dest_list);
                    return;
                }
            }
            // These indices are taken before sorting, from the first selected task at that moment.
            // When that task is inside a set, the scroll goes to the row above it.
            int firstIdx = getFirstTask().getPosition() - 1;
            int scrollIdx = getFirstTask().isCompleted() ? firstIdx - 1 : firstIdx;
            // The selection is sorted by element [2] so that getFirstSelectedTask and the loops
            // below visit entries in that order.
            Collections.sort(Ops.statsList, new SelectionComparator());
            // Fast path, used when no fixed-start task follows the first selected one. All
            // selected tasks are removed in one database call and the list is reordered. Adding
            // them to the destination and syncing are done later on the click handler.
            if (!hasPendingAfter(getFirstTask().getPosition(), sTasks)) {
                AppUtils.logInfo("DELETE/MOVE MULTI no FS after first selected");
                List list = new ArrayList<>();
                int[] positions = new int[getSelectedCount()];
                for (int i = 0; i < getSelectedCount(); i++) {
                    ChecklistTask selected = getTaskAt(i);
                    if (selected == null) {
                        AppUtils.logInfo("task null i=" + i);
                        // A null entry stops collection, so the later slots of positions stay 0.
                        break;
                    }
                    list.add(selected);
                    positions[i] = selected.getPosition();
                }
                hideSelectedViews();
                // The last argument is true only for a delete, not for a move.
                mDb.deleteTasksFromDayList(sListId, positions, tag.equals("deleteTasksMulti"));
                mDb.correctDayListPositions(sListId);
                finishMultiAction(tag, scrollIdx, -1);
                int targetListId = destListId;
                // Queued after refreshAfterRemove, so the visible list updates before the
                // destination inserts and syncs run.
                AppUtils.postRunnable(mCtx, mClickHandler, new Runnable() {
                    @Override
                    public void run() {
                        for (ChecklistTask movedTask : (List<ChecklistTask>) list) {
                            if (tag.equals("moveTasksMulti")) {
                                int target = targetListId;
                                if (target > 0) {
                                    Main main = Main.this;
                                    AppUtils.addTask(main.mCtx, main.mDb, Main.sDayMinutes, movedTask, (byte) 100, target, -1,
                                            "add", false, false);
                                    Main.this.refreshListSizes();
                                }
                            }
                            AppUtils.recordFormatEvent(Main.this.mCtx, movedTask);
                        }
                    }
                }, false, true);
                return;
            }
            // Slow path. Fixed selected tasks are unfixed first, with no refresh (false), before
            // they are removed one by one.
            for (int i = 0; i < getSelectedCount(); i++) {
                ChecklistTask selected = getTaskAt(i);
                if (selected == null) {
                    break;
                }
                if (selected.isFixed()) {
                    unfixStart(selected, false);
                    unfixDuration(selected, false);
                }
            }
            boolean removedAny = false;
            // Tasks are removed one at a time from the front of the selection, with a
            // recalculation after each removal so the positions of the remaining tasks stay
            // current. The loop ends when the selection is empty, when an entry is null, or when a
            // removal fails, in which case the selection is cleared.
            while (getSelectedCount() > 0) {
                ChecklistTask first = getFirstTask();
                if (first == null) {
                    AppUtils.logWithTag("e", "DELETE_TASKS_MULTI null task");
                    break;
                }
                AppUtils.logWithTag("e", "DELETE_TASKS_MULTI task: " + first.getName());
                // The parallel id is saved before a move clears it for the removal. The queued
                // runnable restores it, if it was above 0, before the task is added to the
                // destination list.
                int parallelId = first.getParallelId();
                if (tag.equals("moveTasksMulti")) {
                    first.setParallelId(-1);
                }
                if (!removeItemAt(first.getPosition() - 1, false)) {
                    AppUtils.logWithTag("e", "DELETE/MOVE MULTI break");
                    unmarkAll();
                    break;
                }
                removeFirstTask();
                recalculate("FDN MOVE_TASKS_MULTI");
                int targetListId = destListId;
                AppUtils.postRunnable(mCtx, mClickHandler, new Runnable() {
                    @Override
                    public void run() {
                        if (tag.equals("moveTasksMulti") && targetListId > 0) {
                            int previousParallelId = parallelId;
                            if (previousParallelId > 0) {
                                first.setParallelId(previousParallelId);
                            }
                            Main main = Main.this;
                            AppUtils.addTask(main.mCtx, main.mDb, Main.sDayMinutes, first, (byte) 100, targetListId, -1, "add", false,
                                    false);
                        }
                        AppUtils.recordFormatEvent(Main.this.mCtx, first);
                    }
                }, false, true);
                removedAny = true;
            }
            // Only a loop that removed at least one task refreshes the list.
            if (removedAny) {
                finishMultiAction(tag, scrollIdx, -1);
            }
        }
        AppUtils.logInfo("FDN checkpoint 24");
        if (tag.equals("markDoneMulti") && data.equals(getString(com.valtalio.goalist.R.string.yes))) {
            markSelectedTasksDone();
        }
        AppUtils.logInfo("FDN checkpoint 25");
        if (tag.equals("nonMmMainMenu") || tag.equals("nonMmSubMenu") || tag.equals("mmToolbar")) {
            ChecklistTask contextTask = mContextMenuTask;
            if (contextTask != null) {
                if (contextTask == null || view == null) {
                    return;
                }
                String title = AppUtils.buildTaskText(mBase, null, contextTask, false, false, null, false);
                if (title == null) {
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.mark_done))) {
                    // From the single-task menu, only the top task can be marked done. Otherwise
                    // an info dialog is shown whose "don't show again" is handled under
                    // MARK_DONE_NOT_TOP.
                    if (!isTypeOne(mContextMenuTask)) {
                        (mInfoDialog = new FlexibleDialog(mCtx)).setParam("title", title);
                        mInfoDialog.setParam("__FD_leftButton", getString(com.valtalio.goalist.R.string.dont_show_again));
                        mInfoDialog.addElement("text", "info");
                        mInfoDialog.setText(getString(com.valtalio.goalist.R.string.mark_done_only_top));
                        mInfoDialog.show(getSupportFragmentManager(), ActionType.MARK_DONE_NOT_TOP.name());
                        return;
                    }
                    // Missing times are filled before marking done. The end time is the start plus
                    // the duration in minutes × 60000 ms. For example, 30 minutes adds 1,800,000
                    // ms.
                    if (mContextMenuTask.getStartTime() < 1L || mContextMenuTask.getEndTime() < 1L) {
                        AppUtils.logWithTag("e", "Missing start/endTime - expensive calendar use");
                        long startTime = computeStartTime(mCtx, mDb, sTasks, mContextMenuTask.getPosition()).getTimeInMillis();
                        mContextMenuTask.setStartTime(startTime);
                        ChecklistTask current = mContextMenuTask;
                        current.setEndTime(startTime + current.getDuration() * 60000L);
                    }
                    markTaskDone(view, mContextMenuTask, Calendar.getInstance());
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.remove))) {
                    confirmRemove(title, tag);
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.checklist))) {
                    if (Modules.isModuleAvailable(mCtx, com.valtalio.goalist.R.integer.mod_checklist_id, 300)) {
                        showChecklist(mContextMenuTask, false, null);
                    } else {
                        Categories.showLearnMore(mCtx, ActionType.CALLER_MAIN_CL_LEARN_MORE.name(),
                                com.valtalio.goalist.R.integer.mod_checklist_id, -1,
                                getString(com.valtalio.goalist.R.string.learn_more_checklists)
                                + getString(com.valtalio.goalist.R.string.learn_more_bottom), (byte) 100, sListId);
                        AppUtils.savePrefBoolean(mCtx, PrefKey.MKTNG_CTX_SHOWN_CL.name(),
                                true, false);
                    }
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.parallels))) {
                    // Parallels open when the app is unlocked or the trial of that module is
                    // active. Otherwise the learn-more card is shown and a marketing flag is set.
                    if (!Modules.isUnlocked(mCtx) && !Modules.isTrialActive(mCtx, com.valtalio.goalist.R.integer.mod_pt_id, 300)) {
                        Categories.showLearnMore(mCtx, ActionType.CALLER_MAIN_PT_LEARN_MORE.name(),
                                com.valtalio.goalist.R.integer.mod_pt_id, -1,
                                getString(com.valtalio.goalist.R.string.learn_more_pt)
                                + getString(com.valtalio.goalist.R.string.learn_more_bottom), (byte) 100, sListId);
                        AppUtils.savePrefBoolean(mCtx, PrefKey.MKTNG_CTX_SHOWN_PT.name(),
                                true, false);
                    } else {
                        showParallels(mContextMenuTask);
                    }
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.move))) {
                    // The single task is put into the selection so the move picker's handler sees
                    // a selection count above 0.
                    addSortKey(mContextMenuTask);
                    mDatePickDialog = createCalendarDialog(mCtx, mClickHandler, mMainHandler, currentDateKey, "datePickMoveTasks");
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.set_start_time))) {
                    (mInfoDialog = new FlexibleDialog(mCtx)).setParam("title", title);
                    mInfoDialog.setParam("__FD_leftButton", getString(com.valtalio.goalist.R.string.dont_show_again));
                    mInfoDialog.setParam("__FD_rightButton", getString(com.valtalio.goalist.R.string.learn_more));
                    mInfoDialog.addElement("text", "info");
                    mInfoDialog.setText(getString(com.valtalio.goalist.R.string.set_start_time_expl));
                    mInfoDialog.setLink(getString(com.valtalio.goalist.R.string.set_start_time_link_ctx));
                    mInfoDialog.show(getSupportFragmentManager(), ActionType.SET_START_DIALOG.name());
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.ctx_disable_remind))) {
                    markDone(mContextMenuTask, true);
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.ctx_enable_remind))) {
                    markTaskUndone(mContextMenuTask, true);
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.edit))) {
                    openTaskCard(mCtx, mContextMenuTask.getId(), mContextMenuTask.getTaskType(), null);
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.ctx_split))) {
                    setMode("split");
                    openSearch();
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.ctx_add_again))) {
                    addTaskAgain(mContextMenuTask);
                    unmarkAll();
                    recalculate("ctx_add_again");
                    refreshAfterChange(sTasks.size() - 1, sTasks.size() - 1, "ctx_add_again");
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.ctx_add_before))) {
                    if (!canAddTask()) {
                        return;
                    }
                    setMode("addBefore");
                    openSearch();
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.notes))) {
                    showNotes(mContextMenuTask, false, true);
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.ctx_replace))) {
                    setMode("replace");
                    openSearch();
                    return;
                }
                if (view != null && data.equals(getString(com.valtalio.goalist.R.string.fix_fs))) {
                    markFixedStart(mContextMenuTask);
                    fixDuration(mContextMenuTask);
                    ((ImageView) view.findViewById(com.valtalio.goalist.R.id.fixed_start)).setImageResource(mIcons.getIcon(IconSet.ICON_FIXED_START_ON));
                    ((ImageView) view.findViewById(com.valtalio.goalist.R.id.fixed_duration))
                            .setImageResource(mIcons.getIcon(IconSet.ICON_FIXED_DURATION_ON));
                    return;
                }
                if (view != null && data.equals(getString(com.valtalio.goalist.R.string.unfix_fs))) {
                    unfixStart(mContextMenuTask, true);
                    unfixDuration(mContextMenuTask, true);
                    ((ImageView) view.findViewById(com.valtalio.goalist.R.id.fixed_start)).setImageResource(mIcons.getIcon(IconSet.ICON_FIXED_START_OFF));
                    ((ImageView) view.findViewById(com.valtalio.goalist.R.id.fixed_duration))
                            .setImageResource(mIcons.getIcon(IconSet.ICON_FIXED_DURATION_OFF));
                    return;
                }
                if (view != null && data.equals(getString(com.valtalio.goalist.R.string.fix_fd))) {
                    fixDuration(mContextMenuTask);
                    ((ImageView) view.findViewById(com.valtalio.goalist.R.id.fixed_duration))
                            .setImageResource(mIcons.getIcon(IconSet.ICON_FIXED_DURATION_ON));
                    return;
                }
                if (view != null && data.equals(getString(com.valtalio.goalist.R.string.unfix_fd))) {
                    unfixDuration(mContextMenuTask, true);
                    ((ImageView) view.findViewById(com.valtalio.goalist.R.id.fixed_duration))
                            .setImageResource(mIcons.getIcon(IconSet.ICON_FIXED_DURATION_OFF));
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.history_cal))) {
                    showTaskHistory();
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.history_graph))) {
                    showGraphHistory();
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.ctx_menu_more))) {
                    (mInfoDialog = new FlexibleDialog(mCtx)).setParam("title", title);
                    mInfoDialog.setParam("__FD_container_no_padding", "__FD_true");
                    mInfoDialog.setParam("__FD_leftButton", "__FD_hide");
                    mInfoDialog.setParam("__FD_rightButton", "__FD_hide");
                    mInfoDialog.addElement("listDialog", "nonMmSubMenu");
                    // Each entry of mSubMenuItems supplies [0] and [1] to addItem, with a divider
                    // between neighbouring items but not before the first.
                    for (int i = 0; i < mSubMenuItems.size(); i++) {
                        if (i > 0) {
                            mInfoDialog.addDivider("nonMmSubMenu");
                        }
                        mInfoDialog.addButton("nonMmSubMenu", mSubMenuItems.get(i)[0], mSubMenuItems.get(i)[1]);
                    }
                    mInfoDialog.show(getSupportFragmentManager(), "nonMmSubMenu");
                    return;
                }
            }
        }
        AppUtils.logInfo("FDN checkpoint 26");
        // This block handles everything except the shorten/lengthen menu and toolbar results that
        // have a context task. Those fall through to the mark-done options at the end of the
        // method.
        if (!tag.equals("nonMmMdShortenLengthenMenu") && !tag.equals("mmToolbar") || mContextMenuTask == null) {
            if (tag.equals("MM_MAIN_MENU")) {
                if (data.equals(getTextOf(com.valtalio.goalist.R.string.fix_fd))) {
                    rescheduleUnfixed();
                }
                if (data.equals(getTextOf(com.valtalio.goalist.R.string.unfix_fd))) {
                    lockFixedTasks();
                }
                if (data.equals(getTextOf(com.valtalio.goalist.R.string.ctx_enable_remind))) {
                    applyUndoneTasks();
                }
                if (data.equals(getTextOf(com.valtalio.goalist.R.string.ctx_disable_remind))) {
                    applyDoneTasks();
                }
                if (data.equals(getTextOf(com.valtalio.goalist.R.string.ctx_replace))) {
                    setMode("replace");
                    openSearch();
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.move))) {
                    mDatePickDialog = createCalendarDialog(mCtx, mClickHandler, mMainHandler, currentDateKey, "datePickMoveTasks");
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.turn_into_set))) {
                    openConvertSelection();
                }
                return;
            }
            if (tag.equals("AFTER_SPLIT")) {
                unmarkAll();
                ChecklistTask splitTask = mContextMenuTask;
                int splitIdx;
                if (splitTask != null) {
                    splitIdx = splitTask.getPosition() - 1;
                } else {
                    splitIdx = -1;
                }
                sSplitListId = sListId;
                recalculate("FDN AFTER_SPLIT");
                // After a split, the scroll goes to the last task by default, or to the end of the
                // set when the split task lies in one. sSplitNoScroll turns scrolling off for a
                // single split and then resets.
                int scrollIdx = sTasks.size() - 1;
                if (splitIdx > -1 && splitIdx < sTasks.size() && sTasks.get(splitIdx).isCompleted()) {
                    scrollIdx = getSetEnd() - 1;
                }
                if (sSplitNoScroll) {
                    sSplitNoScroll = false;
                    scrollIdx = -1;
                }
                refreshAfterChange(splitIdx, scrollIdx, "FDN AFTER_SPLIT");
                return;
            }
            ChecklistMgr checklistMgr = mChecklistMgr;
            // On Cancel in any checklist dialog, the manager is dropped. Otherwise the result goes
            // to the handler for that dialog.
            if (checklistMgr != null && AppUtils.containsString(tag, checklistMgr.getTag(), mChecklistMgr.getMenuTag(), mChecklistMgr.getInputTag())) {
                if (data.equals(getString(android.R.string.cancel))) {
                    mChecklistMgr = null;
                } else if (tag.equals(mChecklistMgr.getTag())) {
                    completeChecklist(true);
                } else if (tag.equals(mChecklistMgr.getMenuTag())) {
                    mChecklistMgr.onOptionSelected(tag, extra, data);
                } else if (tag.equals(mChecklistMgr.getInputTag())) {
                    mChecklistMgr.onInputResult(tag, extra, data);
                }
                return;
            }
            ParallelsMgr parallelsMgr = mParallelsMgr;
            if (parallelsMgr != null && mContextMenuTask != null && tag.equals(parallelsMgr.getParallelsKey())) {
                if (data.equals(getString(android.R.string.cancel))) {
                    return;
                }
                List<TaskSchedule> parallels = mParallelsMgr.getTasks();
                if (parallels == null) {
                    AppUtils.logMessage(mCtx, "e", "parallels == null", null);
                    return;
                }
                // An empty result removes the existing parallel group, if there is one, and sets
                // the task's id to 0. A non-empty result takes the group id from its first entry
                // and saves all entries.
                if (parallels.size() == 0) {
                    if (mContextMenuTask.getParallelId() <= 0) {
                        return;
                    }
                    mDb.deleteParallels(mContextMenuTask.getParallelId(), true, true);
                    mContextMenuTask.setParallelId(0);
                    mDb.updateTask(sListId, mContextMenuTask);
                } else {
                    if (parallels.get(0) == null) {
                        AppUtils.logWithTag("e", "first parallel is null");
                        return;
                    }
                    int parallelId = parallels.get(0).getSortOrder();
                    if (parallelId != mContextMenuTask.getParallelId()) {
                        mContextMenuTask.setParallelId(parallelId);
                        mDb.updateTask(sListId, mContextMenuTask);
                    }
                    mDb.putParallels(parallels, true, true);
                }
                updatePtIcon(mContextMenuTask, view, null);
                return;
            }
            AppUtils.logInfo("FDN checkpoint 27");
            AppUtils.logInfo("Got to show_notes / show_notes_then_cl block");
            if (mNotesMgr != null && (tag.startsWith("showNotes") || tag.startsWith("showNotesThenChecklist"))) {
                if (sTasks != null) {
                    AppUtils.logInfo("Got to show_notes / show_notes_then_cl IF1");
                    // The context task is read again from sTasks by the notes task's position, and
                    // its list and task ids are kept for later use.
                    sNotesTaskListId = (mContextMenuTask = sTasks.get(mNotesMgr.getMainTask().getPosition() - 1)).getListId();
                    sNotesTaskId = mContextMenuTask.getId();
                }
                if (mNotesMgr.isDirty()) {
                    AppUtils.logInfo("Got to show_notes / show_notes_then_cl IF2");
                    AppUtils.logInfo("Notes changed");
                    refreshDayTaskList(true, "FDN notes changed");
                    reloadFromStart("FDN notes changed");
                    loadDayTasks();
                    updateRemindBanner();
                } else {
                    AppUtils.logInfo("Got to show_notes / show_notes_then_cl IF2 else");
                    AppUtils.logInfo("Notes NOT changed");
                }
                if (tag.startsWith("showNotesThenChecklist")) {
                    AppUtils.logInfo("Got to show_notes / show_notes_then_cl IF3");
                    // The checklist follows the notes unless the user pressed the button that
                    // declines it.
                    if (!AppUtils.equalsNullable(getString(com.valtalio.goalist.R.string.dont_show_checklist),
                            data.toString())) {
                        showChecklist(mContextMenuTask, true, null);
                    }
                } else {
                    AppUtils.logInfo("Got to show_notes / show_notes_then_cl IF3 else");
                }
            } else {
                AppUtils.logInfo("Skipped show_notes_then_cl (else)");
            }
            NoteMgr scheduleNotesMgr = mNotesMgr;
            if (scheduleNotesMgr != null && tag.equals(scheduleNotesMgr.getUiKey())) {
                NoteMgr changedNotesMgr = mNotesMgr;
                if (changedNotesMgr.notesDeleted || changedNotesMgr.isDirty()) {
                    AppUtils.logInfo("mNotes2 mSC=" + mNotesMgr.notesDeleted + ", mNM.nC()=" + mNotesMgr.isDirty());
                    refreshDayTaskList(false, "FDN notes or schedule changed");
                    reloadFromStart("FDN notes or schedule changed");
                    loadDayTasks();
                    updateRemindBanner();
                }
            }
            // Every tag that reaches this point is also forwarded to the notes manager, including
            // tags already handled above.
            if (mNotesMgr != null) {
                AppUtils.logInfo("got to the last if - invoking mNotesMgr.onFlexibleDialogNotif ???");
                mNotesMgr.onResult(tag, extra, data);
            }
            return;
        }
        // Leaving the duration as is marks the task done with a change of 0, then saves and
        // refreshes from the context index.
        if (data.equals(getTextOf(com.valtalio.goalist.R.string.mark_done_opt_leave_as_is))) {
            AppUtils.logInfo("markDone opt=" + data);
            changeTaskDuration(0);
            refreshDayTaskList(true, "FDN mark_done_opt_leave_as_is");
            refreshAfterChange(sContextMenuTaskIdx, -1, "FDN mark_done_opt_leave_as_is");
            return;
        }
        if (data.equals(getTextOf(com.valtalio.goalist.R.string.mark_done_opt_shorten))) {
            setTaskPosition(mContextMenuTask);
        }
        if (data.equals(getTextOf(com.valtalio.goalist.R.string.mark_done_opt_lengthen))) {
            markDoneWithOffset(mContextMenuTask);
        }
    }

    /**
     * onResult reads the screen state under the names declared above it. They are refreshed here
     * from the fields the rest of the screen keeps, before each dialog result is handled.
     */
    private void syncResultState() {
        mCtx = appContext;
        mBase = baseContext;
        mDb = taskStore;
        mIcons = actionIds;
        mMainHandler = uiHandler;
        mClickHandler = backgroundHandler;
        mIntent = launchIntent2;
        mActionLayout = actionLayout;
        mActionMode = actionMode;
        mChecklistMgr = checklistMgr;
        mParallelsMgr = parallelsMgr;
        mNotesMgr = notesMgr != null ? notesMgr : noteMgr;
        mDatePickDialog = dateDialog;
        mPendingView = pendingView;
        mPendingTask = taskCache;
        mPendingCal = pendingCalendar;
        mPendingDurationChange = contextMenuPosition;
        mSubMenuItems = conflictRanges;
        mContextMenuTask = selectedTask;
        sContextMenuTaskIdx = contextMenuTaskIdx;
        sTaskMarkedIdx = markedTaskIdx;
        sTasks = tasks;
        sDay = currentDateKey;
        sListId = destinationId;
        sDayMinutes = dayMinutes;
    }

    /**
     * A missing task, or one without a checklist, counts as done.
     */
    private boolean isChecklistDone(ChecklistTask task) {
        return task == null || task.getChecklistId() <= 0
                || Checklist.isCompleteFromCode(appContext, task.getChecklistId(), task.getNote());
    }

    private int getTaskCount() {
        return tasks == null ? 0 : tasks.size();
    }

    /**
     * The current task is the first one not done yet, as marked by the start-next-task
     * notification.
     */
    private boolean isCurrentTask(ChecklistTask task) {
        int idx = findNextTaskIndex();
        return idx > -1 && tasks.get(idx) == task;
    }

    /**
     * Counts the rows of the day list that hold the given task.
     */
    private int getOccurrenceCount(int taskId) {
        int count = 0;
        if (tasks != null) {
            for (ChecklistTask task : tasks) {
                if (task.getTaskId() == taskId) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Reads the day list again after a change and redraws its rows from one index to another; -1
     * as the end redraws to the end of the list. When the change added or removed rows, the rows
     * below it moved, so the redraw goes to the end of the list.
     */
    private void refreshAfterChange(int from, int to, String caller) {
        int before = getTaskCount();
        reloadDayTaskList(caller);
        reloadList(from, getTaskCount() != before ? -1 : to, caller);
    }

    /**
     * Hides the rows of the selected tasks, so they disappear at once while the list is written.
     */
    private void hideSelectedViews() {
        for (int i = 0; i < getSelectedCount(); i++) {
            ChecklistTask task = getTaskAt(i);
            View row = task == null ? null : getItemOuterView(task.getListPosition() - 1);
            if (row != null) {
                row.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The list position of the last task of the run of fixed-start tasks that holds the context
     * task.
     */
    private int getSetEnd() {
        int idx = contextMenuTaskIdx;
        if (tasks == null || idx < 0 || idx >= tasks.size()) {
            return 0;
        }
        while (idx + 1 < tasks.size() && tasks.get(idx + 1).isFixedStart()) {
            idx++;
        }
        return idx + 1;
    }

    /**
     * Updates the summary line after tasks left the day list.
     */
    private void refreshListSizes() {
        pendingCount = sumTaskDurations(tasks);
        updateSummaryText(getTaskCount(), populateGeneration);
    }

    public static boolean selectMode;
    public static int showModuleId = -1;
    static volatile int mPopulateGeneration;
    public static boolean moveUpExperiment;
    public static boolean enableDebugLog;
    private List<Task> everydayTaskList;
    private Bundle launchExtras;
    private View pendingView;
    private ChecklistTask taskCache;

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
            DialogFactory.showOkDialog(this, null, getTextOf(R.string.task_start_time_future), null); return;
        }
        if (!skipChecklistCheck && !shouldShowChecklistOnMd(task)) {
            // These are kept so the answer to the "markDoneShowChecklist" question can resume with
            // the same row, task and date.
            pendingView = listItemView; taskCache = task; pendingCalendar = dateToUse;
            int[] countResult = Checklist.countItemsByState(ctx, task.getChecklistId(), taskCache.getNote());
            if (countResult == null || countResult.length < 2) { AppUtils.logWithTag("e", "count is null or size < 2"); }
            else {
                final int notDone = countResult[1];
                String origMsg = "not done # = " + notDone;
                if (notDone > 0) { DialogFactory.createDialog(ctx, null, getResources().getQuantityString(R.plurals.cl_incomplete, notDone, notDone), getString(R.string.show_checklist), getString(R.string.mark_done_anyway), "markDoneShowChecklist"); return; }
                else AppUtils.logWithTag("e", origMsg);
            }
        }
        // The skip flag is cleared here, so a skip set by the caller covers exactly one call.
        skipChecklistCheck = false;
        if (actionMode != null) actionMode.finish();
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
            else { if (!ckFolder.isModified() && ckFolder.getFilter().equals("userMayCorrect")) { AppUtils.logError("pre early/last checks"); DialogFactory.createDialog(ctx, winTitle, ckFolder.getChecklistCode(), getTextOf(R.string.no), getTextOf(R.string.yes), "markDoneNoChanges"); }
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
                            if (optionArray[i].equals(getString(android.R.string.cancel)))   iconIdx = actionIds.getIcon(IconSet.CANCEL);
                            else if (optionArray[i].equals(getString(R.string.mark_done_opt_leave_as_is))) iconIdx = actionIds.getIcon(IconSet.LEAVE_AS_IS);
                            else if (optionArray[i].equals(getString(R.string.mark_done_opt_lengthen))) iconIdx = actionIds.getIcon(IconSet.LENGTHEN);
                            else if (optionArray[i].equals(getString(R.string.mark_done_opt_shorten)))   iconIdx = actionIds.getIcon(IconSet.SHORTEN);
                            contextMenuDialog.addListItem("nonMmMdShortenLengthenMenu", optionArray[i], iconIdx);
                        }
                        contextMenuDialog.show(getSupportFragmentManager(), "ctxMenu");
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
    public void onPositive(androidx.fragment.app.DialogFragment fragment) {
        java.lang.String tag = fragment.getTag();
        if (tag.equals("okDialog")) return;
        AppUtils.logError("tag=" + tag);
        if (tag.equals("choosePosition")) {
            AppUtils.logError("FFF in choosePosition");
            int doneCount = choosePositionDialog.getStoredInt("nrOfDone", 0); boolean fixed = false;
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
            int idx = durationDialog.getStoredInt("clickedIdx", -1);
            if (idx < 0) return;
            ChecklistTask clickedTask = null;
            try { clickedTask = tasks.get(idx); } catch (Exception e) { AppUtils.logWithTag("e", "editDuration() - task not found"); e.printStackTrace(); }
            // This keeps the previous durationChange before it is overwritten below.
            pendingPosition = durationChange;
            // The change is the new duration minus the current one. Its sign picks the up or down
            // handler, and it is made positive before the down call: 30 to 45 gives +15 up, and 30
            // to 20 gives -10, run as down by 10.
            durationChange = durationDialog.getDurationMinutes("duration") - clickedTask.getDuration();
            AppUtils.logError("editDuration set mDurationChange to " + durationChange);
            if (durationChange > 0) { final View outer = getItemOuterView(idx); onClick_durationUp(outer); }
            if (durationChange < 0) { durationChange *= -1; final View outer = getItemOuterView(idx); onClick_durationDown(outer); }
            clampScrollPosition();
        } else if (tag.equals("syncAcc")) {
            if (syncAccountDialog == null) return;
            HashMap<Integer, Boolean> res = syncAccountDialog.getMultichoiceStates("syncAccMultichoice"); if (res == null) return;
            Conf.putBooleanWithFlag(appContext, "syncEnabled", res.get(1), true);
            // The sync flag is saved even when a credential field is empty. Username and password
            // are stored only when both are non-empty.
            java.lang.String[] userPass = syncAccountDialog.getUsernamePassword("userPass"); if (userPass[0].equals("") || userPass[1].equals("")) return;
            AppUtils.savePrefString(appContext, "syncUsername", userPass[0], true); AppUtils.savePrefString(appContext, "syncPassword", userPass[1], true);
            refreshOptionsMenu();
        } else if (tag.equals("everydayTasksDialog")) {
            if (contextMenuDialog == null) return; if (everydayTaskList == null || everydayTaskList.size() <= 0) return;
            int idx, total = everydayTaskList.size();
            List<Task> addTasksList = new ArrayList<Task>();
            HashMap<Integer, Boolean> res = contextMenuDialog.getMultichoiceStates("everydayTasks");
            // Checked items are keyed by task id, not by position in the list.
            for (idx = 0; idx < total; idx++) { Task task = everydayTaskList.get(idx); if (res.get(task.getId())) { addTasksList.add(task); } }
            AppUtils.trackEvent(baseContext, "Day list operations", "Task added to day list", "Add everyday task");
            Map<String, Integer> resultMap = AppUtils.buildStatsMap(appContext, taskStore, dayMinutes, addTasksList, (byte)100, destinationId, -1, null, false, false);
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
        if (destinationIdFinal > 0) { if (taskStore == null || !taskStore.isOpen()) taskStore = GoalistDatabase.getInstance(baseContext); if (taskStore != null) { java.lang.String day = taskStore.getDayById(destinationIdFinal); if (day != null) return day; } }
        java.lang.String date = AppUtils.getStringPref(ctx, "dateToDisplay");
        if (date != null) { if (date.equals(Ops.getTodayKey(ctx))) AppUtils.removePreference(ctx, "dateToDisplay", true); }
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

    static int viewMode;
    static volatile int pendingMarkIdx = -1;
    static volatile boolean isRefreshing;
    public static boolean listChanged;
    public static boolean restartPending;
    private Bundle pendingBundle;
    LinearLayout listContainer;
    public boolean shouldHideCoa;
    public boolean doneTasksAtTop;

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
                        colorSchemes.applyState(this, viewCurrentlyMarked, "deselected", tasks.get(markedTaskIdx).getKey(), "toggleItemMark1");
                    }
                    colorSchemes.applyState(this, rowView, "selected", tasks.get(taskClickedIdx).getKey(), "toggleItemMark2");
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
                colorSchemes.applyState(this, rowView, "selected", tasks.get(taskClickedIdx).getKey(), "toggleItemMark3");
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
        contextMenuDialog.addElement("multichoiceDialog", dialogType);

        int taskCount2 = everydayTaskList.size();

        FlexibleDialog dialogLoading = null;
        // Done/alarm state, headers and last-done times appear only when this module is available.
        // Otherwise the dialog lists tasks in load order, with no headers.
        boolean taskQueueAvailable = Modules.isModuleAvailable(appContext, R.integer.mod_prds_id, 300);
        if (taskQueueAvailable) {
            dialogLoading = DialogFactory.createLoadingDialogInGroup(appContext, null, true);
            FlexibleDialog.showInBackground(appContext, dialogLoading, "wait");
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
                contextMenuDialog.addSpacerView(dialogType, 12);
                contextMenuDialog.addPathElement(dialogType, getString(R.string.not_done_on_time_alarming), null, null, "red", colorSchemes);
                contextMenuDialog.addSpacerView(dialogType, 24);
                addedAlarming = true;
            } else if (taskQueueAvailable && !addedNotOnTime && !taskDone && !isAlarm) {
                contextMenuDialog.addSpacerView(dialogType, 8);
                contextMenuDialog.addPathElement(dialogType, getString(R.string.not_done_on_time), null, null, "red", colorSchemes);
                contextMenuDialog.addSpacerView(dialogType, 24);
                addedNotOnTime = true;
            } else if (taskQueueAvailable && !addedOnTime && taskDone) {
                contextMenuDialog.addSpacerView(dialogType, 8);
                contextMenuDialog.addPathElement(dialogType, getString(R.string.done_on_time), null, null, "green", colorSchemes);
                contextMenuDialog.addSpacerView(dialogType, 24);
                addedOnTime = true;
            }

            String groupText;
            if (task.getType() != 1) {
                ElementStyle style = new ElementStyle();
                style.setWidth(task.getCategoryId());
                style.setTag(task.getGroupName());
                groupText = Categories.getCategoryLabel(this.appContext, style);
            } else {
                groupText = task.getTagText()
                        + " > " + task.getExtraInfo()
                        + (task.getStateText() != null ? " > " + task.getStateText() : "");
            }

            contextMenuDialog.addPathElement(dialogType, null, groupText, null, null, null);
            // With the queue, tasks that are not yet done start checked. Without it, a task starts
            // checked only if its id is not already in today's list.
            contextMenuDialog.addCheckbox(dialogType,
                    task.getTitle(), task.getTaskId(),
                    taskQueueAvailable ? !taskDone : !containsTaskId(task.getTaskId()));

            if (taskQueueAvailable) {
                // Completion times of 100000 ms or less are treated as unknown and shown as "?".
                String timeCompletedText = timeCompleted > 100000L
                        ? (DateTimeUtils.formatDateTimeRelative(appContext, timeCompleted)
                        + getString(R.string.evn_ago_suffix, DateTimeUtils.formatDurationFlags(appContext, now - timeCompleted,
                        true, true, true, true, false,
                        true, true, false, true, false, null, false)))
                        : "?";
                contextMenuDialog.addPathElement(dialogType, null, null, getString(R.string.last_done) + ": " + timeCompletedText, null, null);
            }

            contextMenuDialog.addSeparator(dialogType);
            contextMenuDialog.addSpacerView(dialogType, 16);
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
    public void unfixDuration(ChecklistTask task, boolean isFirstStart) {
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
                imageView.setImageResource(this.actionIds.getIcon(IconSet.ICON_FIXED_DURATION_OFF));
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
    public void unfixStart(ChecklistTask task, boolean isFirstStart) {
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
                imageView.setImageResource(this.actionIds.getIcon(IconSet.ICON_FIXED_START_OFF));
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

            LinearLayout layoutItem = getListItemView(2, adjustOffset(2, pos));
            if (layoutItem == null) {
                continue;
            }
            ImageView imageView = (ImageView) layoutItem.findViewById(R.id.fixed_duration);
            imageView.setImageResource(this.actionIds.getIcon(IconSet.ICON_FIXED_DURATION_OFF));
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
                    colorSchemes.applyState(baseContext, view, "deselected", task.getKey(), "unmarkAll1 mTaskMarkedIdx=" + markedTaskIdx + ", selectedSize=" + getSelectedCount());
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
                                colorSchemes.applyState(baseContext, view, "deselected", task.getKey(), "unmarkAll2");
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

	public TextView remindText;
	public boolean statsScale24h;
	public boolean firstTimeDisplayed;
	public int offsetMinutes;
	static int pendingSavedDurationMinutes;
	public static String pendingUpdateMode;
	private Bundle savedInstanceState;

	public void updateRemindBanner() {
		// View visibility and text change only inside the runnable posted to uiHandler.
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				boolean showRemind = Conf.getBoolean(appContext, PrefKey.SN_SHOW_REMIND.name());
				if (Modules.isModuleAvailable(appContext, R.integer.mod_sn_id, 300) && showRemind) {

					int count = countHiddenTasks();
					// The banner shows only once the day list exists and the hidden count is
					// non-zero. Every other case hides it.
					if (listItems != null && count != 0) {

						// The count both selects the plural form and fills the placeholder.
						String plurQuant = getResources().getQuantityString(R.plurals.sn_day_play_remind,
								count, count);
						if (plurQuant != null && bottomLayout != null && remindText != null) {
							bottomLayout.setVisibility(View.VISIBLE);
							remindText.setText(plurQuant);
							updateDetailsVisibility();
							// Returning here skips the trailing call, so updateDetailsVisibility
							// runs exactly once on every path.
							return;
						}
					}
					if (bottomLayout != null)
						bottomLayout.setVisibility(View.GONE);
				} else {
					if (bottomLayout != null)
						bottomLayout.setVisibility(View.GONE);
				}
				updateDetailsVisibility();

			}

		});
	}

	@Override
	public void onNegative(androidx.fragment.app.DialogFragment frag) {
		String tag = frag.getTag();
		AppUtils.logError("tag=" + tag);

		// Clamps the list scroll position after the duration edit dialog closes.
		if ("editDuration".equals(tag)) {
			clampScrollPosition();
		}

		if (tag.equals("learnMore")) {
			Categories.onLearnMoreDismissed(appContext);
		}

	}

	/**
	 * Compares the task's start with {@code now}, using half the minimum task duration as margin.
	 *
	 * @return [start difference below the negative margin, start difference above the margin]
	 */
	public boolean[] getOverdueFlags(ChecklistTask task, Calendar now) {
		long[] diff = getTimeDiffs(task, now, AppUtils.getTaskMinDurationMillis(appContext));
		long diffStart = diff[0];
		// Side effect: stores the third difference as whole unsigned minutes, truncated toward
		// zero. For example, -150000 ms gives 2.
		offsetMinutes = Math.abs((int) diff[2] / 1000 / 60);
		// The toolbar's shorten and lengthen buttons change the task by this offset.
		dateOffset = offsetMinutes;
		// With a minimum duration of 600000 ms the margin is -300001 ms, so less needs diffStart
		// below -300001 and greater needs it above 300001. Anything inside that band gives both
		// flags false.
		long marginInAdvance = ((AppUtils.getTaskMinDurationMillis(appContext) / 2) + 1) * -1;
		boolean less = diffStart < marginInAdvance;
		boolean greater = diffStart > 0 && diffStart > AppUtils.getTaskMinDurationMillis(appContext) / 2 + 1;

		return new boolean[] { less, greater };
	}

	public void refreshDateHeader() {
		// Date formatting and preference reads go to backgroundHandler. Only the view updates are
		// posted back to uiHandler.
		AppUtils.postRunnable(appContext, this.backgroundHandler, new Runnable() {

			@Override
			public void run() {
				final String dateAndDow = DateTimeUtils.formatDayLocalized(baseContext, currentDateKey);
				// Sets the default before the read, so Integer.valueOf gets a value when the user
				// never chose a size. A non-numeric stored value would throw
				// NumberFormatException.
				Conf.setDefaultString("dateFontSize",
						getString(R.string.sett_date_font_size_default_value));
				int fontSize = Integer.valueOf(AppUtils.getStringPref(baseContext, "dateFontSize"));
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						// Skipped silently while the header views are not bound.
						if (dateButton == null || dateTopText == null || dateBottomText == null) {
							return;
						}
						// main becomes true only when the day-themes module is available and the
						// weekday has a non-blank title. Then the title takes the bottom field and
						// the date the top one. Otherwise the top field is hidden and the date
						// moves to the bottom.
						boolean main = false;
						boolean mod_day_themes = Modules.isModuleAvailable(appContext,
								R.integer.mod_day_themes_id, 300);
						if (mod_day_themes) {
							int dow = currentDay2.get(Calendar.DAY_OF_WEEK);
							// Keys are the preference name plus Calendar.DAY_OF_WEEK, which runs 1
							// to 7, for example DAY_NAME1.
							String dayTitle = Conf.getString2(appContext, PrefKey.DAY_NAME.name() + dow);
							String dowAction = Conf.getString2(appContext, PrefKey.DAY_TAGLINE.name() + dow);
							boolean show = !AppUtils.isBlank(dayTitle);
							if (show) {
								dateTopText.setVisibility(View.VISIBLE);
								dateBottomText.setText(dayTitle);
								dateBottomText.setTextSize(fontSize);
								main = true;
							}
							// A null tagline clears the button text, so it never keeps a previous
							// day's text.
							if (dowAction != null) {

								AppUtils.findButton(actionLayout).setText(dowAction);
								AppUtils.findButton(actionLayout).setTextSize(fontSize);
							} else
								AppUtils.findButton(actionLayout).setText("");
						}

						TextView dateField = dateTopText;
						if (main)
							dateField.setText(dateAndDow);
						else {
							dateField.setVisibility(View.GONE);
							dateBottomText.setText(dateAndDow);
							dateBottomText.setTextSize(fontSize);

						}

					}
				});

			}
		}, false, true);

	}

	@Override
	public void onBackPressed() {
		boolean handled = false;
		DrawerLayout mDrawer = (DrawerLayout) findViewById(R.id.drawer);
		// A missing drawer view, or a drawer branch that does not handle the press, falls through
		// to the default back behaviour.
		if (mDrawer != null)
			if (mDrawer.isDrawerOpen(Gravity.START)) {

				mDrawer.closeDrawer(Gravity.START);
				handled = true;
			}
		if (!handled)
			super.onBackPressed();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		final int viewId = buttonView.getId();
		if (viewId == R.id.scale_24h) {
			pendingRefresh = isChecked;
			AppUtils.savePrefBoolean(appContext, "statsScale24hMain", isChecked, true);
		} else if (viewId == R.id.inc_not_done) {
			incNotDone = isChecked;
			Conf.putBoolean(appContext, PrefKey.STATS_INC_ND.name(), isChecked);
		} else {
			// Switches other than these two leave the statistics untouched.
			return;
		}
		refreshStatsView(expandedPosition, true, true);
		refreshStatsLayout(statsContainer);
	}

	@Override
	public void onClick(View v) {
		final int viewId = v.getId();
		View viewMarked;

		AppUtils.logError("viewID=" + viewId);
		// Outside action mode a tap toggles the row mark; inside it, the tap toggles
		// multi-selection.
		if (viewId == R.id.task_item) {
			if (actionMode == null)
				toggleItemMark(v);
			else
				toggleMultiSelect(v, false);
		}

		if (viewId == AppUtils.getDownButtonId() || viewId == AppUtils.getBtnUpId()
				|| viewId == AppUtils.getBtnDecId()
				|| viewId == AppUtils.getIncButtonId()
				|| viewId == AppUtils.getBtnMoreId()) {
			// The target row is the marked task when nothing is multi-selected, otherwise the
			// single selected task. When two or more are selected there is no target row.
			int taskViewIdx = 0;
			if (markedTaskIdx >= 0 && getSelectedCount() == 0) {
				taskViewIdx = markedTaskIdx;
				viewMarked = getItemOuterView(taskViewIdx);
			} else if (getSelectedCount() == 1) {
				selectedTask = getTaskAt(0);
				if (selectedTask == null) {
					AppUtils.logWithTag("e", "onClick btn mContextMenuTask=null");
					return;
				}

				// Task positions are treated as 1-based here, so position 3 becomes index 2.
				contextMenuTaskIdx = selectedTask.getPosition() - 1;
				setMarkedPosition(contextMenuTaskIdx);

				taskViewIdx = contextMenuTaskIdx;
				viewMarked = getItemOuterView(taskViewIdx);
			} else {
				viewMarked = null;
			}

			// With fewer than two selected, a missing row view means the list is rebuilt and the
			// click is dropped. With two or more selected, a null view is let through.
			if (viewMarked == null && getSelectedCount() < 2) {
				AppUtils.logMessage(null, "e",
						"onClick: viemMarked==null, populating - a zaznaczenie dobre zostaje?",
						null);
				reloadDayTaskList("onClick view==null");
				reloadFromStart("onClick view==null");

				return;
			}

			// Up and down act on the single row for 0 or 1 selected tasks and move the whole
			// selection for 2 or more.
			if (viewId == AppUtils.getBtnUpId()) {
				if (getSelectedCount() < 2) {
					onClickAction_up(viewMarked);
				} else {
					moveSelectedUp(false);
				}
			}
			if (viewId == AppUtils.getDownButtonId()) {
				if (getSelectedCount() < 2) {
					onClickAction_down(viewMarked);
				} else {
					moveSelectedDown(false);
				}
			}
			if (viewId == AppUtils.getBtnDecId()) {
				onClick_durationDown(viewMarked);
			}
			if (viewId == AppUtils.getIncButtonId()) {
				onClick_durationUp(viewMarked);
			}
			if (viewId == AppUtils.getBtnMoreId()) {
				if (getSelectedCount() <= 1)
					showContextMenu(viewMarked);
				else
					showMultiSelectMenu();
			}

		}
		if (viewId == AppUtils.getDeleteButtonId()) {

			if (getSelectedCount() == 1) {
				AppUtils.logError("Button DEL clicked -- 1 task selected");

				selectedTask = getTaskAt(0);
				if (selectedTask == null) {
					AppUtils.logWithTag("e", "onClick DEL mContextMenuTask=null");
					return;
				}

				contextMenuTaskIdx = selectedTask.getPosition() - 1;
				setMarkedPosition(contextMenuTaskIdx);
				String msg = AppUtils.buildTaskText(baseContext, selectedDate, selectedTask, false, false,
						null, false);
				confirmRemove(msg, "mmToolbar");
			} else {
				AppUtils.logError("Button DEL clicked -- multiple tasks selected");

				// The no-confirm path and the dialog use the same "deleteTasksMulti" tag, so both
				// end in the same result handling.
				if (Conf.getBoolean(appContext, "modMmDelToolbarNoConfirmMulti"))
					onResult("deleteTasksMulti", null, getString(R.string.remove));
				else
					DialogFactory.createDialog(appContext, null,
							getString(R.string.remove) + " " + getSelectedCount() + "?",
							getString(android.R.string.cancel),
							getString(R.string.remove), "deleteTasksMulti");
			}
		}

		if (viewId == AppUtils.getBtnMdId()) {
			if (getSelectedCount() == 1) {
				AppUtils.logError("Button MD clicked -- 1 task selected");

				selectedTask = getTaskAt(0);
				if (selectedTask == null) {
					AppUtils.logWithTag("e", "onClick MD mContextMenuTask=null");
					return;
				}

				contextMenuTaskIdx = selectedTask.getPosition() - 1;
				setMarkedPosition(contextMenuTaskIdx);

				if (!skipChecklistCheck && !shouldShowChecklistOnMd(selectedTask)) {
					final int[] count = Checklist.countItemsByState(appContext, selectedTask.getChecklistId(),
							selectedTask.getNote());
					// A count array needs at least two entries to be shown. Otherwise the task is
					// marked done without the checklist dialog.
					if (count != null && count.length >= 2) {
						showIncompleteChecklistDialog(selectedTask, count, null);
						return;
					} else {
						AppUtils.logWithTag("e", "count is null or size < 2");
					}
				}
				// skipChecklistCheck is one-shot: once the checklist check is passed or skipped,
				// it is cleared so the next mark-done checks again.
				skipChecklistCheck = false;

				onResult("mmToolbar", null, Conf.getBoolean(appContext, "modMmMarkDoneToolbarNeverAASingle")
						? getString(R.string.mark_done_opt_leave_as_is) : getString(R.string.mark_done));
			} else {

				if (Modules.isModuleAvailable(appContext, R.integer.mod_checklist_id, 300)
						&& !skipChecklistCheck) {
					StringBuilder b = new StringBuilder();
					ChecklistTask single = null;
					int withItems = 0;

					// Collects every selected task that fails shouldShowChecklistOnMd and
					// remembers the first of them for the single-task dialog.
					for (int i = 0; i < getSelectedCount(); i++) {
						ChecklistTask task = getTaskAt(i);
						if (!shouldShowChecklistOnMd(task)) {
							b.append("- " + task.getStatus() + "\n");
							if (withItems == 0)
								single = task;
							withItems++;
						}
					}
					// One such task gives the detailed checklist dialog when its counts are
					// usable. Several give the list dialog. Both return before anything is marked
					// done, and zero falls through.
					if (withItems == 1) {

						int[] count = Checklist.countItemsByState(appContext, single.getChecklistId(),
								single.getNote());
						if (count == null || count.length < 2)
							showIncompleteClsDialog(withItems, b.toString());
						else
							showIncompleteChecklistDialog(single, count,
									AppUtils.buildTaskText(appContext, selectedDate, single, true, false, null,
											false));
						return;
					} else if (withItems > 1) {
						showIncompleteClsDialog(withItems, b.toString());
						return;
					}
				}
				skipChecklistCheck = false;
				AppUtils.logError("Button MD clicked -- multiple tasks selected");

				if (Conf.getBoolean(appContext, "modMmMarkDoneToolbarNoConfirmMulti"))
					markSelectedTasksDone();
				else
					DialogFactory.createDialog(appContext, null,
							getString(R.string.mark_done) + " " + getSelectedCount() + "?",
							getString(android.R.string.cancel),
							getString(R.string.yes), "markDoneMulti");
			}
		}
		// This runs for every click while exactly one task is selected, so contextMenuTaskIdx is
		// refreshed even when no button below matches.
		if (getSelectedCount() == 1) {
			selectedTask = getFirstTask();
			if (selectedTask != null) {
				contextMenuTaskIdx = selectedTask.getPosition() - 1;
				if (viewId == AppUtils.getShortenButtonId()) {
					setTaskPosition(selectedTask);
				}
				if (viewId == AppUtils.getLengthenButtonId()) {
					markDoneWithOffset(selectedTask);
				}
				if (viewId == AppUtils.getNotesButtonId()) {
					refreshTaskAsync(selectedTask, false, true);
				}
			}
		}
		if (viewId == AppUtils.getReplaceButtonId()) {
			setMode("replace");
			openSearch();
		}
		if (viewId == AppUtils.getBtnMoveId()) {
			dateDialog = createCalendarDialog(appContext, backgroundHandler, uiHandler,
					getDisplayedDate(), "datePickMoveTasks");

		}
		if (viewId == R.id.copy_day || viewId == R.id.copy_day_outer) {
			dateDialog = createCalendarDialog(appContext, backgroundHandler, uiHandler,
					getDisplayedDate(), "datePickCopyDay");
		}
		// The search index is rebuilt before the search opens, and the return skips the remaining
		// id checks.
		if (AppUtils.containsInt(viewId, R.id.add_ts, R.id.add_ts_outer, R.id.add_task, R.id.add_task_outer)) {
			taskStore.rebuildSearchIndex(false);
			startSearch(null, true, null, false);
			return;
		}
		if (viewId == R.id.add_everyn || viewId == R.id.add_everyn_outer) {
			AppUtils.postRunnable(appContext, backgroundHandler, new Runnable() {

				@Override
				public void run() {
					showEverydayTasksDialog();

				}
			}, false, false);

		}

		if (viewId == R.id.show_tut || viewId == R.id.show_tut_outer) {
			AppUtils.openWelcome(appContext);
		}

		if (viewId == R.id.failed_goal_info) {

			AppUtils.openDashboard(appContext, (byte) 100, destinationId, true);
		}
		if (viewId == R.id.day_remind) {
			setupDailyNotes();
		}
	}

	public void onClickAction_down(View v) {

		performAction(v, "down");

	}

	public void onClickAction_remove(View v) {

		performAction(v, "remove");

	}

	public void onClickAction_up(View v) {

		performAction(v, "up");

	}

	public void onClick_durationDown(View v) {

		dispatchViewAction(v, "durationDown", true);

	}

	public void onClick_durationUp(View v) {
		dispatchViewAction(v, "durationUp", true);
	}

    public boolean useCalendar;
    public int lastViewMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        launchIntent = getIntent();
        launchExtras = launchIntent.getExtras();
        baseContext = getApplicationContext();
        appContext = this;
        // This runs before super.onCreate, so the theme it applies is in place before any view is
        // inflated.
        accentColor = AppUtils.applyThemeToActivity(this);
        colorSchemes = ThemeHelper.getInstance(appContext, accentColor);
        actionIds = IconSet.forTheme(appContext, accentColor);
        super.onCreate(savedInstanceState);
        isDirty = AppUtils.getBooleanPref(appContext, PrefKey.LOG_ON.name());
        // An empty bundle replaces a missing saved state, so the getBoolean and getInt reads below
        // return their defaults (false, -1) on a fresh start.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        durationChange = AppUtils.getDefaultTaskDuration(appContext);

        // This keeps launchExtras non-null, so the putInt further down and the checks in onDestroy
        // can use it directly.
        if (launchExtras == null) {
            launchExtras = new Bundle();
        }

        (new Thread(new Runnable() {  // NonUI looper creation
            @Override
            public void run() {
                try {
                    Looper.prepare();
                    backgroundHandler = new Handler();
                    Looper.loop();
                } catch (Throwable e) {
                    AppUtils.logMessage(appContext, "e", "NonUI looper error:", e);
                    // Any failure of the background looper restarts the activity after 2000 ms.
                    AppUtils.restartActivityDelayed(Main.this, 2000L);
                }
            }
        })).start();

        uiHandler = new Handler();
        accountType = syncAuthority = getString(R.string.sync_authority);

        setContentView(R.layout.day_list_main_container);
        listLayout = (LinearLayout) findViewById(R.id.outer);
        AppUtils.postRunnable(appContext, backgroundHandler, new Runnable() {
            @Override
            public void run() {
                scrollPosition = AppUtils.getFirstCount(appContext);
            }
        }, false, true);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        // wait up to five seconds for the database to open
        {
            int waitCounter = 0;
            do {
                if (taskStore != null && taskStore.isDatabaseOpen()) break;
                taskStore = GoalistDatabase.getInstance(baseContext);
                if (taskStore != null && taskStore.isDatabaseOpen()) break;
                SystemClock.sleep(100);
                waitCounter += 100;
            } while (waitCounter <= 5000);
        }
        // If the database never opened, the activity closes and none of the setup below runs.
        if (taskStore == null || !taskStore.isDatabaseOpen()) {
            finish();
            return;
        }
        if (!Conf.getBoolean(this, PrefKey.WELCOME_SHOWN.name())) {
            // The flag is written before the welcome screen opens, so this block runs at most once
            // even if a later step fails.
            Conf.putBoolean(this, PrefKey.WELCOME_SHOWN.name(), true);
            if (!AppUtils.hasMapListTasks(appContext)) {
                AppUtils.openWelcome(this);
                Conf.putString2(this, PrefKey.WELCOME_SHOWN_ON.name(), BillingShop.makeTimestampId(this, 0L));
                BillingShop.activateLevel(appContext, 300, true, 14, 5023, true);
                Conf.putBoolean(this, PrefKey.PROMO_201512_SHOWN.name(), true);
            }
        }
        lastViewMode = AppUtils.getNagCount(appContext);
        dateFormat = AppUtils.getCachedLabel(appContext);
        fontSize = AppUtils.getDateFontSize(appContext);
        // The displayed date key is kept in both fields.
        currentDay = currentDateKey = getDisplayedDate();
        dayStartTime = Ops.getDayStart(appContext);
        currentDay2 = getSelectedDateCalendar();
        dayMinutes = getRemainingMinutes(appContext, currentDay2);
        launchExtras.putInt("dayMinutes", dayMinutes);
        selectedDate = AppUtils.getBaseCalendar();
        currentTime = (Calendar) selectedDate.clone();
        // The day list for the displayed date is fetched and created if absent. Its id is the
        // destination passed to menus and intents.
        destinationId = taskStore.getOrAddDayList(currentDateKey, "default", true).getId();
        AppUtils.showGoalMenuDialog(appContext, getSupportActionBar(), actionIds, (byte) 100, destinationId);
        // Without saved state these fall back to false and -1, i.e. collapsed and no marked task.
        doneExpanded = savedInstanceState.getBoolean("mDoneExpanded");
        statsExpanded = savedInstanceState.getBoolean("mStatsExpanded");
        setMarkedPosition(savedInstanceState.getInt("mTaskMarkedIdx", -1));
        activeLayout = (LinearLayout) findViewById(R.id.day_list_active_tasks_container);

        // Automatic sync is switched on only when both debugDump and the auto-sync setting are
        // set.
        if (debugDump && isAutoSyncEnabled(this)) {
            syncAccount = getSyncAccount(this);
            ContentResolver.setSyncAutomatically(syncAccount, syncAuthority, true);
        }
        callToActionLayout = (LinearLayout) findViewById(R.id.messages);
        quotesContainer = (LinearLayout) findViewById(R.id.quotes);

        // Defaults are registered before the reads so that a first launch gets 0 and true.
        Conf.setDefaultInt("MainStatsBy", 0);
        expandedPosition = AppUtils.getIntPref(baseContext, "MainStatsBy");
        Conf.setDefaultBoolean("statsScale24hMain", true);
        pendingRefresh = AppUtils.getBooleanPref(appContext, "statsScale24hMain");
        incNotDone = Conf.getBoolean(appContext, PrefKey.STATS_INC_ND.name());

        LinearLayout dateContainer = (LinearLayout) findViewById(R.id.day_list_date);
        contentLayout2 = (LinearLayout) AppUtils.inflateLayout(appContext, dateContainer, R.layout.day_list_date);
        dateHeader = contentLayout2;
        if (contentLayout2 != null) {
            mainListLayout = (LinearLayout) contentLayout2.findViewById(R.id.under_date);
            progressText = (TextView) contentLayout2.findViewById(R.id.progress);
            detailsLayout = (LinearLayout) contentLayout2.findViewById(R.id.info_elements);
            alertLayout = (LinearLayout) contentLayout2.findViewById(R.id.failed_goal_info_item_bg);
            View alertButton = contentLayout2.findViewById(R.id.failed_goal_info);
            if (alertButton != null) {
                alertButton.setOnClickListener(this);
            }
            titleView = (TextView) contentLayout2.findViewById(R.id.failed_goal_info_text);
            bottomLayout = (LinearLayout) contentLayout2.findViewById(R.id.day_remind_bg);
            View remindBtn = contentLayout2.findViewById(R.id.day_remind);
            if (remindBtn != null) {
                remindBtn.setOnClickListener(this);
            }
            remindText = (TextView) contentLayout2.findViewById(R.id.day_remind_txt);
        }
        setupDateHeader(dateContainer);
        setupButtons();

        setUpStatsContainer();

        setupDoneExpander();
        // The done tasks' container is the content the populate passes fill and show.
        contentLayout = doneTasksContainer;
        alarmTimes.put(2, -1L);
        alarmTimes.put(4, -1L);
        ComponentName receiver = new ComponentName(baseContext, AlarmReceiver.class);
        PackageManager pm = baseContext.getPackageManager();

        // The alarm receiver is enabled on every launch. DONT_KILL_APP keeps the process running
        // while the state changes.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        handleIntent(getIntent(), "onCreate2");
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchManager.setOnDismissListener(this);

        // This is a one-time conversion. The flag is saved only after scheduling, so an
        // interrupted run is repeated on the next launch.
        if (!AppUtils.getBooleanPref(appContext, "SNconverted")) {
            taskStore.scheduleTaskNotifications();
            AppUtils.savePrefBoolean(appContext, "SNconverted", true, true);
        }
        loadDayTasks();
        updateRemindBanner();

        // if the last check was too long ago, check again...
        long lastCheck = Conf.getLong(appContext, PrefKey.LAST_SUPP_CHECK.name());
        // This local long shadows the Calendar field currentTime for the rest of onCreate.
        long currentTime = System.currentTimeMillis();
        // The check runs again when the stored time lies in the future, for example after the
        // clock was set back, or when 86400000 ms (24 h) have passed. The timestamp is stored only
        // when the check is actually posted.
        if (backgroundHandler != null && (lastCheck > currentTime || currentTime - lastCheck > 86400000L)) {
            Modules.checkSupportLevels(appContext, backgroundHandler);
            Conf.putLong(appContext, PrefKey.LAST_SUPP_CHECK.name(), currentTime);
        }
        this.dateDialog = new FlexibleDialog(appContext);
        this.alertDialog = DialogFactory.showLoadingDialog(appContext);
        taskStore.rebuildSearchIndex(false);

        // The phone-state permission is requested only when at least one map-list task exists.
        if (Ops.mapListTaskCount > 0) {
            AppUtils.requestPermission(appContext, android.Manifest.permission.READ_PHONE_STATE, true, false);
        }
        NotificationHelper.fireDueReminders(appContext);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.main_single_task, menu);
        menu.add(R.string.mute_notifs);
        menu.add(R.string.remove_all_tasks);
        // Items without an id are recognized later in onOptionsItemSelected only by title, so the
        // text must equal the string resource exactly.
        if (Modules.isModuleAvailable(appContext, R.integer.mod_mm_id, 300))
            menu.add(R.string.select_all);
        if (Modules.isModuleAvailable(appContext, R.integer.mod_ts_id, 300)) {
            menu.add(R.string.turn_into_set);
        }
        menu.add(Modules.hasVotePower(appContext) && Modules.meetsModuleVersion(appContext, R.integer.mod_prds_id)
                ? R.string.add_periodic_tasks : R.string.main_menu_add_everyday);
        if (Modules.isModuleAvailable(appContext, R.integer.mod_aa_id, 300)) {
            menu.add(R.string.fix_all_durations);
            menu.add(R.string.unfix_all_durations);
        }

        // These entries appear only when debugDump is set, and their titles are matched literally
        // below.
        if (debugDump) {

            SubMenu sub = menu.addSubMenu(R.string.ctx_menu_more);
            sub.add(R.string.sync_with_server);
            sub.add(!hasSyncCredentials(appContext)
                    ? R.string.configure_sync_acc : R.string.reconfigure_sync_acc);
            sub.add(R.string.dev_options);
            sub.add("Export task list");
            sub.add("promo");

        }
        AppUtils.setupMenu(appContext, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    @TargetApi(18)
    protected void onDestroy() {
        AppUtils.logError("onDestroy");
        try {
            if (dateDialog != null && dateDialog.isVisible()) {
                dateDialog.dismiss();
            }
        } catch (Exception e) {
            AppUtils.logException("e", "onStop: hiding mDateDialog:", e);
        }

        // Below API 18 only quit() exists, and it drops pending messages. quitSafely() still runs
        // messages that are already due.
        if (Build.VERSION.SDK_INT < 18) {
            backgroundHandler.getLooper().quit();
        } else {
            backgroundHandler.getLooper().quitSafely();
        }
        // An activity opened for a notification (notifId >= 0) or for a specific destination
        // (destinationId > 0) is also finished here.
        if (launchExtras != null &&
                (launchExtras.getInt("notifId", -1)
                        > -1 || launchExtras.getInt("destinationId", 0) > 0))
            finish();
        super.onDestroy();
    }

    @Override
    public void onDismiss() {
        refreshTitle();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long arg3) {
        AppUtils.logError("onItemSelected() pos=" + position);
        // The stats view is saved and rebuilt only on a real change. A Spinner also reports its
        // initial selection, and that repeat is ignored.
        if (expandedPosition != position) {
            expandedPosition = position;
            AppUtils.savePrefInt(baseContext, "MainStatsBy", position, true);
            refreshStatsView(position, true, true);
            refreshStatsLayout(statsContainer);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        ChecklistTask task;
        // The marked index is bounds-checked, so task is null when nothing valid is marked. The
        // duration actions below require a task.
        if (markedTaskIdx >= 0 && markedTaskIdx < tasks.size()) {
            task = tasks.get(markedTaskIdx);
        } else {
            task = null;
        }
        if ((view.getId() == AppUtils.getIncButtonId() || view.getId() == AppUtils.getBtnDecId())
                && task != null) {
            editDuration2(null, markedTaskIdx, view.getId());
        }
        // Moving a duration to first (0) or last (1) is offered only for tasks whose duration is
        // not fixed.
        if (view.getId() == AppUtils.getBtnUpId() && task != null && !task.isFixed()) {
            choosePosition(null, 0, getString(R.string.day_task_duration_first));
        }
        if (view.getId() == AppUtils.getDownButtonId() && task != null && !task.isFixed()) {
            choosePosition(null, 1, getString(R.string.day_task_duration_last));
        }
        // With the multi-select module available, a long press toggles selection. Otherwise it
        // opens the context menu.
        if (view.getId() == R.id.task_item) {
            AppUtils.logError("onLongClick -- task_item was clicked");
            if (Modules.isModuleAvailable(appContext, R.integer.mod_mm_id, 300)) {
                toggleMultiSelect(view, true);
            } else {
                showContextMenu(view);
            }
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This re-reads extras from the launch intent, not from the intent passed to this method.
        launchExtras = launchIntent.getExtras();
        handleIntent(intent, "onNewIntent");
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // This is the same destination type value passed to showGoalMenuDialog in onCreate.
        byte destinationType = (byte) 100;

        // Navigation items are handled first. Everything else is dispatched by id or title.
        if (AppUtils.onNavigationItemSelected(appContext, item, destinationType, destinationId)) {
            return true;
        }
        String itemText = (String) item.getTitle();
        if (AppUtils.isBlank(itemText)) {
            AppUtils.logWithTag("e", "menu item without title clicked?");
            return false;
        }

        String mode = "add";

        // These two branches do not return, so the remaining checks still run for the same item.
        if (itemText.equals(getString(R.string.fix_all_durations))) {
            refreshDurations();
        }
        if (itemText.equals(getString(R.string.unfix_all_durations))) {
            clearFixedDurations();
        }
        if (id == R.id.ab_search_add) {
            // "addBefore" is used only when the preference is on and there is exactly one marked
            // or selected task. If canAddTask refuses, search is not opened.
            if (Conf.getBoolean(appContext, PrefKey.MCTX_SEARCH_ADDS_BEFORE.name())
                    && (markedTaskIdx > -1 || getSelectedCount() == 1)
                ) {
                if (markedTaskIdx > -1) {
                    selectedTask = tasks.get(markedTaskIdx);
                } else if (getSelectedCount() == 1) {
                    selectedTask = getFirstTask();
                }
                if (!canAddTask()) return true;
                mode = "addBefore";
            }
            setMode(mode);
            openSearch();
            return true;
        }
        // Edit actions act on the marked task. Its index is copied to contextMenuTaskIdx so that
        // later handling refers to the same task.
        if (markedTaskIdx > -1 && tasks.size() > markedTaskIdx && AppUtils.containsInt(actionBarEditIds, id)) {
            selectedTask = tasks.get(markedTaskIdx);
            contextMenuTaskIdx = markedTaskIdx;
        }
        if (id == R.id.ab_edit) {
            if (selectedTask != null) {
                openTaskCard(appContext, selectedTask.getTaskId(), selectedTask.getTaskType(), null);
            }
        }
        if (id == R.id.ab_notes) {
            if (selectedTask != null) {
                refreshTaskAsync(selectedTask, false, true);
            }
        }
        if (id == R.id.ab_checklist) {
            if (selectedTask != null) {
                showChecklist(selectedTask, false, null);
            }
        }
        if (id == R.id.ab_pt) {
            if (selectedTask != null) {
                showParallels(selectedTask);
            }
        }
        /*
         * dialogs
         */
        if (itemText.equals(getString(R.string.mute_notifs))) {
            showMuteDialog(appContext);
            return true;
        }

        // With an empty list the confirmation is skipped and the method falls through to return
        // true.
        if (itemText.equals(getString(R.string.remove_all_tasks))
                && tasks.size() > 0) {
            String title = getString(R.string.warning);
            String message = getTextOf(R.string.clear_list_confirm_dialog_msg);
            DialogFactory.createDialog(appContext, title, message,
                    getTextOf(android.R.string.cancel),
                    getTextOf(android.R.string.ok), "clearList");
            return true;
        }
        if (itemText.equals(getString(R.string.select_all))
                && tasks.size() > 0) {
            showSelectAllDialog();
            return true;
        }
        if (itemText.equals(getString(R.string.turn_into_set))
                && tasks.size() > 0) {
            Intent setSetsIntent = new Intent(appContext, TaskSetsCard.class);
            if (launchExtras != null)
                AppUtils.copyNavigationExtras(setSetsIntent, launchExtras);
            setSetsIntent.putExtra("destination", destinationType);
            setSetsIntent.putExtra("destinationId", destinationId);
            setSetsIntent.setAction("convertDay");
            // 0x00020000 is Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, which brings an existing
            // TaskSetsCard forward instead of stacking a new one.
            setSetsIntent.addFlags(0x00020000);
            appContext.startActivity(setSetsIntent);
            return true;
        }
        if (AppUtils.containsString(itemText, getString(R.string.main_menu_add_everyday),
                getString(R.string.add_periodic_tasks))) {
            AppUtils.postRunnable(appContext, backgroundHandler, new Runnable() {
                @Override
                public void run() {
                    showEverydayTasksDialog();
                }
            }, false, false);
        }
        if (itemText.equals(getString(R.string.sync_with_server))) {
            requestServerSync();
        }
        if (itemText.equals(getString(R.string.configure_sync_acc)) || itemText.equals(getString(R.string.reconfigure_sync_acc))) {
            showSyncAccountDialog();
        }
        if (itemText.equals(getString(R.string.dev_options))) {
            Intent devIntent = new Intent(this, DevOptions.class);
            startActivity(devIntent);
            return true;
        }
        if (itemText.equals("Export task list")) {
            copyTasksToClipboard();
        }
        if (itemText.equals("promo")) {
            AppUtils.startPromo(appContext);
        }

        // Every item reaches this point reported as handled, including ones that matched nothing.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        try {
            choosePositionDialog = (FlexibleDialog) savedState.getParcelable("mPositionDialog");
            contextMenuDialog = (FlexibleDialog) savedState.getParcelable("mContextMenuFD");
            dateDialog = (FlexibleDialog) savedState.getParcelable("mDateDialog");
            durationDialog = (FlexibleDialog) savedState.getParcelable("mGetDurationDialog");
            checklistMgr = (ChecklistMgr) savedState.getParcelable("mChecklistMgr");
            // A parceled manager carries no Context or Handler, so current ones are attached after
            // unparceling.
            if (checklistMgr != null) {
                checklistMgr.reset(appContext, backgroundHandler, uiHandler);
            }
            parallelsMgr = (ParallelsMgr) savedState.getParcelable("mParallelsMgr");
            if (parallelsMgr != null) {
                parallelsMgr.reinit(appContext, backgroundHandler, uiHandler);
                setParallelsClickHandlers();
            }
            notesMgr = (NoteMgr) savedState.getParcelable("mNotesMgr");
            if (notesMgr != null) {
                notesMgr.reinitialize(appContext, backgroundHandler, uiHandler);
            }
            if (choosePositionDialog != null)
                FlexibleDialog.dismissIfActive(choosePositionDialog);
            // dateDialog is kept non-null because onDestroy calls it and onCreate otherwise
            // creates it.
            if (dateDialog == null)
                dateDialog = new FlexibleDialog(appContext);
            contextMenuTaskIdx = savedState.getInt("mContextMenuTaskIdx", -1);
            markedTaskId = savedState.getInt("mMarkedTaskId", -1);
            lastAddedId = savedState.getInt("mMarkedRid", -1);
            /*
             * SELECTED TASK
             */
            if (contextMenuTaskIdx > -1 && tasks != null
                    && contextMenuTaskIdx < tasks.size()) {
                selectedTask = tasks.get(contextMenuTaskIdx);
            }

            activeRunId = savedState.getInt("scrollTo", -1);
            // The saved scroll offset is applied only when neither a context menu task nor a
            // marked task was restored.
            if (activeRunId > -1
                    && contextMenuTaskIdx < 0
                    && markedTaskId < 0
                    ) {
                AppUtils.postDelayedSafely(appContext, backgroundHandler, new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, activeRunId);
                    }
                }, -1L);
            }

        } catch (Exception e) {
            AppUtils.logWithTag("e", "onRestoreInstanceState error: ");
            e.printStackTrace();
        }

    }

    long lastActionTime;
    private Bundle restoredState;

    @Override
    protected void onResume() {
        super.onResume();
        if (taskStore == null
                || !taskStore.isDatabaseOpen()) {
            taskStore = GoalistDatabase.getInstance(baseContext);
        }
        // Registered on every resume; onStop unregisters it.
        AppUtils.getPrefs(baseContext)
                .registerOnSharedPreferenceChangeListener(this);

        // After a state restore these extras are removed from the launch intent, so later reads of
        // it no longer see an add-before or operation request.
        if (restoredState != null) {
            launchIntent.removeExtra("addBefore");
            launchIntent.removeExtra("operation");
        }
        // Yesterday's tasks are checked only while today is the displayed date.
        if (Ops.getTodayKey(appContext).equals(getDisplayedDate())) {
            checkYesterdayTasks();
        }

        // No reload happens while a populate is pending or the parallels dialog is open. Otherwise
        // the list reloads when busy or changed, or when the last day or settings check is newer
        // than alarmTimes entry 2. It also reloads when a check is newer than entry 4 with the
        // done section expanded, or when the last handled action was AFTER_ADD_MULTI or
        // AFTER_SPLIT.
        if (!refreshPending
                && (parallelsMgr == null || !parallelsMgr.isDialogShowing())) {
            if (isBusy || hasChanges
                    || (Ops.getLastDayCheck() > alarmTimes
                    .get(2) || Ops
                    .getLastSettingsCheck() > alarmTimes.get(2))
                    || (doneExpanded && (Ops.getLastDayCheck() > alarmTimes
                    .get(4) || Ops
                    .getLastSettingsCheck() > alarmTimes
                    .get(4)))
                    || (accountName != null && (accountName
                    .equals("AFTER_ADD_MULTI") || accountName
                    .equals("AFTER_SPLIT")))
                    ) {
                // Marks are cleared while clicks are still disabled, before click handling is
                // switched back on.
                if (clickDisabled) {
                    unmarkAll();
                }
                clickDisabled = false;
                // hasChanges is read for both calls before it is reset below.
                refreshDayTaskList(!hasChanges, "onResume");

                reloadKeepingPosition(hasChanges, "onResume");
                refreshDateHeader();
                isBusy = false;
                hasChanges = false;
            }
        }

        // findNextTaskIndex can return -1, and rowViews is keyed by task index, so both the range
        // and the row are checked before relabelling.
        if (tasks != null) {
            int look = findNextTaskIndex();
            if (look > -1
                    && look < tasks.size()) {
                ChecklistTask t = tasks.get(look);
                if (t != null) {
                    LinearLayout tv2 = (LinearLayout) rowViews
                            .get(look);
                    if (tv2 != null) {
                        setTaskTimeLabels(t, tv2, true, false);
                    }
                }
            }
        }
        updateRemindBanner();
    }

    @Override
    protected void onSaveInstanceState(
            Bundle outState) {
        super.onSaveInstanceState(outState);
        // Any exception is printed and swallowed, and entries after the failing call are then
        // missing from the bundle.
        try {
            outState.putParcelable("mContextMenuFD",
                    contextMenuDialog);
            outState.putParcelable("mPositionDialog",
                    choosePositionDialog);
            outState.putParcelable("mDateDialog", dateDialog);
            outState.putParcelable("mGetDurationDialog",
                    durationDialog);
            // Each manager saves or stops its own state before it is put in the bundle.
            if (checklistMgr != null) {
                checklistMgr.saveState();
            }
            outState.putParcelable("mChecklistMgr",
                    checklistMgr);
            if (parallelsMgr != null) {
                parallelsMgr.onStop();
            }
            outState.putParcelable("mNotesMgr", notesMgr);
            if (notesMgr != null) {
                notesMgr.onRelease();
            }
            outState.putParcelable("mParallelsMgr",
                    parallelsMgr);
            outState.putBoolean("mDoneExpanded", doneExpanded);
            outState.putBoolean("mStatsExpanded", statsExpanded);
            outState.putInt("scrollTo", scrollView.getScrollY());
            outState.putLong("mLastStatsRefresh",
                    lastStatsRefresh);

            outState.putInt("mContextMenuTaskIdx",
                    contextMenuTaskIdx);
            outState.putInt("mMarkedTaskId", markedTaskId);
            // Keys differ from field names: lastAddedId is stored under "mMarkedRid". Restoring
            // code must read these exact keys.
            outState.putInt("mMarkedRid", lastAddedId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSearchRequested() {
        // The root layout is hidden before the day-full check, so it is hidden on both return
        // paths.
        rootLayout.setVisibility(View.GONE);

        if (AppUtils.containsString(new String[]{"add", "addBefore", "addAgain"}, addMode)) {
            // Search for adding is refused when one more minimum-length task would overflow the
            // day. For example, 1420 pending plus a 30 minimum against 1440 gives 1450. Returning
            // true still reports the request as handled.
            if (pendingCount + AppUtils.getTaskMinDuration(appContext) > dayMinutes) {
                DialogFactory.showAlertDialog(
                        this,
                        getTextOf(R.string.day_list_add_task_day_full_title),
                        getTextOf(R.string.list_full), null);
                return true;
            }
        }

        taskStore.rebuildSearchIndex(false);
        startSearch(null, true, null, false);
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Mirrors onStart. The min and max heights are stored as given and only the base height
        // goes through dpToPx, so keep both places in step.
        if (key.equals(PrefKey.DAY_PLAN_ELEM_MIN_HEIGHT.name())) {
            dragStartX = Float.valueOf(Conf.getInt2(appContext,
                    PrefKey.DAY_PLAN_ELEM_MIN_HEIGHT.name()));
        } else if (key.equals(PrefKey.DAY_PLAN_ELEM_BASE_HEIGHT.name())) {
            baseElemHeight = Float.valueOf(AppUtils.dpToPx(appContext, Conf.getInt2(
                    appContext, PrefKey.DAY_PLAN_ELEM_BASE_HEIGHT.name())));
        } else if (key.equals(PrefKey.DAY_PLAN_ELEM_MAX_HEIGHT.name())) {
            dragStartY = Float.valueOf(Conf.getInt2(appContext,
                    PrefKey.DAY_PLAN_ELEM_MAX_HEIGHT.name()));
        } else if (key.equals("SUMMARY_CHANGED")) {
            hideSummary();
        } else if (key.equals("PLAN_CHANGED")) {
            // hasChanges is cleared because this branch reloads itself, so onResume does not
            // reload again for the same change.
            hasChanges = false;
            refreshDayTaskList(false, "onSharedPreferenceChanged");
            reloadKeepingPosition(true, "onSharedPreferenceChanged");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        dragStartX = Float.valueOf(Conf.getInt2(appContext,
                PrefKey.DAY_PLAN_ELEM_MIN_HEIGHT.name()));
        baseElemHeight = Float.valueOf(AppUtils.dpToPx(appContext, Conf.getInt2(
                appContext, PrefKey.DAY_PLAN_ELEM_BASE_HEIGHT.name())));
        dragStartY = Float.valueOf(Conf.getInt2(appContext,
                PrefKey.DAY_PLAN_ELEM_MAX_HEIGHT.name()));
        AppUtils.refreshGoalStats(appContext);
        AppUtils.reportActivityStart2(appContext);

        if (taskStore == null || !taskStore.isDatabaseOpen()) {
            taskStore = GoalistDatabase.getInstance(baseContext);
        }
        String today = getDisplayedDate();


        // currentDateKey is static, so a new displayed date, or a pending change not yet applied
        // to currentDay, is detected across activity instances.
        if (!today.equals(currentDateKey)) {
            currentDateKey = today;
            onDateChanged("onstart 1");
        } else if (dateChangePending && !currentDateKey.equals(currentDay)) {
            onDateChanged("onstart 2 mDateListRefreshed" + currentDay);
        }

        // A time format change needs a full reload from the top, while date format and font size
        // only touch the header.
        if (AppUtils.getNagCount(appContext) != lastViewMode) {
            lastViewMode = AppUtils.getNagCount(appContext);
            AppUtils.logMessage(baseContext, "e", "time format change, populating list", null);
            reloadFromStart("onStart2");
        }
        // Also fires on a font size change, since fontSize is updated only in the next block, so
        // the header can be refreshed twice.
        if (AppUtils.getCachedLabel(appContext) != dateFormat
                || AppUtils.getDateFontSize(appContext) != fontSize) {
            dateFormat = AppUtils.getCachedLabel(appContext);

            AppUtils.logMessage(baseContext, "e", "date format change, populating list", null);
            refreshDateHeader();
        }
        if (AppUtils.getDateFontSize(appContext) != fontSize) {
            fontSize = AppUtils.getDateFontSize(appContext);

            AppUtils.logMessage(baseContext, "e", "font size change, populating list", null);
            refreshDateHeader();
        }
        Ops.requestSync();
        // The summary is recomputed when the plan changed after endMillis.
        if (Ops.getLastPlanChange() > endMillis) {
            hideSummary();
        }
        Ops.startOpsService(baseContext);

    }

    @Override
    protected void onStop() {
        AppUtils.reportActivityStop2(appContext);
        AppUtils.getPrefs(baseContext)
                .unregisterOnSharedPreferenceChangeListener(this);

        // Widgets are refreshed from the in-memory task list on every stop.
        WidgetUpdater.refreshTaskWidgets(appContext, taskStore, tasks);
        WidgetUpdater.updateAllProgressBarWidgetsFromDb(appContext);
        WidgetUpdater.scheduleAllWidgetUpdates(appContext);
        super.onStop();
    }

    /**
     * Returns the signed, absolute and rounded differences between now and the task's end, in the
     * units of getEndTime(). The signed value is positive once the end has passed. A null task or
     * calendar gives {0, 0, 0}. mod must be nonzero or the long division throws.
     */
    public long[] getTimeDiffs(ChecklistTask t, Calendar now, long mod) {
        long[] times = {0, 0, 0};
        long offset = 0;
        if (t != null && now != null) {
            offset += t.getEndTime() - now.getTimeInMillis();
            long secs = -1 * offset;
            // With mod 60000 and secs 100000, truncation gives 60000. The remainder 40000 exceeds
            // 30000, so the result becomes 120000. For secs -100000 it becomes -120000. A
            // remainder of exactly mod / 2 keeps the truncated value.
            long min = secs / mod * mod;
            // round to the nearest multiple of mod instead of truncating
            long secDiff = Math.abs(Math.abs(min) - Math.abs(secs));
            if (secDiff > mod / 2) {
                if (offset < 0) {
                    min = min + mod;
                } else {
                    min = min - mod;
                }
            }
            times[0] = secs;
            times[1] = Math.abs(secs);

            times[2] = min;

        }
        return times;
    }

    public void hideSummary() {
        // Posted to the UI thread because it changes views.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!Modules
                        .isModuleAvailable(
                                appContext,
                                R.integer.mod_monitoring_id, 300)) {
                    alertLayout.setVisibility(View.GONE);
                } else {

                    String text = null;
                    boolean noMonAlert = Conf
                            .getBoolean(appContext,
                                    PrefKey.DASH_DP_ALERT_NO_MON
                                            .name());
                    // Ops value 22 takes precedence over 11, and 11 is shown only when the
                    // no-monitoring alert is enabled. When only 33 is nonzero, text stays null and
                    // the alert is hidden.
                    if (AppUtils.getOpsValue(22) == 0
                            && AppUtils.getOpsValue(11) == 0
                            && AppUtils.getOpsValue(33) == 0) {
                        // nothing to report
                    } else {
                        if (AppUtils
                                .getOpsValue(22) > 0) {
                            String x = getString(R.string.alert_in_X_goals);
                            text = String
                                    .format(x,
                                            AppUtils.getOpsValue(22));

                        } else if (noMonAlert
                                && AppUtils.getOpsValue(11) > 0) {
                            String x = getString(R.string.no_mon_in_X_goals);
                            text = String
                                    .format(x,
                                            AppUtils.getOpsValue(11));
                        }
                    }
                    if (text != null
                            && alertLayout != null && titleView != null) {
                        alertLayout.setVisibility(View.VISIBLE);
                        titleView.setText(text);
                        updateDetailsVisibility();
                        // Returning here keeps updateDetailsVisibility from running a second time
                        // below.
                        return;
                    } else if (alertLayout != null) {
                        alertLayout.setVisibility(View.GONE);
                    }
                }

                updateDetailsVisibility();
            }
        });
    }

    /**
     * Compares by reference and returns the row's key, the task index, not its slot in the
     * SparseArray. Returns -1 when v is not a task row.
     */
    public int indexOfRow(View v) {
        int count = rowViews.size();
        for (int i = 0; i < count; ++i) {
            if (rowViews.valueAt(i) == (LinearLayout) v) {
                return rowViews.keyAt(i);
            }
        }
        return -1;
    }

    public void reloadList(int from, int to, String text) {
        loadTasks(from, to, false, false, text);
    }

    public void reloadFromStart(String text) {
        reloadList(0, -1, text);
    }

    public void reloadKeepingPosition(boolean clearCache, String text) {
        loadTasks(0, -1, false, clearCache, text);
    }

    public void setDateToDisplay(String dateKey) {
        if (AppUtils.isBlank(dateKey)) {
            AppUtils.logWithTag("e", "[setDateToDisplay] Empty date");
        } else if (dateKey.equals(Ops.getTodayKey(appContext))) {
            AppUtils.removePreference(appContext, "dateToDisplay", true);
        } else {
            if (DateTimeUtils.parseDateParts(dateKey) == null) {
                AppUtils.logWithTag("e", "[setDateToDisplay] Wrong date format: " + dateKey);
            } else {
                AppUtils.savePrefString(this, "dateToDisplay", dateKey, false);
            }

        }
    }

    public void loadTasks(int from, int to, boolean clearCache,
                           boolean saveVisibleSelection,
                          String text) {
        // Set before the thread starts, so onResume skips its own reload while this populate is
        // running.
        refreshPending = true;
        hasChanges = false;
        // The task count and current time are captured on the calling thread and handed to
        // PopulateTask. Each call starts a new thread.
        int count = tasks.size();
        long now = System.currentTimeMillis();
        Thread populate = new Thread(new PopulateTask(Main.this, from, to,
                count, now, saveVisibleSelection, text));
        populate.start();
    }

    /**
     * callCode 2 shifts from back by the number of done tasks, so from 5 with 2 done gives 3.
     * Other codes keep from only when it is 0 or the code is 4, and everything else gives 0.
     */
    public int adjustOffset(int callCode,
                             int from) {
        int fixedPos = 0;
        if (callCode == 2) {
            fixedPos = from - countDoneTasks();
        } else {
            if (from == 0 || callCode == 4) {
                fixedPos = from;
            }
        }
        return fixedPos;
    }

    public void setMarkedPosition(int incomingPosition) {
        markedTaskIdx = incomingPosition;
    }

    public void toggleItemMark(View incomingView) {
        refreshView(incomingView, true);
    }

    /**
     * Matches taskId against each task's list position.
     */
    public boolean hasTaskWithId(int taskId) {
        int len = tasks.size();
        for (int i = 0; i < len; i++) {
            if (tasks.get(i).getListPosition() == taskId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks in order that a task is selected, that it is not completed, and that no fixed task
     * lies from the selection to the list end. It then checks that the day has room for one more
     * minimum-length task. Each refusal shows its own message.
     */
    public boolean canAddTask() {
        if(selectedTask==null){
            AppUtils.logWithTag("e","mContextMenuTask==null");
            return false;
        }
        if (selectedTask.isCompleted()) {
            DialogFactory.showOkTitleMessage(appContext, 0, R.string.insert_not_possible_in_this_version_it_is_fs);
            return false;
        }
        if (hasFixedTaskBetween(selectedTask.getListPosition() - 1, tasks.size())) {
            DialogFactory.showOkTitleMessage(appContext, 0, R.string.insert_not_possible_in_this_version_fs_below);
            return false;
        }

        if (pendingCount + AppUtils.getTaskMinDuration(appContext) > dayMinutes) {
            String dialogTitle = getTextOf(R.string.day_list_add_task_day_full_title);
            String failureMessage = getTextOf(R.string.list_full);
            DialogFactory.showAlertDialog(
                    this,
                    dialogTitle,
                    failureMessage, null);
            return false;
        }
        return true;
    }

    public void handleIntent(Intent incomingIntent, String s) {
        if (incomingIntent == null) {
            AppUtils.logWithTag("e", "intent==null");
            return;
        }

        launchIntent2 = incomingIntent;
        accountName = incomingIntent.getAction();
        // A missing action is kept as the string "null", so the equals and startsWith checks below
        // and in onResume need no null guard.
        accountName = accountName == null ? "null" : accountName;
        final Bundle incomingExtra = launchIntent2.getExtras();
        if (taskStore == null || !taskStore.isDatabaseOpen()) {
            taskStore = GoalistDatabase.getInstance(baseContext);
        }

        if ("com.valtalio.goalist.widgets.WidgetCommon.TASK_TAPPED".equals(accountName)) {
            if (incomingExtra == null) {
                return;
            }
            String dateKey = incomingExtra.getString("date");
            // A tap for the shown day, or without a date, scrolls to and marks the next task
            // instead of switching days. The mark is skipped when that task is already marked or
            // containsTask reports it.
            if (dateKey == null || dateKey.equals(currentDateKey)) {
                if (tasks != null) {
                    int look = findNextTaskIndex();
                    LinearLayout v = rowViews.get(look);
                    AppUtils.scrollToViewTop(scrollView, v,
                            uiHandler);
                    if (markedTaskIdx != look
                            && !containsTask(tasks.get(look))) {
                        unmarkAll();
                        toggleItemMark(v);
                    }
                    return;
                }
                // With no task list loaded yet, the tap falls back to showing today.
                dateKey = Ops.getTodayKey(appContext);
            }
            setDateToDisplay(dateKey);
            return;
        } else if (incomingExtra != null
                && accountName.startsWith("NOTIF_EVERYN_SINGLE")) {
            // Matched by prefix, unlike the exact match used for the multi variant.
            setDateToDisplay(DateTimeUtils.getTodayKey(baseContext));
            // The id is read from the extras only when the runnable runs, 500 ms later on the
            // background handler.
            AppUtils.postDelayedSafely(appContext, backgroundHandler, new Runnable() {
                @Override
                public void run() {
                    int incomingPosition = incomingExtra.getInt(ActionType.ID.name());
                    runUpdateInBackground(incomingPosition);
                }
            }, 500L);
            return;
        } else if (incomingExtra != null
                && "NOTIF_EVERYN_MULTI".equals(accountName)) {
            setDateToDisplay(DateTimeUtils.getTodayKey(baseContext));
            AppUtils.postDelayedSafely(appContext, backgroundHandler, new Runnable() {
                @Override
                public void run() {
                    showEverydayTasksDialog();
                }
            }, 500L);
            return;
        } else if ("AFTER_ADD_MULTI".equals(accountName)
                && addMode
                .equals("replace")) {
            if (selectedTask != null) {
                unmarkAll();
            }
            return;
        } else if (accountName.startsWith("NOTIF_START_NEXT_TASK")) {
            lastNotifAction = "NOTIF_START_NEXT_TASK";
            setDateToDisplay(DateTimeUtils.getTodayKey(baseContext));
            return;
        } else if ("NOTIF_LIST_END".equals(accountName)) {
            lastNotifAction = "NOTIF_LIST_END";
            setDateToDisplay(DateTimeUtils.getTodayKey(baseContext));
            if (Conf.getBoolean(appContext,
                    PrefKey.LIST_END_NOTIF_INFO_DISABLE.name())) {
                return;
            }
            contextMenuDialog = new FlexibleDialog(appContext);

            contextMenuDialog
                    .putArgument(
                            "__FD_leftButton",
                            getString(R.string.dont_show_again));
            contextMenuDialog.addElement(
                    "text", "info");

            contextMenuDialog
                    .setTextValue(getString(R.string.day_list_end_reminder_info));
            contextMenuDialog
                    .setGoto(R.string.nav_settings);
            contextMenuDialog.show(getSupportFragmentManager(),
                    ActionType.LIST_END_NOTIF_INFO.name());
            return;
        } else if (!s.equals("onCreate")
                && Intent.ACTION_SEARCH
                .equals(incomingIntent.getAction())) {
            // Reached only when the caller is not onCreate.
            Uri uri = incomingIntent.getData();
            int rowId = -1;
            if (uri != null) {
                try {
                    // The data URI carries a row id as plain integer text; anything else ends
                    // handling with no action.
                    rowId = Integer.valueOf(uri.toString());
                } catch (Exception e) {
                    return;
                }
            } else {
                String text = incomingIntent
                        .getStringExtra(SearchManager.QUERY);

                Cursor qvar = taskStore.searchTasks(
                        text, null, true,
                        false, false);
                if (qvar != null && qvar.getCount() != 0) {
                    // A negative _id marks a no-match result, and the user is then
                    // offered to create a task from the typed query. After that prompt, handling
                    // continues to handleSearchResult with rowId -1.
                    if (qvar.getCount() > 0
                            && qvar.getInt(qvar.getColumnIndex("_id")) < 0) {
                        AppUtils.sendAnalyticsEvent(appContext, "Search", "Search failures", "Nothing found - create?");

                        if (incomingExtra == null) {
                            qvar.close();
                            return;
                        }
                        String text2 = incomingExtra
                                .get(SearchManager.USER_QUERY)
                                .toString();

                        String title = null;
                        String message = String
                                .format(getString(R.string.search_not_found_create_task),
                                        text2);
                        DialogFactory.createDialog(
                                appContext, title, message,
                                getString(android.R.string.cancel),
                                getString(R.string.search_create_task_button),
                                "searchFailed");
                    } else if (qvar.getCount() > 0) {
                        AppUtils.sendAnalyticsEvent(appContext, "Search", "Search failures", "Choose a suggestion");
                        DialogFactory.showOkTitleMessage(appContext, -1,
                                R.string.choose_suggestion);
                        qvar.close();
                        return;
                    }
                    qvar.close();
                } else {
                    if (qvar != null)
                        qvar.close();
                    return;
                }
            }
            handleSearchResult(incomingIntent, rowId);
        } else if ("changeDay".equals(accountName)) {
            if (incomingExtra != null && incomingExtra.containsKey("date")) {
                String dateKey = incomingExtra.getString("date");
                if (dateKey == null) {
                    return;
                }
                Main.bundleDestinationIgnored = true;

                setDateToDisplay(dateKey);
                onDateChanged("handleIntent 1");
                return;
            }
        } else if ("AFTER_REPLACE_MULTI".equals(accountName)) {
            // Replacing needs at least one selected task and a taskId extra; the action is
            // consumed either way.
            if (getSelectedCount() > 0 && incomingExtra != null
                    && incomingExtra.containsKey("taskId")) {
                int incomingPosition = incomingExtra.getInt("taskId");
                replaceSelectedTasks(incomingPosition);
            }
            return;
        } else if (Intent.ACTION_VIEW
                .equals(accountName)) {
            if (incomingIntent.getData() == null) {
                return;
            }
            Uri importUri = incomingIntent.getData();
            String importpath;
            if (importUri != null) {
                importpath = incomingIntent.getData().getPath();

                // Only a non-blank path from the data URI is passed on for import.
                if (!AppUtils.isBlank(importpath)) {
                    confirmImportFile(
                            appContext, backgroundHandler, new File(importpath));
                }
            }
        }


    }

    public static String strategizerClassname;
    private Bundle dayBundle;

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
    public void onDateChanged(String caller) {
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
        dayStartTime = Ops.getDayStart(appContext);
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
        int listId = destinationId = taskStore.getOrAddDayList(currentDateKey, "default", true).getId();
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
     * @return true if the task is not null and is the first active task of the list (number 1)
     */
    public boolean isTypeOne(ChecklistTask task) {
        if (task == null) return false;
        return task.getListNumber() == 1;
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
                        DialogFactory.createDialog(appContext,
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
