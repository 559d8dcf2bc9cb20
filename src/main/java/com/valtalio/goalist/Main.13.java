package com.valtalio.goalist;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.ViewSettings;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.notifs.NotificationHelper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

public class Main extends AppCompatActivity
            implements
		FlexibleDialog.Callback,
		View.OnClickListener, View.OnLongClickListener,
		AdapterView.OnItemSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener,
		CompoundButton.OnCheckedChangeListener, SearchManager.OnDismissListener {

	public static boolean clickDisabled;
	/**
	 * populateList captures this value at its start and drops its own work, including runnables it
	 * has already posted, once the value changes. Changing it therefore cancels any rendering
	 * still in flight.
	 */
	static volatile int populateGeneration;
    public static String currentDateKey;
    public static Calendar selectedDate;
	static volatile boolean isPopulating;
	public static String accountType;
	public static List<ViewSettings> listItems;
    private static int mainMode;
	public static float dragStartY;
	public static int destinationId = -1;
	public static int dayMinutes;
	public static ArrayList<ChecklistTask> tasks;
    public static ArrayList<ChecklistTask> otherTasks;
	static int pendingCount;
    static volatile LinearLayout activeLayout;
    private static volatile LinearLayout doneTaskListLayout;
	static volatile int markedTaskIdx = -1;
	private static volatile int activeRunId = -1;
	private static volatile int contextMenuTaskIdx = -1;
	static volatile boolean activeListShown;
	static volatile boolean isPaused;
    public static boolean dragActive;
	public IconSet actionIds;
	public LinearLayout listLayout;
    public LinearLayout listLayout2;
	public LinearLayout contentLayout;
    public TextView titleView;
    public Context baseContext;
    private NoteMgr notesMgr;
    public Context appContext;
	private Bundle bundleArgs;
	private Spinner sortSpinner;
    private int expandedPosition;
	private LinearLayout quotesContainer;
    LinearLayout contentLayout3;
	private View anchorView2;
	private ThemeHelper colorSchemes;
	private Calendar currentDay2;
	private FlexibleDialog durationDialog;
	private FlexibleDialog contextMenuDialog;
	public GoalistDatabase taskStore;
    public Intent launchIntent;
	private FlexibleDialog syncAccountDialog;
	public ScrollView scrollView;
	protected Handler uiHandler;
	protected Handler backgroundHandler;
	public boolean pendingRefresh;
	public boolean incNotDone;
	public SparseArray<LinearLayout> rowViews = new SparseArray<>();
	public ArrayList<Integer[]> conflictRanges = new ArrayList<>();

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

			final boolean flagged = (task.getFlag() == 1);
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
                        && task.getCategory() == checklistOther.getCategory()
                        && task.getPosition() == checklistOther.getPosition()
                        && task.getDuration() == checklistOther.getDuration()
                        && (task.getFlag() == checklistOther.getFlag() || task.getFlag() != 1)
                        && timer == checklistOther.getStartTime()
                        && task.getDescription().equals(checklistOther.getDescription())
                        && task.getSubtitle().equals(checklistOther.getSubtitle())
                        && task.getTitle().equals(checklistOther.getTitle())
                        && task.getLabel().equals(checklistOther.getLabel()))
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
                            boolean flagChanged = (task.getFlag() != checklistOther.getFlag());
                            bindTaskRow(yPos, true,
                                    !flagChanged && task.getCategory() == checklistOther.getCategory(),
                                    !flagChanged && task.getSubtitle().equals(checklistOther.getSubtitle()),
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
		NotificationHelper.cancelNotif(appContext, Ops.getNotificationId(task));

		if (executeRefresh)
			((ImageView) getItemOuterView(task.getPosition() - 1).findViewById(R.id.remind)).setImageResource(actionIds.getIcon(IconSet.REMIND_OFF));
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
                    + this.getString(R.string.env_do_every, task.getRepeatText(this.appContext, false, false) + "\n");
        }
        else {
            info1 = this.getString(R.string.env_not_done_over) + " " + task.getRepeatText(this.appContext, false, false);
        }

        (this.contextMenuDialog = new FlexibleDialog(this.appContext)).putArgument("title", task.getTitle());
        contextMenuDialog.putArgument("__FD_leftButton", "__FD_hide");
        contextMenuDialog.putArgument("__FD_rightButton", getString(R.string.close));
        contextMenuDialog.addElement("text", "topMsg");
        contextMenuDialog.setElementText(info1);
        contextMenuDialog.addElement("listDialog", "actions");
        contextMenuDialog.addListSection("actions", getString(R.string.actions), null, null, null, colorSchemes);
        contextMenuDialog.addListItem("actions", getString(R.string.edit), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Main.openTaskCard(appContext, taskId, task.getTaskType(), null);
                FlexibleDialog.dismissDialog(contextMenuDialog);
            }
        });
        contextMenuDialog.setListItemId("actions", R.string.edit);
        contextMenuDialog.addListDivider("actions");

        final List taskList = new ArrayList<>();
        taskList.add(task);
        final int selectedIdx = getSelectedIndex();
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
        // directly after the selected task, and reloads from there.
        if (selectedIdx > -1 && selectedIdx <= lastItemIdx) {
            contextMenuDialog.addListItem("actions", getString(R.string.evn_schedule_1st), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int maxActiveIndex = selectedIdx + 1;
                    AppUtils.addMultipleTasks(launchIntent, appContext, taskStore, dayMinutes, taskList, (byte) 100, destinationId, maxActiveIndex, "addBefore", false, false);
                    reloadDayTaskList("schedule1st");
					reloadList(maxActiveIndex - 1, -1, "schedule1st");
                    FlexibleDialog.dismissDialog(contextMenuDialog);
                }
            });
            contextMenuDialog.setListItemId("actions", R.string.evn_schedule_1st);
            contextMenuDialog.addListDivider("actions");
            itemsCreated = true;
        }
        // Inserts one slot further down, before selectedIdx + 2. There is no upper bound check
        // against the list size.
        if (selectedIdx > -1) {
            contextMenuDialog.addListItem("actions", getString(R.string.evn_schedule_2nd), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int maxActiveIndex = selectedIdx + 2;
                    AppUtils.addMultipleTasks(launchIntent, appContext, taskStore, dayMinutes, taskList, (byte) 100, destinationId, maxActiveIndex, "addBefore", false, false);
                    reloadDayTaskList("schedule2nd");
					reloadList(maxActiveIndex - 1, -1, "schedule2nd");
                    FlexibleDialog.dismissDialog(contextMenuDialog);
                }
            });
            contextMenuDialog.setListItemId("actions", R.string.evn_schedule_2nd);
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

            contextMenuDialog.addListItem("actions", getString(takeLabelRes), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.addMultipleTasks(launchIntent, appContext, taskStore, dayMinutes, taskList, (byte) 100, destinationId, -1, "add", false, false);
                    reloadDayTaskList("scheduleLast");
                    reloadList(tasks.size() - 1, -1, "scheduleLast");
                    FlexibleDialog.dismissDialog(contextMenuDialog);
                }
            });
            contextMenuDialog.setListItemId("actions", takeLabelRes);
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
		durationDialog.setElementInt("height", 20);
		durationDialog.addSeekBar();
		durationDialog.setSeekBarType("duration");
		durationDialog.setSeekBarTag("seekbarDuration");
		durationDialog.setSeekBarStartTime(task.getStartTime());
		durationDialog.setSeekBarMin(minDur);
		durationDialog.setSeekBarMax(maxDur);
		durationDialog.setSeekBarValue(task.getDuration());
		durationDialog.putIntArgument("clickedIdx", rowIdx);
		durationDialog.showWithTag(this.getSupportFragmentManager(), "editDuration");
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
			((ImageView) getItemOuterView(task.getPosition() - 1).findViewById(R.id.remind)).setImageResource(actionIds.getIcon(IconSet.REMIND_ON));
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
							fixedImggaImg.setImageResource(icons.getIcon(IconSet.FIXED_DURATION));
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

	public void refreshFixedDuration(ChecklistTask task) {
		// An existing count is kept, so repeated calls neither overwrite it nor write it again.
		if (task.hasCount())
			return;
		task.setCount(task.getDuration());
		taskStore.updateDayTaskFixedDuration(task);

		View view = getItemOuterView(task.getPosition() - 1);
		if (view != null) {
			ImageView fixedImggaImg = ((ImageView) view.findViewById(R.id.fixed_duration));
			if (fixedImggaImg != null)
				fixedImggaImg.setImageResource(actionIds.getIcon(IconSet.FIXED_DURATION));
		}
	}

    /**
     * Sums the first getSelectedCount tasks. It returns 0 when Ops.statsList is null or nothing is
     * selected.
     */
    public int totalDuration() {
		if (Ops.statsList == null)
			return 0;

		if (getSelectedCount() == 0)
			return 0;

		int totalDuration = 0;
		for (int i = 0; i < getSelectedCount(); i++) {
			totalDuration += getTaskAt(i).getDuration();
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
		if (task.hasFixedStart())
			return;
		task.setFixedStart();
		task.setFixedStartTime(task.getStartTime()); // this will be the new start
		taskStore.updateDayTaskFixedStart(task);

		View view = getItemOuterView(contextMenuTaskIdx);
		if (view != null) {
			ImageView fixedImggaImg = ((ImageView) view.findViewById(R.id.fixed_start));
			if (fixedImggaImg != null)
				fixedImggaImg.setImageResource(actionIds.getIcon(IconSet.FIXED_START));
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

}
