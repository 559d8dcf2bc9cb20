package com.valtalio.goalist;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.widgets.WidgetUpdater;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class Main extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener,
        FlexibleDialog.Callback,
        AdapterView.OnItemSelectedListener,
        SharedPreferences.OnSharedPreferenceChangeListener, CompoundButton.OnCheckedChangeListener,
        SearchManager.OnDismissListener {
    public static String lastNotifAction;
    static volatile int populateGeneration = 0;
    static volatile boolean refreshPending = false;
    public static String currentDateKey;
    public static String accountType;
    public static String addMode = "add";
    public static float dragStartX;
    public static float baseElemHeight;
    public static float dragStartY;
    public static int dayMinutes;
    public static ArrayList<ChecklistTask> tasks;
    public static ArrayList<ChecklistTask> otherTasks;
    static int pendingCount;
    static volatile int markedTaskIdx = -1;
    static volatile int lastAddedId = -1;
    static volatile int markedTaskId = -1;
    public static boolean clickDisabled;
    public GoalistDatabase taskStore;
    private static volatile int activeRunId = -1;
    private static volatile int contextMenuTaskIdx = -1;
    public ChecklistTask selectedTask = null;
    public SparseArray<LinearLayout> rowViews = new SparseArray<LinearLayout>();
    public ScrollView scrollView;
    public LinearLayout rootLayout;
    public int fontSize;
    public Intent launchIntent;
    public boolean callToActionShown;
    public boolean pendingRefresh;
    public int lastViewMode;
    public LinearLayout alertLayout;
    public TextView titleView;
    protected Handler backgroundHandler;
    protected Handler uiHandler;
    public String dateFormat;
    public Intent launchIntent2;
    public static int durationChange;
    public static int pendingPosition = -1;
    private static boolean bundleDestinationIgnored;
    LinearLayout listLayout2;
    long lastActionTime;
    String currentDay;
    private long lastStatsRefresh = -1;
    private long endMillis = -1;
    private FlexibleDialog contextMenuDialog;
    private FlexibleDialog choosePositionDialog;
    private FlexibleDialog durationDialog;
    private FlexibleDialog dateDialog;
    private String accountName;
    private NoteMgr notesMgr;
    private ParallelsMgr parallelsMgr;

    public Context baseContext;
    public Context appContext;
    private ChecklistMgr checklistMgr;

    private Bundle restoredState;
    Map<Integer, Long> alarmTimes = new HashMap<Integer, Long>();
    private static volatile int lastMenuPosition = -1;
    private static boolean statsExpanded;
    public static boolean isBusy;
    public static boolean hasChanges;
    static boolean doneExpanded;
    static volatile boolean dateChangePending;

    static class ThirdFieldComparator
            implements Comparator<int[]> {
        @Override
        public int compare(int[] a,
                           int[] b2) {
            if (a == null || b2 == null) {
                return 0;
            }
            return a[2] - b2[2];
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (taskStore == null
                || !taskStore.isDatabaseOpen()) {
            taskStore = GoalistDatabase.getInstance(baseContext);
        }
        // Registered on every resume; onStop unregisters it.
        AppUtils.getSharedPrefs(baseContext)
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
                DialogFactory.showAlert(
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
        if (AppUtils.getTimeFormat(appContext) != lastViewMode) {
            lastViewMode = AppUtils.getTimeFormat(appContext);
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
        AppUtils.getSharedPrefs(baseContext)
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
            DialogFactory.showInfo(appContext, 0, R.string.insert_not_possible_in_this_version_it_is_fs);
            return false;
        }
        if (hasFixedTaskBetween(selectedTask.getListPosition() - 1, tasks.size())) {
            DialogFactory.showInfo(appContext, 0, R.string.insert_not_possible_in_this_version_fs_below);
            return false;
        }

        if (pendingCount + AppUtils.getTaskMinDuration(appContext) > dayMinutes) {
            String dialogTitle = getTextOf(R.string.day_list_add_task_day_full_title);
            String failureMessage = getTextOf(R.string.list_full);
            DialogFactory.showAlert(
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
        } else if ("NOTIF_START_NEXT_TASK".equals(accountName)) {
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
            contextMenuDialog.setArgument(
                    "text", "info");

            contextMenuDialog
                    .setMessage(getString(R.string.day_list_end_reminder_info));
            contextMenuDialog
                    .setPositiveLabel(R.string.nav_settings);
            contextMenuDialog.showDialog(getSupportFragmentManager(),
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
                    // A negative value in column 0 marks a no-match result, and the user is then
                    // offered to create a task from the typed query. After that prompt, handling
                    // continues to handleSearchResult with rowId -1.
                    if (qvar.getCount() > 0
                            && qvar.getInt(0) < 0) {
                        AppUtils.sendAnalyticsEvent(appContext, "Search", "Search failures", "Nothing found - create?");

                        if (incomingExtra == null) {
                            return;
                        }
                        String text2 = incomingExtra
                                .get(SearchManager.USER_QUERY)
                                .toString();

                        String title = null;
                        String message = String
                                .format(getString(R.string.search_not_found_create_task),
                                        text2);
                        DialogFactory.showConfirm(
                                appContext, title, message,
                                getString(android.R.string.cancel),
                                getString(R.string.search_create_task_button),
                                "searchFailed");
                    } else if (qvar.getCount() > 0) {
                        AppUtils.sendAnalyticsEvent(appContext, "Search", "Search failures", "Choose a suggestion");
                        DialogFactory.showNotice(appContext, -1,
                                R.string.choose_suggestion);
                        return;
                    }
                } else {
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
}
