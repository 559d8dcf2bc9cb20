/*
 * Activity that shows task sets as expandable headers and lets the user expand them, select tasks,
 * reorder them, resize them, edit them and remove them. Headers and task rows are built on a
 * worker thread whose looper is started in onCreate. Inserting views and updating the toolbar are
 * posted to uiHandler. For each set the flow is loadTasksForSet, which fills tasksBySet from the
 * store, then reloadSetTasks, which queues a SetTasksRenderer. Selection lives in selectedTask and
 * selectedTaskView, and context menus record their target in currentSet or contextTask for
 * onResult to act on. The define-set dialog's OK is handled in onPositive.
 */
package com.valtalio.goalist.cards;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.Main;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;
import com.valtalio.goalist.ThemeHelper;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.TaskSet;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskSetsCard
        extends AppCompatActivity
        implements FlexibleDialog.Callback, View.OnClickListener, View.OnLongClickListener {

	/**
	 * Set to this activity in onCreate and passed as the Context to helpers and dialogs;
	 * appContext is the application context.
	 */
	public Context activity;
	public Context appContext;
	private Bundle extras;
	private List<TaskSet>  setList;
	/**
	 * currentSet is the set being defined, or the target of the set context menu. originalSet is
	 * the copy ensureEditingSet takes so that isSetNameChanged can compare names. resetEditState
	 * clears both.
	 */
	public TaskSet currentSet;
	public TaskSet originalSet;
	private LinearLayout mainLayout;
	public LinearLayout outerLayout;
	public int themeId;
	public LinearLayout toolbar;
	public ScrollView scrollView;
	/**
	 * Task whose context menu was opened last. The ctxListTask and removeTask branches of onResult
	 * act on it, and the history dialogs need it.
	 */
	public Task contextTask;
	/**
	 * Row heights read from configuration in onCreate and again in onStart. Only baseHeight is
	 * converted from dp to pixels.
	 */
	public float maxHeight, baseHeight, minHeight;
	public String intentAction;

	public FlexibleDialog waitDialog;
	public FlexibleDialog editDurationDialog;
	/**
	 * Comes from the intent extras and is 1440 when the bundle lacks the key. It stays 0 when the
	 * intent has no extras at all. It is passed to the helpers that add tasks.
	 */
	public int dayMinutes;
	public FlexibleDialog defineSetDialog;
	public int categoryId;
	public IconSet iconProvider;
	private GoalistDatabase taskStore;
	/**
	 * workerHandler is created inside the worker thread after Looper.prepare, so work posted to it
	 * runs off the UI thread, one item at a time in order. uiHandler is created in onCreate on the
	 * main thread.
	 */
	protected Handler workerHandler;
	protected Handler uiHandler;
	public FlexibleDialog contextDialog;
	public boolean editing;
	public long lastRefreshTime;
	/**
	 * These are the defaults kept when the intent extras leave out the destination keys.
	 */
	public int destinationId=-1;
	public byte destination=100;
	/**
	 * Operation mode read from the intent. The set context menu offers adding a set to the day
	 * list only in add or addBefore mode.
	 */
	protected String addMode="add";
	/**
	 * The SparseArrays here are keyed by set id. setHeaderViews holds each set's expander.
	 * setContainers holds the inner layout that receives the task rows and the add-tasks row.
	 */
	SparseArray<LinearLayout> setHeaderViews=new SparseArray<>();
	/**
	 * Expanded flag for each set id, false for unknown ids. It is saved and restored through the
	 * instance-state bundle.
	 */
	private SparseBooleanArray expandedStates =new SparseBooleanArray();
	SparseArray<LinearLayout> setContainers =new SparseArray<>();
	SparseArray<List<Task>>
			tasksBySet=new SparseArray<>(); //tasks of each set, by set id
	/**
	 * Reverse lookups from a clicked or long-pressed view to its model object, used by clickTask
	 * and onCreateContextMenu. reloadSets replaces viewToSet on every call.
	 */
	private Map<View, TaskSet> viewToSet=new HashMap<>();
	Map<View, Task> viewToTask=new HashMap<>();
	SparseArray<LinearLayout> taskViewsById =new SparseArray<>();
	/**
	 * Time each set's rows were last rendered. A re-render happens only when the current time is
	 * past this value, and a missing entry counts as 0.
	 */
	public SparseArray<Long> setLoadTimes =new SparseArray<>();
	ThemeHelper selectionHighlighter;
	/**
	 * The selected task, matched across re-renders by task id and active number.
	 */
	Task selectedTask;
	LinearLayout selectedTaskView;  //helps avoid searching the list

// -------------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext= getApplicationContext();
		activity=this;
		//for the theme to be applied on each activity create
		themeId= AppUtils.applyThemeToActivity(this);
		selectionHighlighter = ThemeHelper.getInstance(activity, themeId);
		iconProvider = IconSet.forTheme(activity, themeId);

		//worker thread with its own looper for work that must stay off the UI Thread
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					Looper.prepare(); //necessary for the new thread to have a message queue
					workerHandler = new Handler();
					Looper.loop();
				} catch (Throwable t) {
					// Any failure inside the looper ends the worker thread. It is logged and not
					// rethrown.
					AppUtils.logMessage(activity, "e", "NonUI looper error:", t);
				}
			}
		});
		thread.start();

		// A fresh bundle lets the expanded-state restore below read keys without null checks; the
		// arrays then come back null.
		if (savedInstanceState==null) savedInstanceState=new Bundle();
		uiHandler=new Handler();
		Intent i=getIntent();
		extras=i.getExtras();
		// Without extras, destination and destinationId keep their field defaults and dayMinutes
		// stays 0.
		if (extras!=null) {
			destination = extras.getByte("destination", (byte) 100);
			destinationId = extras.getInt("destinationId", -1);
			dayMinutes = extras.getInt("dayMinutes", 1440);
		}

		setContentView(R.layout.task_sets_card);
		minHeight =Float.valueOf(Conf.getInt(activity, PrefKey.DAY_PLAN_ELEM_MIN_HEIGHT.name()));
		baseHeight= Float.valueOf(AppUtils.dpToPx(activity, Conf.getInt(activity, PrefKey.DAY_PLAN_ELEM_BASE_HEIGHT.name())));
		maxHeight =Float.valueOf(Conf.getInt(activity, PrefKey.DAY_PLAN_ELEM_MAX_HEIGHT.name()));
		outerLayout= (LinearLayout) findViewById(R.id.outer);

		AppUtils.showGoalMenuDialog(activity, getSupportActionBar(), iconProvider, destination, destinationId);

		categoryId= Categories.getTaskSetsId(activity);
		if (taskStore==null || !taskStore.isDatabaseOpen()) taskStore=GoalistDatabase.getInstance(appContext);
		taskStore.getCategoryById(categoryId);
		scrollView = (ScrollView)findViewById(R.id.scroll_view);
		mainLayout=(LinearLayout)findViewById(R.id.main);

		setupToolbar();

		addMode=AppUtils.getOperation(extras);

		int[] expandedIds = savedInstanceState.getIntArray("expandedIds");
		boolean[] expandedStatesBool = savedInstanceState.getBooleanArray("expanded");
		// The restore is applied only when both arrays exist, are non-empty and have the same
		// length. Any mismatch leaves every set collapsed.
		if (expandedIds!=null && expandedStatesBool!=null && expandedIds.length>0 && expandedIds.length==expandedStatesBool.length) {
			for (int is1 = 0; is1 < expandedIds.length; is1++) {
				expandedStates.put(expandedIds[is1], expandedStatesBool[is1]);
			}
		}
		// reloadSets runs after the restore, so its headers are built with the restored expanded
		// flags and the expanded sets load their tasks.
		reloadSets();

		Intent intent = getIntent();
		// A convertDay or convertSelection action opens the define-set dialog with the
		// new-or-overwrite choice. Any other action is only kept in intentAction for onPositive.
		if (intent != null && intent.getAction() != null ) {
			intentAction = intent.getAction();
			if (intentAction.equals("convertDay") || intentAction.equals("convertSelection")) {
				showDefineSetDialog(null, getString(R.string.turn_into_set), true );
			}
		} else {
			// An empty string, not null, so the later equals checks on intentAction never
			// dereference null.
			intentAction="";
		}
	} //onCreate

// -------------------------------------------------------------------------------------------------

	public static int totalMinutes(List<Task> tasks) {
		// Sums the durations in list order and gives 0 for an empty list. A null list throws, so
		// the set must already be cached in tasksBySet.
		int minutes = 0;
		for(int i=0;i<tasks.size();i++) {
			minutes+=tasks.get(i).getDuration();
		}
		return minutes;
	}

	/**
	 * Copies the tasks of the destination day list (or only the selected ones) into the given set.
	 * Shows a wait dialog and does the work on the worker thread.
	 */
	@SuppressWarnings("unchecked")
	private void convertTasksToSet(final int setId) {
		waitDialog = DialogFactory.showLoadingDialog(activity);
		waitDialog.show(getSupportFragmentManager(), "wait");
		AppUtils.postRunnable(activity, workerHandler, new Runnable() {
			@Override
			public void run() {
				// Today's list comes from Ops in memory; any other day is read from the store by
				// its list id.
				List<ChecklistTask> dayList = destinationId==Ops.getTodayId(activity) ?
						Ops.getDayList(activity)
						:
						taskStore.getDayTasksForList(destinationId, "convert2TS");

				//keep only the selected tasks
				if (intentAction.equals("convertSelection")) {
					// Ops.statsList holds the ids of the selected tasks. An empty selection, or an
					// id not found in dayList, stops early through endConversion, which still
					// reloads and dismisses the wait dialog.
					List<ChecklistTask> selectedCopy = new ArrayList<>();
					int sz = Ops.getStatCount();
					if (sz==0) {
						AppUtils.logWithTag("e", "No selected found"); endConversion(); return;
					}
					for(int i=0; i<sz; i++) {
						ChecklistTask t1 = Main.findTaskById(Ops.statsList.get(i), dayList);
						if (t1==null) {
							AppUtils.logWithTag("e", "t is null for i="+i); endConversion(); return;
						}
						selectedCopy.add(t1);
					}
					List<ChecklistTask> filtered = new ArrayList<>();
					// The loop filters dayList instead of using selectedCopy, so the tasks keep
					// their day-list order.
					for(ChecklistTask t : dayList) {
						if (selectedCopy.contains(t)) filtered.add(t);
					}
					dayList = filtered;
				}

				if (dayList!=null ) {
					List<Task> tasks = new ArrayList<Task>();
					// Flags for each copy: a counted task gets a fixed duration, and a completed
					// task gets a fixed duration and a fixed start. An uncompleted task loses
					// fixed start, and it also loses fixed duration unless it is counted. The
					// reminder follows isEnabled. For example, a completed task without a count is
					// first unfixed and then fixed again with start on.
					for (ChecklistTask t : dayList) {
						Task task = new Task();
						task.copyFrom(appContext, t);
						if (t.hasCount()) task.fixDuration();
						else task.unfixDuration();
						if (t.isCompleted()) {
							task.fixDuration();
							task.setFsOn();
						} else {
							task.clearFsDefault();
							if (!t.hasCount()) task.unfixDuration();
							//t.hasCount() cases are already handled
						}
						if (t.isEnabled()) task.setRemindOn(); else task.clearRemindDefault();
						tasks.add(task);
					}
					// All the copies are written into setId in one call, through the same helper
					// that adds tasks elsewhere.
					AppUtils.buildStatsMap(activity, taskStore, dayMinutes, tasks, (byte) 101, setId, -1, "add", false, false);
				}
				//reload so that the added tasks are shown
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						reloadSets();
					}
				});
				// The reload is only queued for the UI thread, so the wait dialog is dismissed
				// from the worker before the sets are redrawn.
				if (waitDialog!=null) waitDialog.dismiss();
			} //run
		}, false, true);
	}

	/**
	 * Exit path for a failed selection: it mirrors the normal ending by reloading the sets on the
	 * UI thread and closing the wait dialog.
	 */
	private void endConversion() {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				reloadSets();
			}
		});
		if (waitDialog!=null) waitDialog.dismiss();
	}

// -------------------------------------------------------------------------------------------------

	/**
	 * Generates action that hides or shows a dialog's elements based on spinner selection
	 */
	private Runnable newOrOverwriteAction(final FlexibleDialog dialog) {
		return new Runnable() {
			@Override
			public void run() {
				if (dialog == null) {
					AppUtils.logWithTag("e","dialog is null"); return;
				}
				int idx = dialog.getSelectedIndex("newOrOverwrite");
				// Index 0 shows the new-set group and hides the existing one, and index 1 does the
				// reverse. Any other index is only logged, and both groups keep their current
				// visibility.
				if (idx == 0) {
					dialog.hideElement("existing");
					dialog.showElement("new");
				} else if (idx == 1) {
					dialog.hideElement("new");
					dialog.showElement("existing");
				} else {
					AppUtils.logError("Unsupported idx="+idx);
				}
			}
		};
	}

// -------------------------------------------------------------------------------------------------


	private void reloadSetTasks(final int setId) {
		// Renders whatever tasksBySet holds at the moment, so every caller runs loadTasksForSet
		// first.
		AppUtils.postRunnable(activity, workerHandler, new SetTasksRenderer(this, setId), false, true);
	}

// -------------------------------------------------------------------------------------------------

	public void clickTask(View v) {
		AppUtils.logError("clickTask start");
		Task task =null;
		try {
			task = viewToTask.get(v);
		} catch (Exception e) {
			AppUtils.logMessage(activity, "e", "clickTask: failed to map view to task", e);
		}
		if (task==null) {
			AppUtils.logMessage(activity, "e", "clickTask: failed to map view to task", null);
			return;
		}
		// The same id and active number means the selected row was tapped again, which turns the
		// selection off. Comparing fields survives re-renders, which replace the Task objects.
		if (selectedTask!=null && selectedTask.getTaskId()==task.getTaskId() && selectedTask.getActiveNumber()==task.getActiveNumber()) {
			//if the clicked is the same task as the currently selected, we mark it as unselected
			selectionHighlighter.applyState(activity, v, "deselected", task.getColorIndex());
			AppUtils.logError("clickTask unmarking task");
			selectedTask=null;
			selectedTaskView=null;
		} else {
			//when we click a new/other task item, we must remove the highlight from the old one (in addition to highlighting this new one)
			AppUtils.logError("clickTask new/another clicked");
			selectionHighlighter.applyState(activity, v, "selected", task.getColorIndex());
			// The old row is un-highlighted only when its view is known. Then the selection moves
			// to the new row and the move buttons are updated for its position.
			if (selectedTask!=null && selectedTaskView!=null) {
				selectionHighlighter.applyState(activity, selectedTaskView, "deselected", selectedTask.getColorIndex());
			}
			selectedTask=task;
			selectedTaskView=(LinearLayout) v;
			updateUpDownButtons(task);
		}
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				AppUtils.logError("clickTask posting to UI Thread handler");
				updateToolbarVisibility();
			}
		});
	}

// -------------------------------------------------------------------------------------------------

	@Override
	public void onResult(final String dialogId, String action, Object data) {
		AppUtils.logError("onFlexibleDialogNotif start tag="+dialogId+", action="+action+", data="+data);
		// Deleting a set removes it from the store but only hides its header. The header and its
		// map entries remain until the sets are rebuilt.
		if (dialogId.equals("deleteSet")
				&& currentSet!=null
				&& data.equals(getString(R.string.remove))) {
			taskStore.deleteTaskSet(currentSet.getId());
			setHeaderViews.get(currentSet.getId()).setVisibility(View.GONE);
			resetEditState();
			return;
		}

		// Menu choices are told apart by comparing the chosen item's text with the same string
		// resources onCreateContextMenu used to build the menu.
		if (dialogId.equals("ctxListSet") && currentSet!=null) {
			if (data.equals(getString(R.string.add_to_day_list))) {
				// Uses the cached tasksBySet list. onCreateContextMenu loads it if missing and
				// offers this item only when the list is non-empty.
				AppUtils.buildStatsMap(activity, taskStore, dayMinutes, tasksBySet.get(currentSet.getId()), destination, destinationId, GoalistDatabase.defaultId, AppUtils.noValue, true, true);
				return;
			}

			if (data.equals(getString(R.string.add_tasks))) {
				addTaskToSet(currentSet.getId());
				return;
			}

			// Setting editing makes onPositive update the existing set instead of adding a new
			// one.
			if (data.equals(getString(R.string.edit))) {
				editing = true;
				showDefineSetDialog(null, null, false);
				return;
			}

			if (data.equals(getString(R.string.delete))) {
				confirmDeleteSet(currentSet);
				return;
			}
		}

		//ctxListTask
		if (dialogId.equals("ctxListTask") && contextTask!=null) {
			// contextTask is cleared once the task card opens, so later results for this menu are
			// ignored.
			if (data.equals(getString(R.string.edit))) {
				AppUtils.openTaskCard(activity, destinationId, contextTask.getTaskId(), contextTask.getTaskType());
				contextTask=null;
				return;
			}

			if (data.equals(getString(R.string.remove))) {
				DialogFactory.createDialog(
						activity,
						contextTask.getTitle(),
						getString(R.string.sure_to_remove_it),
						getString(android.R.string.cancel),
						getString(R.string.remove),
						"removeTask" );
				return;
			}

			// Adds the same task to its set once more, then refreshes the cache and redraws the
			// set.
			if (data.equals(getString(R.string.ctx_add_again))) {
				AppUtils.addTask(activity, taskStore, dayMinutes, contextTask, (byte) 101, contextTask.getSetId(), -1, "add", false, false);
				loadTasksForSet(contextTask.getSetId());
				reloadSetTasks(contextTask.getSetId());
				return;
			}

			if (data.equals(getString(R.string.ctx_add_before))) {
				// The set is refused when it already totals 1440 minutes or more. Otherwise
				// Categories opens for this set, with this task's position as the insert-before
				// point.
				if (totalMinutes(tasksBySet.get(contextTask.getSetId())) >= 1440) {
					DialogFactory.showOkDialog(this, null, getString(R.string.list_full), null);
					return;
				}
				final Intent intent = new Intent(activity, Categories.class);
				//the set of user tasks
				intent.putExtra("destination", (byte) 101);
				intent.putExtra("destinationId", contextTask.getSetId());
				intent.putExtra("dayMinutes", dayMinutes);
				intent.putExtra("addBefore", contextTask.getPosition());
				startActivity(intent);
			}

			if (data.equals(getString(R.string.ctx_enable_remind))) {
				// The reminder, fixed-duration and fixed-start items all follow one pattern. They
				// change the flag on contextTask and write every default back through
				// updateSetTask. Then they reload the cache and redraw the set, so the row icons
				// and the next menu's item texts match.
				contextTask.setRemindOn();
				taskStore.updateSetTask(contextTask, contextTask.getSetId(), contextTask.getTaskId(), contextTask.getPosition(), contextTask.getDuration(), contextTask.getFdByDefault(), contextTask.getFsByDefault(), contextTask.getRemindDefault());
				loadTasksForSet(contextTask.getSetId());
				reloadSetTasks(contextTask.getSetId());
				return;
			}

			if (data.equals(getString(R.string.ctx_disable_remind))) {
				contextTask.clearRemindDefault();
				taskStore.updateSetTask(contextTask, contextTask.getSetId(), contextTask.getTaskId(), contextTask.getPosition(), contextTask.getDuration(), contextTask.getFdByDefault(), contextTask.getFsByDefault(), contextTask.getRemindDefault());
				loadTasksForSet(contextTask.getSetId());
				reloadSetTasks(contextTask.getSetId());
				return;
			}

			if (data.equals(getString(R.string.fix_fd))) {
				contextTask.fixDuration();
				taskStore.updateSetTask(contextTask, contextTask.getSetId(), contextTask.getTaskId(), contextTask.getPosition(), contextTask.getDuration(), contextTask.getFdByDefault(), contextTask.getFsByDefault(), contextTask.getRemindDefault());
				loadTasksForSet(contextTask.getSetId());
				reloadSetTasks(contextTask.getSetId());
				return;
			}

			if (data.equals(getString(R.string.unfix_fd))) {
				contextTask.unfixDuration();
				taskStore.updateSetTask(contextTask, contextTask.getSetId(), contextTask.getTaskId(), contextTask.getPosition(), contextTask.getDuration(), contextTask.getFdByDefault(), contextTask.getFsByDefault(), contextTask.getRemindDefault());
				loadTasksForSet(contextTask.getSetId());
				reloadSetTasks(contextTask.getSetId());
				return;
			}

			if (data.equals(getString(R.string.fix_fs))) {
				contextTask.setFsOn();
				taskStore.updateSetTask(contextTask, contextTask.getSetId(), contextTask.getTaskId(), contextTask.getPosition(), contextTask.getDuration(), contextTask.getFdByDefault(), contextTask.getFsByDefault(), contextTask.getRemindDefault());
				loadTasksForSet(contextTask.getSetId());
				reloadSetTasks(contextTask.getSetId());
				return;
			}

			if (data.equals(getString(R.string.unfix_fs))) {
				contextTask.clearFsDefault();
				taskStore.updateSetTask(contextTask, contextTask.getSetId(), contextTask.getTaskId(), contextTask.getPosition(), contextTask.getDuration(), contextTask.getFdByDefault(), contextTask.getFsByDefault(), contextTask.getRemindDefault());
				loadTasksForSet(contextTask.getSetId());
				reloadSetTasks(contextTask.getSetId());
				return;
			}

			// Opens Categories in replace mode at this task's position. Opening the menu made this
			// row the selection, so calling clickTask on it turns the selection off before the
			// toolbar is refreshed.
			if (data.equals(getString(R.string.ctx_replace))) {
				final Intent intent = new Intent(this, Categories.class);
				//the set of user tasks
				intent.putExtra("destination", (byte) 101);
				intent.putExtra("destinationId", contextTask.getSetId());
				intent.putExtra("dayMinutes", dayMinutes);
				intent.putExtra("operation", "replace");
				intent.putExtra("position", contextTask.getPosition());
				startActivity(intent);
				clickTask(selectedTaskView);
				updateToolbarVisibility();
				return;
			}

			if (data.equals(getString(R.string.history_cal))) {
				showHistoryCalendar();
				return;
			}

			// This item is only added to the menu when Main.debugDump is set.
			if (data.equals(getString(R.string.history_graph))) {
				showHistoryGraph();
				return;
			}

		} //context list

		// The history dialog's result is handed to the main screen as a string.
		if (dialogId.equals("taskHistory")) {
			AppUtils.openMainScreen(activity, (String) data);
		}


		if (dialogId.equals("removeTask") && contextTask !=null && data.equals(getString(R.string.remove))) {
			// The set id is read before contextTask is cleared. The selection is dropped too,
			// because the reload replaces the removed row's objects and views.
			int setId = contextTask.getSetId();
			taskStore.removeTaskFromSet(contextTask, setId);
			contextTask=null;
			selectedTask=null;
			selectedTaskView=null;
			updateToolbarVisibility();
			loadTasksForSet(setId);
			reloadSetTasks(setId);
			return;
		}

		if (dialogId.equals("editDuration") && selectedTask!=null) {
			// The seekbar's range was set in onLongClick, from the minimum task duration to
			// maxAllowed. The value is stored only when it differs from the current duration.
			int newDur = editDurationDialog.getDurationMinutes("duration");
			if (newDur != selectedTask.getDuration()) {
				selectedTask.setDuration(activity, newDur);
				taskStore.updateSetTask(selectedTask, selectedTask.getSetId(), selectedTask.getTaskId(), selectedTask.getPosition(), newDur, selectedTask.getFdByDefault(), selectedTask.getFsByDefault(), selectedTask.getRemindDefault());
				loadTasksForSet(selectedTask.getSetId());
				reloadSetTasks(selectedTask.getSetId());
			}
		}

	}

// -------------------------------------------------------------------------------------------------

	/**
	 * Logic on what's happening when OK is clicked
	 */
	@Override
	public void onPositive(DialogFragment d) {
		// The dialog is dismissed first, so every later return leaves it closed unless
		// showDefineSetDialog reopens it.
		d.dismiss();

		//if the daily list is being converted to a task set, or a selection from the daily list is being converted
		if (d.getTag().equals("defineSet")) {
			if (defineSetDialog ==null) {
				AppUtils.logWithTag("e","mDefineSetDialog is null"); return;
			}
			// The spinner exists only when the dialog was built with addNewOrOverwrite.
			int mNewOrOverwriteSelectedIdx = defineSetDialog.getSelectedIndex("newOrOverwrite");

			// Overwrite: the existing set at the chosen index is emptied with resetSet and then
			// refilled by convertTasksToSet. The loop maps the spinner index to setList, and this
			// relies on getSetNames listing names in setList order.
			if (mNewOrOverwriteSelectedIdx==1) {
				int mExistingSelectedIdx = defineSetDialog.getSelectedIndex("existingList");
				int setId=-1;
				for(int i=0; i<setList.size(); i++) {
					if (i==mExistingSelectedIdx) {
						setId=setList.get(i).getId();
						expandedStates.put(setId, true);
						taskStore.resetSet(setId);
						convertTasksToSet(setId);
						return;
					}
				}
				// Reached only when the spinner index falls outside setList.
				if (setId==-1) {
					AppUtils.logWithTag("e", "Overwrite chosen but idx not found");
				}
				return;
			}

			//save the possibly changed name
			ensureEditingSet();
			isSetNameChanged();
			// For a new set the original name is null and is compared as empty. If the field is
			// left blank, nothing is copied, currentSet's name stays null and the dialog reopens
			// with an error.
			if (currentSet.getName()==null || currentSet.getName().equals("")) {
				showDefineSetDialog(getString(R.string.name_cannot_be_empty), null, false);
				return;
			}

			int setId=-1;
			String[] result;
			// The store returns a result code and a set id as strings. The code is "OK" on
			// success; otherwise it is a message, and the task_set_exists message reopens the
			// dialog for a new name.
			if (editing)
				result = taskStore.updateTaskSet(currentSet);
			else
				result = taskStore.addTaskSet(currentSet);
			String resultCode=result[0];
			setId = Integer.valueOf(result[1]);
			// Marking the set expanded makes the rebuild, or the conversion that follows, show its
			// tasks at once.
			expandedStates.put(setId, true);
			if (resultCode.equals(getString(R.string.task_set_exists))) {
				showDefineSetDialog(resultCode, null, false);
				return;
			}
			if (!resultCode.equals("OK")) {
				DialogFactory.showOkDialog(activity, getString(R.string.error),	resultCode, null);
				return;
			}
			if (resultCode.equals("OK") && setId>-1) {
				// Editing only renames the header in place. A new set either receives the
				// converted tasks or triggers a full reload, and only an "OK" result reaches here.
				if (editing) {
					TextView title = AppUtils.findExpanderTextView(setHeaderViews.get(currentSet.getId()));
					title.setText(currentSet.getName());
				} else {
					//when converting, the tasks are copied into the set and the sets are reloaded afterwards
					if (intentAction.equals("convertDay") || intentAction.equals("convertSelection")) {
						convertTasksToSet(setId);
					} else {
						reloadSets();
					}
				}
				resetEditState();
				return;
			}
			return;
		}

	}

	public void addSetHeader(final TaskSet set, final int dbIdx) {
		String setName = set.getName();
		// SparseBooleanArray returns false for unknown ids, so a set seen for the first time
		// starts collapsed.
		boolean isSetContainerVisible = expandedStates.get(set.getId());
		final LinearLayout expanderLayout = AppUtils.createExpanderLayout(activity, iconProvider, setName, isSetContainerVisible, 10, true);
		setHeaderViews.put(set.getId(), expanderLayout);
		TextView expanderTextSub = AppUtils.findExpanderSubtextView(expanderLayout);
		expanderTextSub.setVisibility(View.VISIBLE);
		// The first subtitle uses the set's stored count and threshold. SetSummaryUpdater later
		// replaces it with values computed from the loaded tasks.
		expanderTextSub.setText(String.format(getString(R.string.task_set_expander_summary), set.getCount(), DateTimeUtils.formatMinutes(activity, set.getThreshold())));
		// The header is built on the worker thread but inserted at its list index on the UI
		// thread.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				AppUtils.addViewAt(mainLayout, expanderLayout, dbIdx);
			}
		});
		final ImageView upDownIcon = AppUtils.findExpanderUpDownIcon(expanderLayout);
		final LinearLayout container = AppUtils.findExpanderContainer(expanderLayout);
		setContainers.put(set.getId(), container);
		//setups click on the set (expand/collapse)
		View.OnClickListener listenerOut = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The stored flag is flipped first, so the reads that follow see the new state.
				expandedStates.put(set.getId(), !expandedStates.get(set.getId()));
				AppUtils.refreshGoalView(activity, iconProvider, expandedStates.get(set.getId()), container, upDownIcon);
				if (expandedStates.get(set.getId())) {
					AppUtils.scrollToViewTop(scrollView, expanderLayout, uiHandler);
					long now = GoalistDatabase.currentTime();
					// Expanding reloads only when the current time is past the set's last render
					// stamp. The default of 0 forces the first load.
					if ( now > setLoadTimes.get(set.getId(), 0L) ) {
						loadTasksForSet(set.getId());
						reloadSetTasks(set.getId());
					}
				} else {
					// Collapsing drops the selection and hides the task buttons, since the row is
					// no longer visible.
					if (selectedTask!=null && selectedTaskView!=null) {
						selectionHighlighter.applyState(activity, selectedTaskView, "deselected", selectedTask.getColorIndex());
						selectedTask =null;
						selectedTaskView =null;
						updateToolbarVisibility();
					}
				}
			}
		};

		LinearLayout expInner = AppUtils.findExpanderInnerView(expanderLayout);
		expInner.setOnClickListener(listenerOut);
		// Long presses are registered on the inner view, and onCreateContextMenu maps it back to
		// its set through viewToSet.
		viewToSet.put(expInner, set);
		registerForContextMenu(expInner);
	}

// -------------------------------------------------------------------------------------------------

	public void addTaskToSet(int setId) {
		// The set's tasks must be cached, because totalMinutes reads tasksBySet. A set that
		// already totals 1440 minutes or more is refused. Otherwise Categories opens with this set
		// as the destination.
		if (totalMinutes(tasksBySet.get(setId)) >= 1440) {
			DialogFactory.showOkDialog(this, null, getString(R.string.list_full), null);
			return;
		}
		AppUtils.sendAnalyticsEvent(activity, "Task set operations", "Ctx menu option clicked", "Add task to set option click");
		final Intent intent = new Intent(activity, Categories.class);
		//the set of user tasks
		intent.putExtra("destination", (byte) 101);
		intent.putExtra("destinationId", setId);
		intent.putExtra("dayMinutes", dayMinutes);
		startActivity(intent);
	}

// -------------------------------------------------------------------------------------------------

	private boolean isPositionsValid(final List<Task> tasks) {
		// Positions must run 1, 2, 3 and so on in list order; for example, 1, 2, 4 fails at the
		// third task. A mismatch makes the store correct that set and returns false, so the caller
		// reloads it. A null or empty list counts as valid.
		if (tasks==null || tasks.size()==0) return true;
		int expectedPos=0;
		for (Task t : tasks) {
			expectedPos++;
			if (t.getPosition()!=expectedPos) {
				taskStore.correctTaskPositions(t.getSetId());
				return false;
			}
		}
		return true;
	}

// -------------------------------------------------------------------------------------------------

	public void updateUpDownButtons(final Task task) {
		AppUtils.logError("checkDownUpButtons start  mPerSetTasksList="+tasksBySet+" mPerSetTasksList.size="+tasksBySet.size()+" task.getSetId()="+task.getSetId()+" mPerSetTasksList.get(task.getSetId())"+tasksBySet.get(task.getSetId()));
		// The update goes through the worker handler and then back to the UI handler. That way it
		// runs after any worker job already queued, such as a pending render or reload.
		AppUtils.postRunnable(activity, workerHandler, new Runnable() {
			@Override
			public void run() {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						// With fewer than two tasks both buttons are removed. At position 1 the
						// image button is hidden, and at the last position the check button is
						// hidden. INVISIBLE keeps the space, so the remaining button does not
						// shift.
						if (tasksBySet.get(task.getSetId()).size() < 2) {
							AppUtils.findCheckButton(toolbar).setVisibility(View.GONE);
							AppUtils.findImageButton(toolbar).setVisibility(View.GONE);
						} else {
							if (task.getPosition() == 1) {
								AppUtils.findCheckButton(toolbar).setVisibility(View.VISIBLE);
								AppUtils.findImageButton(toolbar).setVisibility(View.INVISIBLE);
							} else {
								if (task.getPosition() == tasksBySet.get(task.getSetId()).size()) {
									AppUtils.findCheckButton(toolbar).setVisibility(View.INVISIBLE);
								} else {
									AppUtils.findCheckButton(toolbar).setVisibility(View.VISIBLE);
								}
								AppUtils.findImageButton(toolbar).setVisibility(View.VISIBLE);
							}
						}
					}
				});
			}
		}, false, true);

	}

// -------------------------------------------------------------------------------------------------

	public void ensureEditingSet() {
		// originalSet copies currentSet only the first time, so later name checks compare against
		// the name as it was before editing.
		if (currentSet ==null) currentSet =new TaskSet();
		if (originalSet==null) {
			originalSet=new TaskSet();
			originalSet.copyFrom(currentSet);
		}
	}

// -------------------------------------------------------------------------------------------------

	@Override
	public void onClick(View v) {
		if (v==null) return;

		if (v.getId()==AppUtils.getBtnMoreId()) {
			if (selectedTaskView !=null) openContextMenu(selectedTaskView);
			//no return here - so that popup menus are closed when clicking on items
		}

		if (v.getId()==R.id.task_item) {
			clickTask(v);
		}

		// Moves the selected task in the store, then reloads and redraws its set. The renderer
		// finds the selection again by id and active number.
		if (v.getId()==AppUtils.getBtnUpId() ||
				v.getId()==AppUtils.getDownButtonId()) {
			if (selectedTask !=null) {
				AppUtils.logError("onClick up/down clicked");
				if (v.getId()==AppUtils.getBtnUpId())
					taskStore.moveTaskUp(selectedTask);
				if (v.getId()==AppUtils.getDownButtonId())
					taskStore.moveTaskDown(selectedTask);
				loadTasksForSet(selectedTask.getSetId());
				reloadSetTasks(selectedTask.getSetId());
				AppUtils.logError("onClick up/down end");
			}
		}

		if (v.getId()==AppUtils.getIncButtonId() ||
				v.getId()==AppUtils.getBtnDecId()) {
			if (selectedTask !=null) {
				// maxAllowed is a day's minutes minus the other tasks' minutes. For example, a set
				// sum of 1400 with the selected task at 60 gives 1440 - 1340 = 100.
				int sum = totalMinutes(tasksBySet.get(selectedTask.getSetId()));
				int maxAllowed= AppUtils.minutesPerDay -(sum - selectedTask.getDuration());
				// An increase is refused when the task is already at maxAllowed, at a whole day,
				// or the set totals 1440. A decrease is refused at the minimum duration.
				if (v.getId()==AppUtils.getIncButtonId() &&
						(
							selectedTask.getDuration() ==maxAllowed ||
							selectedTask.getDuration() ==AppUtils.minutesPerDay ||
							sum==1440
						)
				) {
					AppUtils.showLongToast(activity, getString(R.string.task_set_full));
					return;
				}
				if (v.getId()==AppUtils.getBtnDecId() && selectedTask.getDuration() ==AppUtils.getTaskMinDuration(activity)) {
					AppUtils.showLongToast(activity, getString(R.string.task_already_has_min_length_allowed));
					return;
				}
				int originalDuration = selectedTask.getDuration();
				int newDuration = originalDuration;
				// Each step is one minimum task duration; with a 15-minute step, 45 becomes 60 or
				// 30. The store and the view are updated only when the duration changed.
				if (v.getId()==AppUtils.getIncButtonId() && selectedTask.getDuration() <AppUtils.minutesPerDay) {
					newDuration+=AppUtils.getTaskMinDuration(activity);
				}
				if (v.getId()==AppUtils.getBtnDecId() && selectedTask.getDuration() > AppUtils.getTaskMinDuration(activity)) {
					newDuration-=AppUtils.getTaskMinDuration(activity);
				}
				if (newDuration!= selectedTask.getDuration()) {
					selectedTask.setDuration(activity, newDuration);
					taskStore.updateSetTask(selectedTask, selectedTask.getSetId(), selectedTask.getTaskId(), selectedTask.getPosition(), newDuration, selectedTask.getFdByDefault(), selectedTask.getFsByDefault(), selectedTask.getRemindDefault());
					loadTasksForSet(selectedTask.getSetId());
					reloadSetTasks(selectedTask.getSetId());
				}
				AppUtils.logError("onClick +/- end");
				return;
			}
		}

	}

// -------------------------------------------------------------------------------------------------

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AppUtils.logError("onCreateContextMenu start");

		// Set header branch: it fills currentSet, sets editing, and builds the menu whose item
		// texts onResult matches under ctxListSet.
		if (v.getId()==AppUtils.getExpanderInnerId()) {
			currentSet =null;
			try {
				currentSet = viewToSet.get(v);
			} catch (Exception e) {
				AppUtils.logMessage(activity, "e", "onCreateContextMenu: failed to get expander->set mapping", null);
			}
			if (currentSet ==null) return;
			editing=true;

			contextDialog  = new FlexibleDialog(activity);
			contextDialog.putArgument("title", currentSet.getName());
			contextDialog.putArgument("__FD_container_no_padding", "__FD_true");
			contextDialog.putArgument("__FD_leftButton", "__FD_hide");
			contextDialog.putArgument("__FD_rightButton", "__FD_hide");
			contextDialog.addElement("listDialog", "ctxListSet");
			// Loads the tasks synchronously when they are not cached, because the size check below
			// reads the list.
			if (tasksBySet.get(currentSet.getId())==null) {
				loadTasksForSet(currentSet.getId());
			}
			// Adding to the day list is offered only for a non-empty set in add or addBefore mode.
			if (tasksBySet.get(currentSet.getId()).size()>0 && (addMode.equals("add") || addMode.equals("addBefore") )) {
				contextDialog.addListItem("ctxListSet", R.string.add_to_day_list, iconProvider.getIcon(IconSet.ICON_ADD));
				contextDialog.endListItem("ctxListSet");
			}
			contextDialog.addListItem("ctxListSet", R.string.add_tasks, iconProvider.getIcon(IconSet.ICON_ADD));
			contextDialog.endListItem("ctxListSet");
			contextDialog.addListItem("ctxListSet", R.string.edit, iconProvider.getIcon(IconSet.ICON_EDIT));
			contextDialog.endListItem("ctxListSet");
			contextDialog.addListItem("ctxListSet", R.string.delete, iconProvider.getIcon(IconSet.ICON_DELETE));
			contextDialog.show(getSupportFragmentManager(), "ctxDialog");
			return;
		}

		// Task row branch: a long press does not click the row, so the row is highlighted and made
		// the selection here before the menu is built.
		if (v.getId()== R.id.task_item) {
			AppUtils.logError("onCreateContextMenu for task_item");
			contextTask =null;
			try {
				contextTask = viewToTask.get(v);
			} catch (Exception e) {
				AppUtils.logMessage(activity, "e", "onCreateContextMenu: failed to get view->task mapping", null);
			}
			if (contextTask ==null) return;
			//must mark it, as it does not react on item click here
			selectionHighlighter.applyState(activity, v, "selected", contextTask.getColorIndex());
			//the check is to avoid reapplying toolbar state and actually switching on/off buttons
			//when we open context menu but the selection didn't change
			if (contextTask !=selectedTask) {
				AppUtils.logError("onCreateContextMenu task not the same as last selected");
				if (selectedTask!=null && selectedTaskView!=null) {
					selectionHighlighter.applyState(activity, selectedTaskView, "deselected", selectedTask.getColorIndex());
				}
				selectedTask = contextTask;
				selectedTaskView = (LinearLayout)v;
				AppUtils.logError("onCreateContextMenu going to show toolbar");
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						updateToolbarVisibility();
					}
				});
			}
			contextDialog  = new FlexibleDialog(activity);
			contextDialog.putArgument("title", contextTask.getTitle());
			contextDialog.putArgument("__FD_container_no_padding", "__FD_true");
			contextDialog.putArgument("__FD_leftButton", "__FD_hide");
			contextDialog.putArgument("__FD_rightButton", "__FD_hide");
			contextDialog.addElement("listDialog", "ctxListTask");
			contextDialog.addListItem("ctxListTask", R.string.edit, iconProvider.getIcon(IconSet.ICON_EDIT));
			contextDialog.endListItem("ctxListTask");
			contextDialog.addListItem("ctxListTask", R.string.ctx_add_again, iconProvider.getIcon(IconSet.ICON_ADD_AGAIN));
			contextDialog.endListItem("ctxListTask");
			contextDialog.addListItem("ctxListTask", R.string.ctx_add_before, iconProvider.getIcon(IconSet.ICON_ADD_BEFORE));
			contextDialog.endListItem("ctxListTask");
			// Each toggle item reflects the task's current flag and offers the opposite state.
			if (contextTask.isRemindOn()) {
				contextDialog.addListItem("ctxListTask", R.string.ctx_disable_remind, iconProvider.getIcon(IconSet.ICON_REMIND_OFF));
			} else {
				contextDialog.addListItem("ctxListTask", R.string.ctx_enable_remind, iconProvider.getIcon(IconSet.ICON_REMIND_ON));
			}
			contextDialog.endListItem("ctxListTask");
			if (contextTask.isFixedDuration()) {
				contextDialog.addListItem("ctxListTask", R.string.unfix_fd,iconProvider.getIcon(IconSet.ICON_UNFIX_FD));
			} else {
				contextDialog.addListItem("ctxListTask", R.string.fix_fd,iconProvider.getIcon(IconSet.ICON_FIX_FD));
			}
			contextDialog.endListItem("ctxListTask");
			if (contextTask.isFixedStart()) {
				contextDialog.addListItem("ctxListTask", R.string.unfix_fs, iconProvider.getIcon(IconSet.ICON_UNFIX_FS));
			} else {
				contextDialog.addListItem("ctxListTask", R.string.fix_fs, iconProvider.getIcon(IconSet.ICON_FIX_FS));
			}
			contextDialog.endListItem("ctxListTask");
			contextDialog.addListItem("ctxListTask", R.string.ctx_replace, iconProvider.getIcon(IconSet.ICON_REPLACE));
			contextDialog.endListItem("ctxListTask");
			contextDialog.addListItem("ctxListTask", R.string.remove, iconProvider.getIcon(IconSet.ICON_DELETE));
			contextDialog.endListItem("ctxListTask");
			contextDialog.addListItem("ctxListTask", R.string.history_cal, iconProvider.getIcon(IconSet.ICON_HISTORY));
			// The graph item is shown only when Main.debugDump is set.
			if (Main.debugDump) {
				contextDialog.endListItem("ctxListTask");
				contextDialog.addListItem("ctxListTask", R.string.history_graph, iconProvider.getIcon(IconSet.ICON_HISTORY));
			}
			contextDialog.show(getSupportFragmentManager(), "ctxDialog");

			return;
		} //task_item

	}


// -------------------------------------------------------------------------------------------------

	//responsible for populating the actionbar (eq. toolbar)

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.task_sets_card_menu, menu);
		AppUtils.setupMenu(activity, menu);
		return true;
  }


// -------------------------------------------------------------------------------------------------

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	protected void onDestroy() {
		// quitSafely needs API 18 and lets messages already due finish; quit on older devices
		// drops pending work.
		if (Build.VERSION.SDK_INT < 18) {
			workerHandler.getLooper().quit(); //releases the non-UI thread
		} else {
			workerHandler.getLooper().quitSafely();
		}
		super.onDestroy();
	} // method onDestroy

// -------------------------------------------------------------------------------------------------

	@Override
	public boolean onLongClick(View v) {
		// A long press on + or - opens a seekbar dialog instead of stepping, after the same checks
		// as onClick. onResult saves the chosen value under editDuration.
		if (v.getId()==AppUtils.getIncButtonId() ||
				v.getId()==AppUtils.getBtnDecId()) {
			if (selectedTask !=null) {
				AppUtils.logError("onLongClick +/- clicked");
				if (v.getId()==AppUtils.getIncButtonId() ||
						v.getId()==AppUtils.getBtnDecId()) {
					int sum = totalMinutes(tasksBySet.get(selectedTask.getSetId()));
					int maxAllowed = AppUtils.minutesPerDay -(sum - selectedTask.getDuration());
					if (v.getId() == AppUtils.getIncButtonId() &&
								(
										selectedTask.getDuration()== maxAllowed ||
										selectedTask.getDuration()==AppUtils.minutesPerDay ||
										sum == 1440
								)
					) {
						AppUtils.showLongToast(activity, getString(R.string.task_set_full));
						return false;
					}
					if (v.getId() == AppUtils.getBtnDecId() && selectedTask.getDuration()==AppUtils.getTaskMinDuration(activity)) {
						AppUtils.showLongToast(activity, getString(R.string.task_already_has_min_length_allowed));
						return false;
					}

					// The seekbar runs from the minimum task duration to maxAllowed and starts at
					// the current duration.
					editDurationDialog = new FlexibleDialog(activity);
					editDurationDialog.putArgument("title", String.format(getString(R.string.edit_duration_dialog_title), selectedTask.getTitle()));
					editDurationDialog.addElement("SPACER_MINI", "spacer");
					editDurationDialog.putInt("height", 20);
					editDurationDialog.beginElement();
					editDurationDialog.setTag("duration");
					editDurationDialog.setType("seekbarDuration");
					editDurationDialog.setMin(AppUtils.getTaskMinDuration(activity));
					editDurationDialog.setMax(maxAllowed);
					editDurationDialog.setInitialIntValue(selectedTask.getDuration());
					editDurationDialog.show(getSupportFragmentManager(), "editDuration");
				}
			}
		}
		AppUtils.logError("onClick +/- end");
		return false;
	}



// -------------------------------------------------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		String title = (String) item.getTitle();
		// Navigation items go to the shared helper first. The new-set item is checked only when
		// the helper declines, and every item is reported as handled.
		boolean res=AppUtils.onNavigationItemSelected(activity, item, destination, destinationId);
		if (res==true) return true;

		if (item.getItemId()==R.id.new_task_set) {
			editing=false;
			showDefineSetDialog(null, null, false);
		}

		return true;
	}

// -------------------------------------------------------------------------------------------------

	@Override
	public void onPause() {
		super.onPause();
	}

// -------------------------------------------------------------------------------------------------

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		try {
			// Gets back the define-set dialog reference that onSaveInstanceState stored.
			defineSetDialog = (FlexibleDialog) savedInstanceState.getParcelable("mDefineSetDialog");
			// The scroll is delayed by 300 ms instead of applied now, while the headers from
			// reloadSets are still being posted.
			uiHandler.postDelayed(new Runnable() {
				public void run() {
					if (scrollView!=null && savedInstanceState!=null && savedInstanceState.containsKey("scrollViewPosition")) scrollView.scrollTo(0, savedInstanceState.getInt("scrollViewPosition"));
				}
			}, 300);
		} catch(Exception e) {
			AppUtils.logWithTag("e","onRestoreInstanceState error: ");
			e.printStackTrace();
		}
	}
// onRestoreInstanceState

// -------------------------------------------------------------------------------------------------

	@Override
	protected void onResume() {
		super.onResume();
		// Gets the store again when it is missing or closed.
		if (taskStore ==null || !taskStore.isDatabaseOpen()) taskStore = GoalistDatabase.getInstance(appContext);
	}

// -------------------------------------------------------------------------------------------------

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		try {

			savedInstanceState.putInt("scrollViewPosition",scrollView.getScrollY());
			// Expanded states are saved as two parallel arrays, ids and flags, in the same order.
			// onCreate restores them only when the lengths match.
			int[] expandedIds = new int[expandedStates.size()];
			boolean[] expandedStatesBole = new boolean[expandedStates.size()];
			for(int i=0; i<expandedStates.size(); i++) {
				expandedIds[i]= expandedStates.keyAt(i);
				expandedStatesBole[i]= expandedStates.valueAt(i);
			}
			savedInstanceState.putIntArray("expandedIds", expandedIds);
			savedInstanceState.putBooleanArray("expanded", expandedStatesBole);
			savedInstanceState.putParcelable("mDefineSetDialog", defineSetDialog);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

// -------------------------------------------------------------------------------------------------

	@Override
	protected void onStart() {
		// When hasScreenChanged reports a change for the applied theme, the main screen opens and
		// this activity finishes; super.onStart still runs.
		if (AppUtils.hasScreenChanged(this, themeId)) {
			AppUtils.openMain(activity);
			finish();
		}
		super.onStart();
		// Heights are read again on every start, so configuration changes show on the next render.
		minHeight =Float.valueOf(Conf.getInt(activity, PrefKey.DAY_PLAN_ELEM_MIN_HEIGHT.name()));
		baseHeight= Float.valueOf(AppUtils.dpToPx(activity, Conf.getInt(activity, PrefKey.DAY_PLAN_ELEM_BASE_HEIGHT.name())));
		maxHeight =Float.valueOf(Conf.getInt(activity, PrefKey.DAY_PLAN_ELEM_MAX_HEIGHT.name()));
		AppUtils.reportActivityStart2(activity);
		if (taskStore ==null || !taskStore.isDatabaseOpen()) taskStore = GoalistDatabase.getInstance(appContext);
		if (  GoalistDatabase.currentTime() > lastRefreshTime ) {
			// setList is filled synchronously by reloadSets in onCreate, before this loop runs.
			// Only expanded sets with an older render stamp are refreshed.
			long now=GoalistDatabase.currentTime();
			//load tasks for expanded sets that are out of date
			for(TaskSet set : setList)
				if (expandedStates.get(set.getId()) && now > setLoadTimes.get(set.getId(), 0L) ) {
					loadTasksForSet(set.getId());
					reloadSetTasks(set.getId());
				}
		}
	}

// -------------------------------------------------------------------------------------------------

	@Override
	protected void onStop() {
		AppUtils.reportActivityStop2(activity);
		super.onStop();
	}

// -------------------------------------------------------------------------------------------------

	public void reloadSets() {
		if (taskStore ==null || !taskStore.isDatabaseOpen()) taskStore = GoalistDatabase.getInstance(appContext);
		if (taskStore==null) return;
		// setList is filled here on the calling thread. The headers are then built on the worker
		// thread in list order.
		setList = taskStore.getAllCategories();
		// Replaced because every header and its inner view is rebuilt.
		viewToSet=new HashMap<>();
		AppUtils.postRunnable(activity, workerHandler, new Runnable() {
			@Override
			public void run() {
				for(int i=0; i<setList.size(); i++) {
					addSetHeader(setList.get(i), i);
				}

				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						// A single new-set row is added at the end of mainLayout, and skipped when
						// a view with the add-button id is already there.
						if (mainLayout.findViewById(AppUtils.getAddButtonId()) == null) {
							View addSetView =
								AppUtils.getDialogLayout(activity, getString(R.string.new_task_set));
							addSetView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									editing= false;
									showDefineSetDialog(null, null, false);
								}
							});
							mainLayout.addView(addSetView);
						}
					}
				});
				// Called with the set count and 1 for the trailing new-set row, so surplus headers
				// from a longer earlier list are removed from the end.
				AppUtils.trimChildViewsFromEnd(uiHandler, setList.size(), 1, mainLayout);

				// onStart compares this stamp with the current time before refreshing expanded
				// sets.
				lastRefreshTime = System.currentTimeMillis();

				// Expanded sets are loaded and rendered here on the worker thread; collapsed sets
				// wait until they are expanded.
				for(TaskSet set : setList)
					if (expandedStates.get(set.getId()) && GoalistDatabase.currentTime() > setLoadTimes.get(set.getId(), 0L) ) {
						loadTasksForSet(set.getId());
						reloadSetTasks(set.getId());
					}
				}
		}, false, true);
	}

// -------------------------------------------------------------------------------------------------

	public boolean isSetNameChanged() {
		// Without a dialog there is no new name to compare.
		if (defineSetDialog ==null) {
			return false;
		}
		String newName = defineSetDialog.getTrimmedText("setName");
		String oldName="";
		// originalSet must already exist, as ensureEditingSet creates it. A null original name is
		// compared as empty.
		if (originalSet.getName()!=null) oldName= originalSet.getName();
		boolean changed = newName.equals(oldName)	? false : true;
		// Only a changed name is copied into currentSet.
		if (changed) currentSet.setLabel(newName);
		return changed;
	}

// -------------------------------------------------------------------------------------------------

	public void loadTasksForSet(int setId) {
		// Replaces the cached list for setId with a fresh read from the store. The recursive call
		// scans every cached set again, so each pass handles one corrected set.
		tasksBySet.put(setId,
			taskStore.getSetTasks(setId)
		);
		// Positions are checked for every cached set. Any correction reloads the corrected set,
		// and the loop stops.
		for(TaskSet set : setList) {
			if (!isPositionsValid(tasksBySet.get(set.getId()))) {
				//positions were corrected - reload the set in question
				loadTasksForSet(set.getId());
				break;
			}
		}
	}

// -------------------------------------------------------------------------------------------------

	@Override
	public void onNegative(DialogFragment d) {
		// Cancel clears currentSet, originalSet and editing, so the next define-set dialog starts
		// without leftovers.
		resetEditState();
	}

// -------------------------------------------------------------------------------------------------

	public void resetEditState() {
		originalSet=null;
		currentSet=null;
		editing=false;
	}

// -------------------------------------------------------------------------------------------------

	public void showDefineSetDialog(String errorMsg, String title, boolean addNewOrOverwrite) {
		defineSetDialog = new FlexibleDialog(activity);
		// currentSet is created when absent, so the name lookup at the end never dereferences
		// null.
		if (currentSet ==null) currentSet =new TaskSet();
		// An explicit title wins; otherwise the title follows the editing flag.
		String theTitle = AppUtils.isBlank(title)
				?
					editing ? getString(R.string.edit_set_dialog_title)	: getString(R.string.add_set_dialog_title)
				:
					title;
		defineSetDialog.putArgument("title", theTitle);
		if (errorMsg!=null) defineSetDialog.putArgument("error", errorMsg);
		// With addNewOrOverwrite, a spinner switches between a new group holding the name field
		// and an existing group holding a set picker. newOrOverwriteAction hides one group on each
		// selection.
		if (addNewOrOverwrite) {
			defineSetDialog.addElement("multiLineSpinner", "newOrOverwrite");
			defineSetDialog.setList(
					AppUtils.getStringArray2(
						activity, R.array.ts_new_overwrite
					)
			);
			defineSetDialog.setSelectionRunnable(newOrOverwriteAction(defineSetDialog));
			defineSetDialog.addElement("group", "new");
			defineSetDialog.addElement("group", "existing");
			defineSetDialog.addElement("multiLineSpinner", "existingList");
			defineSetDialog.putBoolean("forceSpinner", true);
			defineSetDialog.setGroup("existing");
			// The picker lists names in setList order, which onPositive relies on to map the
			// chosen index back to a set.
			defineSetDialog.setList(getSetNames());

			defineSetDialog.addElement("view", "spacerNameH3");
			defineSetDialog.setCustomView(defineSetDialog.createSpacerView(16));
			defineSetDialog.setGroup("existing");
		}

		if (addNewOrOverwrite) {
			defineSetDialog.addElement("SPACER_MINI", "spacerH3");
			defineSetDialog.putInt("height", 24);
			defineSetDialog.setGroup("new");
		}
		defineSetDialog.addElement("separator", "nameH3");

		// Each setGroup call follows the element it assigns, so the separator and the name input
		// join the new group.
		if (addNewOrOverwrite) defineSetDialog.setGroup("new");

		defineSetDialog.setH3(getString(R.string.name_intro));
		defineSetDialog.addElement("textInput", "setName");
		if (addNewOrOverwrite) defineSetDialog.setGroup("new");
		defineSetDialog.setDialogId(101);
		defineSetDialog.setHintText(getString(R.string.edit_name_dialog_hint));
		// When a set is being edited, the field starts with its current name.
		if (currentSet.getName()!=null) defineSetDialog.setInitialValue(currentSet.getName());
		FlexibleDialog.showDialog(activity, defineSetDialog, "defineSet");
	}

	protected String[] getSetNames() {
		// Index i holds the name of setList.get(i).
		String[] res = new String[setList.size()];
		for (int si=0; si<setList.size(); si++) {
			res[si] = setList.get(si).getName();
		}
		return res;
	}

// ------------------------------------------------------------------------------------------------

	public void confirmDeleteSet(final TaskSet set) {
		// The deleteSet tag sends the answer to onResult, which deletes currentSet when Remove is
		// chosen.
		DialogFactory.createDialog(
				activity,
				set.getName(),
				getString(R.string.sure_to_remove_it),
				getString(android.R.string.cancel),
				getString(R.string.remove),
				"deleteSet"
		);
	}


// ------------------------------------------------------------------------------------------------

	@Override
	public void onBackPressed() {
		//Close drawer instead of exiting activity
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer);
		if (drawer!=null && drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

// ------------------------------------------------------------------------------------------------

	public void setupToolbar() {
		// Every toolbar button reports to this activity's onClick. Only + and - also get
		// long-click handling for the duration dialog.
		toolbar = AppUtils.createBottomToolbar(activity, uiHandler, outerLayout, true, true, true, true, true, true, false);
		AppUtils.findDecButton(toolbar).setOnClickListener(this);
		AppUtils.findDecButton(toolbar).setOnLongClickListener(this);
		AppUtils.findIncrementButton(toolbar).setOnClickListener(this);
		AppUtils.findIncrementButton(toolbar).setOnLongClickListener(this);
		AppUtils.findCheckButton(toolbar).setOnClickListener(this);
		AppUtils.findImageButton(toolbar).setOnClickListener(this);
		AppUtils.findMoreButton(toolbar).setOnClickListener(this);
		updateToolbarVisibility();
	}

// ------------------------------------------------------------------------------------------------

	public void updateToolbarVisibility() {
		// With no selection the toolbar is hidden. With ads on, it stays visible and only its wrap
		// button is hidden.
		if (selectedTask ==null) {
			LinearLayout tg=toolbar;
			if (AppUtils.isAdsEnabled(activity)) {
				toolbar.setVisibility(View.VISIBLE);
				tg=AppUtils.findWrapButton(toolbar);
			}
			tg.setVisibility(View.GONE);
			return;
		}
		toolbar.setVisibility(View.VISIBLE); //when ads on, this is always visible;
		View lastBtn =  AppUtils.findWrapButton(toolbar);
		lastBtn.setVisibility(View.VISIBLE);
	}

// ------------------------------------------------------------------------------------------------

	public void showHistoryCalendar() {
		// Needs a context task. The dialog's taskHistory tag sends its result to onResult.
		if (contextTask==null) return;
		final FlexibleDialog f = DialogFactory.createHistoryCalendarDialog(activity, iconProvider, workerHandler, uiHandler, contextTask.getTaskId(), DateTimeUtils.getTodayKey(appContext));
		f.show(getSupportFragmentManager(), "taskHistory");
	}

	/**
	 * Needs a context task, and opens the dialog created by createHistoryCalendarDialog under the
	 * taskHistory tag.
	 */
	public void showHistoryGraph() {
		if (contextTask==null) return;
		final FlexibleDialog f = DialogFactory.createHistoryCalendarDialog(activity, iconProvider, workerHandler, uiHandler, contextTask.getTaskId(), DateTimeUtils.getTodayKey(appContext));
		f.show(getSupportFragmentManager(), "taskHistory");

	}

// ------------------------------------------------------------------------------------------------

}
