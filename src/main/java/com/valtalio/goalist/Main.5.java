package com.valtalio.goalist;
import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.ViewSettings;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

public class Main extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, FlexibleDialog.Callback, AdapterView.OnItemSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener, CompoundButton.OnCheckedChangeListener, SearchManager.OnDismissListener {

	protected Handler		uiHandler;
	public boolean		pendingRefresh;
	protected Menu optionsMenu;
	private Spinner		sortSpinner;
	private String[]	sortFields;
	private LinearLayout contentLayout3;
	public LinearLayout				contentLayout, contentLayout2;
	public SparseArray<LinearLayout>	rowViews	= new SparseArray<LinearLayout>();
	public TextView					progressText;

	public static int			lastSelectedIdxC	= -1;
	public static int			lastSelectedIdxD	= -1;
	public static int			lastAddedState		= -1;
	public static String		lastNotifAction;
	public static int			durationChange;
	public static boolean		clockMode;
	static volatile int			markedTaskIdx		= -1;
	static int					pendingCount;
	private Calendar			currentDay2;

	public static boolean		debugDump;
	public static List<ViewSettings> listItems;
	public static String		accountType;
	public static boolean		hasChanges;

	public static int			destinationId		= -1;

	public static int			dayMinutes;
	public static ArrayList<ChecklistTask>	tasks;
	private LinearLayout statsContainer;
	private static boolean statsExpanded;
	public static String addMode = "add";

	private a.a.m.b_2 actionMode;
	private long lastPlanId = -1;
	private long endMillis = -1;
	private Bundle savedArgs;
	public Context appContext;
	private int expandedPosition;
	private static volatile int activeRunId  = -1;
	private static volatile int contextMenuTaskIdx  = -1;
	LinearLayout listLayout2;
	public ScrollView scrollView;
	long lastUpdate;
	static volatile int populateGeneration;
	static volatile boolean refreshPending;
	public static boolean clickDisabled;
	public boolean incNotDone;

	static class ThirdFieldComparator implements Comparator<int[]> {
		@Override
		public int compare(int[] a,int[] b) {
			if(a == null || b == null) {
				return 0;
			}
			// A null array compares equal to anything, so null entries keep their relative order
			// under a stable sort.
			return a[2] - b[2];
		}
	}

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
		return 1440 - AppUtils.getUtcOffsetMinutes(context, now);
	}

	/**
	 * The stats list gets a new instance rather than being cleared in place. Holders of the old
	 * list keep their contents.
	 */
	private synchronized void clearTaskList() {
		Ops.statsList = new ArrayList<>();
		if(actionMode != null) actionMode.c();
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

}
