package com.valtalio.goalist;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.valtalio.goalist.auxiliary.ActionKey;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateOps;
import com.valtalio.goalist.auxiliary.DialogTag;
import com.valtalio.goalist.cards.Categories;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.TaskSchedule;
import com.valtalio.goalist.checklist.ViewSettings;
import com.valtalio.goalist.dialogs.Alerts;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Main screen of the checklist. Most of its state is static so that posted runnables, dialogs and
 * helper classes all see the same day, list, tasks and selection. Indices such as sTaskMarkedIdx
 * and sContextMenuTaskIdx are 0-based and use -1 for "none".
 */
public class Main extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener,
        FlexibleDialog.Callback, AdapterView.OnItemSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener,
        CompoundButton.OnCheckedChangeListener, SearchManager.OnDismissListener {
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
    public void onFlexibleDialogNotif(String tag, String extra, Object data) {
        // Runs before any tag check so that every dialog close is recorded, including the plain OK
        // dialog.
        Ops.onDialogClosed(mCtx);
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
            String hiddenIds = Conf.getString(mCtx, ActionKey.HIDDEN_DAILY.name() + sDay);
            String newHiddenIds;
            if (AppUtils.isEmpty(hiddenIds)) {
                newHiddenIds = "" + noteId;
            } else {
                // An existing value is parsed into a list, the new id is appended and the list is
                // joined again.
                List<Integer> ids = AppUtils.parseIntList(hiddenIds);
                ids.add(Integer.valueOf(noteId));
                newHiddenIds = AppUtils.joinIntList(ids);
            }
            Conf.putString(mCtx, ActionKey.HIDDEN_DAILY.name() + sDay, newHiddenIds);
            refreshNotes();
            refreshHeader();
            return;
        }
        AppUtils.logInfo("FDN checkpoint 1");
        if (tag.equals(DialogTag.SET_START_DIALOG.name())) {
            if (data.equals(getString(com.valtalio.goalist.R.string.learn_more))) {
                AppUtils.openLink(mCtx, getString(com.valtalio.goalist.R.string.set_start_time_link_ctx));
            } else if (data.equals(getString(com.valtalio.goalist.R.string.dont_show_again))) {
                Conf.putBoolean(mCtx, ActionKey.MCTX_START_TIME.name(), false);
            }
            return;
        }
        AppUtils.logInfo("FDN checkpoint 2");
        if (tag.equals(DialogTag.MARK_DONE_NOT_TOP.name())) {
            if (data.equals(getString(com.valtalio.goalist.R.string.dont_show_again))) {
                Conf.putBoolean(mCtx, "mCtxDoneHide1", true);
                Conf.putBoolean(mCtx, "mCtxDoneHide2", true);
            }
            return;
        }
        AppUtils.logInfo("FDN checkpoint 3");
        if (tag.equals(DialogTag.LIST_END_NOTIF_INFO.name())) {
            if (data.equals(getString(com.valtalio.goalist.R.string.dont_show_again))) {
                Conf.putBoolean(mCtx, ActionKey.LIST_END_NOTIF_INFO_DISABLE.name(), true);
            }
            return;
        }
        AppUtils.logInfo("FDN checkpoint 4");
        if (tag.equals("taskHistory")) {
            if (data == null) {
                return;
            }
            String currentDay = getCurrentDay();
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
                    AppUtils.showHistoryBar(mCtx, mIcons, true, sHistoryLayout, mHistoryImage);
                }
            }
            // The selection is cleared before the day changes, so no selected entries from the old
            // day carry into the new day's list.
            clearSelection();
            setDay(day);
            reloadDay("FD notif TASK_HISTORY");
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
            setDay((String) data);
            reloadDay("FD notif DATE_CHANGE");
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
                AppUtils.runOnHandler(mCtx, mMainHandler, new Runnable() {
                    @Override
                    public void run() {
                        Main.this.cloneList((String) data, Main.sDay);
                        Main.this.recalculate("FDN cloneList");
                        if (Main.sTasks != null) {
                            Main main = Main.this;
                            AppUtils.runOnHandler(main.mCtx, main.mClickHandler, new Runnable() {
                                @Override
                                public void run() {
                                    for (ChecklistTask copiedTask : Main.sTasks) {
                                        AppUtils.syncTask(Main.this.mCtx, copiedTask);
                                    }
                                }
                            }, false, true);
                        }
                        Main.this.reloadList("FDN cloneList");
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
                    AppUtils.runOnHandler(mCtx, mMainHandler, new Runnable() {
                        @Override
                        public void run() {
                            Main.this.moveSelectedTasks((String) data);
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
                processIntent(mIntent, -100);
            }
            return;
        }
        AppUtils.logInfo("FDN checkpoint 9");
        if (tag.equals("clearList")) {
            // Besides the database clear, both in-memory lists are replaced with empty ones before
            // the reload, so the reload cannot draw tasks from the cleared list.
            if (data.equals(getString(android.R.string.ok))) {
                mDb.clearList(sListId);
                clearSelection();
                Main.sDoneTasks = new ArrayList<>();
                sTasks = new ArrayList<>();
                reloadList("FDN clearList");
            }
            return;
        }
        AppUtils.logInfo("FDN checkpoint 10");
        if (tag.equals("editTagline")) {
            if (data.equals(getString(com.valtalio.goalist.R.string.save))) {
                FlexibleDialog taglineDialog = mTaglineDialog;
                if (taglineDialog != null) {
                    String tagline = taglineDialog.getInput("editTagline");
                    // The input is stored even when null, but the tagline view is updated only for
                    // a non-null value.
                    Conf.putString(mCtx, "tgl", tagline);
                    if (tagline != null) {
                        AppUtils.getTaglineView(mTaglineLayout).setText(tagline);
                    }
                    onTaglineChanged();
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
                AppUtils.reportError(null, "e", "mContextMenuTask == null && mContextMenuTaskIdx=" + sContextMenuTaskIdx, null);
            }
        }
        AppUtils.logInfo("FDN checkpoint 12");
        // The marked index becomes the context index only when the lookup by it succeeds.
        if (mContextMenuTask == null && Main.sTaskMarkedIdx > -1) {
            try {
                mContextMenuTask = sTasks.get(Main.sTaskMarkedIdx);
                sContextMenuTaskIdx = Main.sTaskMarkedIdx;
            } catch (Exception e) {
                AppUtils.reportError(null, "e",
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
        AppUtils.logInfo("FDN checkpoint 15");
        View view;
        try {
            // The row view is found by the task's position when a task is known, otherwise by the
            // stored index. If the lookup throws with at most one task selected, handling stops.
            // With a larger selection it goes on with a null view.
            view = mContextMenuTask != null ? getTaskView(mContextMenuTask.getPosition() - 1) : getTaskView(sContextMenuTaskIdx);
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
            applyMarkDone(0);
            recalculate("FDN MARK_DONE_NO_CHANGES");
            refreshAfterChange(sContextMenuTaskIdx, -1, "FDN MARK_DONE_NO_CHANGES");
        }
        AppUtils.logInfo("FDN checkpoint 18");
        if (tag.equals("markDoneAndAdjustShowChecklist")) {
            if (data.equals(DialogTag.CL_DONE.name())
                    || data.equals(getString(com.valtalio.goalist.R.string.mark_done_anyway))) {
                // The skip flag is raised before the retried mark-done runs. The checklist is
                // completed first only when CL_DONE was chosen, not for "mark done anyway".
                Main.sSkipChecklistCheck = true;
                if (data.equals(DialogTag.CL_DONE.name())) {
                    completeChecklist(false);
                }
                markDoneAndAdjust(mPendingDurationChange);
                return;
            }
            showChecklist(mContextMenuTask, false, tag);
        }
        AppUtils.logInfo("FDN checkpoint 19");
        if (tag.equals("markDoneShowChecklist")) {
            if (data.equals(DialogTag.CL_DONE.name())
                    || data.equals(getString(com.valtalio.goalist.R.string.mark_done_anyway))) {
                Main.sSkipChecklistCheck = true;
                if (data.equals(DialogTag.CL_DONE.name())) {
                    completeChecklist(false);
                }
                markDone(mPendingView, mPendingTask, mPendingCal);
                return;
            }
            showChecklist(mPendingTask, false, tag);
        }
        AppUtils.logInfo("FDN checkpoint 20");
        if (tag.equals("markDoneShowChecklistMM") || tag.equals("markDoneClsNotDone")) {
            if (data.equals(DialogTag.CL_DONE.name())
                    || data.equals(getString(com.valtalio.goalist.R.string.mark_done_anyway))) {
                if (data.equals(DialogTag.CL_DONE.name())) {
                    completeChecklist(false);
                }
                Main.sSkipChecklistCheck = true;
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
                        if (!isChecklistDone(getSelectedTask(i))) {
                            checklistTask = getSelectedTask(i);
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
            if (!mContextMenuTask.isDurationFixed()) {
                if (mContextMenuTask.isStartFixed()) {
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
                    AppUtils.reportError(mCtx, "e", "mTaskMarkedIdx zly i ctxMenuTask null!", null);
                }
            }
            removeTask(removeIdx, true);
            clearSelection();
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
                    destListId = mDb.findList((String) data, "default", true).getId();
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
                if (mDb.getTotalMinutes(destListId) + getSelectedMinutes() > 1440) {
                    Alerts.show(mCtx,
                            com.valtalio.goalist.R.string.not_enough_space_on_dest_list);
                    return;
                }
            }
            // These indices are taken before sorting, from the first selected task at that moment.
            // When that task is inside a set, the scroll goes to the row above it.
            int firstIdx = getFirstSelectedTask().getPosition() - 1;
            int scrollIdx = getFirstSelectedTask().isInSet() ? firstIdx - 1 : firstIdx;
            // The selection is sorted by element [2] so that getFirstSelectedTask and the loops
            // below visit entries in that order.
            Collections.sort(Ops.selection, new SelectionComparator());
            // Fast path, used when no fixed-start task follows the first selected one. All
            // selected tasks are removed in one database call and the list is reordered. Adding
            // them to the destination and syncing are done later on the click handler.
            if (!hasFixedStartAfter(getFirstSelectedTask().getPosition(), sTasks)) {
                AppUtils.logInfo("DELETE/MOVE MULTI no FS after first selected");
                List list = new ArrayList<>();
                int[] positions = new int[getSelectedCount()];
                for (int i = 0; i < getSelectedCount(); i++) {
                    ChecklistTask selected = getSelectedTask(i);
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
                mDb.removeTasks(sListId, positions, tag.equals("deleteTasksMulti"));
                mDb.reorderTasks(sListId);
                refreshAfterRemove(tag, scrollIdx, -1);
                int targetListId = destListId;
                // Queued after refreshAfterRemove, so the visible list updates before the
                // destination inserts and syncs run.
                AppUtils.runOnHandler(mCtx, mClickHandler, new Runnable() {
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
                            AppUtils.syncTask(Main.this.mCtx, movedTask);
                        }
                    }
                }, false, true);
                return;
            }
            // Slow path. Fixed selected tasks are unfixed first, with no refresh (false), before
            // they are removed one by one.
            for (int i = 0; i < getSelectedCount(); i++) {
                ChecklistTask selected = getSelectedTask(i);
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
                ChecklistTask first = getFirstSelectedTask();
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
                if (!removeTask(first.getPosition() - 1, false)) {
                    AppUtils.logWithTag("e", "DELETE/MOVE MULTI break");
                    clearSelection();
                    break;
                }
                dropFirstSelected();
                recalculate("FDN MOVE_TASKS_MULTI");
                int targetListId = destListId;
                AppUtils.runOnHandler(mCtx, mClickHandler, new Runnable() {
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
                        AppUtils.syncTask(Main.this.mCtx, first);
                    }
                }, false, true);
                removedAny = true;
            }
            // Only a loop that removed at least one task refreshes the list.
            if (removedAny) {
                refreshAfterRemove(tag, scrollIdx, -1);
            }
        }
        AppUtils.logInfo("FDN checkpoint 24");
        if (tag.equals("markDoneMulti") && data.equals(getString(com.valtalio.goalist.R.string.yes))) {
            markSelectedDone();
        }
        AppUtils.logInfo("FDN checkpoint 25");
        if (tag.equals("nonMmMainMenu") || tag.equals("nonMmSubMenu") || tag.equals("mmToolbar")) {
            ChecklistTask contextTask = mContextMenuTask;
            if (contextTask != null) {
                if (contextTask == null || view == null) {
                    return;
                }
                String title = AppUtils.getTaskTitle(mBase, null, contextTask, false, false, null, false);
                if (title == null) {
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.mark_done))) {
                    // From the single-task menu, only the top task can be marked done. Otherwise
                    // an info dialog is shown whose "don't show again" is handled under
                    // MARK_DONE_NOT_TOP.
                    if (!isTopTask(mContextMenuTask)) {
                        (mInfoDialog = new FlexibleDialog(mCtx)).setParam("title", title);
                        mInfoDialog.setParam("__FD_leftButton", getString(com.valtalio.goalist.R.string.dont_show_again));
                        mInfoDialog.setLayout("text", "info");
                        mInfoDialog.setText(getString(com.valtalio.goalist.R.string.mark_done_only_top));
                        mInfoDialog.showDialog(getSupportFragmentManager(), DialogTag.MARK_DONE_NOT_TOP.name());
                        return;
                    }
                    // Missing times are filled before marking done. The end time is the start plus
                    // the duration in minutes × 60000 ms. For example, 30 minutes adds 1,800,000
                    // ms.
                    if (mContextMenuTask.getStartTime() < 1L || mContextMenuTask.getEndTime() < 1L) {
                        AppUtils.logWithTag("e", "Missing start/endTime - expensive calendar use");
                        long startTime = calculateStartTime(mContextMenuTask.getPosition(), sTasks, DateOps.parseDay(getCurrentDay()));
                        mContextMenuTask.setStartTime(startTime);
                        ChecklistTask current = mContextMenuTask;
                        current.setEndTime(startTime + current.getDuration() * 60000L);
                    }
                    markDone(view, mContextMenuTask, Calendar.getInstance());
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.remove))) {
                    confirmRemove(title, tag);
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.checklist))) {
                    if (Modules.isEnabled(mCtx, com.valtalio.goalist.R.integer.mod_checklist_id)) {
                        showChecklist(mContextMenuTask, false, null);
                    } else {
                        Categories.showLearnMore(mCtx, DialogTag.CALLER_MAIN_CL_LEARN_MORE.name(),
                                com.valtalio.goalist.R.integer.mod_checklist_id, -1,
                                getString(com.valtalio.goalist.R.string.learn_more_checklists)
                                + getString(com.valtalio.goalist.R.string.learn_more_bottom), (byte) 100, sListId);
                        AppUtils.putMarketingFlag(mCtx, ActionKey.MKTNG_CTX_SHOWN_CL.name(),
                                true, false);
                    }
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.parallels))) {
                    // Parallels open when the app is unlocked or the trial of that module is
                    // active. Otherwise the learn-more card is shown and a marketing flag is set.
                    if (!Modules.isUnlocked(mCtx) && !Modules.isTrialActive(mCtx, com.valtalio.goalist.R.integer.mod_pt_id, 300)) {
                        Categories.showLearnMore(mCtx, DialogTag.CALLER_MAIN_PT_LEARN_MORE.name(),
                                com.valtalio.goalist.R.integer.mod_pt_id, -1,
                                getString(com.valtalio.goalist.R.string.learn_more_pt)
                                + getString(com.valtalio.goalist.R.string.learn_more_bottom), (byte) 100, sListId);
                        AppUtils.putMarketingFlag(mCtx, ActionKey.MKTNG_CTX_SHOWN_PT.name(),
                                true, false);
                    } else {
                        showParallels(mContextMenuTask);
                    }
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.move))) {
                    // The single task is put into the selection so the move picker's handler sees
                    // a selection count above 0.
                    selectTask(mContextMenuTask);
                    mDatePickDialog = showDatePicker(mCtx, mClickHandler, mMainHandler, getCurrentDay(), "datePickMoveTasks");
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.set_start_time))) {
                    (mInfoDialog = new FlexibleDialog(mCtx)).setParam("title", title);
                    mInfoDialog.setParam("__FD_leftButton", getString(com.valtalio.goalist.R.string.dont_show_again));
                    mInfoDialog.setParam("__FD_rightButton", getString(com.valtalio.goalist.R.string.learn_more));
                    mInfoDialog.setLayout("text", "info");
                    mInfoDialog.setText(getString(com.valtalio.goalist.R.string.set_start_time_expl));
                    mInfoDialog.setLink(getString(com.valtalio.goalist.R.string.set_start_time_link_ctx));
                    mInfoDialog.showDialog(getSupportFragmentManager(), DialogTag.SET_START_DIALOG.name());
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.ctx_disable_remind))) {
                    disableReminder(mContextMenuTask, true);
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.ctx_enable_remind))) {
                    enableReminder(mContextMenuTask, true);
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.edit))) {
                    editTask(mCtx, mContextMenuTask.getId(), mContextMenuTask.getDayKey(), null);
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.ctx_split))) {
                    setAddMode("split");
                    startAdding();
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.ctx_add_again))) {
                    addAgain(mContextMenuTask);
                    clearSelection();
                    recalculate("ctx_add_again");
                    refreshAfterChange(sTasks.size() - 1, sTasks.size() - 1, "ctx_add_again");
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.ctx_add_before))) {
                    if (!canAddBefore()) {
                        return;
                    }
                    setAddMode("addBefore");
                    startAdding();
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.notes))) {
                    showNotes(mContextMenuTask, false, true);
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.ctx_replace))) {
                    setAddMode("replace");
                    startAdding();
                    return;
                }
                if (view != null && data.equals(getString(com.valtalio.goalist.R.string.fix_fs))) {
                    fixStart(mContextMenuTask);
                    fixDuration(mContextMenuTask);
                    ((ImageView) view.findViewById(com.valtalio.goalist.R.id.fixed_start)).setImageResource(mIcons.getIcon(IconSet.ICON_START_FIXED));
                    ((ImageView) view.findViewById(com.valtalio.goalist.R.id.fixed_duration))
                            .setImageResource(mIcons.getIcon(IconSet.ICON_DURATION_FIXED));
                    return;
                }
                if (view != null && data.equals(getString(com.valtalio.goalist.R.string.unfix_fs))) {
                    unfixStart(mContextMenuTask, true);
                    unfixDuration(mContextMenuTask, true);
                    ((ImageView) view.findViewById(com.valtalio.goalist.R.id.fixed_start)).setImageResource(mIcons.getIcon(IconSet.ICON_START_FREE));
                    ((ImageView) view.findViewById(com.valtalio.goalist.R.id.fixed_duration))
                            .setImageResource(mIcons.getIcon(IconSet.ICON_DURATION_FREE));
                    return;
                }
                if (view != null && data.equals(getString(com.valtalio.goalist.R.string.fix_fd))) {
                    fixDuration(mContextMenuTask);
                    ((ImageView) view.findViewById(com.valtalio.goalist.R.id.fixed_duration))
                            .setImageResource(mIcons.getIcon(IconSet.ICON_DURATION_FIXED));
                    return;
                }
                if (view != null && data.equals(getString(com.valtalio.goalist.R.string.unfix_fd))) {
                    unfixDuration(mContextMenuTask, true);
                    ((ImageView) view.findViewById(com.valtalio.goalist.R.id.fixed_duration))
                            .setImageResource(mIcons.getIcon(IconSet.ICON_DURATION_FREE));
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.history_cal))) {
                    showHistoryCalendar();
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.history_graph))) {
                    showHistoryGraph();
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.ctx_menu_more))) {
                    (mInfoDialog = new FlexibleDialog(mCtx)).setParam("title", title);
                    mInfoDialog.setParam("__FD_container_no_padding", "__FD_true");
                    mInfoDialog.setParam("__FD_leftButton", "__FD_hide");
                    mInfoDialog.setParam("__FD_rightButton", "__FD_hide");
                    mInfoDialog.setLayout("listDialog", "nonMmSubMenu");
                    // Each entry of mSubMenuItems supplies [0] and [1] to addItem, with a divider
                    // between neighbouring items but not before the first.
                    for (int i = 0; i < mSubMenuItems.size(); i++) {
                        if (i > 0) {
                            mInfoDialog.addDivider("nonMmSubMenu");
                        }
                        mInfoDialog.addItem("nonMmSubMenu", mSubMenuItems.get(i)[0], mSubMenuItems.get(i)[1]);
                    }
                    mInfoDialog.showDialog(getSupportFragmentManager(), "nonMmSubMenu");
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
                if (data.equals(stringOf(com.valtalio.goalist.R.string.fix_fd))) {
                    fixSelectedDurations();
                }
                if (data.equals(stringOf(com.valtalio.goalist.R.string.unfix_fd))) {
                    unfixSelectedDurations();
                }
                if (data.equals(stringOf(com.valtalio.goalist.R.string.ctx_enable_remind))) {
                    enableSelectedReminders();
                }
                if (data.equals(stringOf(com.valtalio.goalist.R.string.ctx_disable_remind))) {
                    disableSelectedReminders();
                }
                if (data.equals(stringOf(com.valtalio.goalist.R.string.ctx_replace))) {
                    setAddMode("replace");
                    startAdding();
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.move))) {
                    mDatePickDialog = showDatePicker(mCtx, mClickHandler, mMainHandler, getCurrentDay(), "datePickMoveTasks");
                    return;
                }
                if (data.equals(getString(com.valtalio.goalist.R.string.turn_into_set))) {
                    turnSelectedIntoSet();
                }
                return;
            }
            if (tag.equals("AFTER_SPLIT")) {
                clearSelection();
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
                if (splitIdx > -1 && splitIdx < sTasks.size() && sTasks.get(splitIdx).isInSet()) {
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
            if (checklistMgr != null && AppUtils.equalsAny(tag, checklistMgr.getDoneDialogTag(), mChecklistMgr.getItemDialogTag(), mChecklistMgr.getEditDialogTag())) {
                if (data.equals(getString(android.R.string.cancel))) {
                    mChecklistMgr = null;
                } else if (tag.equals(mChecklistMgr.getDoneDialogTag())) {
                    completeChecklist(true);
                } else if (tag.equals(mChecklistMgr.getItemDialogTag())) {
                    mChecklistMgr.onItemDialogNotif(tag, extra, data);
                } else if (tag.equals(mChecklistMgr.getEditDialogTag())) {
                    mChecklistMgr.onEditDialogNotif(tag, extra, data);
                }
                return;
            }
            ParallelsMgr parallelsMgr = mParallelsMgr;
            if (parallelsMgr != null && mContextMenuTask != null && tag.equals(parallelsMgr.getDialogTag())) {
                if (data.equals(getString(android.R.string.cancel))) {
                    return;
                }
                List<TaskSchedule> parallels = mParallelsMgr.getParallels();
                if (parallels == null) {
                    AppUtils.reportError(mCtx, "e", "parallels == null", null);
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
                    int parallelId = parallels.get(0).getParallelId();
                    if (parallelId != mContextMenuTask.getParallelId()) {
                        mContextMenuTask.setParallelId(parallelId);
                        mDb.updateTask(sListId, mContextMenuTask);
                    }
                    mDb.saveParallels(parallels, true, true);
                }
                refreshTaskView(mContextMenuTask, view, null);
                return;
            }
            AppUtils.logInfo("FDN checkpoint 27");
            AppUtils.logInfo("Got to show_notes / show_notes_then_cl block");
            if (mNotesMgr != null && (tag.startsWith("showNotes") || tag.startsWith("showNotesThenChecklist"))) {
                if (sTasks != null) {
                    AppUtils.logInfo("Got to show_notes / show_notes_then_cl IF1");
                    // The context task is read again from sTasks by the notes task's position, and
                    // its list and task ids are kept for later use.
                    sNotesTaskListId = (mContextMenuTask = sTasks.get(mNotesMgr.getTask().getPosition() - 1)).getListId();
                    sNotesTaskId = mContextMenuTask.getId();
                }
                if (mNotesMgr.notesChanged()) {
                    AppUtils.logInfo("Got to show_notes / show_notes_then_cl IF2");
                    AppUtils.logInfo("Notes changed");
                    saveChanges(true, "FDN notes changed");
                    reloadList("FDN notes changed");
                    refreshNotes();
                    refreshHeader();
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
            if (scheduleNotesMgr != null && tag.equals(scheduleNotesMgr.getScheduleDialogTag())) {
                NoteMgr changedNotesMgr = mNotesMgr;
                if (changedNotesMgr.scheduleChanged || changedNotesMgr.notesChanged()) {
                    AppUtils.logInfo("mNotes2 mSC=" + mNotesMgr.scheduleChanged + ", mNM.nC()=" + mNotesMgr.notesChanged());
                    saveChanges(false, "FDN notes or schedule changed");
                    reloadList("FDN notes or schedule changed");
                    refreshNotes();
                    refreshHeader();
                }
            }
            // Every tag that reaches this point is also forwarded to the notes manager, including
            // tags already handled above.
            if (mNotesMgr != null) {
                AppUtils.logInfo("got to the last if - invoking mNotesMgr.onFlexibleDialogNotif ???");
                mNotesMgr.onFlexibleDialogNotif(tag, extra, data);
            }
            return;
        }
        // Leaving the duration as is marks the task done with a change of 0, then saves and
        // refreshes from the context index.
        if (data.equals(stringOf(com.valtalio.goalist.R.string.mark_done_opt_leave_as_is))) {
            AppUtils.logInfo("markDone opt=" + data);
            applyMarkDone(0);
            saveChanges(true, "FDN mark_done_opt_leave_as_is");
            refreshAfterChange(sContextMenuTaskIdx, -1, "FDN mark_done_opt_leave_as_is");
            return;
        }
        if (data.equals(stringOf(com.valtalio.goalist.R.string.mark_done_opt_shorten))) {
            shortenTask(mContextMenuTask);
        }
        if (data.equals(stringOf(com.valtalio.goalist.R.string.mark_done_opt_lengthen))) {
            lengthenTask(mContextMenuTask);
        }
    }
}
