/*
 * Runs a background Android service whose worker thread picks at most one due job in each pass,
 * then sleeps with a growing back-off. The jobs include writing batched log counts, backups,
 * search rebuilds, reminders, notification refreshes, interval task and record alerts, queued tag,
 * pair and goal updates, stats and goal-monitor alerts. Callers feed it through static queues and
 * mark methods that stamp change times and call wakeWorker, which interrupts that sleep. Static
 * caches of today's dates, goals, plans, tasks and records reload lazily when their load stamp is
 * older than the matching change stamp. The day getters run refreshDayCache first.
 */
package com.valtalio.goalist;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.SparseLongArray;

import com.valtalio.goalist.auxiliary.BillingShop;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.checklist.Category;
import com.valtalio.goalist.checklist.ChecklistEntry;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.GoalSettings;
import com.valtalio.goalist.checklist.ListOption;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.checklist.TimedRecord;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.notifs.AlarmReceiver;
import com.valtalio.goalist.notifs.NotificationHelper;
import com.valtalio.goalist.widgets.WidgetUpdater;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Ops extends Service
{
    /**
     * Earliest time the goal monitor needs to run again. checkGoalMonitor resets it to the end of
     * the day and lowers it per goal; isAlarmImminent and needsGoalNotify read it. The initial -1
     * makes needsGoalNotify ask for a first run.
     */
    public static long interruptAt = -1;
    /**
     * The current worker thread. runLoop keeps running only while this field still points to its
     * own thread, so assigning a new thread retires the old one after its next wake.
     */
    public static Thread worker;
    /**
     * requestTime is when the latest wake was asked for. workerRunAt is the request time of the
     * last wake that actually interrupted the worker. wakeWorker compares the two to merge bursts
     * of requests.
     */
    public static long requestTime, workerRunAt;
    /**
     * Start time of the last updateStats run; needsStatsRefresh asks for another run when a plan
     * changed after it.
     */
    public static long statsRunAt;
    /**
     * Request codes for the ACTION_INTERRUPT alarms that wake the worker. typeSync is for the
     * loop's own sleep, typeTask and typeRecord for task and record windows, typeGoal for the goal
     * monitor and typeDelay for end-of-window waits.
     */
    private static int typeSync = 2;
    private static int typeTask = 3;
    private static int typeRecord = 4;
    private static int typeGoal = 5;
    private static int typeDelay = 6;

    /**
     * Request stamps for checkSyncWindow, checkManualSync and checkTagTimer. Mode 10 sets one to
     * now, and mode 20 clears it back to 0 once it is old enough, so 0 means no request is
     * waiting.
     */
    public static long syncFlagTime;
    public static long manualSyncTime;
    public static long alarmMarkTime;
    public Context appContext;
    public GoalistDatabase db;

    /**
     * Shared across service instances: onCreate reuses an existing receiver, and onDestroy
     * unregisters and clears it.
     */
    public static AlarmReceiver screenReceiver = null;

    /**
     * Plan id to notification time, changed only through manageNotifyTimes. The loop shortens its
     * sleep so that it wakes at the earliest stored time.
     */
    public static volatile SparseLongArray notifTimes = new SparseLongArray();
    /**
     * Goal id to action time, kept by manageTimedAction; each put or removal is mirrored into
     * notifTimes.
     */
    private static SparseLongArray timedActions = new SparseLongArray();
    /**
     * Time stamps of the last changes and checks, compared against cache load times. Starting at 7
     * keeps them positive but older than any real time stamp.
     */
    private static long lastSyncAt = 7, lastDayCheck = 7, lastStatsCheck = 7, lastLogCheck = 7, lastGoalCheck = 7, lastSettingsCheck = 7, lastGoalChange = 7, lastPlanChange = 7;
    /**
     * Active goals and their trackers as last loaded by refreshGoalList. planList holds one
     * tracker per goal that has one, in goal order, inactive trackers included.
     */
    private static List<ChecklistEntry> goalList = new ArrayList<>();
    private static List<GoalSettings> planList = new ArrayList<>();
    /**
     * Minute-of-day window spanning today's alarm windows of active plans, filled by
     * refreshGoalList. It is 0 to dayMinutes when an active plan has no alarm window, and 0 to 0
     * when nothing is scheduled.
     */
    private static int firstDayOffset = -1, lastDayOffset = -1;
    /**
     * Notification ids for the combined notifications that list several tasks or several records
     * at once.
     */
    public static int multiNotifId = 20000, multiLogNotifId = 30000;

    private static volatile long planUntil = 0, suppressUntil = 0;

    /**
     * Tasks as last read by loadTasks, plus the minute window their alarms span today, which
     * needsTaskWork fills once a day.
     */
    private static List<Task> taskList = new ArrayList<>();
    private static int firstTaskOffset = -1, lastTaskOffset = -1;
    /**
     * Records as last read by loadRecords, plus the minute window their reminders span today,
     * which needsRecordWork fills once a day.
     */
    private static List<TaskObject> recordCache = new ArrayList<>();
    private static int recordMinOffset = -1, recordMaxOffset = -1;
    /**
     * Returned by getTaskDelay when a task has no usable last time.
     */
    public static long defaultDelay = -999;
    /**
     * Keeps one entry per task with its last done time. A reset replaces the whole object, so old
     * times are dropped.
     */
    public static volatile TaskQueue taskQueue = new TaskQueue();
    public static RecordQueue recordQueue = new RecordQueue();
    /**
     * Set by markQueueTime after rescheduleGoals; the loop queues every goal again once this stamp
     * is six hours old.
     */
    private static long lastQueueTime;
    /**
     * taskCheckedAt and recordCheckedAt mark the last scan, and the ListLoadedAt fields mark the
     * last database read. The repeat windows start at five minutes and are lowered on each full
     * scan to the shortest interval of a notifiable item. They also set the repeat delay of the
     * combined notifications.
     */
    private static long taskCheckedAt, recordCheckedAt, taskListLoadedAt, recordListLoadedAt, taskRepeatWindow = 5*60000, recordRepeatWindow = 5*60000;

    /**
     * Goal and plan notification times by id. hasPendingPlanAlert pairs entries stored under the
     * same key, and clearPlanNotifs cancels them.
     */
    private static volatile Map<Integer, Long> goalNotifTimes = new HashMap<Integer, Long>();
    private static volatile Map<Integer, Long> planNotifTimes = new HashMap<Integer, Long>();

    /**
     * Last run times of processTasks, processRecords and checkGoalMonitor. resetState sets them to
     * -1 so that the next checks ask for new runs.
     */
    private static long taskLastRun, recordLastRun, statsLastRun;

    /**
     * Today's list and its day data, filled by refreshDayList and refreshDayCache. dayCacheUntil
     * is the time after which the day data must be rebuilt, and dayListStamp is the change stamp
     * the list was read against.
     */
    private static ArrayList<ChecklistTask> dayList;
    private static long dayCacheUntil, dayStart, dayEnd, goalCacheStamp, dayListStamp;
    private static int todayId, tomorrowId, dayOfWeek, dayMinutes, dayTaskCount;
    /**
     * dayLock guards the day data rebuild, goalLock the goal and plan reload, and recordLock the
     * day list reload.
     */
    public static Object dayLock = new Object(), goalLock = new Object(), recordLock = new Object();
    private static String todayKey, tomorrowKey, yesterdayKey, dayLabel;
    private static Calendar dayCalendar, dayEndCalendar;
    /**
     * One TextToSpeech instance shared by all callers, created and released through ensureSpeech,
     * initSpeech and stopSpeech.
     */
    private static TextToSpeech speech;
    public static Typeface boldFont, regularFont;
    /**
     * Row count of the map_list_task table, read again each time the day data is rebuilt.
     */
    public static int mapListTaskCount = 0;

    /**
     * Work queues. goalQueue holds goal ids whose state must be rebuilt, gmonQueue holds failing
     * goals to watch with alerts, and tagQueue holds ids of items in taskById. Being sets, they
     * drop duplicate ids.
     */
    public static Set<Integer> goalQueue = new HashSet<>();
    public static Set<Integer> gmonQueue = new HashSet<>();
    public static Set<Integer> tagQueue = new HashSet<>();
    /**
     * Task id to a batched log increment. The worker writes it once no new increment has arrived
     * for WidgetUpdater.defaultDelay ms.
     */
    public static volatile SparseArray<PendingUpdate> pendingUpdates = new SparseArray<>();
    /**
     * Goal id to the id passed along with it to updateParallelsDuration; a second enqueue for the
     * same goal replaces the first.
     */
    public static volatile SparseIntArray pendingPairs = new SparseIntArray();
    /**
     * Items built by createTaskItem, looked up by the ids taken from tagQueue.
     */
    public static volatile SparseArray<ChecklistTask> taskById = new SparseArray<>();
    /**
     * Goal id whose pair processPendingPair is writing right now, or -1. clearPendingAfterDelay
     * waits while it matches.
     */
    private static volatile int runningId = -1;
    /**
     * Totals from the last updateStats run that changed them, plus per-group counts stored as
     * [pass, fail, unknown].
     */
    private static int totalCount = 0, failCount = 0, passCount = 0, unknownCount = 0;
    private static SparseArray<int[]> statsByTask = new SparseArray<>();
    public static ArrayList<int[]> statsList = new ArrayList<>();
    /**
     * Results of the two achievement checks for today, read back through isDayBusy and
     * hasDayItems.
     */
    private static boolean dayBusy, dayHasItems;


    /**
     * One batched increment of a task's log. The timestamp is reset on each added count, so the
     * write waits until increments stop. Example: +1 at 0 s and +2 at 3 s give count 3, written
     * once the entry is older than WidgetUpdater.defaultDelay.
     */
    static class PendingUpdate
    {
        int taskId, count;
        long timestamp;

        public PendingUpdate(int taskId, int count)
        {
            this.taskId = taskId;
            this.count = count;
            this.timestamp = System.currentTimeMillis();
        }
    }

    /**
     * No binder is returned, so clients cannot bind; the call only asks for the service to be
     * started.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        startOps(appContext);
        return null;
    }

    /**
     * Plain startService; on API 26 and later, startOpsService is the method that uses the
     * foreground variant.
     */
    public static void startOps(Context context)
    {
        Intent service = new Intent(context, Ops.class);
        context.startService(service);
    }

    /**
     * On API 26+ the foreground start obliges the service to call startForeground soon after,
     * which onStartCommand does.
     */
    public static void startOpsService(Context context)
    {
        if(Build.VERSION.SDK_INT >= 26)
            context.startForegroundService(new Intent(context, Ops.class));
        else
            context.startService(new Intent(context, Ops.class));
    }

    @Override
    public void onCreate()
    {
        Log.d("GLST_", "Ops Service onCreate");
        // The database is opened before the worker starts because runLoop reads db on its first
        // pass.
        db = GoalistDatabase.getInstance(appContext = getBaseContext());

        startWorker();

        // The receiver gets screen on and off, package-replaced and boot-completed broadcasts. The
        // loop and the helper threads read AlarmReceiver.getScreenOn to decide whether to pause.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_MY_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);

        if(screenReceiver == null)
        {
            screenReceiver = new AlarmReceiver();
        }

        appContext.registerReceiver(screenReceiver, filter);

        // Fonts and speech are set up after the worker starts; the loop also calls ensureSpeech
        // itself on every pass.
        loadFonts();
        ensureSpeech(appContext);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy()
    {
        // Unregisters only while a receiver is held, so a second destroy does nothing there. It
        // also clears NotificationHelper.persistentShown and shuts down speech.
        super.onDestroy();

        if(screenReceiver != null)
        {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
            this.stopSelf();

            NotificationHelper.persistentShown = false;
        }

        stopSpeech(appContext);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // `startOpsService` starts the service with `startForegroundService` on API 26+, which
        // requires this call soon after start. START_STICKY lets the system recreate the service
        // after it is killed.
        startForeground(1, NotificationHelper.buildServiceNotification(appContext));
        touchClock();
        return START_STICKY;
    }

    public static void requestSync()
    {
        // Stamps a sync request and wakes the worker. The worker rebuilds the search index once
        // the stamp is over 60 s old and the user is not busy.
        checkSyncWindow(10);
        wakeWorker(false);
    }

    public static void markSyncRequest(String source)
    {
        // Records the time and stamps a manual sync request. The worker runs the database auto
        // backup once that stamp is more than five minutes old.
        lastSyncAt = System.currentTimeMillis();

        checkManualSync(10);
    }

    public static void ensureSpeech(Context context)
    {
        // Keeps speech in step with Conf.isTtsModuleAvailable. It releases the engine when the
        // module is unavailable, creates it when missing, and recreates an instance whose engine
        // reports no languages.
        if(!Conf.isTtsModuleAvailable(context))
        {
            if(speech != null)
                stopSpeech(context);
        }
        else if(speech == null)
            initSpeech(context);
        else
        {
            if(speech != null)
            {
                Set<Locale> availableLanguages = speech.getAvailableLanguages();

                if(availableLanguages == null || availableLanguages.size() <= 0)
                {
                    stopSpeech(context);
                    initSpeech(context);
                }
            }
        }
    }

    private void loadFonts()
    {
        // Fonts are read from the app assets. On any failure the error is logged and the font
        // fields keep their earlier values, which start as null.
        try
        {
            AssetManager am = appContext.getAssets();
            if(am == null)
                return;

            Typeface bl = Typeface.createFromAsset(am,"Antonio-Bold.ttf");

            Typeface rl = Typeface.createFromAsset(am,"Antonio-Light.ttf");

            boldFont = Typeface.createFromAsset(am,"Ubuntu-B.ttf");
            regularFont = Typeface.createFromAsset(am,"Ubuntu-R.ttf");
        }
        catch (Exception e)
        {
            AppUtils.logError("e","Error loading font(s)", e);
        }
    }

    public static List<ChecklistEntry> getGoalList(Context context)
    {
        // Returns the cached list object itself after a refresh, not a copy. A later reload
        // replaces the field, so callers holding the old list see no further changes.
        refreshGoalList(context);

        return goalList;
    }

    public static List<GoalSettings> getPlanList(Context context)
    {
        // Same refresh as getGoalList; the plan list is rebuilt in the same pass.
        refreshGoalList(context);

        return planList;
    }

    public static void markPlanChanged(Context context, String source)
    {
        // Stamps a plan change. needsStatsRefresh compares this stamp with statsRunAt, so the next
        // pass recounts stats.
        lastPlanChange = System.currentTimeMillis();

        wakeWorker(false);
    }

    public static synchronized void enqueuePair(int goalId, int tagId)
    {
        // Synchronized together with managePendingPairs. The worker applies queued pairs one per
        // pass, and drainPendingPairs applies them all at once.
        managePendingPairs(10, goalId, tagId);

        wakeWorker(false);
    }

    public static void enqueueGoal(int goalId)
    {
        // Queues the goal for a state rebuild by processGoalQueue; an id that is already queued is
        // kept only once.
        goalsUpdateQueueMgr(10, goalId);

        wakeWorker(false);
    }

    public static void rescheduleGoals(Context context, String currentKey)
    {
        // Queues every active goal for rebuild except one whose description equals currentKey,
        // compared null-safely. It wakes the worker only when something was queued, and it always
        // restarts the six-hour timer used by the loop.
        int c = 0;

        for (ChecklistEntry e : getGoalList(context))
        {
            if(AppUtils.equalsNullable(e.getDescription(), currentKey))
                continue;

            goalsUpdateQueueMgr(10, e.getSequence());
            c++;
        }

        if(c > 0)
            wakeWorker(false);

        markQueueTime();
    }

    public static synchronized void clearPendingAfterDelay(int goalId)
    {
        // A helper thread waits in 100 ms steps, for at most one second, while processPendingPair
        // is working on this goal. It then removes any pair still queued for the goal. With an
        // empty queue the removal returns null, and a missing key removes nothing.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                int slept = 0;
                while (runningId == goalId && slept < 1000)
                {
                    try
                    {
                        // Clears a pending interrupt so that the sleep below actually pauses
                        // instead of throwing at once.
                        Thread.interrupted();
                        Thread.sleep(100);
                    }
                    catch (Exception e)
                    { }

                    slept += 100;
                }

                managePendingPairs(20, goalId, 0);
            }
        }).start();
    }

    public static long getLastGoalCheck()
    {
        return lastGoalCheck;
    }

    public static long getLastQueueTime()
    {
        return lastQueueTime;
    }

    public static long getSuppressUntil()
    {
        if(suppressUntil > System.currentTimeMillis())
            suppressUntil = 0;

        return suppressUntil;
    }

    public static void setSuppressUntil(long until)
    {
        if(until > System.currentTimeMillis())
            until = 0;

        suppressUntil = until;
    }

    public static long getPlanUntil()
    {
        if(planUntil > System.currentTimeMillis())
            planUntil = 0;

        return planUntil;
    }

    public static void setPlanUntil(long until)
    {
        if(until > System.currentTimeMillis())
            until = 0;

        planUntil = until;
    }

    public static long getLastStatsCheck()
    {
        return lastStatsCheck;
    }

    public static void markSearchUpdate(Context context)
    {
        // Kept in preferences rather than in memory, so the search update time survives a process
        // restart; markDbBackup works the same way.
        Conf.putLong(context, PrefKey.LAST_SEARCH_UPD.name(), System.currentTimeMillis());
    }

    public static long getLastSearchUpdate(Context context)
    {
        return Conf.getLong(context, PrefKey.LAST_SEARCH_UPD.name());
    }

    public static long getLastLogCheck()
    {
        return lastLogCheck;
    }

    public static long getLastGoalChange()
    {
        return lastGoalChange;
    }

    public static long getLastPlanChange()
    {
        return lastPlanChange;
    }

    public static long getLastSyncAt()
    {
        return lastSyncAt;
    }

    public static long getLastDayCheck()
    {
        return lastDayCheck;
    }

    public static long getLastSettingsCheck()
    {
        return lastSettingsCheck;
    }

    public static void markAlarm()
    {
        // checkTagTimer(10) already wakes the worker, so the second wake is normally merged into
        // the first by the requestTime check.
        checkTagTimer(10);

        wakeWorker(false);
    }

    public static void markGoalChanged(Context context, String source)
    {
        // Saves the stamp to preferences and recounts stats at once on the caller's thread. The
        // new stamp also makes refreshGoalList reload goals during that recount.
        lastGoalChange = System.currentTimeMillis();
        AppUtils.saveRelativeTime(context, "lastGoalChange", lastGoalChange);

        updateStats(context, "updateLastGoalChange");
    }

    public static void markGoalCheck(String source)
    {
        // Makes loadTasks reread tasks and processTasks rescan them, and lets isAlarmBusy report
        // busy for 20 s.
        lastGoalCheck = System.currentTimeMillis();

        wakeWorker(false);
    }

    public static void markDayChecked(Context context, String source)
    {
        // Invalidates the day list and the task time scan. It cancels the notifications tracked in
        // goalNotifTimes and the plan alarms, and stamps a tag timer request.
        lastDayCheck = System.currentTimeMillis();

        clearPlanNotifs(context);

        markAlarm();
        wakeWorker(false);
    }

    public static void markStatsChecked(Context context, String source)
    {
        // Makes loadRecords reread records and processRecords rescan them.
        lastStatsCheck = System.currentTimeMillis();

        wakeWorker(false);
    }

    public static void markLogChecked(Context context, String source)
    {
        // Makes processRecords recompute each record's last time from its logs.
        lastLogCheck = System.currentTimeMillis();

        wakeWorker(false);
    }

    public static void markSettingsCheck(String source)
    {
        // Only stamps the time; the worker is not woken.
        lastSettingsCheck = System.currentTimeMillis();
    }

    public static void markQueueTime()
    {
        lastQueueTime = System.currentTimeMillis();
    }

    public static void markDbBackup(Context context)
    {
        Conf.putLong(context, PrefKey.LAST_DB_BACKUP.name(), System.currentTimeMillis());
    }

    public static void wakeWorker(boolean forced)
    {
        // Coalesces wake requests. Unforced, a helper thread starts only when the last real
        // interrupt is over 15 s old; with the screen on it waits 15 s, then interrupts only if no
        // newer request came in. Example: requests at 0 s and 5 s both start helpers, the first
        // sees requestTime 5 and skips, and the second interrupts at 20 s. A null worker means
        // nothing happens.
        final long currentTime = System.currentTimeMillis();

        requestTime = currentTime;

        if(worker != null && (forced || currentTime - workerRunAt > 15000))
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The forced path skips the wait, so log increments reach the worker at once.
                    if(!forced && AlarmReceiver.getScreenOn())
                    {
                        try
                        {
                            Thread.interrupted();
                            Thread.sleep(15000);
                        }
                        catch (Exception e)
                        {
                        }
                    }

                    // A newer request has its own helper thread, which will do the interrupt.
                    if(requestTime <= currentTime)
                    {
                        worker.interrupt();
                        workerRunAt = currentTime;
                    }
                }
            }).start();
        }
    }

    public static void touchClock()
    {
        long n = System.currentTimeMillis();
    }

    public static int getGmonNotifId(int goalId)
    {
        // Notification ids are offset per kind: tasks from 13300, records from 18300, reminders
        // from 23300 and goal monitors from 28300. Goal 5 gets 28305, and the ranges stay apart
        // while source ids are below 5000.
        return goalId + 28300;
    }

    public static int recordNotifId(int recordId)
    {
        return recordId + 18300;
    }

    public static int taskNotifId(int taskId)
    {
        return taskId + 13300;
    }

    public static int reminderNotifId(int taskId)
    {
        return taskId + 23300;
    }

    public static int planNotifId(int reminderId)
    {
        // Plan notifications share the reminder id range, so plan 7 and reminder 7 both use 23307.
        return reminderNotifId(reminderId);
    }

    public static int getTaskId(Task task)
    {
        // Key of a task in goalNotifTimes: task 4 becomes 1004.
        return task.getId() + 1000;
    }

    public static long getGoalNotifTime(int id)
    {
        // Returns 0 when no time is stored for the id.
        return goalNotifTimes.containsKey(Integer.valueOf(id)) ? goalNotifTimes.get(Integer.valueOf(id)).longValue() : 0L;
    }

    public static long getTaskNotifTime(Task task)
    {
        return getGoalNotifTime(getTaskId(task));
    }

    public static void setGoalNotifTime(int id, long time)
    {
        goalNotifTimes.put(id, time);
    }

    public static void setPlanNotifTime(int id, long time)
    {
        planNotifTimes.put(id, time);
    }

    public static void removePlanNotif(Integer planId)
    {
        // A null map is replaced with an empty one; otherwise the plan's entry is dropped.
        if(planNotifTimes == null)
            planNotifTimes = new HashMap<Integer, Long>();
        else
            planNotifTimes.remove(planId);
    }

    public static void cancelTaskAlarm(Context context, int taskId)
    {
        // Cancels both the scheduled reminder alarm and any shown reminder under the same id. A
        // failure is logged rather than thrown.
        try
        {
            NotificationHelper.cancelAlarm(context, reminderNotifId(taskId), "ACTION_REM_NOTIF");
            NotificationHelper.cancelNotif(context, reminderNotifId(taskId));
        }
        catch (Exception e)
        {
            AppUtils.logThrowable(e);
        }
    }

    private void startWorker()
    {
        // The new thread is assigned before the old one is interrupted. The old thread therefore
        // wakes, finds that worker is no longer its own thread, and returns.
        Thread previous = worker;

        worker = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                runLoop();
            }
        });

        if(previous != null)
            previous.interrupt();

        worker.start();
    }

    public static void checkGoalMonitor(Context context, String source)
    {
        // Walks gmonQueue, which holds the failing goals added by updateStats, and finds each
        // goal's plan by matching getPriority against the id. A pinned, active plan inside its
        // alarm window raises or repeats an alert. interruptAt starts at the day's end and
        // collects the earliest time any goal needs another look; an ACTION_INTERRUPT alarm is
        // then set for it.
        if(!NotificationHelper.isNotifAllowed(context, "gmon"))
            return;

        long now = System.currentTimeMillis(), currentDayStart = getDayStart(context);

        interruptAt = getDayEnd(context);

        // Iterates a snapshot array, so updateStats adding or removing goals meanwhile does not
        // disturb the loop.
        Object[] queue = gmonQueue.toArray();

        for(Object g : queue)
        {
            int goalId = (Integer)g;

            GoalSettings plan = null;

            for (GoalSettings p : getPlanList(context))
            {
                if (p.getPriority() == goalId)
                {
                    plan = p;
                    break;
                }
            }

            if (plan == null || !plan.isPinned() || !plan.isActive())
                continue;

            // Plans with an alarm window are skipped on disallowed weekdays and after the window
            // closes. Before the window opens, its start joins interruptAt. Plans without a window
            // are checked all day.
            if (plan.isAlarmEnabled())
            {
                if (!plan.isDayAllowed(getDayOfWeek(context)))
                {
                    continue;
                }
                else if(!DateTimeUtils.isPastOffset(context, plan.getAlarmFrom())) //alarm window not started yet - wake up when it starts
                {
                    // Example: an alarmFromMillis of 8 h gives dayStart + 8 h as the wake time.
                    long minMillis = plan.getAlarmFromMillis() + currentDayStart;

                    if(interruptAt == 0 || minMillis < interruptAt)
                    {
                        interruptAt = minMillis;
                    }

                    continue;
                }
                else if(!DateTimeUtils.isBeforeOffset(context, plan.getAlarmTo())) //alarm window is over
                {
                    continue;
                }
            }

            // Last alert time for this goal; clearGmonGoal saves 0 when the goal stops failing. A
            // value from before today's start counts as not shown today, so the alert is shown at
            // once.
            long last = AppUtils.getLongPref2(context, "GMONA"+goalId);
            boolean alarmActive = false;

            if(last > getDayStart(context))
            {
                // Repeat case: with the alert shown at 10:00 and a 30-minute offset, the next
                // alert is due at 10:30. Before then, 10:30 only lowers interruptAt.
                if(plan.getNotificationOffset() > 0)   //has repeating messages
                {
                    long nextRepeat = last + plan.getNotificationOffsetMillis();

                    if (now >= nextRepeat)
                        alarmActive = true;
                    else
                    {
                        if (interruptAt == 0 || nextRepeat < interruptAt)
                        {
                            interruptAt = nextRepeat;
                        }
                    }
                }
            }
            else
                alarmActive = true;

            if (alarmActive)
            {
                Uri alarmSound = (!AppUtils.isBlank(plan.getSound(context, false, false))) ?
                        Uri.parse(plan.getSound(context, false, false)) : null;

                NotificationHelper.showNotif(context, "NOTIF_GA", null, plan.getPriority(), getGmonNotifId(goalId), alarmSound, null, null, null, "gmon", null);

                AppUtils.saveRelativeTime(context, "GMONA"+goalId, now);

                // After an alert, the next look is planned at now plus the offset, unless there is
                // no offset or that time falls past alarmTo. Example: an alert at 17:50 with a
                // 20-minute offset gives 1090 minutes, past an alarmTo of 1080, so no wake is
                // planned.
                long nextCheckTime = now + plan.getNotificationOffsetMillis();

                if(!plan.hasNotificationOffset())
                    continue;

                int minutes = (int)((nextCheckTime - getDayStart(context))/60000);

                if (plan.isAlarmEnabled() && minutes > plan.getAlarmTo())
                {
                    continue;
                }

                if (interruptAt == 0 || nextCheckTime < interruptAt)
                {
                    interruptAt = nextCheckTime;
                }
            }
        }

        // When interruptAt is at or before now, no alarm is set.
        if(interruptAt == 0)
            NotificationHelper.cancelAlarm(context, typeGoal, "ACTION_INTERRUPT");
        else if(interruptAt > now)
            NotificationHelper.setAlarm(context, "ACTION_INTERRUPT", typeGoal, interruptAt, false);

        // needsGoalNotify compares this with the last goal change to decide whether to rerun.
        statsLastRun = now;
    }

    private static void refreshGoalList(Context context)
    {
        // Double-checked reload: a stamp test without the lock, then the same test under goalLock.
        // The change stamp is read before the database, so a change during the load leaves
        // goalCacheStamp older and the next call reloads. It uses dayMinutes and dayOfWeek as last
        // set by refreshDayCache.
        if(goalList != null && planList != null && goalCacheStamp >= getLastGoalChange())
            return;

        synchronized (goalLock)
        {
            long checkStamp = getLastGoalChange();

            if(goalList != null && planList != null && goalCacheStamp >= checkStamp)
                return;

            GoalistDatabase db = GoalistDatabase.getInstance(context);
            // With the database closed, the cache and its stamp stay as they were, so the next
            // call tries again.
            if(db == null || !db.isDatabaseOpen())
                return;

            goalList = db.getActiveGoals(null, null);
            planList = new ArrayList<>();

            // A firstDayOffset of -1 means no plan has set it yet; it becomes 0 after the loop.
            // With no active plans both ends are 0, which needsGoalNotify reads as nothing
            // scheduled.
            firstDayOffset = -1;
            lastDayOffset = 0;

            if(goalList != null && goalList.size() > 0)
            {
                for (ChecklistEntry g : goalList)
                {
                    GoalSettings plan = db.getGoalTracker(g.getSequence());

                    if (plan == null)
                        continue;

                    planList.add(plan);

                    if(!plan.isActive())
                        continue;

                    // An active plan without an alarm window covers the whole day.
                    if(!plan.isAlarmEnabled())
                    {
                        firstDayOffset = 0;
                        lastDayOffset = dayMinutes;
                        continue;
                    }

                    if(!plan.isDayAllowed(dayOfWeek))
                        continue;

                    // The window is the union of all ranges: plans at 480–600 and 540–720 give 480
                    // to 720.
                    int min = plan.getAlarmFrom(), max = plan.getAlarmTo();

                    if (firstDayOffset < 0 || min < firstDayOffset)
                        firstDayOffset = min;

                    if (lastDayOffset < 0 || max > lastDayOffset)
                        lastDayOffset = max;
                }
            }
            if(firstDayOffset < 0)
                firstDayOffset = 0;
            goalCacheStamp = checkStamp;
        }
    }

    public static List<TaskObject> loadRecords(GoalistDatabase db)
    {
        long sTime = System.currentTimeMillis();

        // Rereads all records when the cache is null or empty, was never loaded, or has a load
        // time later than now after a clock change. It also rereads when the cache is older than
        // the last stats check; otherwise the cached list is returned.
        boolean needUpdate = !(recordListLoadedAt <= sTime && recordListLoadedAt > 0 && recordListLoadedAt >= getLastStatsCheck());

        if(recordCache == null || recordCache.size() == 0 || recordListLoadedAt <= 0 || needUpdate)
        {
            recordCache = db.getAllGoals();
            recordListLoadedAt = sTime;
        }

        return recordCache;
    }

    public static List<Task> loadTasks(GoalistDatabase db)
    {
        long sTime = System.currentTimeMillis();
        // Same pattern as loadRecords, keyed to the last goal check.
        boolean needUpdate = !(taskListLoadedAt <= sTime && taskListLoadedAt >= getLastGoalCheck());

        if(taskList == null || taskList.size() == 0 || taskListLoadedAt <= 0 || needUpdate)
        {
            taskList = db.getTasks();
            taskListLoadedAt = sTime;
        }

        return taskList;
    }

    private static void refreshDayList(Context context)
    {
        long dayCheck = getLastDayCheck();
        ArrayList<ChecklistTask> list = dayList;

        // The fast path without the lock returns while the list belongs to today and its stamp is
        // at least the newer of the day and goal check stamps. Today means the list is empty or
        // its first item's getEndTime matches getTodayId. Otherwise the list is reread under
        // recordLock, after checking the stamps again.
        if(list != null && (list.size() == 0 || dayList.get(0).getEndTime() == getTodayId(context)))
        {
            long stamp = getLastGoalCheck() > dayCheck ? getLastGoalCheck() : dayCheck;
            if(dayListStamp >= stamp)
                return;
        }

        synchronized (recordLock)
        {
            long stamp = getLastDayCheck();

            if(dayList != null)
            {
                if(getLastGoalCheck() > stamp)
                    stamp = getLastGoalCheck();

                if(dayListStamp >= stamp)
                    return;
            }

            GoalistDatabase db = GoalistDatabase.getInstance(context);
            // With the database closed, the old list and stamp stay, so the next call retries.
            if (db == null || !db.isDatabaseOpen())
                return;

            dayList = db.getDayTasksForList(todayId, "Ops.checkDayList");

            // A list read in the millisecond of its stamp may miss a change marked later in that
            // same millisecond, so it is read again on the next call.
            dayListStamp = stamp < System.currentTimeMillis() ? stamp : stamp - 1;
        }
    }

    private static void refreshDayCache(Context context)
    {
        // Rebuilds today's data once the current day has ended, checked without the lock and again
        // under dayLock. Nothing in the block may call a day getter before dayCacheUntil is set at
        // the end, because the lock is reentrant and that call would start this method over. If
        // the database is closed it returns early with dayCacheUntil unchanged, so the next getter
        // retries.
        long currentTime = System.currentTimeMillis();

        if(currentTime <= dayCacheUntil)
            return;

        synchronized (dayLock)
        {
            if(currentTime <= dayCacheUntil)
                return;

            Calendar calendar = Calendar.getInstance();
            // This set call leaves the milliseconds untouched, hence the next line.
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            calendar.set(Calendar.MILLISECOND,0);
            dayCalendar = (Calendar)calendar.clone();

            dayStart = calendar.getTimeInMillis();

            // A clone is passed so the callee cannot move the calendar used below.
            dayMinutes = Main.getRemainingMinutes(context, (Calendar) calendar.clone());

            todayKey = DateTimeUtils.buildDateString(context, calendar, null, null, true, true, true, false, false, false, false);
            dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

            // Tomorrow begins dayMinutes after today's start; with 1440, tomorrow's key is built
            // from the next midnight.
            calendar.add(Calendar.MINUTE, dayMinutes);
            dayEndCalendar = (Calendar)calendar.clone();
            dayEnd = calendar.getTimeInMillis();

            tomorrowKey = DateTimeUtils.buildDateString(context, calendar, null, null, true, true, true, false, false, false, false);

            // Going back twice the day length from tomorrow's start lands one day length before
            // today's start, which gives yesterday's key.
            calendar.add(Calendar.MINUTE, -2 * dayMinutes);
            yesterdayKey = DateTimeUtils.buildDateString(context, calendar, null, null, true, true, true, false, false, false, false);

            GoalistDatabase db = GoalistDatabase.getInstance(context);
            if (db == null || !db.isDatabaseOpen())
                return;

            // Looks up or creates the day lists for today and tomorrow. When null is returned, the
            // id keeps its old value.
            ListOption today = db.getOrAddDayList(todayKey, "default", true);
            if(today != null)
                todayId = today.getSortNumber();

            ListOption tomorrow = db.getOrAddDayList(tomorrowKey, "default", true);
            if(tomorrow != null)
                tomorrowId = tomorrow.getSortNumber();

            dayTaskCount = db.getOrAddManualTrackingDay(todayKey);
            dayBusy = AppUtils.isAchievementMet(context, 20, todayKey);
            dayHasItems = dayBusy || AppUtils.isAchievementMet(context, 10, todayKey);

            dayLabel = AppUtils.getDaysBucket(context, todayKey);
            AppUtils.sendAnalyticsSummary(context, dayLabel);

            // Each new day clears plan notifications, stamps the day check, and queues every goal
            // except the one keyed by today's date for rebuild.
            markDayChecked(context, "checkDayData");
            rescheduleGoals(context, todayKey);

            mapListTaskCount = db.countRows("map_list_task");

            // Set last, so a failure above leaves the cache expired and it is rebuilt on the next
            // call.
            dayCacheUntil = dayEnd;

            BillingShop.checkPromoState(context);
        }
    }

    public static int getDayTaskCount(Context context)
    {
        // Each day getter below refreshes the day data first, so it may touch the database once
        // per day.
        refreshDayCache(context);
        return dayTaskCount;
    }

    public static int getDayMinutes(Context context)
    {
        refreshDayCache(context);
        return dayMinutes;
    }

    public static int getDayOfWeek(Context context)
    {
        refreshDayCache(context);
        return dayOfWeek;
    }

    public static Calendar getDayCalendar(Context context)
    {
        refreshDayCache(context);
        Calendar calendar = dayCalendar;
        if(calendar == null)
            return null;

        // A clone, so callers can change their copy without moving the shared calendar.
        return (Calendar) calendar.clone();
    }

    public static long getDayStart(Context context)
    {
        refreshDayCache(context);
        return dayStart;
    }

    public static String getTomorrowKey(Context context)
    {
        refreshDayCache(context);
        return tomorrowKey;
    }

    public static int getTomorrowId(Context context)
    {
        refreshDayCache(context);
        return tomorrowId;
    }

    public static Calendar getDayEndCalendar(Context context)
    {
        refreshDayCache(context);
        Calendar calendar = dayEndCalendar;
        if(calendar == null)
            return null;

        return (Calendar) calendar.clone();
    }

    public static long getDayEnd(Context context)
    {
        refreshDayCache(context);
        return dayEnd;
    }

    public static long getDayEndMillis(Context context)
    {
        return getDayEnd(context);
    }

    public static String getYesterdayKey(Context context)
    {
        refreshDayCache(context);
        return yesterdayKey;
    }

    public static boolean isDayBusy(Context context)
    {
        refreshDayCache(context);
        return dayBusy;
    }

    public static boolean hasDayItems(Context context)
    {
        refreshDayCache(context);
        return dayHasItems;
    }

    public static String getDayLabel(Context context)
    {
        refreshDayCache(context);
        return dayLabel;
    }

    public static String getTodayKey(Context context)
    {
        refreshDayCache(context);
        return todayKey;
    }

    public static int getTodayId(Context context)
    {
        refreshDayCache(context);
        return todayId;
    }

    public static int getMapListTaskCount()
    {
        return mapListTaskCount;
    }

    public static void loadWithDialog(Context context, FlexibleDialog fDialog)
    {
        // Drains all queues on the calling thread while a progress dialog shows: pairs up to 10 %,
        // tags up to 20 %, goals in steps across the rest, then stats if due. Example: four goals
        // add 80/4 = 20 each and reach 100, while three add 26 each and end at 98. Closing the
        // dialog stops it at once and leaves the rest queued for the worker.
        int totalPending, totalDone;

        if(managePendingPairs(30, 0, 0)[0] > 0)
        {
            drainPendingPairs(context);

            if(showProgress(context, fDialog, R.string.loading_dialog_title, true, 10, 100))
                return;
        }

        if(tagQueueMgr(30, 0) > 0)
        {
            drainTagQueue(context);

            if(showProgress(context, fDialog, R.string.loading_dialog_title, true, 20, 100))
                return;
        }

        // Captured before the loop, which runs only when this count is above 0, so the division
        // never sees 0.
        totalPending = goalsUpdateQueueMgr(30, 0);
        totalDone = 20;

        while (goalsUpdateQueueMgr(30, 0) > 0)
        {
            processGoalQueue(context);

            totalDone += 80/totalPending;

            if(showProgress(context, fDialog, R.string.loading_dialog_title, true, totalDone, 100))
                return;
        }

        if(needsStatsRefresh())
            updateStats(context, "updateAllGoals()");
    }

    //returns true when the dialog was closed and the caller should stop
    public static boolean showProgress(Context context, FlexibleDialog fDialog, int labelId, boolean show, int done, int total)
    {
        // With show false, as in the worker's own runs, it returns false at once.
        if(!show)
            return false;

        if(fDialog == null)
            return false;
        else if(fDialog.isClosedByButton())
            return true;
        else if(context == null)
            return false;

        // The percent is fixed before posting. context must be an Activity here because the update
        // runs on its UI thread.
        final int percent = AppUtils.percentInt(done, total);

        ((Activity)context).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                DialogFactory.setLoadingProgress(context, fDialog, labelId, percent);
            }
        });

        return false;
    }

    public static void drainTagQueue(Context context)
    {
        // Runs one queued item per iteration until the tag queue is empty.
        while (tagQueueMgr(30, 0) > 0)
            runQueuedTask(context);
    }

    private static void runQueuedTask(Context context)
    {
        // Takes one id in HashSet order, not insertion order. An empty queue yields -1, which
        // finds no item, so nothing runs.
        int q = tagQueueMgr(20, 0);

        runTaskItem(context, taskById.get(q));
    }

    public static void drainPendingPairs(Context context)
    {
        // processPendingPair relies on this size check, because taking from an empty queue returns
        // null.
        while(managePendingPairs(30, 0, 0)[0] > 0)
            processPendingPair(context);
    }

    private static void processGoalQueue(Context context)
    {
        // Takes one goal id, builds its graph card over seven days, and stores the serialized card
        // as the goal's state for today, but only while the goal is still in the active list. The
        // marks then make goals, stats and plans reload. A null card leaves the goal unchanged,
        // and it is already off the queue.
        int gid = goalsUpdateQueueMgr(20, 0);

        Category cat = AppUtils.buildGraphCard(context, gid, 7, 0, true, false);
        if(cat == null)
            return;

        List<ChecklistEntry> goalList = Ops.getGoalList(context);
        int gCount = goalList != null ? goalList.size() : 0;

        if(gCount <= 0)
            return;

        for (int i = 0; i < gCount; i++)
        {
            if (goalList.get(i).getSequence() == gid)
            {
                GoalistDatabase.getInstance(context).setGoalState(gid, cat.serialize(), getTodayKey(context));

                markGoalChanged(context, "opLoop");
                markPlanChanged(context, "opLoop");
            }
        }
    }

    public static void processTasks(Context context, GoalistDatabase db, boolean lockScreen, FlexibleDialog fDialog, boolean forced)
    {
        // Two passes over interval tasks. On a new scan, the first registers each task in
        // taskQueue and lowers taskRepeatWindow. The second recomputes a task's last done time
        // from day lists when it is unknown or outdated, then shows it alone, collects it for a
        // combined notification, or cancels its notification. Lock-screen runs only recompute
        // times, showing progress, and forced does not bypass the needsTaskWork gate.
        long currentTime = System.currentTimeMillis();

        if(!needsTaskWork(context, lockScreen))
            return;

        List<Task> taskList = Ops.loadTasks(db);
        // needNewScan is true when taskLastRun is unset, later than now, or older than the last
        // goal check. taskCacheNeedsLogScan applies the same test to taskCheckedAt against the
        // last day check.
        boolean needNewScan = !(taskLastRun <= currentTime && taskLastRun > 0 && taskLastRun >= getLastGoalCheck()),
            taskCacheNeedsLogScan = !(taskCheckedAt <= currentTime && taskCheckedAt > 0 && taskCheckedAt >= getLastDayCheck());

        String todayKey = DateTimeUtils.getTodayKey(context);

        if(taskList != null && taskList.size() > 0)
        {
            if(taskQueue == null)
                taskQueue = new TaskQueue();

            if(needNewScan || forced)
            {
                taskRepeatWindow = 5 * 60000;

                for (int i = 0, max = taskList.size(); i < max; i++)
                {
                    if(showProgress(context, fDialog, R.string.reading_tasks, lockScreen, i, max))
                        return;

                    Task task = taskList.get(i);

                    // addTask returns -1 for a task not yet queued, so canNotifyTask sees index
                    // -1. That index reads as next time 0, which counts as due.
                    int tqIndex = taskQueue.addTask(task);

                    // Shortest interval among notifiable tasks, starting from five minutes:
                    // intervals of 20 and 2 minutes leave 2 minutes.
                    if((lockScreen || taskQueue.canNotifyTask(context, task, tqIndex)) && task.hasInterval(context, false) && task.getInterval(context, false) < taskRepeatWindow)
                        taskRepeatWindow = task.getInterval(context, false);
                }
            }

            List<Task> pending = new ArrayList<>();
            int max = taskQueue.getTaskCount();

            Map<Integer, List<ChecklistTask>> linkedDayCache = new HashMap<>();

            for (int i = 0; i < max; i++)
            {
                if(showProgress(context, fDialog, R.string.env_load_check_schedules, lockScreen, i, max))
                {
                    return;
                }

                Task task = taskQueue.getTaskAt(i);
                int tqIndex = taskQueue.indexOfTask(task.getId());

                boolean readyToNotify = taskQueue.canNotifyTask(context, task, tqIndex);

                // Outside the lock screen, tasks that are not ready to notify are skipped unless
                // forced.
                if(!lockScreen && !readyToNotify && !forced)
                    continue;

                // Stops the whole pass while isAlarmBusy reports recent screen or day activity;
                // the tasks collected so far are not notified.
                if(!lockScreen && isAlarmBusy()) //skip expensive op if alarm is imminent
                    return;

                boolean timeSuspicious = (taskQueue.getNextTaskTime(i) <= 0) || taskCacheNeedsLogScan;
                //if the queue has no pending time or the task cache is stale, recalculate it
                if(timeSuspicious || forced)
                {
                    // Start of the search range. Unit mode 1 offsets today's key by minus
                    // getExpiry, mode 0 goes back the task's duration from now, and any other mode
                    // stays on today.
                    String fromKey;
                    if(task.getUnitMode(context, false) == 1)
                        fromKey = DateTimeUtils.formatDateOffset(context, todayKey, -(int)task.getExpiry(context, false));
                    else if(task.getUnitMode(context, false) == 0)
                        fromKey = DateTimeUtils.formatDateTimeShort(context, currentTime-task.getDurationMillis());
                    else
                        fromKey = todayKey;

                    // Fetches up to repeatCount + 1 day lists holding this task between fromKey
                    // and today. The first list is searched first, and the later ones only when it
                    // has no match.
                    List<ListOption> linkedBuckets = db.getTaskDayLists(taskQueue.getTaskId(i),
                            task.getRepeatCount(context, false) + 1, fromKey, todayKey);

                    if(linkedBuckets != null && linkedBuckets.size() > 0)
                    {
                        ListOption pickLink = linkedBuckets.get(0);

                        // Today's list comes from the shared cache. Other lists are read once per
                        // call and kept in linkedDayCache, which only this first lookup uses.
                        List<ChecklistTask> linkedList;
                        if(pickLink.getSortNumber().intValue() == getTodayId(context))
                        {
                            linkedList = getDayList(context);
                        }
                        else
                        {
                            if(linkedDayCache.containsKey(pickLink.getSortNumber()))
                                linkedList = linkedDayCache.get(pickLink.getSortNumber());
                            else
                            {
                                linkedList = db.getDayTasksForList(pickLink.getSortNumber(), "Ops.loop first dayList");
                                linkedDayCache.put(pickLink.getSortNumber(), linkedList);
                            }
                        }

                        // Scans backwards for the last item that is this task, or runs in parallel
                        // with it, and is finished or of type 1. Its list position bounds the
                        // replay below.
                        int skipToPos = -1;

                        for(int j = linkedList.size() - 1; j >= 0; j--)
                        {
                            ChecklistTask maybeBelongs = linkedList.get(j);
                            if ((maybeBelongs.getId() == task.getId() || maybeBelongs.hasParallel(context, task.getId())) &&
                                    (maybeBelongs.isFinished() || maybeBelongs.getTaskType() == 1))
                            {
                                skipToPos = maybeBelongs.getListPosition();

                                break;
                            }
                        }

                        if(skipToPos == -1)
                        {
                            //look through the older day lists
                            for(int k = 1; skipToPos == -1 && linkedBuckets.size() > k; k++)
                            {
                                pickLink = linkedBuckets.get(k);

                                linkedList = pickLink.getSortNumber().intValue() == getTodayId(context) ? getDayList(context)
                                        : db.getDayTasksForList(pickLink.getSortNumber().intValue(), "ATP/loop first dayList");

                                for(int j = linkedList.size() - 1; j >= 0; j--)
                                {
                                    ChecklistTask maybeBelongs = linkedList.get(j);
                                    if ((maybeBelongs.getId() == task.getId() || maybeBelongs.hasParallel(context, task.getId())) &&
                                            (maybeBelongs.isFinished() || maybeBelongs.getTaskType() == 1))
                                    {
                                        skipToPos = maybeBelongs.getListPosition();

                                        break;
                                    }
                                }
                            }
                        }

                        // With no match in any list, the task keeps its old time.
                        if(skipToPos == -1)
                        {
                            AppUtils.logWithTag("e","EVN lastPosition STILL -1!!! skipping task");
                            continue;
                        }

                        // Replays the list from the time parsed from its label, adding each item's
                        // minutes until the next sum would pass now or the matched position is
                        // reached. Items of 30 and 45 minutes with the match at position 1 give
                        // label time + 75 min. With priority 101 the matched item's minutes are
                        // left out, giving + 30 min.
                        long latestTime = DateTimeUtils.parseDateMillis(pickLink.getLabel());

                        for(ChecklistTask dl : linkedList)
                        {
                            if(task.getPriority(context, false) == 101 && dl.getListPosition() >= skipToPos)
                                break;

                            long nextTime = latestTime + (60000L * dl.getDurationMinutes());

                            if(nextTime > currentTime)
                                break;
                            else
                                latestTime = nextTime;

                            if (dl.getListPosition() >= skipToPos)
                                break;
                        }

                        // setNextTaskTime ignores future times and times below 10^12 ms.
                        taskQueue.setNextTaskTime(context, i, latestTime);
                    }
                }

                // Ready tasks with the auto-snooze flag are notified alone at once, and the others
                // are gathered into one combined notification. A task that is neither ready nor
                // due loses its shown notification.
                if(!lockScreen)
                {
                    if (taskQueue.isTaskReady(context, task, i))
                    {
                        if(task.getAutoSnoozeFlag(context, false))
                        {
                            notifyTask(context, task);
                        }
                        else
                            pending.add(task);
                    }
                    else if (!isTaskDue(context, task, i))
                        NotificationHelper.cancelNotif(context, taskNotifId(task.getId()));

                    // While the screen is on, a 5 s pause follows each task; an interrupt only
                    // cuts that pause short.
                    if(!lockScreen && AlarmReceiver.getScreenOn())
                    {
                        try
                        {
                            Thread.interrupted();
                            Thread.sleep(5000);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }

            // notifyTasks turns one pending task into a single notification and several into a
            // combined one.
            if (!lockScreen && pending.size() > 0)
                notifyTasks(context, pending);
        }
        else
        {
            // With no tasks, the queue is emptied so that old entries stop notifying.
            taskQueue = new TaskQueue();
            taskLastRun = currentTime;
            taskCheckedAt = currentTime;
        }

        // The stamps are set only when the pass finishes; early returns leave them to the caller.
        taskLastRun = currentTime;
        taskCheckedAt = currentTime;
    }

    public static void processRecords(Context context, GoalistDatabase db, boolean lockScreen, FlexibleDialog fDialog, boolean forced)
    {
        // Mirrors processTasks for records, except that forced bypasses the needsRecordWork gate.
        // A record's last time also comes from its newest log rather than from day lists.
        long currentTime = System.currentTimeMillis();

        if(!needsRecordWork(context, lockScreen) && !forced)
            return;

        List<TaskObject> recordObjects = Ops.loadRecords(db);
        // needNewScan tests recordLastRun against the last stats check, and
        // recordCacheNeedsLogScan tests recordCheckedAt against the last log check.
        boolean needNewScan = !(recordLastRun <= currentTime && recordLastRun > 0 && recordLastRun >= getLastStatsCheck()),
                recordCacheNeedsLogScan = !(recordCheckedAt <= currentTime && recordCheckedAt > 0 && recordCheckedAt >= getLastLogCheck());

        if(recordObjects != null && recordObjects.size() > 0)
        {
            if(recordQueue == null)
                recordQueue = new RecordQueue();

            if(needNewScan || forced)
            {
                recordRepeatWindow = 5 * 60000;

                for (int i = 0, max = recordObjects.size(); i < max; i++)
                {
                    if(showProgress(context, fDialog, R.string.reading_logs, lockScreen, i, max))
                    {
                        return;
                    }

                    TaskObject record = recordObjects.get(i);

                    recordQueue.addRecord(record);
                    // The shortest reminder interval of a notifiable record, starting from five
                    // minutes, becomes recordRepeatWindow.
                    boolean canNotify = recordQueue.canNotifyRecord(context, record, recordQueue.indexOfRecord(record.getIndex()));

                    if((lockScreen || canNotify) && record.hasReminders(context, false) && record.getReminderMillis(context, false) < recordRepeatWindow)
                        recordRepeatWindow = record.getReminderMillis(context, false);
                }
            }

            List<TaskObject> pending = new ArrayList<>();
            int max = recordQueue.getRecordCount();

            for (int i = 0; i < max; i++)
            {
                if(showProgress(context, fDialog, R.string.env_load_check_records, lockScreen, i, max))
                {
                    return;
                }

                TaskObject record = recordQueue.getRecordAt(i);
                int tqIndex = recordQueue.indexOfRecord(record.getIndex());

                if(lockScreen || recordQueue.canNotifyRecord(context, record, tqIndex))
                {
                    if(!lockScreen && isAlarmBusy()) //skip if alarm is imminent
                        return;

                    boolean timeSuspicious = (recordQueue.getNextRecordTime(i) <= 0) || recordCacheNeedsLogScan;
                    //if the queue has no pending time or the record cache is stale, recalculate it
                    if(timeSuspicious || forced)
                    {
                        // getPendingTimestamp gives 0 when nothing is pending. The baseline is
                        // therefore 0 or the time of the last pending increment, and the newest
                        // log replaces it when later.
                        long latestTime = -1, pendingTime = getPendingTimestamp(recordQueue.getRecordAt(i).getIndex());

                        if(pendingTime > -1)
                            latestTime = pendingTime;

                        TimedRecord logToUse = db.getLastLogRecord(record.getIndex());

                        // A log whose label matches its own formatted creation time uses that
                        // time. Any other labelled log uses the time parsed from its label offset
                        // by 1 through formatDateOffset, minus 1 ms.
                        if(logToUse != null && logToUse.getCreatedAt() > latestTime && logToUse.getLabel() != null && logToUse.getLabel().equals(DateTimeUtils.formatDateTimeShort(context, logToUse.getCreatedAt())))
                            latestTime = logToUse.getCreatedAt();
                        else if(logToUse != null && logToUse.getCreatedAt() > latestTime && logToUse.getLabel() != null)
                            latestTime = DateTimeUtils.parseDateMillis(DateTimeUtils.formatDateOffset(context, logToUse.getLabel(),1)) - 1;

                        // setNextRecordTime ignores times below 10^12 ms, including a baseline of
                        // 0.
                        recordQueue.setNextRecordTime(context, i, latestTime);
                    }

                    if(!lockScreen)
                    {
                        if (recordQueue.isRecordReady(context, record, i))
                        {
                            // Locked records are notified alone at once, and the others join one
                            // combined notification.
                            if(record.isLocked(context, false))
                            {
                                notifyRecord(context, currentTime, record);
                            }
                            else
                                pending.add(record);
                        }
                        else if (!isRecordDue(context, record, i))
                            NotificationHelper.cancelNotif(context, recordNotifId(record.getIndex()));

                        // A 6.6 s pause per record while the screen is on.
                        if(!lockScreen && AlarmReceiver.getScreenOn())
                        {
                            try
                            {
                                Thread.interrupted();
                                Thread.sleep(6600);
                            }
                            catch (Exception e)
                            { }
                        }
                    }
                }
            }

            if(!lockScreen && pending.size() > 0)
                notifyRecords(context, currentTime, pending);
        }
        else
        {
            recordQueue = new RecordQueue();
            recordLastRun = currentTime;
            recordCheckedAt = currentTime;
        }

        recordLastRun = currentTime;
        recordCheckedAt = currentTime;
    }

    private static void notifyRecord(Context context, long time, TaskObject record)
    {
        // Shows one record's alert with its sound, and schedules a repeat after its reminder
        // interval when it has one. The alert time is saved under EVNLLA plus the record index.
        if(record == null)
            return;

        if(!NotificationHelper.isNotifAllowed(context, "prds"))
            return;

        NotificationHelper.showNotif(context, "NOTIF_EVERYN_LOG_SINGLE", null, -1, recordNotifId(record.getIndex()),
                !AppUtils.isBlank(record.getScript(context, false, false)) ? Uri.parse(record.getScript(context, false, false)) : null,
                record, null, null, "prds", NotificationHelper.getLateTrackerMessage(context, time, record));

        if(record.hasReminders(context, false))
        {
            long reminder = record.getReminderMillis(context, false);
            NotificationHelper.scheduleNotif(context, recordNotifId(record.getIndex()), time + reminder, "NOTIF_EVERYN_LOG_SINGLE", false);
        }

        recordQueue.saveLoggedTime(context, record.getIndex(), time);
    }

    private static void notifyRecords(Context context, long time, List<TaskObject> list)
    {
        // Combines several records into one notification under multiLogNotifId, after cancelling
        // each record's own notification. Each text says when the record was last logged, or that
        // it was not logged over its duration. Ids are passed as a comma list such as 3,8,12, the
        // repeat follows after recordRepeatWindow, and each record's alert time is saved.
        if(!NotificationHelper.isNotifAllowed(context, "prds"))
            return;

        if(list == null || list.size() == 0)
            return;

        if(list.size() == 1)
            notifyRecord(context, time, list.get(0));
        else
        {
            String text = "";

            for(TaskObject record : list)
            {
                NotificationHelper.cancelNotif(context, recordNotifId(record.getIndex()));

                if(!AppUtils.isBlank(text))
                    text = text + "\n\n";

                int index = recordQueue.indexOfRecord(record.getIndex());
                long last = recordQueue.getNextRecordTime(index);

                if(time < last)
                {
                    recordQueue.setNextRecordTime(context, index, -1L);
                    return;
                }

                // Values of 1000000 or below, such as 0 or -1, count as no known log time.
                if(last > 1000000)
                {
                    text = text + NotificationHelper.shortenTitle(record.getTitle()) + "\n"
                            + context.getString(R.string.evn_last_logged_ago, DateTimeUtils.buildDuration(context, time - last, true, true, true, true, false,
                            true, true, false, true, true, null, false));
                    continue;
                }

                text = text + NotificationHelper.shortenTitle(record.getTitle()) + "\n"
                        + context.getString(R.string.env_not_logged_over) + " "
                        + record.formatDuration(context, false, false);
            }

            String ids = null;

            for(TaskObject record : list)
            {
                if(ids == null)
                    ids = record.getIndex() + "";
                else
                    ids = ids + "," + record.getIndex();
            }

            NotificationHelper.cancelNotif(context, multiLogNotifId);
            NotificationHelper.showNotif(context, "NOTIF_EVERYN_LOG_MULTI", null, list.size(), multiLogNotifId, null,
                    null, text, ids, "prds", NotificationHelper.getLateSuffix(context, time, null));
            NotificationHelper.scheduleNotif(context, multiLogNotifId, recordRepeatWindow + time, "NOTIF_EVERYN_LOG_MULTI", false);
        }

        for(TaskObject record : list)
            recordQueue.saveLoggedTime(context, record.getIndex(), time);
    }

    private static void notifyTask(Context context, Task task)
    {
        // Copies the task into a ChecklistTask for the notification and schedules a repeat after
        // its interval when it has one. The alert time is saved under EVNTLA plus the task id.
        if(task == null)
            return;

        long currentTime = System.currentTimeMillis();

        if(!NotificationHelper.isNotifAllowed(context, "prds"))
            return;

        ChecklistTask item = new ChecklistTask();
        item.copyFrom(context, task);

        NotificationHelper.showNotif(context, "NOTIF_EVERYN_SINGLE", item, -1, taskNotifId(task.getId()),
                !AppUtils.isBlank(item.getSoundUri(false)) ? Uri.parse(item.getSoundUri(false)) : null, null, null, null, "prds",
                NotificationHelper.getLateTaskSuffix(context, currentTime, item));

        if(task.hasInterval(context, false))
        {
            long interval = task.getInterval(context, false);
            NotificationHelper.scheduleNotif(context, taskNotifId(task.getId()), currentTime + interval, "NOTIF_EVERYN_SINGLE", false);
        }

        taskQueue.saveNotifiedTime(context, task.getId(), currentTime);
    }

    private static void notifyTasks(Context context, List<Task> list)
    {
        // Same combining as notifyRecords, applied to tasks with their own ids, strings and
        // taskRepeatWindow.
        if(!NotificationHelper.isNotifAllowed(context, "prds"))
            return;

        if(list == null || list.size() == 0)
            return;

        long currentTime = System.currentTimeMillis();

        if(list.size() == 1)
        {
            notifyTask(context, list.get(0));
            return;
        }

        String text = "";

        for(Task task : list)
        {
            NotificationHelper.cancelNotif(context, taskNotifId(task.getId()));

            if(!AppUtils.isBlank(text))
                text = text + "\n\n";

            int index = taskQueue.indexOfTask(task.getId());
            long last = taskQueue.getNextTaskTime(index);

            if(currentTime < last)
            {
                taskQueue.setNextTaskTime(context, index, -1L);
                return;
            }

            // A known last done time is shown as how long ago it was.
            if(last > 1000000)
            {
                text = text + NotificationHelper.shortenTitle(task.getTitle()) + "\n"
                        + context.getString(R.string.last_done_ago, DateTimeUtils.buildDuration(context, currentTime - last, true, true, true,
                        true, false, true, true, false, true, true, null, false));
            }
            else
            {
                text = text + NotificationHelper.shortenTitle(task.getTitle()) + "\n"
                        + context.getString(R.string.env_not_done_over) + " "
                        + task.getFormattedDuration(context, false, false);
            }
        }

        NotificationHelper.cancelNotif(context, multiNotifId);
        NotificationHelper.showNotif(context, "NOTIF_EVERYN_MULTI", null, list.size(), multiNotifId, null, null, text,
                null, "prds", NotificationHelper.getLateSuffix(context, currentTime, null));
        NotificationHelper.scheduleNotif(context, multiNotifId, taskRepeatWindow + currentTime, "NOTIF_EVERYN_MULTI", false);

        for(Task task : list)
            taskQueue.saveNotifiedTime(context, task.getId(), currentTime);
    }

    private static boolean shouldRunSync(Context context)
    {
        long currentTime = System.currentTimeMillis();

        //planning reminder is due and there is no planning task on the list
        return NotificationHelper.isPlanningReminderEnabled(context) && currentTime - getSuppressUntil() >= AppUtils.getNaggerIntervalMillis(context)
                && GoalistDatabase.findTaskAt(2, false, Ops.getDayList(context)) == null;
    }

    public static boolean needsStatsRefresh()
    {
        // True when stats never ran, ran at a time later than now after a clock change, or a plan
        // changed after the last run.
        long currentTime = System.currentTimeMillis();

        if(statsRunAt <= 0 || statsRunAt > currentTime || getLastPlanChange() > statsRunAt)
            return true;

        return false;
    }

    public static boolean needsGoalNotify(Context context)
    {
        // Needs failing goals queued and goal alerts allowed. It is then true when the last
        // monitor run is missing, later than now or older than the last goal change, or when
        // interruptAt has passed inside today's plan window. Outside that window it sets a wake
        // alarm instead: at the window's start before it, at the day's end after it. Example:
        // window 480–720 at 07:00 sets an alarm at dayStart + 480 min.
        Set<Integer> gq = gmonQueue;

        if(gq == null)
            return false;

        if(gq.toArray().length <= 0)
            return false;

        if(!NotificationHelper.isNotifAllowed(context, "gmon"))
            return false;

        long time = System.currentTimeMillis();
        long last = statsLastRun;

        //last goal check never happened or became invalid
        if(last <= 7 || last > time || last < getLastGoalChange() || interruptAt < 0)
            return true;

        if(firstDayOffset == 0 && lastDayOffset == 0) //no scheduled alarms
            return false;
        else if(!DateTimeUtils.isPastOffset(context, firstDayOffset)) //start of a plan is yet to come
        {
            NotificationHelper.setAlarm(context, "ACTION_INTERRUPT", typeGoal, getDayStart(context) + firstDayOffset * 60000L, false);
            return false;
        }
        else if(!DateTimeUtils.isBeforeOffset(context, lastDayOffset))
        {
            NotificationHelper.setAlarm(context, "ACTION_INTERRUPT", typeDelay, getDayEnd(context), false);
            return false;
        }

        // Values up to 100000 count as unset, so only a real time that has passed triggers a run.
        if(interruptAt > 100000 && interruptAt <= time)
            return true;

        return false;
    }

    public static boolean needsRecordWork(Context context, boolean lockScreen)
    {
        // Decides whether processRecords should run. The lock-screen path runs when any queued
        // record lacks a time. Otherwise it runs at most once per 15 minutes, and always after a
        // stats or log change. Inside today's reminder window it runs only once recordRepeatWindow
        // has passed; outside the window it sets a wake alarm and returns false.
        if(!Modules.isModuleAvailable(context, R.integer.mod_prds_id, 300))
            return false;

        long time = System.currentTimeMillis();
        int recordCount = recordQueue.getRecordCount();

        if(lockScreen)
        {
            for(int i = 0; i < recordCount; i++)
            {
                // Values of 1 or below, including the 0 and -1 that getNextRecordTime returns,
                // mean no known time.
                if (recordQueue.getNextRecordTime(i) <= 1)
                {
                    return true;
                }
            }
        }

        if(recordLastRun > (time - 15 * 60000))
            return false;

        // When the stamps show no change since the last run, the reminder window decides; any
        // change, or no run yet, falls through to true.
        if(recordLastRun > 7 && recordLastRun <= time && getLastStatsCheck() <= recordLastRun && getLastLogCheck() <= recordLastRun && getLastLogCheck() <= recordCheckedAt)
        {
            //calculate the alarm window only once a day
            if(recordMinOffset < 0 || recordMaxOffset < 0 || AppUtils.getLongPref2(context, PrefKey.EVERYN_LOGS_EARLIEST_CALCULATED.name()) < getDayStart(context))
            {
                // Rebuilds the window once a day, judged by a preference stamp older than today's
                // start, and registers every record in recordQueue along the way. An enabled
                // non-repeatable record opens the whole day. Offsets are minutes: records at
                // 420–600 and 480–1320 give 420 to 1320.
                recordMinOffset = -1;
                recordMaxOffset = 0;

                AppUtils.saveRelativeTime(context, PrefKey.EVERYN_LOGS_EARLIEST_CALCULATED.name(), time);

                List<TaskObject> tasks = Ops.loadRecords(GoalistDatabase.getInstance(context));
                if(tasks == null || tasks.size() <= 0)
                {
                    // With no records the window is 0 to 0, which is read below as nothing
                    // scheduled.
                    recordMinOffset = 0;
                    return false;
                }

                for (int i = 0, max = tasks.size(); i < max; i++)
                {
                    TaskObject record = tasks.get(i);
                    recordQueue.addRecord(record);

                    if (!isRecordEnabled(context, record))
                        continue;

                    if (!record.isRepeatable(context, false))
                    {
                        recordMinOffset = 0;
                        recordMaxOffset = dayMinutes;
                        break;
                    }

                    if(!record.hasWeekDay(getDayOfWeek(context)))
                        continue;

                    int startHour = record.getDurationHours(context,  false);
                    int endHour = record.getMaxDuration(context, false);

                    if (recordMinOffset < 0 || startHour < recordMinOffset)
                        recordMinOffset = startHour;

                    if (recordMaxOffset < 0 || endHour > recordMaxOffset)
                        recordMaxOffset = endHour;
                }

                if (recordMinOffset < 0)
                    recordMinOffset = 0;
            }

            if(!lockScreen && recordMinOffset == 0 && recordMaxOffset == 0) //no actual scheduled alarms
                return false;

            // Inside the window it runs unless it already ran within recordRepeatWindow with no
            // change since. At 06:00 with a 420–1320 window, an alarm is set for dayStart + 420
            // min; past 1320, one is set for the day's end.
            if(lockScreen || DateTimeUtils.isPastOffset(context, recordMinOffset))
            {
                if(lockScreen || DateTimeUtils.isBeforeOffset(context, recordMaxOffset))
                {
                    if(!lockScreen && !NotificationHelper.isNotifAllowed(context, "prds"))
                        return false;

                    if(recordLastRun > 0 && recordLastRun <= time && (lockScreen || time - recordLastRun < recordRepeatWindow)
                            && getLastStatsCheck() <= recordLastRun && getLastLogCheck() <= recordLastRun && getLastLogCheck() <= recordCheckedAt)
                        return false;

                    return true;
                }
                else
                    NotificationHelper.setAlarm(context, "ACTION_INTERRUPT", typeRecord, getDayEnd(context), false);

                return false;
            }
            else
                NotificationHelper.setAlarm(context, "ACTION_INTERRUPT", typeRecord, getDayStart(context) + recordMinOffset * 60000L, false);

            return false;
        }

        return true;
    }

    private static boolean needsTaskWork(Context context, boolean lockScreen)
    {
        // Same gate as needsRecordWork, applied to tasks: it uses the last day check for changes
        // and the task alarm window. An enabled task without the alarm flag opens the whole day.
        // The end-of-window alarm uses typeDelay and the start alarm uses typeTask.
        if(!Modules.isModuleAvailable(context, R.integer.mod_prds_id, 300))
            return false;

        long time = System.currentTimeMillis();
        int taskCount = taskQueue.getTaskCount();

        if(lockScreen)
        {
            for (int i = 0; i < taskCount; i++)
            {
                if (taskQueue.getNextTaskTime(i) <= 1)
                {
                    return true;
                }
            }
        }

        if(taskLastRun > (time - 15 * 60000))
            return false;

        if(taskLastRun > 7 && taskLastRun <= time && getLastDayCheck() <= taskCheckedAt)
        {
            //calculate the alarm window only once a day
            if(firstTaskOffset < 0 || lastTaskOffset < 0 || AppUtils.getLongPref2(context, PrefKey.EVERYN_EARLIEST_CALCULATED.name()) < getDayStart(context))
            {
                // Rebuilt once a day from the stored stamp, registering every task in taskQueue
                // along the way.
                firstTaskOffset = -1;
                lastTaskOffset = 0;

                AppUtils.saveRelativeTime(context, PrefKey.EVERYN_EARLIEST_CALCULATED.name(), time);

                List<Task> tasks = loadTasks(GoalistDatabase.getInstance(context));
                if(tasks == null || tasks.size() <= 0)
                {
                    firstTaskOffset = 0;
                    return false;
                }

                for (int i = 0, max = tasks.size(); i < max; i++)
                {
                    Task task = tasks.get(i);
                    taskQueue.addTask(task);

                    if (!isTaskEnabled(context, task))
                        continue;

                    if (!task.getAlarmFlag(context, false))
                    {
                        firstTaskOffset = 0;
                        lastTaskOffset = dayMinutes;
                        break;
                    }

                    if(!task.hasWeekDay(getDayOfWeek(context)))
                        continue;

                    int startHour = task.getAlarmAfter(context,  false);
                    int endHour = task.getAlarmBefore(context, false);

                    if (firstTaskOffset < 0 || startHour < firstTaskOffset)
                        firstTaskOffset = startHour;

                    if (lastTaskOffset < 0 || endHour > lastTaskOffset)
                        lastTaskOffset = endHour;
                }

                if (firstTaskOffset < 0)
                    firstTaskOffset = 0;
            }

            if(!lockScreen && firstTaskOffset == 0 && lastTaskOffset == 0) //no actual scheduled alarms
                return false;

            if(lockScreen || DateTimeUtils.isPastOffset(context, firstTaskOffset))
            {
                if(lockScreen || DateTimeUtils.isBeforeOffset(context, lastTaskOffset))
                {
                    if(!lockScreen && !NotificationHelper.isNotifAllowed(context, "prds"))
                        return false;

                    if(taskLastRun > 0 && taskLastRun <= time && (lockScreen || time - taskLastRun < taskRepeatWindow) && getLastDayCheck() <= taskLastRun)
                        return false;

                    return true;
                }
                else
                    NotificationHelper.setAlarm(context, "ACTION_INTERRUPT", typeDelay, getDayEnd(context), false);

                return false;
            }
            else
                NotificationHelper.setAlarm(context, "ACTION_INTERRUPT", typeTask, getDayStart(context) + firstTaskOffset * 60000L, false);

            return false;
        }

        return true;
    }

    public static boolean needsSyncCheck(Context context)
    {
        long time = System.currentTimeMillis();
        long until = getSuppressUntil();

        if(until <= 0 || until > time)
            return true;
        else if(time - getLastDayCheck() < 60000)    //wait for the day list to settle after a change of day
            return false;

        if(getLastDayCheck() > until)
            return true;
        else if(time - getSuppressUntil() > 3*60*60000)
            return true;
        else if(shouldRunSync(context))
            return true;

        return false;
    }

    private static boolean hasPendingPlanAlert(Context context)
    {
        // True when some plan notification time is over 60 s past and goalNotifTimes holds no time
        // at or after it under the same key. Example: plan 4 at 10:00 with no goal time for 4
        // gives true from 10:01. An error while iterating is logged and gives false.
        if(!NotificationHelper.isNotifAllowed(context, "plan"))
            return false;

        if(planNotifTimes != null)
        {
            try
            {
                Iterator<Map.Entry<Integer, Long>> iterator = planNotifTimes.entrySet().iterator();
                long now = System.currentTimeMillis();

                while (iterator.hasNext())
                {
                    Map.Entry<Integer, Long> pl = iterator.next();

                    //notification is overdue but hasn't been acknowledged
                    if (pl.getValue() + 60000 < now)
                    {
                        Long lastSync = goalNotifTimes.get(pl.getKey());

                        if (lastSync == null || lastSync < pl.getValue())
                        {
                            return true;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                AppUtils.logThrowable(e);
            }
        }

        return false;
    }

    private static boolean shouldDelayLoop(Context context, GoalistDatabase db)
    {
        // Tells the loop to fire due reminders. It is true when fewer timed actions are tracked
        // than the database's alarm count. After a firing has stamped planUntil it returns false
        // for 60 s, then true only while some timed action is due; with no stamp it returns true.
        if(!NotificationHelper.isNotifAllowed(context, "rem"))
            return false;

        if(manageTimedAction(context, 30, -1, -1, true) < db.getAlarmCount())
            return true;

        long currentTime = System.currentTimeMillis();

        if(getPlanUntil() > 100000 && getPlanUntil() <= currentTime)
        {
            if(currentTime - getPlanUntil() < 60000)
                return false;

            if(timedActions != null)
            {
                try
                {
                    for(int i = 0; i < timedActions.size(); i++)
                    {
                        if(timedActions.valueAt(i) <= currentTime)
                            return true;
                    }
                }
                catch (Exception e)
                {
                    AppUtils.logThrowable(e);
                }
            }

            return false;
        }

        return true;
    }

    public static synchronized int[] managePendingPairs(int mode, int gId, int pId)
    {
        // Mode 10 stores a pair, replacing any earlier pair for the same goal, and returns null.
        // Mode 20 removes and returns {goal, id} for the given goal, or else for the lowest goal
        // id, since SparseIntArray keeps its keys sorted. Mode 30 returns {count, 0}. Mode 20 on
        // an empty array, other modes and errors give null, so callers reading [0] use mode 30.
        try
        {
            if (mode == 10)
            {
                pendingPairs.put(gId, pId);
            }
            else if (mode == 20 && pendingPairs.size() > 0)
            {
                int[] q = new int[2];

                if (gId > 0)
                {
                    q[0] = gId;
                    q[1] = pendingPairs.get(gId);
                }
                else
                {
                    q[0] = pendingPairs.keyAt(0);
                    q[1] = pendingPairs.valueAt(0);
                }

                pendingPairs.delete(q[0]);
                return q;
            }
            else if (mode == 30)
                return new int[]{pendingPairs.size(), 0};
        }

        catch (Exception e)
        {
            AppUtils.logError("e", "Error", e);
            return null;
        }

        return null;
    }

    public static synchronized int goalsUpdateQueueMgr(int mode, int gId)
    {
        // Mode 10 adds a goal id, mode 20 removes and returns one in HashSet order, and mode 30
        // returns the count. Mode 10, mode 20 on an empty set, and errors return -1.
        try
        {
            if (mode == 10)
            {
                goalQueue.add(gId);
            }
            else if (mode == 20 && goalQueue.size() > 0)
            {
                Object[] q = goalQueue.toArray();
                int run = (int)q[0];
                goalQueue.remove(q[0]);

                return run;
            }
            else if (mode == 30)
                return goalQueue.size();
        }
        catch (Exception e)
        {
            AppUtils.logError("e", "ERROR goalsUpdateQueueMgr:", e);
        }

        return -1;
    }

    public static synchronized int tagQueueMgr(int mode, int tagId)
    {
        // Same modes as goalsUpdateQueueMgr, applied to tag queue ids.
        try
        {
            if (mode == 10)
            {
                tagQueue.add(tagId);
            }
            else if (mode == 20 && tagQueue.size() > 0)
            {
                Object[] q = tagQueue.toArray();
                int run = (int)q[0];
                tagQueue.remove(q[0]);

                return run;
            }
            else if (mode == 30)
                return tagQueue.size();
        }
        catch (Exception e)
        {
            AppUtils.logError("e", "tasksChangedCheckTagsQueueMgr:", e);
        }

        return -1;
    }

    public static PendingUpdate pendingUpdateMgr(Context context, int mode, int taskId, int count)
    {
        // Mode 10 adds count to the task's entry, creating it when absent and resetting its
        // timestamp; it also stamps a log check and forces a wake. Mode 20 removes and returns the
        // first entry that has been quiet for longer than WidgetUpdater.defaultDelay, or null when
        // none has. Mode 40 peeks at the first entry without removing it.
        long currentTime = System.currentTimeMillis();

        try
        {
            if (mode == 10)
            {
                if (pendingUpdates.get(taskId) == null)
                    pendingUpdates.put(taskId, new PendingUpdate(taskId, count));
                else
                {
                    pendingUpdates.get(taskId).count += count;
                    pendingUpdates.get(taskId).timestamp = currentTime;
                }

                markLogChecked(context, "logUpdateQueueMgr");
                wakeWorker(true);
            }
            else if (mode == 20 && pendingUpdates.size() > 0)
            {
                // The loop stops at the first removal, so the index shift caused by remove never
                // skips an entry.
                for (int i = 0; i < pendingUpdates.size(); i++)
                {
                    PendingUpdate update = pendingUpdates.valueAt(i);

                    if (currentTime - update.timestamp > WidgetUpdater.defaultDelay)
                    {
                        pendingUpdates.remove(pendingUpdates.keyAt(i));
                        return update;
                    }
                }
            }
            else if (mode == 40)
            {
                return pendingUpdates.size() > 0 ? pendingUpdates.valueAt(0) : null;
            }
        }
        catch (Exception e)
        {
            AppUtils.logError("e", "Error", e);
        }

        return null;
    }

    public static int getPendingCount(int taskId)
    {
        // Linear scan by task id that returns 0 when no update is pending; getPendingTimestamp
        // below works the same way.
        if(pendingUpdates != null)
        {
            for (int i = 0; i < pendingUpdates.size(); i++)
            {
                PendingUpdate update = pendingUpdates.valueAt(i);

                if (update.taskId == taskId)
                    return update.count;
            }
        }

        return 0;
    }

    public static long getPendingTimestamp(int taskId)
    {
        if(pendingUpdates != null)
        {
            for (int i = 0; i < pendingUpdates.size(); i++)
            {
                PendingUpdate update = pendingUpdates.valueAt(i);

                if (update.taskId == taskId)
                    return update.timestamp;
            }
        }

        return 0L;
    }

    public static synchronized boolean checkSyncWindow(int mode)
    {
        // Mode 10 stamps a request and wakes the worker. Mode 20 consumes the request once it is
        // over 60 s old and the user is not busy, and mode 40 reports whether one is waiting.
        // Other modes are logged.
        try
        {
            long now = System.currentTimeMillis();
            if (mode == 10)
            {
                syncFlagTime = now;

                wakeWorker(false);
            }
            else if (mode == 20)
            {
                if (syncFlagTime > 0 && syncFlagTime + 60000 < now && !isAlarmBusy())
                {
                    syncFlagTime = 0;
                    return true;
                }
            }
            else if (mode == 40)
            {
                return syncFlagTime > 0;
            }
            else
                AppUtils.logWithTag("e", "else??");
        }
        catch (Exception e)
        {
            AppUtils.logError("e","Error",e);
        }

        return false;
    }

    public static synchronized boolean checkTagTimer(int mode)
    {
        // Same modes with a 10 s delay; the worker answers a consumed request by starting the
        // service again.
        try
        {
            long now = System.currentTimeMillis();
            if (mode == 10)
            {
                alarmMarkTime = now;

                wakeWorker(false);
            }
            else if (mode == 20)
            {
                if (alarmMarkTime > 0 && alarmMarkTime + 10000 < now && !isAlarmBusy())
                {
                    alarmMarkTime = 0;
                    return true;
                }
            }
            else if (mode == 40)
            {
                return alarmMarkTime > 0;
            }
            else
                AppUtils.logWithTag("e", "else??");
        }
        catch (Exception e)
        {
            AppUtils.logError("e","Error",e);
        }

        return false;
    }

    public static synchronized boolean checkManualSync(int mode)
    {
        // Same modes with a five-minute delay and no busy check; the worker runs the auto backup
        // when it consumes a request.
        try
        {
            long now = System.currentTimeMillis();
            if (mode == 10)
            {
                manualSyncTime = now;

                wakeWorker(false);
            }
            else if (mode == 20)
            {
                if (manualSyncTime > 0 && manualSyncTime + 300000 < now)
                {
                    manualSyncTime = 0;
                    return true;
                }
            }
            else if (mode == 40)
            {
                return manualSyncTime > 0;
            }
        }
        catch (Exception e)
        {
            AppUtils.logError("e","Error",e);
        }

        return false;
    }

    public static boolean isAlarmBusy()
    {
        // True only with the screen on and within 20 s of a day check, a goal check or the last
        // screen-on event. The loop and the task and record passes hold back their work during
        // that time.
        boolean screenOn = AlarmReceiver.getScreenOn();

        if (!screenOn)
            return false;

        long now = System.currentTimeMillis();

        return (now - getLastDayCheck() < 20000 || now - getLastGoalCheck() < 20000 || now - AlarmReceiver.lastScreenOn < 20000);
    }

    private static boolean isAlarmImminent()
    {
        // True when interruptAt lies within the next 3 s; the loop then caps its back-off at 180
        // s.
        long now = System.currentTimeMillis();
        long at = interruptAt;

        if(at < now)
            return false;

        return at - now <= 3000;
    }

    private boolean shouldRunLoop()
    {
        // True when the suppress stamp is over three hours old or older than the last day check,
        // when a plan alert is pending, or when a planning reminder is due. In that case the loop
        // only caps its back-off at 60 s.
        long currentTime = System.currentTimeMillis();

        if(currentTime - getSuppressUntil() > 3*60*60000 || getSuppressUntil() < getLastDayCheck() ||
                hasPendingPlanAlert(appContext) || shouldRunSync(appContext))
            return true;

        return false;
    }

    public static synchronized long manageNotifyTimes(int mode, int planId, long notifTime, boolean isOnTime)
    {
        // Mode 10 stores a time. Mode 20 removes a plan's entry when the call is not on time or
        // once its time has come. Mode 50 returns the earliest stored time or -1, mode 60 prunes
        // entries over an hour old, and mode 30 returns the count. All other results are -1.
        long currentTime = System.currentTimeMillis();

        try
        {
            if (mode == 10)
            {
                notifTimes.put(planId, notifTime);
            }
            else if (mode == 20 && notifTimes.size() > 0)
            {
                // The boxed value is never null: a missing key reads as 0, which passes the time
                // test, and deleting that key changes nothing.
                Long savedTime = notifTimes.get(planId);

                //only check it off when the time has come, otherwise it stays in the queue
                if (savedTime != null && (!isOnTime || savedTime <= currentTime))
                {
                    notifTimes.delete(planId);
                }
            }
            else if (mode == 50 && notifTimes.size() > 0)
            {
                long nextAt = -1;

                for (int i = 0; i < notifTimes.size(); i++)
                {
                    if (nextAt == -1 || notifTimes.valueAt(i) < nextAt)
                        nextAt = notifTimes.valueAt(i);
                }

                return nextAt;
            }
            else if (mode == 60)
            {
                // Removes one old entry per call and then recurses, because deleting shifts the
                // indexes; three old entries take three nested calls.
                long old = currentTime - 3600000;

                for (int i = 0; i < notifTimes.size(); i++)
                {
                    if (notifTimes.valueAt(i) < old)
                    {
                        notifTimes.delete(notifTimes.keyAt(i));
                        manageNotifyTimes(mode, planId, notifTime, isOnTime);

                        return -1;
                    }
                }
            }
            else if (mode == 30)
                return notifTimes.size();
        }
        catch (Exception e)
        {
            AppUtils.logError("e", "Error", e);
        }

        return -1;
    }

    public static synchronized long manageTimedAction(Context context, int mode, int goalId, long at, boolean isOnTime)
    {
        // Mode 10 stores an action time and mirrors it into notifTimes. Mode 20 removes the time,
        // mirrored, when the call is not on time or once it is due. Mode 70 returns the stored
        // time or 0, and mode 30 returns the count. Errors are swallowed and, like other modes,
        // give -1.
        if(timedActions == null)
            timedActions = new SparseLongArray();

        long currentTime = System.currentTimeMillis();

        try
        {
            if (mode == 10)
            {
                timedActions.put(goalId, at);

                manageNotifyTimes(10, goalId, at, isOnTime);
            }
            else if (mode == 20 && timedActions.size() > 0)
            {
                // A missing goal reads as 0 and is left alone.
                long savedTime = timedActions.get(goalId);

                //only check it off when the time has come, otherwise it stays in the queue
                if (savedTime > 0 && (!isOnTime || savedTime <= currentTime))
                {
                    timedActions.delete(goalId);
                    manageNotifyTimes(20, goalId, at, isOnTime);
                }
            }
            else if (mode == 70 && timedActions.size() > 0)
            {
                Long savedTime = timedActions.get(goalId);
                return savedTime == null ? 0: savedTime;
            }
            else if (mode == 30)
                return timedActions.size();
        }
        catch (Exception e)
        {
        }
        return -1;
    }

    public static void updateStats(Context context, String source)
    {
        // Counts active goals by status. No category counts as unknown; otherwise the link's
        // status P, F or U sets the counts, and each group gets [pass, fail, unknown]. Failing
        // goals join gmonQueue, and passing or unknown ones leave it and lose their alert. Totals
        // and group counts are replaced only when the totals change, and SUMMARY_CHANGED is then
        // stamped. Any exception, such as a missing link, is logged and keeps the earlier totals.
        long currentTime = System.currentTimeMillis();

        try
        {
            // Stamped first, so a plan change during the run leaves the stats due again.
            statsRunAt = currentTime;

            List<ChecklistEntry> gL = Ops.getGoalList(context);

            int pC = 0, fC = 0, uC = 0;

            SparseArray<int[]> sBT = new SparseArray<>();

            for (ChecklistEntry g : gL)
            {
                if(sBT.get(g.getGroupId()) == null)
                    sBT.put(g.getGroupId(), new int[]{0,0,0});

                String sCode = null;

                if(g.getCategory() == null)
                {
                    // A goal without a category also goes through AppUtils.setOpsLimit.
                    AppUtils.setOpsLimit(context, g.getSequence());
                    uC++;
                    sBT.get(g.getGroupId())[2]++;

                    sCode = "U";
                }
                else
                {
                    sCode = g.getLink().getStatus();

                    if(sCode.equals("P"))
                    {
                        pC++;
                        sBT.get(g.getGroupId())[0]++;
                    }
                    else if(sCode.equals("F"))
                    {
                        fC++;
                        sBT.get(g.getGroupId())[1]++;
                    }
                    else if(sCode.equals("U"))
                    {
                        uC++;
                        sBT.get(g.getGroupId())[2]++;
                    }
                }

                if(AppUtils.equalsNullable(sCode, "U") || AppUtils.equalsNullable(sCode, "P"))
                    clearGmonGoal(context, g.getSequence());
                else if(AppUtils.equalsNullable(sCode, "F"))
                    addGmonGoal(g.getSequence());
            }

            if (!(passCount == pC && failCount == fC && unknownCount == uC))
            {
                passCount = pC;
                failCount = fC;
                unknownCount = uC;
                totalCount = pC + fC + uC;
                statsByTask = sBT;

                AppUtils.saveRelativeTime(context, "SUMMARY_CHANGED", currentTime);
            }
        }
        catch (Exception e)
        {
            AppUtils.logError("e", "updateStats failed: ",e);
        }
    }

    //pos: 33 = pass, 22 = fail, 11 = unknown, -1 = all
    public static int getStat(int pos, int goalId)
    {
        // Group ids from updateStats serve as goalId. getStat(22, 3) gives group 3's fail count,
        // getStat(-1, 3) gives the sum of its three counts, and an unknown pos or group gives 0.
        if(pos == -1 && goalId == -1)
            return totalCount;
        else if(goalId == -1 && pos > -1)
        {
            if(pos == 33)
                return passCount;
            if(pos == 22)
                return failCount;
            if(pos == 11)
                return unknownCount;
        }
        else if(pos > -1 && goalId > -1 && statsByTask.get(goalId) != null)
        {
            if(pos == 33)
                return statsByTask.get(goalId)[0];
            if(pos == 22)
                return statsByTask.get(goalId)[1];
            if(pos == 11)
                return statsByTask.get(goalId)[2];
        }
        else if(goalId > -1 && statsByTask.get(goalId) != null)
        {
            return statsByTask.get(goalId)[0]+statsByTask.get(goalId)[1]+statsByTask.get(goalId)[2];
        }

        return 0;
    }

    public static int getStatCount()
    {
        return statsList == null ? 0 : statsList.size();
    }

    public static int getMinStat()
    {
        // Smallest third element over statsList, or -1 when the list is null or empty.
        if(statsList == null || statsList.isEmpty())
            return -1;

        int min = statsList.get(0)[2];

        for(int[] ls : statsList)
        {
            if(ls[2] < min)
                min = ls[2];
        }

        return min;
    }

    private static void processPendingPair(Context context)
    {
        // Needs a non-empty pair queue, because an empty one returns null. runningId is held
        // during the database update so that clearPendingAfterDelay waits for it.
        int[] goPair = managePendingPairs(20, 0, 0);
        runningId = goPair[0];
        GoalistDatabase.getInstance(context).updateParallelsDuration(goPair[0], goPair[1]);

        runningId = -1;
    }

    public static boolean hasNotifyAfter(long time)
    {
        // True when any goal notification time is later than the given time; a null map or an
        // iteration error also gives true.
        if(goalNotifTimes != null)
        {
            try
            {
                Iterator<Map.Entry<Integer, Long>> iterator = goalNotifTimes.entrySet().iterator();

                while (iterator.hasNext())
                {
                    Map.Entry<Integer, Long> entry = iterator.next();

                    if (entry.getValue() > time)
                        return true;
                }

                return false;
            }
            catch (Exception e)
            {
                AppUtils.logThrowable(e);

                return true;
            }
        }

        return true;
    }

    private static void clearPlanNotifs(Context context)
    {
        // Cancels every notification under the goalNotifTimes keys and every plan alarm, then
        // starts planNotifTimes empty while goalNotifTimes keeps its entries. It returns early
        // when both maps are empty.
        if(goalNotifTimes != null && planNotifTimes != null && goalNotifTimes.size() == 0 && planNotifTimes.size() == 0)
            return;

        try
        {
            for (Map.Entry<Integer, Long> entry : goalNotifTimes.entrySet())
                NotificationHelper.cancelNotif(context, entry.getKey().intValue());

            for (Map.Entry<Integer, Long> entry : planNotifTimes.entrySet())
                NotificationHelper.cancelAlarm(context, entry.getKey().intValue(), "ACTION_PLAN_NOTIF");

            planNotifTimes = new HashMap<Integer, Long>();
        }
        catch (Exception e)
        {
            AppUtils.logThrowable(e);
        }
    }

    public static ArrayList<ChecklistTask> getDayList(Context context)
    {
        // Refreshes first, then returns the shared list object, which stays null while the
        // database has never been open.
        refreshDayList(context);

        return dayList;
    }

    private static boolean isGoalNew(Context context, int tqIndex)
    {
        //no last logged time means the record is new
        return tqIndex >= 0 && recordQueue != null ? (recordQueue.getLastLogged(context, tqIndex) <= 0) : false;
    }

    private static boolean isRecordEnabled(Context context, TaskObject checkRecord)
    {
        return context != null && checkRecord != null ? checkRecord.isActive(context, false) : false;
    }

    private static boolean isRecordReady(Context context, TaskObject checkRecord)
    {
        // A non-repeatable record is ready at any time. A repeatable one is ready only on its
        // weekdays, between its start and end minute offsets.
        if(context == null || checkRecord == null)
            return false;

        int dayOfWeek = Ops.getDayCalendar(context).get(Calendar.DAY_OF_WEEK);

        return !checkRecord.isRepeatable(context, false) || (checkRecord.hasWeekDay(dayOfWeek) &&
                DateTimeUtils.isPastOffset(context, checkRecord.getDurationHours(context, false)) && DateTimeUtils.isBeforeOffset(context, checkRecord.getMaxDuration(context, false)));
    }

    private static boolean isRecordDueNow(Context context, TaskObject record, int tqIndex)
    {
        // Due now when the last saved alert was not today, or when its reminder interval has
        // passed: logged at 09:00 with a 2-hour reminder, it is due from 11:00.
        if(context == null || record == null || tqIndex < 0 || recordQueue == null)
            return false;

        long currentTime = System.currentTimeMillis();
        long lastLogged = recordQueue.getLastLogged(context, tqIndex);

        return !(lastLogged >= getDayStart(context) && lastLogged < getDayEnd(context)) ||
                (record.hasReminders(context, false) && currentTime - lastLogged >= record.getReminderMillis(context, false));
    }

    public static boolean isRecordDue(Context context, TaskObject record, int tqIndex)
    {
        // Due when the queue has no time for the record, or when more than its interval has passed
        // since that time.
        long currentTime = System.currentTimeMillis();

        return recordQueue.getNextRecordTime(tqIndex) <= 0 || currentTime - recordQueue.getNextRecordTime(tqIndex) > record.getIntervalMillis(context, false);
    }

    public static void resetLogsEarliestCalculated(Context context)
    {
        // Zeroing the stamp makes needsRecordWork rebuild the reminder window on its next check.
        AppUtils.saveRelativeTime(context, PrefKey.EVERYN_LOGS_EARLIEST_CALCULATED.name(), 0L);
    }

    /**
     * Interval tasks in first-seen order, each with its id and its last done time in memory; the
     * last alert time lives in preferences under EVNTLA plus the task id. Entries are only ever
     * added, never removed, so list positions stay stable.
     */
    public static class TaskQueue
    {
        private class Entry
        {
            public Task task;
            public int id;
            public long time;
        }

        private List<Entry> entries;

        public int addTask(Task checkTask)
        {
            // Adds a new task, or refreshes the task object of an existing entry while keeping its
            // time. It returns the existing index, or -1 for a task that was just added.
            if(checkTask == null)
            {
                AppUtils.logWithTag("e", "EVN trying to add null task");
                return -1;
            }

            if(entries == null)
                entries = new ArrayList<>();

            int tcIndex = indexOfTask(checkTask.getId());
            if(tcIndex > -1)
            {
                entries.get(tcIndex).id = checkTask.getId();
                entries.get(tcIndex).task = checkTask;
            }
            else
            {
                Entry entry = new Entry();

                entry.id = checkTask.getId();
                entry.task = checkTask;

                entries.add(entry);
            }

            return tcIndex;
        }

        public boolean canNotifyTask(Context context, Task checkTask, int tqIndex)
        {
            // A task can notify when it is enabled, inside its alarm window, past any scheduled
            // notification time, and due by its interval.
            return Ops.isTaskEnabled(context, checkTask) && Ops.isTaskReady(context, checkTask)
                    && NotificationHelper.loadNotifTime(context, Ops.taskNotifId(checkTask.getId())) <= System.currentTimeMillis()
                    && Ops.isTaskDue(context, checkTask, tqIndex);
        }

        public int getTaskCount()
        {
            return entries == null ? 0 : entries.size();
        }

        public int getTaskId(int taskPos)
        {
            // Returns 0 for an empty queue; an index out of range throws.
            if(entries == null || entries.size() == 0)
                return 0;

            return entries.get(taskPos).id;
        }

        public int indexOfTask(int taskId)
        {
            if(entries == null || entries.size() == 0)
                return -1;

            for(int i = 0; i < entries.size(); i++)
            {
                if(entries.get(i).id == taskId)
                    return i;
            }

            return -1;
        }

        public long getLastTaskNotified(Context context, int tqIndex)
        {
            // Reads the alert time saved by saveNotifiedTime.
            return AppUtils.getLongPref2(context, "EVNTLA"+getTaskId(tqIndex));
        }

        public long getNextTaskTime(int tqIndex)
        {
            // Returns 0 for an index outside the queue. A stored time later than now, as after a
            // clock change, is replaced by -1 in place.
            if(tqIndex < 0 || entries == null || entries.size()-1 < tqIndex)
                return 0;

            if(entries.get(tqIndex).time > System.currentTimeMillis())
                entries.get(tqIndex).time = -1;

            return entries.get(tqIndex).time;
        }

        public long getTaskDelay(Context context, int tqIndex)
        {
            // Returns the absolute time at which the task's duration ends. (duration - (now -
            // last)) + now equals last + duration, so last done at 09:00 with 2 hours gives 11:00.
            // An inactive task or a bad index gives 0, and no usable time gives defaultDelay.
            if(tqIndex < 0 || entries == null || entries.size()-1 < tqIndex)
                return 0;

            if(!getTaskAt(tqIndex).getActiveFlag(context, false))
                return 0;

            long currentTime = System.currentTimeMillis();

            long lastTask = getNextTaskTime(tqIndex);

            return lastTask < 1000000 ? defaultDelay : (entries.get(tqIndex).task.getDurationMillis() - (currentTime - lastTask)) + currentTime;
        }

        public Task getTaskAt(int tqIndex)
        {
            if(entries == null || entries.size() == 0)
                return null;

            return entries.get(tqIndex).task;
        }

        public void saveNotifiedTime(Context context, int taskId, long time)
        {
            AppUtils.saveRelativeTime(context, "EVNTLA"+taskId, time);
        }

        public void setNextTaskTime(Context context, int tqIndex, long time)
        {
            // Ignores a negative index, a future time, and any time below 10^12 ms, which is also
            // logged.
            if(entries == null)
                return;

            if(tqIndex < 0 || tqIndex > entries.size())
                return;
            else if(entries.get(tqIndex) == null)
                return;
            else if(time > System.currentTimeMillis())
                return;
            else if(time < 1000000000000L)
            {
                AppUtils.logWithTag("e","Timestamp doesn't look valid: "+time);
                return;
            }

            entries.get(tqIndex).time = time;
        }

        public boolean isTaskReady(Context context, Task checkTask, int tqIndex)
        {
            // Uses the canNotifyTask tests without the scheduled-notification check, and adds a
            // last condition: the task was never alerted before, or it is due now.
            return Ops.isTaskEnabled(context, checkTask) && Ops.isTaskReady(context, checkTask) && Ops.isTaskDue(context, checkTask, tqIndex)
                    && (Ops.isTaskNew(context, tqIndex) || Ops.isTaskDueNow(context, checkTask, tqIndex));
        }
    }

    /**
     * Counterpart of TaskQueue for records, with last alert times stored under EVNLLA plus the
     * record index; addRecord returns nothing.
     */
    public static class RecordQueue
    {
        private class Entry
        {
            public TaskObject record;
            public int id;
            public long time;
        }

        private List<Entry> entries;

        public void addRecord(TaskObject record)
        {
            if(record == null)
                return;

            if(entries == null)
                entries = new ArrayList<>();

            int tcIndex = indexOfRecord(record.getIndex());
            if(tcIndex > -1)
            {
                entries.get(tcIndex).id = record.getIndex();
                entries.get(tcIndex).record = record;
            }
            else
            {
                Entry entry = new Entry();

                entry.id = record.getIndex();
                entry.record = record;
                entries.add(entry);
            }
        }

        public boolean canNotifyRecord(Context context, TaskObject checkRecord, int tqIndex)
        {
            // All four values are computed before the result, so every check runs even when an
            // earlier one fails.
            boolean enabled = Ops.isRecordEnabled(context, checkRecord);
            boolean ready = Ops.isRecordReady(context, checkRecord);
            boolean due = Ops.isRecordDue(context, checkRecord, tqIndex);
            long notifTime = NotificationHelper.loadNotifTime(context, Ops.recordNotifId(checkRecord.getIndex()));

            return enabled && ready && due && notifTime <= System.currentTimeMillis();
        }

        public int getRecordCount()
        {
            return entries == null ? 0 : entries.size();
        }

        public int getRecordId(int recordPos)
        {
            if(entries == null || entries.size() == 0)
                return 0;

            return entries.get(recordPos).id;
        }

        public int indexOfRecord(int recordId)
        {
            if(entries == null || entries.size() == 0)
                return -1;

            for(int i = 0; i < entries.size(); i++)
            {
                if(entries.get(i).id == recordId)
                    return i;
            }

            return -1;
        }

        public long getLastLogged(Context context, int tqIndex)
        {
            return AppUtils.getLongPref2(context, "EVNLLA"+getRecordId(tqIndex));
        }

        public long getNextRecordTime(int tqIndex)
        {
            if(tqIndex < 0 || entries == null || entries.size()-1 < tqIndex)
                return 0;

            if(entries.get(tqIndex).time > System.currentTimeMillis())
                entries.get(tqIndex).time = -1;

            return entries.get(tqIndex).time;
        }

        public TaskObject getRecordAt(int tqIndex)
        {
            if(entries == null || entries.size() == 0)
                return null;

            return entries.get(tqIndex).record;
        }

        public void saveLoggedTime(Context context, int goalId, long time)
        {
            AppUtils.saveRelativeTime(context, "EVNLLA"+goalId, time);
        }

        public void setNextRecordTime(Context context, int tqIndex, long time)
        {
            if(entries == null)
                return;

            if(tqIndex < 0 || tqIndex > entries.size())
                return;
            else if(entries.get(tqIndex) == null)
                return;
            else if(time > System.currentTimeMillis())
                return;
            else if(time < 1000000000000L)
                return;

            entries.get(tqIndex).time = time;
        }

        public boolean isRecordReady(Context context, TaskObject checkRecord, int tqIndex)
        {
            return Ops.isRecordEnabled(context, checkRecord) && Ops.isRecordReady(context, checkRecord) && Ops.isRecordDue(context, checkRecord, tqIndex)
                    && (Ops.isGoalNew(context, tqIndex) || Ops.isRecordDueNow(context, checkRecord, tqIndex));
        }
    }

    private static boolean isTaskEnabled(Context context, Task checkTask)
    {
        // A null context or task counts as disabled.
        return context != null && checkTask != null ? checkTask.getActiveFlag(context, false) : false;
    }

    public static boolean isTaskDue(Context context, Task checkTask, int tqIndex)
    {
        long currentTime = System.currentTimeMillis();

        // Due when no time is known, or more than the task's duration has passed since it: done at
        // 09:00 with a 2-hour duration, it is due after 11:00.
        return taskQueue.getNextTaskTime(tqIndex) <= 0 || currentTime - taskQueue.getNextTaskTime(tqIndex) > checkTask.getDurationMillis();
    }

    private static boolean isTaskDueNow(Context context, Task task, int tqIndex)
    {
        // Due now when the last alert was not today, or when its interval has passed since that
        // alert.
        if(context == null || task == null || tqIndex < 0 || taskQueue == null)
            return false;

        long currentTime = System.currentTimeMillis();
        long lastLogged = taskQueue.getLastTaskNotified(context, tqIndex);

        return !(lastLogged >= getDayStart(context) && lastLogged < getDayEnd(context)) ||
                (task.hasInterval(context, false) && currentTime - lastLogged >= task.getInterval(context, false));
    }

    private static boolean isTaskReady(Context context, Task checkTask)
    {
        // Without the alarm flag a task is ready at any time; with it, only on its weekdays
        // between its after and before minute offsets.
        if(context == null || checkTask == null)
            return false;

        int dayOfWeek = Ops.getDayCalendar(context).get(Calendar.DAY_OF_WEEK);

        return !checkTask.getAlarmFlag(context, false) || (checkTask.hasWeekDay(dayOfWeek) &&
                (DateTimeUtils.isPastOffset(context, checkTask.getAlarmAfter(context, false)) && DateTimeUtils.isBeforeOffset(context, checkTask.getAlarmBefore(context, false))));
    }

    private static boolean isTaskNew(Context context, int tqIndex)
    {
        // A task with no saved alert time counts as new.
        return tqIndex >= 0 && taskQueue != null ? (taskQueue.getLastTaskNotified(context, tqIndex) <= 0) : false;
    }

    public static void createTaskItem(int id, int typeCode, int duration, int startMinutes, int endMinutes, int flag)
    {
        // Queues the id in tagQueue and stores a ChecklistTask built from the arguments in
        // taskById. typeCode becomes the task type, startMinutes the value id, endMinutes the goal
        // id and flag the project id. The worker later passes the item to runTaskItem.
        tagQueueMgr(10, id);

        Task task = new ChecklistTask();

        task.setId(id);
        task.setTaskType(typeCode);
        task.setValueId(startMinutes);
        task.setGoalId(endMinutes);
        task.setProjectId(flag);

        ((SparseArray) taskById).put(id, task);
        wakeWorker(false);
    }

    public static void runTaskItem(Context context, ChecklistTask item)
    {
        // Passes the id, task type, -1, value id, goal id and project id on to sendTaskSummary, in
        // that order.
        if(item == null)
            return;

        sendTaskSummary(context, item.getId(), item.getTaskType(), -1, item.getValueId(), item.getGoalId(), item.getProjectId());
    }

    private static void addGmonGoal(int goalIndex)
    {
        // The set is recreated when null before the id is added.
        if(gmonQueue == null)
            gmonQueue = new HashSet<>();

        gmonQueue.add(goalIndex);
    }

    private static void clearGmonGoal(Context context, int goalIndex)
    {
        // Saves 0 as the goal's last alert time, so a later failure alerts at once. It then
        // cancels the goal's alert and removes the id from gmonQueue if present.
        AppUtils.saveRelativeTime(context, "GMONA"+goalIndex, 0);
        NotificationHelper.cancelNotif(context, getGmonNotifId(goalIndex));

        if(gmonQueue == null)
            gmonQueue = new HashSet<>();
        else if(gmonQueue.size() > 0)
        {
            Object[] gq = gmonQueue.toArray();

            for(Object i : gq)
            {
                if((Integer)i != goalIndex)
                    continue;

                gmonQueue.remove(i);
                return;
            }
        }
    }

    public static void sendTaskSummary(Context context, int id, int range, int start, int end, int series, int value)
    {
        // Joins the tag ids found for the task with " , ", for example 4 , 9 , 15, and has the
        // database refresh trackers for them. It then updates the progress-bar widgets. With no
        // tags there is no refresh and no widget update.
        StringBuilder tags = new StringBuilder();

        List<?> involved = GoalistDatabase.getInstance(context).getTagIdsForTask(id, range, start, end, series, value);
        if(involved == null || involved.size() == 0)
            return;

        for(int i = 0; i < involved.size(); i++)
        {
            if(i > 0)
                tags.append(" , ");

            tags.append(involved.get(i));
        }

        sendNotification(context, tags.toString());

        WidgetUpdater.updateAllProgressBarWidgetsFromDb(context);
    }

    public static void sendNotification(Context context, String tags)
    {
        // Blank tags or a closed database leave the trackers as they are.
        if(AppUtils.isBlank(tags))
            return;

        GoalistDatabase db = GoalistDatabase.getInstance(context);

        if(db == null || !db.isDatabaseOpen())
            return;

        db.refreshTrackersForTags(context, tags);
    }

    public static void resetState(Context context)
    {
        // Expires the day data, drops the day list and clears the run stamps. It then marks every
        // change, so all caches reload and all passes run again.
        dayCacheUntil = -1;
        dayList = null;

        setSuppressUntil(-1);

        taskLastRun = -1;
        recordLastRun = -1;
        statsLastRun = -1;

        markDayChecked(context, "Ops.afterImportActions");
        markStatsChecked(context, "Ops.afterImportActions");
        markGoalChanged(context, "Ops.afterImportActions");
        markSettingsCheck("Ops.afterImportActions");
    }

    /**
     * The reset methods below make the caches of the reset data reload, through the same marks
     * that the database's own changes use.
     */
    public static void resetDayLists(Context context, String source)
    {
        dayCacheUntil = -1;
        dayList = null;

        markDayChecked(context, source);
    }

    public static void resetTasks(String source)
    {
        // Drops the task list and queue, so the next load rereads tasks and every task time is
        // recomputed.
        taskList = null;
        taskQueue = new TaskQueue();

        markGoalCheck(source);
        markSettingsCheck(source);
    }

    public static void resetTaskSets(String source)
    {
        markSettingsCheck(source);
    }

    public static void resetTrackers(Context context, String source)
    {
        markGoalChanged(context, source);
    }

    public static void resetTrackerGroups(Context context, String source)
    {
        markStatsChecked(context, source);
    }

    public static void resetManualTrackers(Context context, String source)
    {
        // Drops the record cache and queue, so the next load rereads records and every record time
        // is recomputed.
        recordCache = null;
        recordQueue = new RecordQueue();

        markStatsChecked(context, source);
    }

    public static void resetManualTrackingData(Context context, String source)
    {
        markLogChecked(context, source);
    }

    /**
     * Worker thread body; it returns once another worker has replaced it. The outer loop waits 60 s before the first pass and
     * waits again after an interrupt during that wait. The `continue` in its catch is what
     * guarantees `sleepStep` and `lastStep` are set before the inner loop reads them.
     */
    private void runLoop()
    {
        // Background priority keeps the worker below UI threads.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        while(worker == Thread.currentThread())
        {
            int sleepStep, lastStep;

            try
            {
                Thread.interrupted();
                Thread.sleep(60000);
                // Each outer start resets the back-off to 6 s and lets any step run first.
                sleepStep = 6;
                lastStep = -1;
            }
            catch (Exception e)
            {
                continue;
            }

            // One pass of the inner loop picks at most one step, sleeps, then does the daily
            // online refreshes.
            while (worker == Thread.currentThread())
            {
                try
                {
                    ensureSpeech(appContext);

                    long currentTime = System.currentTimeMillis();
                    // Read before the sleep, so the daily checks after it use stamps from the
                    // start of this pass.
                    long lastSubsUpdate = AppUtils.getLongPref2(appContext, PrefKey.SUBS_LAST_UPDATE.name());
                    long lastVotingUpdate = AppUtils.getLongPref2(appContext, PrefKey.GVS_LAST_DATA_UPDATE.name());

                    // While the user is busy the pass pauses 20 s and tries again; an interrupt
                    // resets the back-off to 6 s.
                    if(isAlarmBusy())
                    {
                        try
                        {
                            Thread.interrupted();
                            Thread.sleep(20000);
                        }
                        catch (InterruptedException e)
                        {
                            sleepStep = 6;
                        }

                        continue;
                    }

                    // A closed database is reopened. If that fails, the pass waits sleepStep
                    // seconds and retries.
                    if(db == null || !db.isDatabaseOpen())
                        db = GoalistDatabase.getInstance(appContext);

                    if(db == null || !db.isDatabaseOpen())
                    {
                        try
                        {
                            Thread.interrupted();
                            Thread.sleep(sleepStep * 1000L);
                        }
                        catch (InterruptedException e)
                        {
                            sleepStep = 6;
                        }

                        continue;
                    }

                    //one step per pass; lastStep keeps the same step from running twice in a row
                    if(pendingUpdateMgr(appContext, 40, -1, -1) != null)
                    {
                        // The peek may find an entry that has not been quiet long enough; then
                        // this returns null and only a log line results.
                        PendingUpdate update = pendingUpdateMgr(appContext, 20, -1, -1);
                        if(update != null && update.taskId > 0 && update.count != 0)
                        {
                            // Writes the batched increment as one log: rank is today's manual
                            // tracking count, ordinal is the task id, and total is the summed
                            // count.
                            TimedRecord log = new TimedRecord();
                            log.setCreatedAt(System.currentTimeMillis());
                            log.setRank(Ops.getDayTaskCount(appContext));
                            log.setOrdinal(update.taskId);
                            log.setTotal(update.count);

                            db.addManualTrackerData(log);
                            WidgetUpdater.updateLogWidgetsForLog(appContext, update.taskId);
                        }
                        else
                            AppUtils.logWithTag("e","update null or not on time");
                    }
                    else if(checkManualSync(20))
                    {
                        // Manual sync is not guarded by lastStep, so it may run on consecutive
                        // passes.
                        db.runAutoBackup();
                    }
                    else if(lastStep != 1 && checkSyncWindow(20))
                    {
                        lastStep = 1;
                        db.rebuildSearchIndex(false);
                    }
                    else if(lastStep != 2 && checkTagTimer(20))
                    {
                        lastStep = 2;
                        startOps(appContext);
                    }
                    else if(lastStep != 3 && shouldDelayLoop(appContext, db))
                    {
                        lastStep = 3;

                        // Fires due reminders and stamps planUntil, which keeps shouldDelayLoop
                        // false for the next 60 s.
                        NotificationHelper.fireDueReminders(appContext);
                        setPlanUntil(currentTime);
                    }
                    else if(lastStep != 4 && (needsSyncCheck(appContext) || hasPendingPlanAlert(appContext)))
                    {
                        lastStep = 4;

                        // Stamps the suppress time and refreshes all notifications.
                        setSuppressUntil(currentTime);
                        NotificationHelper.refreshNotifications(appContext, "Ops loop");
                    }
                    else if(lastStep != 5 && shouldRunLoop())
                    {
                        // Only caps the back-off; no work runs in this step.
                        if(sleepStep > 60)
                            sleepStep = 60;

                        lastStep = 5;
                    }
                    else if(lastStep != 6 && needsTaskWork(appContext, false))
                    {
                        lastStep = 6;

                        processTasks(appContext, db, false, null, false);
                        // Stamped again after the call, so even a pass cut short waits out the
                        // 15-minute throttle in needsTaskWork.
                        taskLastRun = currentTime;
                    }
                    else if(lastStep != 7 && needsRecordWork(appContext, false))
                    {
                        lastStep = 7;

                        processRecords(appContext, db, false, null, false);
                        recordLastRun = currentTime;
                    }
                    else if(lastStep != 8 && tagQueueMgr(30, 0) > 0)
                    {
                        lastStep = 8;
                        // The tag and goal queue steps reset the back-off to 6 s, so their queues
                        // drain one item per short pass.
                        sleepStep = 6;
                        runQueuedTask(appContext);
                    }
                    else if(lastStep != 9 && managePendingPairs(30, 0, 0)[0] > 0)
                    {
                        lastStep = 9;
                        processPendingPair(appContext);
                    }
                    else if(lastStep != 10 && goalsUpdateQueueMgr(30, 0) > 0)
                    {
                        lastStep = 10;
                        sleepStep = 6;
                        processGoalQueue(appContext);
                    }
                    else if(lastStep != 11 && needsStatsRefresh())
                    {
                        lastStep = 11;
                        updateStats(appContext, "operationsLoop()");
                    }
                    else if(lastStep != 12 && goalsUpdateQueueMgr(30, 0) <= 0 && needsGoalNotify(appContext))
                    {
                        // Goal alerts wait until no goal rebuild is queued, because a rebuild
                        // recounts stats and changes which goals are failing.
                        lastStep = 12;
                        checkGoalMonitor(appContext, "operationsLoop()");
                    }
                    else if(lastStep != 13 && isAlarmImminent())
                    {
                        if(sleepStep > 180)
                            sleepStep = 180;

                        lastStep = 13;
                    }
                    else
                    {
                        // Idle pass: prunes notification times over an hour old, then grows the
                        // back-off eightfold up to three hours, giving 6, 48, 384, 3072, then
                        // 10800 s. A lastStep of -1 lets any step run next.
                        manageNotifyTimes(60, -1, -1, true);

                        ensureSpeech(appContext);

                        //nothing to do - back off
                        sleepStep *= 8;
                        if (sleepStep > 10800)
                            sleepStep = 10800;

                        lastStep = -1;
                    }

                    try
                    {
                        // With the screen off, an alarm is set to wake the worker after the full
                        // back-off, not after the shortened sleep below.
                        if (!AlarmReceiver.getScreenOn())
                            NotificationHelper.setAlarm(appContext, "ACTION_INTERRUPT", typeSync, System.currentTimeMillis() + sleepStep * 1000L, false);

                        Thread.interrupted();
                        long time = sleepStep * 1000L;

                        // The sleep ends at the earliest queued notification time when that comes
                        // first, but is never shorter than 6 s. Example: a back-off of 384 s with
                        // a notification due in 90 s sleeps 90 s.
                        long nextAlarm = manageNotifyTimes(50, 0, 0, true);
                        long alarmCheck = nextAlarm - currentTime;

                        //-1 means no notification time is queued
                        if (nextAlarm != -1 && alarmCheck < time)
                            time = alarmCheck;

                        if (time < 6 * 1000)
                            time = 6 * 1000;

                        Thread.sleep(time);

                        // After a sleep of 15 minutes or more, speech is released; ensureSpeech
                        // recreates it on the next pass.
                        if(time >= 15*60000)
                            stopSpeech(appContext);
                    }
                    catch (InterruptedException e)
                    {
                        // Any wake request resets the back-off to 6 s, so the following idle
                        // sleeps start short again.
                        sleepStep = 6;
                    }

                    currentTime = System.currentTimeMillis();

                    // Once a day while online, refreshes the supporter count and module statuses;
                    // the stamp is saved after these calls.
                    if(AppUtils.isNetworkConnected(appContext) && (lastSubsUpdate == 0 || currentTime - lastSubsUpdate > 86400000))
                    {
                        Modules.refreshSupporterCount(appContext, null, true);
                        Modules.fetchModuleStatuses(appContext, null);

                        AppUtils.saveRelativeTime(appContext, PrefKey.SUBS_LAST_UPDATE.name(), currentTime);
                    }

                    // Voting data refreshes daily, only for users with vote power and a voter id.
                    if(Modules.hasVotePower(appContext) && Modules.hasVoterId(appContext) &&
                            AppUtils.isNetworkConnected(appContext) && currentTime - lastVotingUpdate > 86400000)
                    {
                        Modules.fetchVotingData(appContext, null, false, null, null);
                        AppUtils.saveRelativeTime(appContext, PrefKey.GVS_LAST_DATA_UPDATE.name(), currentTime);
                    }

                    // Every six hours, all goals except the one keyed by today's date are queued
                    // for rebuild again.
                    if(currentTime - getLastQueueTime() > 21600000)
                        rescheduleGoals(appContext, getTodayKey(appContext));
                }
                catch (Exception e)
                {
                    // An error is logged and the inner loop continues with the next pass.
                    Log.e("GLST_OPS","Error in loop: ");
                    e.printStackTrace();
                }
            }
        }
    }

    public static void stopSpeech(Context context)
    {
        // Shuts down and drops the shared engine; if shutdown throws, the reference is kept.
        if(speech == null)
            return;

        try
        {
            speech.shutdown();
            speech = null;
        }
        catch (Exception e)
        {
            AppUtils.logThrowable(e);
        }
    }

    public static void initSpeech(final Context context)
    {
        // Creates the engine asynchronously, and an ERROR status in onInit shows an alert dialog
        // with the given context. Creation failures are swallowed, leaving speech unset for
        // ensureSpeech to retry.
        if(context == null)
            return;
        else if(!Conf.isTtsModuleAvailable(context))
            return;

        try
        {
            speech = new TextToSpeech(context, new TextToSpeech.OnInitListener()
            {
                @Override
                public void onInit(int status)
                {
                    if (status == TextToSpeech.ERROR)
                        DialogFactory.showAlertDialog(context, null, "error status=" + status, null);
                }
            });
        }
        catch (Exception e)
        {
        }
    }

    public static TextToSpeech getSpeech(Context context)
    {
        // May still return null when the module is unavailable or creation failed.
        ensureSpeech(context);

        return speech;
    }

    public static boolean isSpeaking(Context context)
    {
        // False when the module is unavailable, when there is no engine, or when the query throws.
        if(!Conf.isTtsModuleAvailable(context))
            return false;
        else if(speech == null)
            return false;

        try
        {
            return speech.isSpeaking();
        }
        catch (Exception e)
        {
            AppUtils.logThrowable(e);
        }

        return false;
    }

    public static void silenceSpeech(Context context)
    {
        // Stops the current speech only; the engine stays for later use, and errors are ignored.
        try
        {
            if(speech == null)
                return;

            if (speech.isSpeaking())
                speech.stop();
        }
        catch (Exception e)
        {
        }
    }
}
