package com.valtalio.goalist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.cards.Reports;
import com.valtalio.goalist.cards.Settings;
import com.valtalio.goalist.cards.TaskSetsCard;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.GoalSettings;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.TaskSet;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.graphs.ChartUtils;
import com.valtalio.goalist.graphs.GraphData;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public abstract class AppUtils extends androidx.fragment.app.d implements FlexibleDialog.Callback {

    public static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static Toast toast;
    public static final String noValue = null;

    public static int selectedIndex = -1;
    public static int minutesPerDay = 1440;
    public static int selectedId = -1;

    public static Random random = new Random();

    public static final String ellipsis = Html.fromHtml("&#8230;").toString();
    public static long lastAnalyticsSummarySent = -1L;


    public static void applyTheme(Activity activity, int theme) {
        activity.setTheme(getThemeStyle(theme));
    }

    /**
     * Adds, replaces or splits tasks in a day list (100) or a task set (101). The returned map
     * always holds "shortened" and "skipped" counts, both 0 when the method returns early.
     */
    public static Map<String, Integer> addMultipleTasks(Intent intent, Context context, GoalistDatabase db, int availableMinutes,
                                                        List<Task> source, byte destination, int destinationId,
                                                        int position, String operation, boolean finishTab, boolean toMainTab) {

        // Set before the -1 check, so it is recorded even when nothing is added.
        if (destination == 100) Main.lastAddedState = destinationId;

        Map<String, Integer> data = new HashMap<String, Integer>();
        data.put("shortened", 0);
        data.put("skipped", 0);

        // Sanity check
        if (destinationId == -1) {
            logMessage(context, "e", "addMultipleTask: destinationId=-1", null);
            return data;
        }

        // With no intent given, context must be an Activity.
        Bundle extras = ((intent == null) ? ((Activity) context).getIntent() : intent).getExtras();
        String mode = (operation == null) ? getOperation(extras) : operation;

        if (position < 1) {
            position = getInsertPosition(extras);
        }

        if (db == null || !db.isDatabaseOpen()) {
            db = GoalistDatabase.getInstance(context);
        }

        TaskSet set = null;
        List<ChecklistTask> dayTasks = null;
        String newTaskStatus = null;

        if (destination == 101) {
            set = db.getTaskSetById(destinationId);

        } else if (destination == 100) {
            dayTasks = (destinationId == Ops.getTodayId(context)) ? Ops.getDayList(context) : db.getDayTasksForList(destinationId, "addMultipleTasks");

            // A re-added task is always active. Otherwise it takes the status of the task now at
            // the 1-based position, and stays null when the position is out of range.
            if (mode.equals("addAgain")) {  // Use the default status
                newTaskStatus = "active";
            } else if (dayTasks != null && dayTasks.size() > 0 && position > 0 && position <= dayTasks.size()) {  // Use position to find status of task
                newTaskStatus = dayTasks.get(position - 1).getStatus();
            }
        }

        // Starts at a full day of minutes, the same as minutesPerDay. If neither a set nor a day
        // list was loaded, nothing fits unless availableMinutes is above 1440.
        int usedTotal = 1440;
        if (set != null) {
            String setId = set.getId();
            List<Task> tasksNow = db.getSetTasks(setId);
            usedTotal = TaskSetsCard.totalMinutes(tasksNow);
        } else if (dayTasks != null) {
            dayTasks = (destinationId == Ops.getTodayId(context)) ? Ops.getDayList(context) : db.getDayTasksForList(destinationId, "addMultipleTasks2");
            usedTotal = Main.sumTaskDurations(dayTasks);
        }

        // These are needed when the limit is reached
        boolean limitHit = false;
        String shortenedTime = "";
        String addedTitle = "";
        String skippedTitles = "";
        for (int idx = 0; idx < source.size(); idx++) {
            Task current = source.get(idx);

            logError("MMM adding task=" + current.getTitle());

            if (containsString(mode, "add", "addAgain", "addBefore")) {  // Regular add tasks in any mode
                String action;
                // After one task is shortened or skipped, every later task is skipped too, even
                // one short enough to fit.
                if (limitHit) {
                    action = "skipped";
                } else {
                    int durationMinutes = current.getDuration();
                    if (durationMinutes <= 0) {
                        durationMinutes = current.getOriginalDuration();  // In case we are importing tasks
                    }

                    // Capacity check: if 1380 of availableMinutes 1440 are used and the task needs
                    // 90, the total 1470 is over, so the task is cut to the 60 minutes left and
                    // every later task is skipped.
                    int newDuration = usedTotal + durationMinutes;
                    boolean couldAdd = (newDuration <= availableMinutes);

                    if (!couldAdd) {  // if can't add the full task, add a part
                        durationMinutes = availableMinutes - usedTotal;
                        shortenedTime = DateTimeUtils.formatMinutes(context, durationMinutes);

                        if (current.isTimed() && !current.isTimeFlexible()) {
                            current.clearTiming();
                        }

                        action = "shortened";
                    } else {
                        action = "";
                    }
                    // Add the task only if some time is left
                    if (durationMinutes > 0) {
                        // Tasks keep their source order from the first position: with position 3,
                        // three tasks go to 3, 4 and 5. A position of -1 is passed unchanged for
                        // every task.
                        int insertPos = (position != -1) ? (position + idx) : position;

                        // Add task to the corresponding source
                        if (destination == 100) {
                            try {
                                // The parallel group is cloned so the new day entry gets its own
                                // group. This changes the caller's Task object.
                                if (current.getParallelId() > 0) {  // Make a copy of previous parallel
                                    long parallelId = db.cloneParallel(current.getParallelId(), true);
                                    current.setParallelId(parallelId);
                                }

                                String taskId = db.addTaskToDayList(destinationId, current, insertPos, durationMinutes, false, newTaskStatus, true, true, usedTotal, false);

                                // usedTotal only grows when the database returns an id, so later
                                // capacity checks count only tasks that were stored.
                                if (taskId != null) {
                                    if (isBlank(action)) {
                                        action = "added";
                                    }
                                    usedTotal += durationMinutes;
                                }

                            } catch (Exception e) {
                                // A failed add is counted neither as shortened nor as skipped, and
                                // it does not set limitHit.
                                logMessage(context, "e", "Failed to add task to day list", e);
                                continue;
                            }

                        } else if (destination == 101) {
                            // The stored duration may be the shortened one. It is written into the
                            // caller's Task object.
                            current.setDuration(context, durationMinutes);
                            try {
                                db.addTaskToSet(current, set.getId(), true, insertPos);

                                if (isBlank(action)) {
                                    action = "added";
                                }
                                usedTotal += durationMinutes;
                            } catch (Exception e) {
                                logMessage(context, "e", "Failed to add task to set", e);
                                continue;
                            }
                        }
                    } else {
                        action = "skipped";
                    }
                }

                if (action.equals("shortened")) {
                    addedTitle = current.getTitle();

                    data.put("shortened", data.get("shortened") + 1);

                    limitHit = true;

                } else if (action.equals("skipped")) {
                    if (!skippedTitles.equals("")) skippedTitles += "\n";
                    skippedTitles += "- " + current.getTitle();

                    data.put("skipped", data.get("skipped") + 1);

                    limitHit = true;
                }

            } else if (mode.equals("replace")) {
                logWithTag("i", "MODE_REPLACE start");

                // With more than one stat, nothing is replaced here. For a day list the work is
                // handed to Main as AFTER_REPLACE_MULTI, and the method returns before the sync
                // and day-check marks.
                if (Ops.getStatCount() > 1) {
                    if (destination == 100) {
                        openMainWithAction(context, null, "AFTER_REPLACE_MULTI", "taskId", current.getTaskId());
                    }

                    if (finishTab) {
                        ((Activity) context).finish();
                    }
                    return data;
                }

                // Find the task to replace
                // Get position if not passed already
                if (position < 1 && extras != null) {
                    position = extras.getInt("position", -1);
                } else if (position < 1) {
                    logWithTag("e", "position missing and no extras");
                    break;
                }

                logError("position=" + position + ", destination=" + destination);

                // Replace
                if (destination == 100) {
                    replaceTaskInDayList(db, current, destinationId, position, true);

                } else if (destination == 101) {
                    db.replaceTaskInSet(destinationId, position, current.getTaskId());
                }

                logWithTag("i", "MODE_REPLACE end");
                // Only the first source task is ever used for a replace.
                break;  // Get out of the loop after one execution

            } else if (destination == 100 && mode.equals("split")) {
                int taskPos = -1;

                // position counts from 1 and the extras value does too; both are turned into a
                // 0-based index into dayTasks.
                if (position > 0) {  // Position on action is first task == 1
                    taskPos = position - 1;
                } else if (position < 1 && extras != null) {
                    taskPos = extras.getInt("position", -1);
                    taskPos--;
                } else if (position < 1) {
                    logWithTag("e", "position missing and no extras");
                    break;
                }

                if (taskPos < 0) {
                    logWithTag("e", "taskIdx < 0");
                    break;
                }

                // Get the task on the day list to display minutes and allow a new division
                ChecklistTask dayTask = dayTasks.get(taskPos);
                if (dayTask == null) {
                    break;
                }

                // We need to fill the start time and end time, if they are not there yet
                if (dayTask.getStartTime() < 1) {
                    // Cloned so adding minutes does not change the Calendar that parseDate
                    // returned.
                    Calendar actualTime = (Calendar) DateTimeUtils.parseDate(db.getDayById(destinationId)).clone();
                    actualTime.add(Calendar.MINUTE, Main.sumDurations(dayTasks, 0, taskPos - 1));

                    long startTime = actualTime.getTimeInMillis();
                    long endTime = startTime + (dayTask.getDuration() * 1000 * 60);
                    dayTask.setStartTime(startTime);
                    dayTask.setEndTime(endTime);
                }

                // Show the split dialog with the new task
                showSplitTaskDialog(context, db, dayTask, current, finishTab, toMainTab);
                return data;
            }
        }

        // Done once after all tasks
        Ops.markSyncRequest("addMultipleTasksToDayList");
        Ops.markDayChecked(context, "addMultipleTasksToDayList");

        if (destination == 101) {
            Ops.markSettingsCheck("addMultipleTasksToDayList");
        }

        // Remember which tasks were just added
        if (destination == 100 && source.size() > 0) {
            if (source.size() == 1 && (mode.equals("add") || mode.equals("addAgain"))) {
                Main.lastTaskJustAdded = true;
                logError("setting mLastTaskJustAdded=true");

            } else if (mode.equals("add") || mode.equals("addAgain")) {
                Main.multipleTasksJustAddedAtIdx = Main.tasks.size();
                logError("setting mMultipleTasksJustAddedAtIdx=" + Main.tasks.size());

            } else if (source.size() == 1 && mode.equals("addBefore")) {
                Main.taskJustAddedAtIdx = position - 1;
                logError("setting mTaskJustAddedAtIdx=" + Main.taskJustAddedAtIdx);

            } else if (mode.equals("addBefore")) {
                Main.multipleTasksJustAddedAtIdx = position - 1;  // position -1 is the first added
                logError("setting mMultipleTasksJustAddedAtIdx=" + Main.multipleTasksJustAddedAtIdx);
            }
        }

        // Prepare message
        String extra = "";
        if (!addedTitle.equals("")) {
            extra += String.format(context.getString(R.string.add_task_shortened), addedTitle, shortenedTime);  // Colon is already added
        }

        // Add skipped message
        if (!skippedTitles.equals("")) {
            extra += (extra.equals("")) ? context.getString(R.string.add_task_had_to) : " " + context.getString(R.string.and);
            extra += " " + context.getString(R.string.add_task_skip) + "\n" + skippedTitles;
        }

        // Nothing was skipped, so no dialog is shown. A shortened task alone never reaches the
        // message; it only navigates or finishes as asked.
        if (skippedTitles.equals("")) {
            if (toMainTab) {
                if (destination == 101) {
                    openTaskSetsCardWithAction(context, destination, destinationId, "AFTER_ADD_MULTI");
                    if (finishTab) ((Activity) context).finish();
                } else if (destination == 100) {
                    openMainWithAction(context, null, "AFTER_ADD_MULTI", null, null);
                    if (finishTab) ((Activity) context).finish();
                }
                return data;
            } else if (finishTab && (destination == 101 || destination == 100)) {
                ((Activity) context).finish();
                return data;
            }

            // If we are here, do not display the dialog
            return data;
        }

        int title = (destination == 100) ? R.string.day_full : R.string.task_set_full;

        String msg = extra;
        // A single skipped task gets the generic list_full text instead of the built list.
        if (!skippedTitles.equals("") && source.size() == 1) {
            msg = context.getString(R.string.list_full);
        }

        // Show dialog
        View.OnClickListener listener = null;
        if (destination == 100 && toMainTab) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMain(context);
                    if (finishTab) ((Activity) context).finish();
                }
            };
        } else if (destination == 100 && finishTab) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) context).finish();
                }
            };
        } else if (destination == 101 && toMainTab) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTaskSetsCard(context, destination, destinationId);
                    if (finishTab) ((Activity) context).finish();
                }
            };
        } else if (destination == 101 && finishTab) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) context).finish();
                }
            };
        }

        DialogFactory.showOkDialog(context, context.getString(title), msg, listener);
        return data;
    }

    public static Button findButton(LinearLayout view) {
        return (view == null) ? null : (Button) view.findViewById(getButtonTextId());
    }

    public static String getAppPackage() {
        return "com.valtalio.goalist";
    }

    // Reads the goal settings and builds the matching graph data
    public static Map<String, GraphData> createGraphMap(Context context, GoalistDatabase db, IconSet icons, GoalSettings settings,
                                                        String searchFor, int numGraphics, int numPrevious) {
        int goal = 0;
        int upperLimit = 0;
        int lowerLimit = 0;

        int mtCond = settings.getSetting("mtCond", 0);
        int mtCondLMB = settings.getSetting("mtCondLMB", 0);

        // Modes 0 and 1 use the single goal "n"; other modes use the "nF"/"nT" range and leave
        // goal at 0.
        if (mtCondLMB == 0 || mtCondLMB == 1) {
            goal = settings.getSetting("n", 1);
        } else {
            upperLimit = settings.getSetting("nF", 1);
            lowerLimit = settings.getSetting("nT", 1);
        }

        Map<String, GraphData> yfxData = new HashMap<>();
        // A closed database or an unknown mtCond gives an empty map, never null.
        if (db != null && db.isDatabaseOpen()) {
            if (mtCond == 0) {
                int step = settings.getStep();
                yfxData = buildGraphData(context, db, icons, step, searchFor, numGraphics, numPrevious, mtCondLMB, goal, upperLimit, lowerLimit);

            } else if (mtCond == 1) {
                yfxData = buildGraphDataPoints(context, db, icons, settings, searchFor, numGraphics, numPrevious, mtCondLMB, goal, upperLimit, lowerLimit);

            } else if (mtCond == 2) {
                yfxData = buildContainerGraph(context,db, icons, settings, searchFor, numGraphics, numPrevious, mtCondLMB, goal, upperLimit, lowerLimit);
            }
        }

        return yfxData;
    }

    public static int getVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // 0 means the package info could not be read.
        return 0;
    }

    public static boolean openDevWebsite(Context context) {
        sendAnalyticsEvent(context, "Other", "Other", "Dev website clicked");

        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(context.getString(R.string.goalist_website)));

        // Returns false and shows an alert when no app can open the link.
        if (!startActivitySafely(context, intent)) {
            DialogFactory.showAlert(context, R.string.error, R.string.install_browser);
            return false;
        }

        return true;
    }

    // Auxiliary function to scroll to the top of a scrollview
    // delay allows to not scroll right away, but after a short delay
    public static void scrollToTop(final ScrollView scrollView, final int scrollTo, Handler handler, boolean delay, long howLong) {
        if (handler == null || scrollView == null) {
            logWithTag("e", "Not scrollToViewTop: returning because: handler="+handler+"scrollView="+scrollView);
            return;
        }
        // Without delay the scroll is still posted, so it runs after the current message. A delay
        // with howLong -1 defaults to 300 ms.
        long millis = (delay) ? ((howLong != -1) ? howLong:300) : 0;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, scrollTo);
            }
        }, millis);
    }

    public static void openReports(Context context, byte source, int sourceId) {
        Intent intent = new Intent(context, Reports.class);

        // Pass on the extras already set by the launcher
        Bundle launcherExtras = ((Activity) context).getIntent().getExtras();
        if (launcherExtras != null) {
            copyNavigationExtras(intent, launcherExtras);
        }

        // Put after copying the launcher extras, so these values replace any destination the
        // launcher passed.
        intent.putExtra("destination", source);
        intent.putExtra("destinationId", sourceId);
        // REORDER_TO_FRONT brings a running Reports forward instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    public static void addTaskFromItem(Context context, GoalistDatabase db, int availableMinutes, ChecklistTask task, byte dest, int destId, int pos, String operation, boolean finishTab, boolean toMainTab) {
        // Returns quietly on a closed database rather than reopening it.
        if (db == null || !db.isDatabaseOpen()) {
            return;
        }

        Task newTask = new Task();
        newTask.copyFrom(context, task);
        // Copied explicitly after copyFrom so the new task keeps the item's enabled and pending
        // flags.
        newTask.setEnabled(task.isEnabled());
        newTask.setPending(task.isPending());

        List<Task> tasks = new ArrayList<Task>();
        tasks.add(newTask);

        buildStatsMap(context, db, availableMinutes, tasks, dest, destId, pos, operation, finishTab, toMainTab);
    }

    public static int getButtonTextId() {
        return R.id.btn_txt;
    }

    public static File getAudioStoreDir(Context context) {
        File file = null;
        try {
            File sdCard = Environment.getExternalStorageDirectory();
            file = new File(sdCard, getAudioDirPath(context));

            // The File is returned even when the card is not writable and the folders were not
            // made; null only if an exception came before it was built.
            if (sdCard.canWrite()) {
                file.mkdirs();
            } else {
                logWithTag("e", "getAudioStoreDirFile: SD card not writable");
            }

        } catch (Exception e) {
            logMessage(context, "e", "getAudioStoreDirFile exception:", e);
        }
        return file;
    }

    public static String getOperation(Bundle extras) {
        final String MODE_ADD_BEFORE = "addBefore";
        final String MODE_ADD_AGAIN = "addAgain";

        if (extras != null) {
            final String REPLACE = "replace";
            final String SPLIT = "split";
            String operation = extras.getString("operation");

            if (operation != null && operation.equals(MODE_ADD_BEFORE)) {
                return MODE_ADD_BEFORE;
            }

            if (operation != null && operation.equals(MODE_ADD_AGAIN)) {
                return MODE_ADD_AGAIN;
            }

            if (operation != null && operation.equals(REPLACE)) {
                return REPLACE;
            }
            if (operation != null && operation.equals(SPLIT)) {
                return SPLIT;
            }
        }

        // Missing extras, a missing operation and any unknown value all fall back to "add".
        return "add";
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty name means the package info could not be read.
        return "";
    }

    public static boolean openLinkInBrowser(Context context, String url) {
        if (context != null && url != null) {
            try {
                sendAnalyticsEvent(context, "Other", "Other", "Link click: " + url);

                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));

                if (!startActivitySafely(context, intent)) {
                    DialogFactory.showAlert(context, R.string.error, R.string.install_browser);
                    return false;
                }

                return true;

            } catch (Exception e) {
                logThrowable("e", "openLinkInBrowser error:", e);
            }
        }

        // false covers a null argument, a thrown exception and no app able to open the link.
        return false;
    }

    public static void sendAnalyticsSummary(Context context, String bound) {
        // -1 or 0 means the stored time has not been read yet, so it is loaded once into the
        // static field.
        if (lastAnalyticsSummarySent <= 0) {
            lastAnalyticsSummarySent = getLongPref2(context, "lastAnalyticsSummarySent");
        }

        long timeNow = System.currentTimeMillis();

        // Allow sending only at most once per day
        if (timeNow - lastAnalyticsSummarySent < (1000 * 60 * 60 * 24)) {
            return;
        }

        lastAnalyticsSummarySent = timeNow;
        saveRelativeTime(context, "lastAnalyticsSummarySent", timeNow);
        logError("sendAnalyticsSummary: bound is: " + bound);

        sendAnalyticsEvent(context, "Usage", "User has NNN days planned", String.format("User has %s days planned", bound));
    }

    public static void openSettings(Context context, byte dest, int destId) {
        Intent intent = new Intent(context, Settings.class);

        // Pass on the extras already set by the launcher
        Bundle launcherExtras = ((Activity) context).getIntent().getExtras();
        if (launcherExtras != null) {
            copyNavigationExtras(intent, launcherExtras);
        }

        intent.putExtra("destination", dest);
        intent.putExtra("destinationId", destId);

        // REORDER_TO_FRONT brings a running Settings forward instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    public static void addTask(Context context, GoalistDatabase db, int availableMinutes, Task newTask, byte dest, int destId, int pos, String mode, boolean finishTab, boolean toMainTab) {
        if (newTask != null) {
            List<Task> tasks = new ArrayList<Task>();
            tasks.add(newTask);
            buildStatsMap(context, db, availableMinutes, tasks, dest, destId, pos, mode, finishTab, toMainTab);
        }
    }

    public static ImageButton findImageButton(LinearLayout view) {
        return (view == null) ? null : (ImageButton) view.findViewById(getBtnUpId());
    }

    static String formatDuration(Context context, int duration) {
        // The space or newline separates the parts of the formatted text, depending on
        // isLimitReached.
        String anyWhere = (isLimitReached(context)) ? " " : "\n";

        // duration is in seconds. Below one hour it is shown in seconds; above that in whole
        // minutes, so 5430 s becomes 90 minutes.
        if (duration < 60*60) {
            return DateTimeUtils.formatSeconds(context, duration, true, anyWhere);
        } else if (duration > 0) {
            return DateTimeUtils.formatMinutesWithUnit(context, (duration / 60), true, anyWhere);
        } else {
            return "";
        }
    }

    public static long getLongPref2(Context context, String pref) {
        // Without a context, 0 is returned, which counts as never set.
        if (context == null) {
            Log.e("GLST_ERR","Null context");
            return 0;
        }

        long time = getPrefs(context).getLong(pref, 0);
        // The clamped value is written back when it differs, so later reads get the same value.
        long changed = clampToNow(time);

        // Save time if it has changed at all
        if (changed != time) {
            saveRelativeTime(context, pref, changed);
        }

        return changed;
    }

    // Builds the graph data as a running sum over the previous values
    public static Map<String, GraphData> buildDataGraphs(Context context, GoalistDatabase db, IconSet icons, GoalSettings settings,
                                                         String searchFor, int numGraphics, int numPrevious, int threshold, int goal, int upperLimit, int lowerLimit) {

        // Start with initial map
        Map<String, GraphData> yfxData = createDataSeriesMap();

        // Get all days sorted by cday
        GraphData allDays = db.getTrackerDaysSince(settings.getStep(), searchFor);

        int ynv = settings.getSetting("mtYNv", 0);
        int stepSearchFor = (ynv == 0) ? 2 : 1;
        // The label comes from detailTypes[deeper]. That is index 0 when ynv is 1 and index 1
        // otherwise, so the array needs at least two entries.
        int deeper = (ynv == 1) ? 0 : 1;

        Map<String, GraphData> chartData = ChartUtils.buildDataPoints(allDays, searchFor, (numGraphics - 1 + numPrevious), isTransition(stepSearchFor, ynv));

        // Add label and replace missing data points
        GraphData source = chartData.get("dataPoints");
        GraphData iconData = chartData.get("missingDataPoints");

        String[] detailTypes = context.getResources().getStringArray(R.array.mt_type0_detail_values);
        iconData.onLabelChanged(detailTypes[deeper]);

        yfxData.put("missingDataPoints", iconData);

        // Prepare source to detect transitions properly
        GraphData source2 = new GraphData();
        // Each raw value is mapped through isTransition before it is summed, so the sums count
        // transitions for this ynv rather than raw values.
        for (int i = 0; i < source.count(); i++) {
            int value = isTransition(source.getY(i), ynv);
            source2.addPoint(source.getX(i), value);
        }

        GraphData average = new GraphData();
        average.setThreshold(threshold);
        average.setGoal(goal);
        average.setUpperLimit(upperLimit);
        average.setLowerLimit(lowerLimit);

        // Add points going back one by one from last
        int sum = 0;

        // First we need the initial sum (depending on number of previous values)
        for (int i = 0; i < numPrevious; i++) {
            int value = source2.getY(i);
            sum += value;
        }

        // Sliding window: each step drops y(i) and adds y(i + numPrevious). With numPrevious 3 and
        // values 1,0,1,1,0 the sums are 2, 2, 2. This reads up to index numGraphics - 2 +
        // numPrevious, so buildDataPoints is asked for numGraphics - 1 + numPrevious points.
        for (int i = 0; i < numGraphics; i++) {
            int currentDate = computeEndIndex(i, numPrevious);

            average.addPointWithColor(source2.getX(currentDate), sum, resolveStatusIndex(context, icons, threshold, sum, goal, upperLimit, lowerLimit));

            if (i < (numGraphics - 1)) {
                // Adjust the sum for the average, based on the effect of the current day and the past-most day we used
                int lastDayNew = source2.getY(i);
                int oldDayRemoved = source2.getY(i + numPrevious);
                sum = sum - lastDayNew + oldDayRemoved;
            }
        }

        yfxData.put("dataPoints", average);

        return yfxData;
    }

    public static void openPlayStore(Context context) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(AppUtils.getMarketLink()));

        // Tries the store app link first, then the web link, and only alerts if neither opens.
        if (!startActivitySafely(context, intent)) {
            intent.setData(Uri.parse(AppUtils.getPlayStoreLink()));

            if (!startActivitySafely(context, intent)) {
                DialogFactory.showAlert(context, R.string.error, R.string.install_play_browser);
            }
        }
    }

    public static void shareApp(Context context) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/*");
        intent.putExtra("android.intent.extra.SUBJECT", context.getString(R.string.share_subject));
        intent.putExtra("android.intent.extra.TEXT", String.format("%s:\n\n%s\n\n", context.getString(R.string.share_body), getPlayStoreLink()));
        context.startActivity(intent);
    }

}
