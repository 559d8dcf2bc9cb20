package com.valtalio.goalist;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valtalio.goalist.auxiliary.BillingShop;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DevOptions;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.cards.TaskSetsCard;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.ViewSettings;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.notifs.AlarmReceiver;
import com.valtalio.goalist.notifs.NotificationHelper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Main extends AppCompatActivity implements View.OnClickListener,
        View.OnLongClickListener, FlexibleDialog.Callback,
        AdapterView.OnItemSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener,
        CompoundButton.OnCheckedChangeListener, SearchManager.OnDismissListener {
    /**
     * A value of -1 means no task is marked. Otherwise this is an index into tasks.
     */
    static volatile int markedTaskIdx = -1;
    public static int destinationId = -1;
    public static ArrayList<ChecklistTask> tasks;
    public static ArrayList<ChecklistTask> otherTasks;
    public static String currentDateKey;
    public static String addMode = "add";
    static volatile int markedTaskId = -1;
    public static List<ViewSettings> listItems;
    public static String syncAuthority;
    public static int durationChange;
    public static Calendar selectedDate;
    public static int dayMinutes;
    public static String accountType;
    public static boolean debugDump;
    public static boolean clockMode;
    public static boolean isDirty;
    public static boolean isBusy;
    static volatile boolean dateChangePending;
    static int pendingCount;
    static volatile boolean refreshPending;
    static boolean doneExpanded;
    static volatile LinearLayout activeLayout;
    private static int mainMode;
    private static boolean bundleDestinationIgnored;
    private static boolean statsExpanded;
    private static boolean skipChecklistCheck;
    private static volatile int activeRunId = -1;
    private static volatile int contextMenuTaskIdx = -1;
    static volatile int lastAddedId = -1;
    protected Menu optionsMenu;
    private String[] sortFields;
    public LinearLayout quotesContainer;
    public LinearLayout listLayout;
    public Calendar currentTime;
    String currentDay;
    public ScrollView scrollView;
    public Intent launchIntent;
    public boolean useCalendar;
    Map<Integer, Long> alarmTimes = new HashMap<Integer, Long>();
    long lastUpdate;
    public LinearLayout actionLayout;
    public int fontSize;
    private LinearLayout statsContainer;
    public LinearLayout detailsLayout;
    public LinearLayout callToActionLayout;
    public LinearLayout contentLayout2;
    public LinearLayout bottomLayout;
    public LinearLayout alertLayout;
    public TextView titleView;
    public TextView remindText;
    public TextView progressText;
    public LinearLayout mainListLayout;
    public IconSet actionIds;
    private int contextMenuPosition;
    public ChecklistTask selectedTask;
    private FlexibleDialog choosePositionDialog;
    private FlexibleDialog durationDialog;
    private FlexibleDialog contextMenuDialog;
    private FlexibleDialog dateDialog;
    private FlexibleDialog alertDialog;
    private FlexibleDialog syncAccountDialog;
    protected Handler uiHandler;
    public ArrayList<Integer[]> conflictRanges = new ArrayList<Integer[]>();
    private ChecklistMgr checklistMgr;
    private ParallelsMgr parallelsMgr;
    private NoteMgr notesMgr;
    private int expandedPosition;
    private LinearLayout listLayout2;
    private Account syncAccount;
    private Calendar currentDay2;
    public String dateFormat;
    private Bundle launchExtras;
    public int scrollPosition;
    LinearLayout listLayout3;
    protected Handler backgroundHandler;
    public GoalistDatabase taskStore;
    public int lastViewMode;
    public boolean pendingRefresh;
    public int accentColor;
    private ColorPalette colorSchemes;
    private long dayStartTime;
    public boolean incNotDone;
    public Context baseContext;
    public Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        launchIntent = getIntent();
        launchExtras = launchIntent.getExtras();
        baseContext = getApplicationContext();
        appContext = this;
        // This runs before super.onCreate, so the theme it applies is in place before any view is
        // inflated.
        accentColor = AppUtils.applyThemeToActivity(this);
        colorSchemes = ColorPalette.get(appContext, accentColor);
        actionIds = IconSet.get(appContext, accentColor);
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
            if (!AppUtils.hasMapListTask(appContext)) {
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
        AppUtils.showGoalMenuDialog(appContext, I(), actionIds, (byte) 100, destinationId);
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
        buildDayHeader(dateContainer);
        setupButtons();

        setUpStatsContainer();

        setupDoneTasksExpander();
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
            if (dateDialog != null && dateDialog.isShowing()) {
                dateDialog.hide();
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
        if ((view.getId() == AppUtils.getDurationViewId() || view.getId() == AppUtils.getDurationLabelViewId())
                && task != null) {
            editDuration2(null, markedTaskIdx, view.getId());
        }
        // Moving a duration to first (0) or last (1) is offered only for tasks whose duration is
        // not fixed.
        if (view.getId() == AppUtils.getFirstDurationViewId() && task != null && !task.isFixed()) {
            showChoosePositionDialog(null, 0, getString(R.string.day_task_duration_first));
        }
        if (view.getId() == AppUtils.getLastDurationViewId() && task != null && !task.isFixed()) {
            showChoosePositionDialog(null, 1, getString(R.string.day_task_duration_last));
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
                openTaskCard(appContext, selectedTask.getTaskId(), selectedTask.getRowId(), null);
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
                removeTask(selectedTask);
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
                choosePositionDialog.hide();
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

    /**
     * Arrays are ordered by their third element and need at least three elements. A null array
     * compares equal to anything. Values are subtracted, so their difference must fit in an int.
     */
    static class ThirdFieldComparator implements Comparator<int[]> {
        @Override
        public int compare(int[] array1, int[] array2) {
            if (array1 == null || array2 == null) return 0;
            return array1[2] - array2[2];
        }
    }

}
