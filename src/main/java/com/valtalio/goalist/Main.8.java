package com.valtalio.goalist;
import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.checklist.ViewSettings;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.Checklist;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Main extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, FlexibleDialog.Callback, AdapterView.OnItemSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener, CompoundButton.OnCheckedChangeListener, SearchManager.OnDismissListener {
    public static boolean clickDisabled;
    public static int savedSelection = -1;
    public static String currentDateKey;
    public static Calendar selectedDate;
    private static volatile int activeRunId = -1;
    public static List<ViewSettings> listItems;
    private static int mainMode;
    public static boolean debugDump;
    public static float dragStartX;
    public static float baseElemHeight;
    public static int dayMinutes;
    public static ArrayList<ChecklistTask> tasks;
    public static ArrayList<ChecklistTask> otherTasks;
    static int pendingCount;
    static volatile LinearLayout activeLayout;
    static volatile int markedTaskIdx = -1;
    static volatile int lastAddedId = -1;
    static volatile int markedTaskId = -1;
    private static volatile int lastMenuPosition = -1;
    public static int durationChange;
    private static boolean bundleDestinationIgnored;
    static boolean doneExpanded;
    static private boolean statsExpanded;
    private static boolean skipChecklistCheck;
    public static boolean dragActive;
    public IconSet actionIds;
    public LinearLayout rootLayout;
    public LinearLayout quotesContainer;
    public LinearLayout bottomLayout;
    public LinearLayout scrollView;
    private a.a.m.b_2 actionMode;
    public LinearLayout contentLayout;
    public TextView progressText;
    public TextView titleView;
    private ParallelsMgr parallelsMgr;
    public Context appContext;
    private Bundle launchBundle;
    long lastUpdate;
    private String[] sortFields;
    private LinearLayout contentLayout3;
    LinearLayout listLayout2;
    private View anchorView2;
    private ThemeHelper colorSchemes;
    public Calendar currentTime;
    private FlexibleDialog fd;
    public GoalistDatabase taskStore;
    protected Handler uiHandler;
    protected Handler backgroundHandler;
    public boolean incNotDone;
    public boolean incDone;
    public int fontSize;
    public LinearLayout mainListLayout;
    private TableLayout statsTable = null;
    public SparseArray<LinearLayout> rowViews = new SparseArray<LinearLayout>();
    Map<Integer, Long> alarmTimes = new HashMap<Integer, Long>();

    static class ThirdFieldComparator implements Comparator<int[]> {
        @Override
        public int compare(int[] a, int[] b) {
            // A null array compares as equal to anything. Non-null arrays must have at least three
            // elements and are ordered ascending by the third one.
            if (a == null || b == null) {
                return 0;
            }
            return a[2] - b[2];
        }
    }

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
                recalculateStartTimes("setFromTo");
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
            String formatted = DateTimeUtils.formatDateTimeHm(context, nowMs + (Main.mainMode * 60000L));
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
                    finalText = DateTimeUtils.formatDateTimeHm(context, nowMs + (Main.mainMode * 60000L));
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
        if (task.getChecklistCount() > 0 || !com.valtalio.goalist.AppUtils.isBlank(task.getNote())) {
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
        if (task.getPtCount() > 0) {
            hasData = true;
        }
        return hasData;
    }

    private void finishMultiAction(String actionName, int mAction, int firstChanged) {
        // The mark is cleared before the action mode ends, so the menu refresh triggered by ending
        // it sees no marked row.
        setMarkedPosition(-1);
        if (actionMode != null) {
            actionMode.c();
        }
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
        if (task.getPtCount() > 0) {
            pt.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space in the row, so rows with and without parallel tasks
            // stay aligned.
            pt.setVisibility(View.INVISIBLE);
        }
    }

    private void updateTaskView(LinearLayout row, boolean isMarked, boolean keepSelection, boolean keepHighlight,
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
            int[] metrics = computeRowMetrics(appContext, dragStartX, baseElemHeight, task.getDurationMinutes(), dayMinutes);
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
                applyDoneStyle(row);
            }
            // The row is cached by list position and replaces any row stored earlier for that
            // position.
            rowViews.put(position, row);
            updateFixedIcons(task, row, isCurrent);
            ImageView remindIv = (ImageView) row.findViewById(R.id.remind);
            int iconRes;
            // Icon priority is finished, then current, then reminder on, then reminder off.
            if (task.isFinished()) {
                iconRes = actionIds.resolveIcon(IconSet.ICON_DONE);
                remindIv.setImageResource(iconRes);
            } else if (isCurrent) {
                iconRes = actionIds.resolveIcon(IconSet.ICON_CURRENT);
                remindIv.setImageResource(iconRes);
            } else if (task.hasReminder()) {
                iconRes = actionIds.resolveIcon(IconSet.ICON_REMIND_ON);
                remindIv.setImageResource(iconRes);
            } else if (!task.hasReminder()) {
                iconRes = actionIds.resolveIcon(IconSet.ICON_REMIND_OFF);
                remindIv.setImageResource(iconRes);
            }
            if (!isMarked) {
                ptIv = (ImageView) row.findViewById(R.id.pt);
                if (ptIv != null) {
                    ptIv.setImageResource(actionIds.resolveIcon(IconSet.ICON_PARALLEL));
                }
            }
            if (Modules.isModuleAvailable(appContext, R.integer.mod_pt_id, 300)) {
                updatePtIcon(task, row, ptIv);
            }
            // highlight the row matching the pending selection, the multi-selection or the requested task
            if (lastAddedId == task.getEntryId() && markedTaskId == task.getTaskId()) {
                if (Main.markedTaskIdx != position || !isMarked || !keepSelection || !keepHighlight) {
                    setMarkedPosition(position);
                    colorSchemes.applyState(this, row, "selected", task.getKey(), "UTV2");
                }
                // activeRunId is cleared after the first row that uses it, so no later row picks
                // up the same request.
                activeRunId = -1;
            } else if (colorSchemes != null && getSelectedCount() > 0 && isTaskSelected(task)) {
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
                    NoteMgr.getNotesHtml(appContext, task, currentDateKey, listItems), metrics[1], fontScaleDp);
        } catch (Exception e) {
            com.valtalio.goalist.AppUtils.logError("e", "Error", e);
        }
        // This is outside the try block, so Ops is refreshed even when updating the row threw.
        if (refreshOps) {
            Ops.refresh(appContext);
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
}
