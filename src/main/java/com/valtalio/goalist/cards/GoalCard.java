/*
 * Shows one goal as a scrollable card: its name and notes, a link to its parent value, its tags,
 * its project groups with their tasks, and a tracker graph with alarm and monitoring buttons.
 * Database reads and view inflation mostly run on a looper thread started in onCreate, and tags
 * load on a plain Thread. Changes to views already on screen are posted to uiHandler, so they
 * appear in the order they were queued. Dialog answers come back through onResult, onPositive and
 * onNegative, which dispatch on the dialog's tag string. Tapped tasks collect in selectedTasks,
 * which drives the bottom toolbar, and refresh stamps compared with GoalistDatabase.currentTime()
 * decide when a section is reloaded.
 */
package com.valtalio.goalist.cards;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.Main;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;
import com.valtalio.goalist.ThemeHelper;
import com.valtalio.goalist.audio.AudioRecorder;
import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.CatSelect;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.checklist.Category;
import com.valtalio.goalist.checklist.ChecklistEntry;
import com.valtalio.goalist.checklist.GoalProgress;
import com.valtalio.goalist.checklist.GoalSettings;
import com.valtalio.goalist.checklist.ReminderItem;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.TaskSnapshot;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.filesystem.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import android.view.ViewGroup;
import com.valtalio.goalist.IconSet;

/**
 * Activity that is its own click listener for card rows and toolbar buttons, the callback target
 * for FlexibleDialog answers, and the listener for AudioRecorder state events.
 */
public class GoalCard extends AppCompatActivity implements View.OnClickListener, FlexibleDialog.Callback, AudioRecorder.AudioListener {
	private Bundle extras;
	/**
	 * Id of the value that owns this goal. It stays -1 until loadArguments finds it in the extras
	 * or in the goal's group id, and loadArguments closes the card if it is still -1.
	 */
	private int parentValueId = -1;
	GoalProgress parentValue;
	/**
	 * Stays -1 for a goal not yet saved. onPositive sets it to the id returned by addGoal, and
	 * onStart skips its reloads while it is not positive.
	 */
	private int goalId = -1;
	private ChecklistEntry goal;
	/**
	 * Copy of goal taken by draftGoalSync before a dialog edits goal. The change checks compare
	 * against it, quitting without saving restores goal from it, and it is cleared after a save or
	 * a discard.
	 */
	private ChecklistEntry draftGoal;
	private FlexibleDialog contextDialog, defineGoalDialog, editDescriptionDialog;
	private TextView goalNameView, notesView;
	private LinearLayout colorCode, notesOuter,
			tagsOuter, tagsContainer, pathOuter, pathContainer,
			projectsOuter, projectsContainer, projectsHeader;
	public LinearLayout outerLayout;

	/**
	 * The initializers are overwritten in onCreate from the saved state. A missing key reads as
	 * false there, except projects, which default to true.
	 */
	private boolean tagsExpanded, notesExpanded = true, pathExpanded,
			projectsExpanded;
	public ScrollView scrollView;
	private GoalSettings tracker;
	private Category trackerGraph;
	/**
	 * Last known tracker state key for the goal. "U" is written when no tracker graph is shown,
	 * and checkTracker compares it with the graph's key to decide whether to store a new goal
	 * state.
	 */
	public String trackerKey;
	private String intentAction, taskMode;
	public LinearLayout toolbar;
	private ImageView stateIcon;
	/**
	 * Taken from the extras with a default of 24 * 60, and passed on when tasks are added to a day
	 * list.
	 */
	public int dayMinutes;

	/**
	 * True once the goal has a database row. It decides whether defineGoal updates or adds the
	 * goal and whether cancelling the name dialog closes the card.
	 */
	private boolean goalExists = false;

	public int themeId;
	public IconSet theme;
	public byte destination = 100;
	public int destinationId = -1;
	public Context context, appContext;
	private ReminderItem selectedValue;
	/**
	 * Graph day count seen on the previous onStart. The initial -1 makes the first onStart rely
	 * only on the database time check.
	 */
	public int graphDays = -1;
	private FlexibleDialog audioDialog, voiceSound;
	private AudioRecorder audioRecorder;
	public Intent currentIntent, newIntent;

	/**
	 * uiHandler belongs to the main thread. backgroundHandler belongs to the looper thread started
	 * in onCreate and is assigned from that thread.
	 */
	protected Handler uiHandler, backgroundHandler;
	public CatSelect catSelect;

	List<TaskSnapshot> projects;
	private TaskSnapshot selectedProject;
	private Task selectedTask, lastTappedTask;
	// Views
	private Map<View, Integer> projectIndexByView;
	private Map<View, Integer> tagIndexByView = new HashMap<View, Integer>();
	Map<View, Task> viewToTask = new HashMap<View, Task>();
	private Map<View, ReminderItem> viewToValue = new HashMap<View, ReminderItem>();
	/**
	 * Keyed by index in projects and filled together with projectIndexByView.
	 */
	private Map<Integer, View> projectViews;
	private SparseArray<View> valueViews;
	/**
	 * Keyed by list index 0..n-1 in insertion order, so valueAt(i) in populateProjects returns the
	 * expander of project i.
	 */
	private SparseArray<LinearLayout> projectExpanderViews = new SparseArray<LinearLayout>();
	/**
	 * Unlike the two maps above, this one and lastProjectLoad, projectTasks and projectExpanded
	 * are keyed by the project's revision id.
	 */
	SparseArray<LinearLayout> projectTaskContainers = new SparseArray<LinearLayout>();
	/**
	 * Time in milliseconds when a project's task rows were last built. projectClick reloads a
	 * project only when the database time is later.
	 */
	SparseArray<Long> lastProjectLoad = new SparseArray<Long>();
	SparseArray<List<Task>> projectTasks = new SparseArray<List<Task>>();
	private LinearLayout lastTappedTaskView;
	public SparseBooleanArray projectExpanded = new SparseBooleanArray();
	/**
	 * Keyed by task id. onClick uses it to find the row of the single selected task, and
	 * removeSelectedTasks uses it to clear highlights.
	 */
	SparseArray<LinearLayout> taskViewById = new SparseArray<LinearLayout>();
	List<Task> selectedTasks = new ArrayList<Task>();
	// Database
	GoalistDatabase db;
	private List<ReminderItem> values;
	private LinearLayout trackingContainer;
	private TextView alarmView, monitorView;
	protected Activity hostActivity;
	ThemeHelper highlighter;
	/**
	 * Pending on/off choice of the open alarm dialog. The dialog's toggle flips it, and it is
	 * written to the tracker's pinned flag only when the dialog saves.
	 */
	private static boolean alarmEnabled;

	/**
	 * Stamps from System.currentTimeMillis(). A section reloads only when
	 * GoalistDatabase.currentTime() is later than its stamp.
	 */
	private long lastProjectsRefresh = 0, lastTagsRefresh = 0,
			lastTrackerRefresh = 0;

	/**
	 * Asks for confirmation under the tag "deleteTracker". onResult deletes the tracker on Remove
	 * and rebuilds the graph area through checkTracker.
	 */
	private void showDeleteTrackerDialog(GoalSettings tracker) {
		if (tracker == null)
			return;
		DialogFactory.createDialog(context, tracker.getTitle(), getString(R.string.sure_to_remove_it),
				getString(android.R.string.cancel),
				getString(R.string.remove), "deleteTracker");
	}

	/**
	 * Opens the tracker editor for this goal, passing the tracker's getRepeatCount() as
	 * "trackerId". openDefineTaskNew starts the same screen without that extra, to create a
	 * tracker.
	 */
	private void editTracker(GoalSettings tracker) {
		if (tracker == null)
			return;
		Intent intent = new Intent(this, TrackerAddCard.class);
		intent.putExtra("goalId", goalId);
		intent.putExtra("trackerId", tracker.getRepeatCount());
		startActivity(intent);
	}

	/**
	 * Builds the text above the graph from the tracker range and the graph's values. The format
	 * arguments are passed in the order time range, count, to, from, min and target, and a current
	 * value other than zero adds "value / target".
	 */
	public static String buildGraphText(Context context, GoalSettings tracker, Category graph) {
		// The tracker's range: a single bound ("at least" / "at most") is also its target.
		Map<String, Integer> range = tracker.getRange(context);
		// A missing bound falls back without unboxing null. For example, a range holding only
		// "from" = 30 gives start 30 and end 30, and an empty range gives 0 and 0.
		int start = range.get("from") != null ? range.get("from") : 0;
		int end = range.get("to") != null ? range.get("to") : start;
		String from = tracker.formatOffset(context, start,
				false);
		String to = tracker.formatOffset(context, end, false);
		String min = tracker.formatOffset(context, graph.getMinValue(), false);
		tracker.formatOffset(context, graph.getMaxValue(), false);
		// The lower bound doubles as the target, so with a range of 30 to 60 and a current value
		// of 45 the last argument reads like "45 / 30" after formatting.
		String target = from;
		String value = tracker.formatOffset(context,
				graph.getCurrentValue(), true);

		String text;

		// A current value of zero selects the shorter "ok" string, which takes no "value / target"
		// argument.
		if (graph.getCurrentValue() == 0) {
			text = String.format(
					context.getString(R.string.graph_upper_text_ok),
					tracker.formatTimeRange(context),
					tracker.getCount(), to, from, min, target);

		} else {

			text = String
					.format(context.getString(R.string.graph_upper_text),
							tracker.formatTimeRange(context),
							tracker.getCount(), to, from, min, target, value
									+ " / " + target);
		}
		return text;

	}

	/**
	 * Puts a loading placeholder into the tracking container. Inflation runs on the background
	 * handler and the swap of views is posted to the UI thread, and nothing changes if inflation
	 * returns null.
	 */
	public static void showGraphLoading(final Context context, Handler backgroundHandler, final Handler uiHandler,
			final LinearLayout trackingContainer) {
		AppUtils.postRunnable(context, backgroundHandler, new Runnable() {
			@Override
			public void run() {
				final View view = AppUtils.inflateLayout(context, trackingContainer, R.layout.graph_loading);
				if (view == null)
					return;
				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						trackingContainer.removeAllViews();
						trackingContainer.addView(view);

					}
				});
			}
		}, false, true);

	}

	/**
	 * Flips the tracker's active flag, repaints the monitor button and saves the tracker. It then
	 * records today's goal state: the key of a new Category when monitoring is off, the graph key
	 * when a graph exists, or a full checkTracker rebuild when none is built yet.
	 */
	private void toggleMonitoring() {

		if (tracker == null) {
			AppUtils.logError("mTracker is null");
			return;
		}

		tracker.setActive(!tracker.isActive());
		setTrackerMonBackground(tracker.isActive());
		db.updateTracker(tracker);

		if (!tracker.isActive()) {
			db.setGoalState(goal.getSequence(), (new Category()).getKey(),
					Ops.getTodayKey(context));
		} else if (trackerGraph == null) {
			checkTracker();

		} else {
			db.setGoalState(goal.getSequence(),
					trackerGraph.getKey(), Ops.getTodayKey(context));
		}
		// Raised after the state write, so listeners that react to the change read the new state.
		Ops.markGoalChanged(context, "monClick");
	}

	/**
	 * Rebuilds the project list on the background handler and expects projects to be loaded by
	 * loadProjects first. The label "-_" marks the goal's placeholder group, which gets no
	 * background, shadow, click or context menu and is always opened, along with groups flagged in
	 * projectExpanded.
	 */
	private void populateProjects() {
		AppUtils.logError("START");
		AppUtils.postRunnable(context, backgroundHandler, new Runnable() {

			@Override
			public void run() {
				// Fresh maps are created rather than cleared, so task rows built for the old list
				// are dropped from the lookups at once.
				projectExpanderViews = new SparseArray<LinearLayout>();
				projectTaskContainers = new SparseArray<LinearLayout>();

				lastProjectLoad = new SparseArray<Long>();
				projectTasks = new SparseArray<List<Task>>();
				viewToTask = new HashMap<View, Task>();
				taskViewById = new SparseArray<LinearLayout>();

				selectedTasks = new ArrayList<Task>();

				// The clearing of the container is queued before the row additions below, and the
				// handler runs them in order, so old rows are gone before new ones arrive. The
				// toolbar is rebuilt because the selection was reset.
				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						projectsContainer.removeAllViews();
						selectedTasks = new ArrayList<Task>();
						setupToolbar();
					}
				});

				projectIndexByView = new HashMap<View, Integer>();
				projectViews = new HashMap<Integer, View>();
				final int entries = projects.size();

				AppUtils.logError("populateProjectsList, entries=" + entries);

				for (int i = 0; i < entries; i++) {
					final TaskSnapshot proj = projects.get(i);
					final LinearLayout ll = (LinearLayout) AppUtils.inflateLayout(GoalCard.this,
							projectsContainer, R.layout.project_item);
					LinearLayout fb_ll = (LinearLayout) ll
							.findViewById(R.id.proj_feedback);
					final TextView name = (TextView) fb_ll
							.findViewById(R.id.proj_name);
					TextView notes = (TextView) fb_ll
							.findViewById(R.id.proj_notes);
					// Both the inner feedback view and the outer row map to the same index. Clicks
					// and context menus arrive on the feedback view.
					projectIndexByView.put(fb_ll, i);
					projectExpanderViews.put(i, fb_ll);

					projectIndexByView.put(ll, i);
					projectViews.put(i, ll);

					if (proj.getLabel().equals("-_")) {
						AppUtils.logError("populateProjectsList, this is a NONE project");
						ll.findViewById(R.id.proj_background).setVisibility(
								View.GONE);
						ll.findViewById(R.id.proj_shadow).setVisibility(
								View.GONE);
					} else {
						name.setText(AppUtils.getProjectTitle(context, proj));

						if (!AppUtils.isBlank(proj.getPayload())) {
							notes.setText(proj.getPayload());
							notes.setVisibility(View.VISIBLE);
						} else {
							notes.setVisibility(View.GONE);
						}
						fb_ll.setOnClickListener(GoalCard.this);
						registerForContextMenu(fb_ll);
					}

					final LinearLayout finalll = ll;
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							AppUtils.logError("populateProjectsList, adding container");
							projectsContainer.addView(finalll);
						}
					});

				}

				// Opens the placeholder group and the remembered groups without flipping their
				// flags, because toggle is false. Each call may load and render that group's
				// tasks.
				int projectsQty = projects.size();
				for (int i = 0; i < projectsQty; i++) {
					if (projects.get(i).getLabel()
							.equals("-_")
							|| projectExpanded.get(projects.get(i).getRevision())) {
						projectClick(projectExpanderViews.valueAt(i), false);
					}
				}
				// Stamped after the rows are queued, so a later expand or onStart skips the reload
				// until the database changes again.
				lastProjectsRefresh = System.currentTimeMillis();

			}
		}, false, true);
	}

	/**
	 * Reloads the goal's tags on a new thread, one clickable row per tag with a context menu,
	 * followed by a "new tag" row that opens TagList. The clear is posted before the rows, so the
	 * handler removes the old rows before adding new ones.
	 */
	private void populateTags() {
		Runnable r = new Runnable() {

			@Override
			public void run() {

				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						tagsContainer.removeAllViews();
					}
				});

				values = db.getTagsFor("goal", goalId,
						-1);

				viewToValue = new HashMap<View, ReminderItem>();
				// Recreated on each load, so clicks and menus resolve only to the tags just read.
				// A tag removed elsewhere disappears from the lookups.
				valueViews = new SparseArray<View>();

				final int valuesQty = values.size();
				for (int i = 0; i < valuesQty; i++) {
					ReminderItem value = values.get(i);
					final LinearLayout container = (LinearLayout) AppUtils.createTagItemViews(context, theme,
							highlighter, tagsContainer, value.getItemName()).get("container");

					tagIndexByView.put(container, i);

					valueViews.put(i, container);
					viewToValue.put(container, value);

					container.setOnClickListener(GoalCard.this);
					registerForContextMenu(container);
					final LinearLayout finalContainer = container;
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							tagsContainer.addView(finalContainer);
						}
					});
				}

				final View newTagContainer = AppUtils.getDialogLayout(context,
						getString(R.string.new_tag));
				newTagContainer.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openTagList();
					}
				});
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						tagsContainer.addView(newTagContainer);
					}
				});

				lastTagsRefresh = System.currentTimeMillis();
			}
		};
		Thread th = new Thread(r);
		th.start();
	}

	/**
	 * Renders the task rows of one project from projectTasks, so loadTasks must run first for the
	 * same id. If no list is stored for that id, the renderer does nothing.
	 */
	private void populateTasks(int projId) {
		AppUtils.logError("populateTasksList: start");
		Runnable r = new TaskListRenderer(this, projId);
		// load tasks from database

		AppUtils.postRunnable(context, backgroundHandler, r, false, true);
	}

	/**
	 * Reads navigation extras, loads the goal and fills the name, notes and parent-value path.
	 * Without a saved goal it starts a blank ChecklistEntry, and without a parent value it closes
	 * the card. It needs goalNameView, notesView, pathContainer, colorCode and highlighter to be
	 * set.
	 */
	private void loadArguments(Bundle bundle) {

		extras = bundle;

		if (bundle != null) {

			destination = bundle.getByte("destination",
					(byte) 100);
			destinationId = extras.getInt("destinationId", -1);

			// A missing value gives a full day of minutes, 1440.
			dayMinutes = extras.getInt("dayMinutes", 24 * 60);

		}

		// goalId changes only when the key is present, so a later intent without it keeps the goal
		// already shown.
		if (bundle != null && bundle.containsKey("goalId")) {
			goalId = bundle.getInt("goalId", -1);

			if (goalId > -1) {
				goal = db.getGoalById(goalId);
				if (goal != null) {
					Category c = goal.getLink();
					if (c != null)
						trackerKey = c.getTrackerKey();
					if (trackerKey != null)
						setStateIcon(trackerKey);
				}
			}
		}

		// A sequence of zero or less is treated as unsaved, and the card then works as a new-goal
		// form.
		if (goal == null || goal.getSequence() <= 0) {
			goal = new ChecklistEntry();
		} else {
			goalExists = true;

			goalNameView.setText(AppUtils.getGoalTitle(context, goal));

			if (goal.getNotes() != null && !goal.getNotes().equals("")) {
				notesView.setText(goal.getNotes());
			}
		}

		if (bundle != null) {
			parentValueId = bundle.getInt("parentValueId", -1);

			// An explicit "parentValueId" extra wins. Otherwise the goal's own group id is used,
			// for example opening an existing goal with group 7 gives parent value 7.
			if (parentValueId == -1) {
				if (goal != null) {
					parentValueId = goal.getGroupId();
				}
			}

		}

		if (parentValueId > -1) {
			pathContainer.removeAllViews();
			// The path row is rebuilt from scratch so repeated calls through handleIntent do not
			// stack rows. Tapping it opens the parent value's card with the same navigation
			// target.
			final LinearLayout ll = (LinearLayout) AppUtils.inflateLayout(context, null, R.layout.path_item);
			pathContainer.addView(ll);
			View.OnClickListener onClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AppUtils.openValueCard(context, destination, destinationId, parentValueId);

				}
			};
			parentValue = db.getValueById(parentValueId);

			TextView category = (TextView) ll
					.findViewById(R.id.path_category);
			category.setText(R.string.path_value);
			TextView name = (TextView) ll.findViewById(R.id.path_text);
			name.setText(AppUtils.getItemTitle(context, parentValue,
					"long"));
			ll.findViewById(R.id.path_item_outer_ll).setOnClickListener(
					onClickListener);

			// Set header with color
			highlighter.applyColor(colorCode, parentValue.getColor(), "deselected");

		} else {
			// No parent value means no path, color or save target for the goal, so the card
			// closes.
			AppUtils.logWithTag("e", "parent value id missing");
			this.finish();
		}

	}

	/**
	 * Saves the alarm dialog into the tracker. Checkbox id 1 is "alarm during", ids 2 to 8 are the
	 * weekday boxes, and each checked box appends DateTimeUtils.getWeekDayAt(context, day) to the
	 * allowed-days string. Times become minutes after midnight, for example 07:30 gives 7 * 60 +
	 * 30 = 450.
	 */
	private void applyTrackerSettings(GoalSettings tracker) {
		if (tracker == null || contextDialog == null)
			return;
		HashMap<Integer, Boolean> choices = contextDialog
				.getMultichoiceStates("multichoice");
		if (choices == null)
			return;
		// The pinned flag comes from the dialog's on/off toggle state, not from a checkbox.
		tracker.setPinned(alarmEnabled);
		setTrackerAlarmBackground(tracker.isPinned());
		int i = 1;
		tracker.setAlarmEnabled(choices.get(i++));
		StringBuilder allowedStr = new StringBuilder("");

		for (int day = 0; day < 7; day++) {
			if (choices.get(i++))
				allowedStr.append(DateTimeUtils
						.getWeekDayAt(context, day));
		}
		tracker.setAllowedDays(allowedStr.toString());

		int offset = 0;

		// A blank or non-numeric reminder field leaves the offset at 0, which the dialog shows
		// with an "off" hint.
		try {
			offset = Integer.valueOf(contextDialog.getNumberText("NF"));
		} catch (Exception e) {
			AppUtils.logException("e", "Error", e);
		}
		tracker.setNotificationOffset(offset);

		Calendar timeCal = contextDialog.getDateTime("ALA");

		tracker.setAlarmFrom((timeCal.get(Calendar.HOUR_OF_DAY) * 60)
				+ timeCal.get(Calendar.MINUTE));
		timeCal = contextDialog.getDateTime("ALB");
		int alarmTo = (timeCal.get(Calendar.HOUR_OF_DAY) * 60)
				+ timeCal.get(Calendar.MINUTE);
		// Midnight as an end time is stored as 24 * 60 = 1440, so a range like 08:00 to 00:00 runs
		// to the end of the day.
		tracker.setAlarmTo(alarmTo == 0 ? 24 * 60 : alarmTo);

		db.updateTracker(tracker);

	}

	/**
	 * Builds the alarm dialog. Its negative button is the one that saves, through
	 * applyTrackerSettings. Its on/off button only flips the pending on/off state and its label.
	 */
	private void showAlarmDialog(final GoalSettings tracker) {
		if (tracker == null)
			return;

		contextDialog = new FlexibleDialog(context);
		contextDialog.putArgument("__FD_wider_landscape", "__FD_true");

		contextDialog
				.setNegativeListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						applyTrackerSettings(tracker);
						FlexibleDialog.hideDialogWhenReady(contextDialog);
					}
				});
		contextDialog.addElement("button", "onoff");

		contextDialog.putString3("purpose",
				"onoff");
		// Seeds the pending toggle with the stored state, so each opening starts from what was
		// saved.
		alarmEnabled = tracker.isPinned();
		final int onOffStringId = tracker.isPinned() ? R.string.on
				: R.string.off;
		// Position 2 goes with "on" and 1 with "off", the same mapping the click listener below
		// uses when it restyles the button.
		final int position = tracker.isPinned() ? 2 : 1;
		// The button style is set in the on-start runnable, when the dialog starts, since
		// setButtonStyleRes works on the shown button.
		contextDialog.setOnStartRunnable(new Runnable() {
			@Override
			public void run() {
				contextDialog.setButtonStyleRes("onoff",
						onOffStringId, position);
			}
		});
		contextDialog.setTextValue(AppUtils
				.getStringOrDefault(context, onOffStringId, "onoff"));
		contextDialog
				.setItemClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (tracker == null || contextDialog == null)
							return;

						alarmEnabled = !alarmEnabled;

						int onOffStringId2 = alarmEnabled ? R.string.on
								: R.string.off;
						int position2 = alarmEnabled ? 2 : 1;
						contextDialog.setButtonStyleRes("onoff",
								onOffStringId2, position2);

					}
				});
		contextDialog.setShowTotals(false);
		contextDialog.beginElement();
		contextDialog.setType("multichoiceDialog");
		contextDialog.putArgument("__FD_show_check_all", "__FD_false");

		contextDialog.setContext(context);
		contextDialog.setTag("multichoice");
		// Checkbox ids start at 1 and increase by one in the order added, which matches the ids
		// applyTrackerSettings reads back.
		int i = 1;
		contextDialog.addCheckbox("multichoice",
				getString(R.string.env_opt_alarm_during), i++, tracker.isAlarmEnabled());
		int[] ol = DateTimeUtils.getWeekDayOrder(context);

		// Days are listed in the order from DateTimeUtils.getWeekDayOrder, and each box starts
		// from tracker.isDayAllowed for that day.
		for (int dayNumber : ol) {
			contextDialog.addCheckboxItem("multichoice",
					DateTimeUtils.getWeekdayName(dayNumber, false), i++,
					tracker.isDayAllowed(dayNumber), true);
		}
		// Horizontal row: a sub image, the "from" label, time field "ALA", the "to" label and time
		// field "ALB", all joined to the "fromToGroup" group.
		contextDialog.beginElement();
		contextDialog.setTag("fromToGroup");
		contextDialog.setType("group");
		contextDialog.putString3("orientation",
				"horizontal");

		contextDialog.addElement(
				"MULTICHOICE_SUB_IMG", "sub");
		contextDialog.setGroup("fromToGroup");

		contextDialog.addElement("text", "text");

		contextDialog.setGroup("fromToGroup");
		contextDialog.setTextValue("  "
				+ getString(R.string.env_opt_from_hour) + " ");
		contextDialog.addElement("time", "ALA");
		// Seeded with stored minutes after midnight, the same unit applyTrackerSettings writes
		// back.
		contextDialog.setIntValue(tracker.getAlarmFrom());
		contextDialog.setGroup("fromToGroup");

		contextDialog.addElement("text", "text");

		contextDialog.setGroup("fromToGroup");
		contextDialog.setTextValue(" "
				+ getString(R.string.env_opt_to_hour)
				+ " ");

		contextDialog.addElement("time", "ALB");
		contextDialog.setIntValue(tracker.getAlarmTo());
		contextDialog.setGroup("fromToGroup");
		contextDialog.addElement(
				"numberInput", "NF");
		contextDialog.setDialogId(100);
		contextDialog.setTextValue(getString(R.string.env_opt_nagger));
		contextDialog.setHintText(getString(R.string.off));
		// An offset of zero leaves the field empty so the "off" hint shows. Saving it empty then
		// fails to parse and stores 0 again.
		if (tracker.getNotificationOffset() > 0)
			contextDialog.setIntValue(tracker
					.getNotificationOffset());

		contextDialog.addElement(
				"SOUND", "sound");
		// Reads the sound from the tracker field. onClick passes that same field as the parameter.
		contextDialog.setInitialValue(this.tracker.getSound(appContext,
				false, false));

		contextDialog.show(getSupportFragmentManager(), "everyn");

	}

	/**
	 * Sets up only the tags expander. When the tags module is unavailable it returns before any
	 * view is found, and the tags section stays without a header.
	 */
	private void loadProjectsAndTags() {
		if (!Modules.isModuleAvailable(context,
				R.integer.mod_tags_id, 300))
			return;

		tagsOuter = (LinearLayout) findViewById(R.id.tags_outer_container);
		tagsContainer = (LinearLayout) tagsOuter
				.findViewById(R.id.tags_container);
		LinearLayout tagsHeader = AppUtils.createExpanderLayout(context, theme,
				getString(R.string.tags_header_text), tagsExpanded,
				10, true);
		tagsOuter.addView(tagsHeader, 0);

		if (tagsExpanded) {
			tagsContainer.setVisibility(View.VISIBLE);
		} else {
			tagsContainer.setVisibility(View.GONE);

		}

		final ImageView arrow = AppUtils
				.findExpanderUpDownIcon(tagsHeader);

		// Toggles the section, repopulates it only when expanding and the database changed after
		// the last tag load, and scrolls it to the top of the view.
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tagsExpanded = !tagsExpanded;
				AppUtils.refreshGoalView(context, theme, tagsExpanded,
						tagsContainer, arrow);
				if (tagsExpanded && goal != null
						&& GoalistDatabase.currentTime() > lastTagsRefresh) {
					populateTags();
				}

				if (tagsExpanded)
					AppUtils.scrollToViewTop(scrollView, tagsOuter, uiHandler);

			}
		};
		AppUtils.findExpanderInnerView(tagsHeader)
				.setOnClickListener(listener);

	}

	/**
	 * Opens the one-item context menu for a tag row. The project and task selections are cleared
	 * first so onResult's project and task branches cannot fire on this answer, which returns
	 * under "contextMenuTag".
	 */
	private void showValueMenu(View v) {

		selectedProject = null;
		selectedTask = null;

		try {
			selectedValue = viewToValue.get(v);
		} catch (Exception e) {
			return;
		}
		if (selectedValue == null)
			return;
		contextDialog = new FlexibleDialog(context);
		contextDialog.putArgument("title",
				selectedValue.getItemName());
		contextDialog.putArgument("__FD_container_no_padding", "__FD_true");
		contextDialog.putArgument("__FD_leftButton", "__FD_hide");
		contextDialog.putArgument("__FD_rightButton", "__FD_hide");
		contextDialog.addElement("listDialog",
				"contextMenuTag");

		contextDialog.addMenuItem("contextMenuTag", R.string.remove,
				theme.getIcon(IconSet.ICON_DELETE));

		contextDialog.show(getSupportFragmentManager(), "ctxMenu");
	}

	/**
	 * Saves goal as it stands and clears the draft. withReset is passed to db.updateGoal, and the
	 * result array is checked with AppUtils.checkResultOk.
	 */
	private boolean saveGoalSilently(Context context, boolean withReset) {

		draftGoal = null;

		return AppUtils.checkResultOk(context,
				db.updateGoal(goal, withReset));

	}

	/**
	 * Changes the tracker's sound in memory and refreshes the "sound" label if the alarm dialog
	 * exists. The database write comes from db.updateTracker in applyTrackerSettings or
	 * onPositive.
	 */
	private void setSound(String sound) {
		if (tracker == null)
			return;

		tracker.setSound(sound);
		if (contextDialog != null)
			contextDialog.setLabelText("sound", sound);
	}

	/**
	 * Opens TaskCard to create a task in the given group. -1 selects the goal's placeholder group
	 * "-_", so a task added from the menu lands there.
	 */
	final void newTask(int projectId) {

		if (projectId == -1)
			projectId = db.getProjectByName("-_",
					goalId).getRevision();

		final Intent intent = new Intent(this, TaskCard.class);
		intent.putExtra("categoryId", -1);
		intent.putExtra("parentValueId", parentValueId);
		intent.putExtra("parentGoalId", goalId);
		intent.putExtra("parentProjectId", projectId);
		intent.putExtra("taskType", 1);
		AppUtils.copyNavigationExtras(intent, extras);

		startActivity(intent);
		selectedTask = null;
	}

	/**
	 * Opens the tracker editor with the goal's title and id and no tracker id, to create a tracker
	 * when none exists.
	 */
	private void openDefineTaskNew() {
		Intent intent = new Intent(this, TrackerAddCard.class);
		intent.putExtra("title", AppUtils.getGoalTitle(context, goal));
		intent.putExtra("goalId", goalId);
		startActivity(intent);
	}

	/**
	 * Checks that task positions run 1, 2, 3... in list order. At the first gap, for example [1,
	 * 2, 4], it asks the database to renumber that project and returns false so the caller reads
	 * the list again. An empty or null list counts as valid.
	 */
	private boolean isOrderValid(List<Task> tasks) {
		if (tasks == null || tasks.size() == 0)
			return true;
		int i = 1;
		for (Task t : tasks) {
			if (t.getPosition() != i) {
				db.repositionProjectTasks(t.getProjectId());
				return false;
			}
			i++;
		}
		return true;
	}

	public void editGoalName() {
		showDefineGoal();
	}

	/**
	 * Opens the notes editor. Its fragment tag "editDescription" routes OK and Cancel to
	 * onPositive and onNegative, and the text field tag "description" is where
	 * isDescriptionChanged reads the result.
	 */
	public void editDescription() {

		editDescriptionDialog = new FlexibleDialog(context);
		editDescriptionDialog.putArgument("title",
				getString(R.string.edit_notes_dialog_title));
		editDescriptionDialog.beginElement();

		editDescriptionDialog.setTag("description");
		editDescriptionDialog.setDialogId(101);
		editDescriptionDialog.setType("textInput");
		editDescriptionDialog.setHintText(getString(R.string.edit_notes_dialog_hint));
		if (goal != null && goal.getNotes() != null)
			editDescriptionDialog.setInitialValue(goal.getNotes());
		editDescriptionDialog.show(getSupportFragmentManager(), "editDescription");

	}

	/**
	 * Opens ProjectCard for a group. A revision of -1 is what newTaskGroup passes to create one.
	 */
	public void editProject(int revision) {
		Intent intent = new Intent(this, ProjectCard.class);
		intent.putExtra("parentValueId", parentValueId);
		intent.putExtra("parentGoalId", goalId);
		intent.putExtra("projectId", revision);
		AppUtils.copyNavigationExtras(intent, extras);

		startActivity(intent);
		selectedProject = null;
	}

	public void editTask(int id, int position) {

		AppUtils.openTaskCard(context, destinationId, id, position);
		selectedTask = null;

	}

	/**
	 * Entry point for launch and new intents: reloads arguments, the action bar menu and the
	 * project list. A goal id still below zero opens the name dialog, since the card was opened to
	 * create a goal.
	 */
	public void handleIntent(Intent i) {
		if (i == null) {
			AppUtils.logWithTag("e", "intent==null");
			return;
		}
		currentIntent = i;
		intentAction = i.getAction();
		if (intentAction == null)
			intentAction = "null";
		AppUtils.logMessage(null, "e", "handleIntent: action=" + intentAction + ", extras=" + extras, null);

		loadArguments(i.getExtras());
		AppUtils.showGoalMenuDialog(context, getSupportActionBar(), theme, destination, destinationId);
		loadProjects();
		populateProjects();

		if (goalId < 0) {
			showDefineGoal();
		}

	}

	/**
	 * Shows the "graph not defined" placeholder. Tapping it reaches onClick with the id
	 * graph_not_defined, which opens the tracker editor, and the state icon is reset to the
	 * default.
	 */
	public void loadDefaultGraph() {

		AppUtils.postRunnable(context, backgroundHandler, new Runnable() {
			@Override
			public void run() {
				final View view = AppUtils.inflateLayout(context, trackingContainer, R.layout.graph_not_defined);
				if (view == null)
					return;
				view.setOnClickListener(GoalCard.this);

				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						trackingContainer.removeAllViews();
						trackingContainer.addView(view);
						stateIcon.setImageResource(theme
								.getIcon(IconSet.ICON_STATE_DEFAULT));
					}
				});
			}
		}, false, true);
	}

	/**
	 * Builds the move dialog for selectedTask on the background handler and returns at once when
	 * no task is selected. bundle and restoreResultTag let onRestoreInstanceState reopen it with
	 * earlier choices, and the answer returns to onPositive as "moveTask".
	 */
	public void showMoveDialog(final Bundle bundle, final String restoreResultTag) {
		if (selectedTask == null)
			return;
		Runnable r = new Runnable() {

			@Override
			public void run() {
				catSelect = new CatSelect(context, db, selectedTask, null, backgroundHandler, uiHandler);
				catSelect.setMessage(getString(R.string.move_to));
				catSelect.createDialog("moveTask",
						bundle, restoreResultTag);

			}
		};
		AppUtils.postRunnable(context, backgroundHandler, r, false, true);
	}

	/**
	 * Shows or hides one group's tasks and may be called off the UI thread, so visibility and
	 * scrolling are posted. toggle is true for a user tap, which flips the remembered state and
	 * scrolls the header into view. The placeholder group stays open regardless of its flag.
	 */
	public void projectClick(View v, final boolean toggle) {
		AppUtils.logError("projectOnClickAction start, clicked=" + toggle);

		final int projectIndex = projectIndexByView.get(v);

		TaskSnapshot proj = projects.get(projectIndex);

		final int projectId = proj.getRevision();

		if (toggle)
			projectExpanded.put(projectId, !projectExpanded.get(projectId, false));

		final LinearLayout header = (LinearLayout) projectViews
				.get(projectIndex);

		// The container is looked up once per project id and cached for later calls and for
		// TaskListRenderer.
		LinearLayout linearLayout2 = projectTaskContainers.get(projectId, null);
		if (linearLayout2 == null) {
			linearLayout2 = (LinearLayout) header
					.findViewById(R.id.proj_tasks);
			projectTaskContainers.put(projectId, linearLayout2);
		}
		final LinearLayout container = linearLayout2;
		final ImageView expanderIcon = (ImageView) header
				.findViewById(R.id.proj_expander_icon);
		if (!projectExpanded.get(projectId) && !proj.getLabel().equals("-_")) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					container.setVisibility(View.GONE);
					expanderIcon.setImageResource(theme.getIcon(IconSet.ICON_EXPAND));
				}
			});

		} else {

			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					container.setVisibility(View.VISIBLE);
					expanderIcon.setImageResource(theme
							.getIcon(IconSet.ICON_COLLAPSE));
					// Scrolls only on a user tap, not when populateProjects reopens groups. The
					// offset adds the row's top, the section's top and the header height.
					if (toggle)
						scrollView.scrollTo(
								0,
								header.getTop() + projectsOuter.getTop()
										+ projectsHeader.getHeight());
				}
			});

			// -1 is the default when the group was never rendered, so the first expansion loads
			// its tasks.
			Long lastLoad = lastProjectLoad.get(projectId, ((long) -1));
			if (GoalistDatabase.currentTime() > lastLoad) {
				AppUtils.logError("last db change > last refresh");
				loadTasks(projectId);
				populateTasks(projectId);
			} else {
				AppUtils.logError("last db change <= last refresh = "
						+ lastLoad);
			}

		}

	}

	/**
	 * Compares the name dialog's text with the draft title, with null read as an empty string. A
	 * different name is copied into goal at once, so draftGoalSync must have run first and a
	 * discard must restore goal from the draft.
	 */
	public boolean isGoalNameChanged() {
		String goalTitle = draftGoal.getTitle() != null ? draftGoal.getTitle() : "";

		String dialogTitle = defineGoalDialog
				.getTextValue("goalName");

		boolean changed = !dialogTitle.equals(goalTitle);

		if (changed)
			goal.setTitle(dialogTitle);
		return changed;
	}

	/**
	 * Same check for notes. A change is written into goal, and onNegative puts the previous notes
	 * back when the dialog is cancelled.
	 */
	public boolean isDescriptionChanged() {

		String dialogDescription = editDescriptionDialog.getTextValue("description");

		String goalDescription = draftGoal.getNotes() != null ? draftGoal
				.getNotes() : "";
		boolean changed = !dialogDescription.equals(goalDescription);

		if (!changed)
			return false;

		goal.setNotes(dialogDescription);
		return true;

	}

	/**
	 * Fills projects with the goal's groups, including archived ones when the setting shows them.
	 * populateProjects and projectClick index into this list.
	 */
	public void loadProjects() {
		projects = Conf.isArchivedShown(context) ? db.getTasksByGoalId(goalId) : db
				.getUnarchivedTasks(goalId);
	}

	/**
	 * Stores the project's tasks in projectTasks. A null result keeps any earlier list, and a
	 * broken order is renumbered by isOrderValid and read again, so the stored list has positions
	 * 1..n.
	 */
	public void loadTasks(int projId) {

		List<Task> t = db.getTasksForParent(-1,
				projId, !Conf.isArchivedShown(context));
		if (t == null) {
			AppUtils.logWithTag("e", "tasks == null for projectId=" + projId);
			return;
		}
		if (!isOrderValid(t)) {
			// reload tasks
			loadTasks(projId);
			return;
		}

		AppUtils.logError("Got tasks for projectId=" + projId + " size="
				+ t.size());
		projectTasks.put(projId, t);

	}

	/**
	 * Deletes the goal's tracker if it has one, then rebuilds the graph area, which shows the
	 * placeholder when no tracker is left.
	 */
	public void resetMonitoring() {
		tracker = db.getGoalTracker(goalId);
		if (tracker != null)
			db.deleteTracker(tracker);
		checkTracker();
	}

	/**
	 * Without the monitoring module the icon is hidden. Otherwise "F" and "P" get their own icons
	 * and any other key gets the default.
	 */
	public void setStateIcon(String trackerKey2) {
		if (!Modules.isModuleAvailable(context,
				R.integer.mod_monitoring_id, 300)) {
			if (stateIcon != null)
				stateIcon.setVisibility(View.GONE);
			return;
		}
		if (trackerKey2 == null || stateIcon == null)
			return;
		if (trackerKey2.equals("F")) {
			stateIcon.setImageResource(theme.getIcon(IconSet.ICON_STATE_F));
		} else if (trackerKey2.equals("P")) {
			stateIcon.setImageResource(theme.getIcon(IconSet.ICON_STATE_P));
		} else {
			stateIcon.setImageResource(theme
					.getIcon(IconSet.ICON_STATE_DEFAULT));
		}

	}

	/**
	 * Builds the bottom toolbar and routes its buttons to onClick, then sets the toolbar's
	 * visibility and labels from the current selection.
	 */
	public void setupToolbar() {

		toolbar = AppUtils.createBottomToolbar(context, uiHandler, outerLayout, true, true, true,
				true, false, false, true);
		View checkBtn = AppUtils.findCheckButton(toolbar);
		checkBtn.setOnClickListener(this);
		View upDown = AppUtils.findImageButton(toolbar);
		upDown.setOnClickListener(this);
		AppUtils.findMoreButton(toolbar).setOnClickListener(this);
		AppUtils.findButton(toolbar).setOnClickListener(this);

		updateSelectionToolbar();

	}

	/**
	 * Shows the task's history calendar. A picked day returns to onResult as "taskHistory" and
	 * opens the main screen for that key.
	 */
	public void showTaskHistoryCal() {
		if (selectedTask == null)
			return;
		DialogFactory.createHistoryCalendarDialog(context, theme, backgroundHandler, uiHandler, selectedTask.getId(),
				DateTimeUtils.getTodayKey(appContext)).show(getSupportFragmentManager(),
				"taskHistory");
	}

	public void showTaskHistoryGraph() {
		if (selectedTask == null)
			return;
		DialogFactory.createHistoryCalendarDialog(context, theme, backgroundHandler, uiHandler, selectedTask.getId(),
				DateTimeUtils.getTodayKey(appContext)).show(getSupportFragmentManager(),
				"taskHistory");

	}

	/**
	 * Central handler for DialogFactory and list-menu answers. Each block checks its own tag and
	 * the selection it needs, and most menu actions return right after acting so later blocks
	 * don't run for the same answer.
	 */
	@Override
	public void onResult(String tag, String label, Object result) {

		AppUtils.logError("START");
		// Speech from a sound preview stops whatever was chosen.
		Ops.silenceSpeech(context);

		if (audioRecorder != null && tag.equals("PLAY_RECORD")) {
			audioRecorder.stop();
		}

		// "quit" plus the fragment tag comes from onNegative's confirmation. Cancel reopens the
		// name dialog, and quitting without saving restores goal from the draft and closes the
		// card if the goal was never saved.
		if (tag.equals("quitdefineGoal")) {
			if (result.equals(getString(android.R.string.cancel))) {
				showDefineGoal();

			}
			if (result.equals(getString(R.string.quit_without_saving))
					&& goal != null && draftGoal != null) {
				goal.copyFrom(draftGoal);
				draftGoal = null;
				if (!goalExists)
					finish();
			}
		}

		// Only cancel needs work here. onNegative has already put the previous notes back, so
		// quitting leaves goal unchanged.
		if (tag.equals("quiteditDescription")) {

			if (result.equals(getString(android.R.string.cancel))) {
				editDescription();
			}

		}
		if (tag.equals("deleteGoal") && goal != null) {
			if (result.equals(getString(R.string.remove))) {
				db.archiveGoal(goal);
				finish();
			}

		}

		if (tag.equals("deleteProject") && selectedProject != null) {
			if (result.equals(getString(R.string.remove))) {
				db.archiveProject(selectedProject);
				selectedProject = null;
				loadProjects();
				populateProjects();
			}
		}
		// The task is dropped from the selection too, so the toolbar count stays right after its
		// project is reloaded.
		if (tag.equals("deleteTask") && selectedTask != null) {
			if (result.equals(getString(R.string.remove))) {
				db.archiveTask(selectedTask);

				int projId = selectedTask.getProjectId();
				if (selectedTasks != null && selectedTasks.contains(selectedTask))
					selectedTasks.remove(selectedTask);
				selectedTask = null;

				loadTasks(projId);
				populateTasks(projId);
				updateSelectionToolbar();
			}
		}

		if (tag.equals("deleteTracker") && tracker != null) {
			if (result.equals(getString(R.string.remove))) {
				db.deleteTracker(tracker);
				checkTracker();
			}
		}

		if (tag.equals("contextMenuProject") && selectedProject != null) {
			if (result.equals(getString(R.string.edit))) {
				editProject(selectedProject.getRevision());
				return;
			}
			if (result.equals(getString(R.string.delete))) {
				showDeleteProjectDialog(selectedProject);
				return;
			}
		}

		if (tag.equals("contextMenuTask") && selectedTask != null) {

			if (result.equals(getString(R.string.edit))
					&& selectedTask != null) {
				editTask(selectedTask.getId(),
						selectedTask.getPosition());
				return;
			}

			if (result.equals(getString(R.string.delete))
					&& selectedTask != null) {
				showDeleteTaskDialog(selectedTask);
				return;
			}

			// All three entries add the task to a day list through AppUtils.addTask. The
			// replacement entry then also opens the main screen.
			if (result.equals(getString(R.string.add_to_day_list))
					|| result.equals(getString(R.string.use_for_replacement))
					|| result.equals(getString(R.string.use_for_split))) {

				if (selectedTask == null) {
					return;
				}

				AppUtils.sendAnalyticsEvent(context, "Day list operations",
						"Task added to day list", "Add task from Goal Card");

				AppUtils.addTask(context, db, dayMinutes, selectedTask,
						destination, destinationId, -1, null, false, false);

				selectedTask = null;
				if (result.equals(getString(R.string.use_for_replacement))) {
					AppUtils.openMain(context);
				}
			}
			if (result.equals(getString(R.string.move))) {
				showMoveDialog(null, null);
				return;
			}
			if (result.equals(getString(R.string.history_cal))) {
				showTaskHistoryCal();
				return;

			}
			if (result.equals(getString(R.string.history_graph))) {
				showTaskHistoryGraph();
				return;

			}

		}

		if (tag.equals("taskHistory")) {
			AppUtils.openMainScreen(context, (String) result);
		}

		// Hands the tag with the parent value and goal ids to AppUtils.addTimeSlot, then clears
		// the selection and rebuilds the tag list.
		if (tag.equals("contextMenuTag") && selectedValue != null) {
			if (result.equals(getString(R.string.remove))) {
				if (selectedValue == null)
					return;

				AppUtils.addTimeSlot(db,
						selectedValue, parentValueId, goalId, -1, -1, -1);
				selectedValue = null;
				populateTags();
			}
		}

		// Saves a recording when Save is tapped in the play/record dialog or an overwrite is
		// confirmed. The temporary file is renamed to the name typed in the dialog, and the
		// default extension is appended unless it already ends in .3gp or .m4a, so "walk" becomes
		// "walk" plus getFileExtension(context).
		if (audioRecorder != null
				&& ((tag.equals("PLAY_RECORD") && result.equals(getString(R.string.save)))
				|| (tag.equals(ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE.name()) && result
						.equals(getString(R.string.overwrite))))) {
			audioRecorder.stop();
			String filePath = audioRecorder.getRecordedFilePath();
			if (AppUtils.isBlank(filePath))
				return;
			File f = new File(filePath);
			String newFileName = null;
			if (audioDialog != null) {
				newFileName = audioDialog.getTextValue("filename");
			}

			if (!newFileName.endsWith(".3gp")
					&& !newFileName.endsWith(".m4a"))
				newFileName += AudioRecorder
						.getFileExtension(context);
			AppUtils.logError("Notif: recordedPath=" + filePath + ", saveFileName=" + newFileName);
			String saveFileNameResolved = audioRecorder
					.resolvePath(newFileName);

			File newFile = new File(saveFileNameResolved);

			// An existing target without confirmation opens a warning under
			// AUDIO_SAVE_CONFIRM_OVERWRITE. Overwrite re-enters the block above, and cancel
			// reopens the recorder through the block below.
			if (newFile.exists()
					&& !result.equals(getString(R.string.overwrite))) {
				DialogFactory.createDialog(context,
						getString(R.string.warning),
						getString(R.string.file_exists_overwrite), null,
						getString(R.string.overwrite),
						ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE
								.name());
			} else {
				f.renameTo(newFile);
				setSound(saveFileNameResolved);
			}
		}

		// Handles the sound-source chooser, and a cancelled overwrite, which reopens the recorder
		// so a new name can be typed.
		if (tag.equals("CHOOSE_SOUND_DIALOG")
				|| (tag.equals(ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE
						.name()) && result
						.equals(getString(android.R.string.cancel)))) {

			Ops.silenceSpeech(context);

			String initFile = tracker.getSound(context, false, false);

			if (result.equals(getString(R.string.record_own))
					|| tag.equals(ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE
							.name())) {
				String saveFileName;
				String mTempRecordingFile;
				// After a cancelled overwrite the existing recorder, typed name and recording are
				// reused instead of starting over.
				if (tag.equals(ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE
						.name()) && audioDialog != null && audioRecorder != null) {
					saveFileName = audioDialog
							.getTextValue("filename");
					mTempRecordingFile = audioRecorder
							.getRecordedFilePath();
				} else {
					audioRecorder = new AudioRecorder(context);

					// A current sound stored in the recorder's storage supplies its base name
					// without extension. Otherwise the name is built from the goal title through
					// the task_sound_filename format and sanitized.
					if (!AppUtils.isBlank(initFile)
							&& AudioRecorder.isPathInStorage(context,
									initFile)) {
						saveFileName = FileUtils.removeExtension(FileUtils.getFileName(initFile), ".3gp", ".m4a");
					} else {

						saveFileName = AppUtils.sanitizeText(String
								.format(getString(R.string.task_sound_filename),
										goal
												.getTitle()));
					}
					mTempRecordingFile = audioRecorder
							.getTempRecordingPath();
				}
				// The current sound is parsed as a Uri so the dialog can play the existing file. A
				// blank sound gives no path.
				Uri uri;
				if (AppUtils.isBlank(tracker.getSound(context, false, false)))
					uri = null;
				else
					uri = Uri.parse(tracker.getSound(context, false, false));
				String soundPath = uri != null ? uri.getPath() : null;
				AppUtils.logWithTag("e", "mEditedTask.getSound=" + soundPath);

				audioDialog = audioRecorder.createPlayRecordDialog(
						context,
						"PLAY_RECORD",
						soundPath,
						mTempRecordingFile, saveFileName);

			} else if (result.equals(getString(R.string.from_sd))) {

				String fileUri = tracker.getSound(context, false, false);

				// The chooser starts in the current file's folder when that file is on external
				// storage, otherwise in the recorder's directory.
				if (fileUri != null
						&& fileUri.startsWith(AppUtils.externalStoragePath)) {

					AppUtils.openFileChooser(context,
							1001,
							FileUtils.getParentPath(fileUri), fileUri);

				} else {
					AppUtils.openFileChooser(context,
							1001,
							AudioRecorder.getDirectoryOf(context), null);

				}
			} else if (result.equals(getString(R.string.system_ring))) {
				AppUtils.pickRingtone(
						context,
						initFile,
						RingtoneManager.TYPE_RINGTONE);

			} else if (result.equals(getString(R.string.system_notif))) {
				AppUtils.pickRingtone(
						context,
						initFile,
						RingtoneManager.TYPE_NOTIFICATION);

			} else if (result.equals(getString(R.string.system_alarm))) {
				AppUtils.pickRingtone(
						context,
						initFile,
						RingtoneManager.TYPE_ALARM);

			} else if (result.equals(getString(R.string.reset_to_default))) {
				// Clears the sound and returns, since no picker has to open.
				setSound(null);
				return;
			} else if (result.equals(getString(R.string.tts_text))) {
				String ttsText = tracker.getSound(context, false, false);
				voiceSound = AppUtils.createTtsDialog(
						context, theme, ttsText,
						goal.getTitle());
			}
			return;
		}
	}

	/**
	 * Matches by id rather than reference, because reloads create new Task objects for the same
	 * tasks. Returns -1 when absent.
	 */
	public int findTaskPosition(List<Task> tasks, Task task) {

		for (int i = 0; i < tasks.size(); i++) {
			if (tasks.get(i).getId() == task.getId()) {
				return i;
			}
		}
		return -1;

	}

	/**
	 * Highlights the alarm button when the tracker is pinned. Before checkTracker has shown a
	 * graph there is no button and nothing happens.
	 */
	protected void setTrackerAlarmBackground(boolean pinned) {
		if (alarmView == null)
			return;
		int mAlarmBg = pinned ? theme.getIcon(IconSet.BG_SELECTED)
				: theme.getIcon(IconSet.BG_DESELECTED);
		alarmView.setBackgroundResource(mAlarmBg);

	}

	/**
	 * Handles OK for the text-to-speech, name, notes and move dialogs, matched by fragment tag.
	 * draftGoalSync runs first so the change checks have a pre-edit copy.
	 */
	@Override
	public void onPositive(DialogFragment fragment) {

		draftGoalSync();
		if (fragment.getTag().equals(getString(R.string.tts_text))) {
			String sound2 = AppUtils.buildTtsSoundString(context, voiceSound);

			// The tracker is written only when the built sound string differs, with nulls compared
			// through equalsNullable.
			if (!AppUtils.equalsNullable(sound2, tracker.getSound(context, false, false))) {
				tracker.setSound(sound2);
				db.updateTracker(tracker);
			}
			setSound(sound2);

			return;
		} else if (fragment.getTag().equals("defineGoal")) {
			String error = getString(R.string.goal_exists);
			boolean changed = isGoalNameChanged();

			// An unchanged name on a new goal closes the card, because nothing was created.
			if (!changed) {
				if (!goalExists)
					this.finish();
				return;
			}

			if (goal.getTitle() == null || goal.getTitle().equals("")) {
				showDefineGoalError(getString(R.string.name_cannot_be_empty));
			} else {

				goal.setGroupId(parentValueId);
				String[] result;

				if (goalExists) {
					result = db.updateGoal(goal, true);
					AppUtils
							.sendAnalyticsEvent(
									context,
									"Editing elements",
									"Goal edited",
									"Goal edited");
				} else {

					// A new goal starts with state "U", the key of a new Category and today's key
					// as its description.
					trackerKey = "U";
					goal.setCategory(new Category().getKey());
					goal.setDescription(DateTimeUtils.getTodayKey(appContext));
					result = db.addGoal(goal);
					AppUtils
							.sendAnalyticsEvent(
									context,
									"Creating elements",
									"Goal created",
									"Goal created");
				}
				// The database answers with [message, id]. The "goal exists" message reopens the
				// dialog with that error, and any other message except "OK" is shown in an error
				// box.
				String resultMsg = result[0];
				int resultId = Integer.valueOf(result[1]);
				if (resultMsg.equals(error)) {
					showDefineGoalError(error);

					return;

				} else {

					if (!resultMsg.equals("OK")) {
						DialogFactory.showOkDialog(context,
								getString(R.string.error), resultMsg, null);
						return;
					}

					if (resultMsg.equals("OK") && resultId > -1) {
						draftGoal = null;
						if (!goalExists) {

							goalId = resultId;
							// Writing the new id into the launching intent means a recreated
							// activity reloads this goal instead of opening the new-goal form
							// again.
							getIntent().putExtra("goalId", resultId);

							// Each saved goal gets its placeholder group "-_", which newTask and
							// the task list use for tasks outside any group.
							TaskSnapshot noneProject = db
									.getOrCreatePlaceholder(
									parentValueId, goalId);
							goal.setSequence(resultId);
							goalExists = true;
							if (projectsExpanded) {
								loadProjects();
								populateProjects();
								loadTasks(noneProject.getRevision());
								populateTasks(noneProject.getRevision());
								loadDefaultGraph();
								trackerKey = "U";
							}

						}
						goalNameView.setText(AppUtils
								.getGoalTitle(context, goal));
					}
				}

			}
		} else if ("editDescription".equals(fragment.getTag())) {
			boolean changed = isDescriptionChanged();
			if (changed && saveGoalSilently(context, false)) {
				// Empty notes show the "nothing yet" text instead of a blank view.
				if (goal.getNotes().equals("")) {
					notesView.setText(getString(R.string.nothing_yet));
				} else {
					notesView.setText(goal.getNotes());
					if (notesExpanded)
						AppUtils.scrollToViewTop(scrollView, notesOuter,
								uiHandler);
				}
			}
			draftGoal = null;
		}

		if ("moveTask".equals(fragment.getTag())) {

			if (selectedTask == null)
				return;

			// A copy keeps the original project id after the move methods update selectedTask.
			Task oldTask = new Task();
			oldTask.copyFrom(appContext, selectedTask);

			int targetCategoryId = catSelect.getDialogCategoryId();
			int targetValueId = catSelect.getSelectedCategoryId();
			int targetGoalId = catSelect.getSelectedGoalId(targetValueId);
			int targetProjectId;

			// A category id above -1 moves the task out through moveTaskToAnotherProject, and the
			// target project is then -1. Otherwise a missing project choice cancels the move, and
			// a move into the same project skips the database.
			if (targetCategoryId > -1) {
				db.moveTaskToAnotherProject(selectedTask, targetCategoryId);
				targetProjectId = -1;
			} else {
				targetProjectId = catSelect.getSelectedProjectId();

				if (targetProjectId == -1)
					return;

				if (!(targetProjectId == oldTask.getProjectId()))
					db.moveTaskToProject(selectedTask,
							catSelect.getSelectedProjectId());

			}

			if (!(targetProjectId == oldTask.getProjectId())) {

				// A task sent to another goal leaves this card, so it is dropped from the
				// selection.
				if (targetGoalId != goalId) {
					if (selectedTasks != null && selectedTasks.contains(selectedTask))
						selectedTasks.remove(selectedTask);
					selectedTask = null;
				}

				loadTasks(oldTask.getProjectId());
				populateTasks(oldTask.getProjectId());
				// The target group is re-rendered only when it belongs to this goal and is open or
				// is the no-group entry. Closed groups reload when next expanded.
				if (targetCategoryId == -1
						&& targetGoalId == goalId
						&& (projectExpanded.get(targetProjectId) || catSelect
								.isNoGroup(targetProjectId))) {
					AppUtils.logWithTag("e", "new category val & same goal!");
					loadTasks(targetProjectId);
					populateTasks(targetProjectId);
				} else {
					AppUtils.logWithTag("e", "NOOOOT new category val & same goal?");
				}
				updateSelectionToolbar();
				draftGoal = null;
			}

		}
	}

	/**
	 * Highlights the monitor button when the tracker is active. Before a graph is shown there is
	 * no button.
	 */
	protected void setTrackerMonBackground(boolean monitor) {
		if (monitorView == null)
			return;
		int mMonBg = monitor ? theme.getIcon(IconSet.BG_SELECTED)
				: theme.getIcon(IconSet.BG_DESELECTED);
		monitorView.setBackgroundResource(mMonBg);

	}

	public void newTaskGroup() {
		editProject(-1);
	}

	/**
	 * Clears the highlights, adds all selected tasks through AppUtils.buildStatsMap with the same
	 * arguments used for one task in onResult, confirms with a toast and empties the selection.
	 */
	public void removeSelectedTasks() {
		for (int i = 0; i < selectedTasks.size(); i++) {
			Task task = selectedTasks.get(i);
			highlighter.applyState(context,
					taskViewById.get(task.getId()),
					"deselected", parentValue.getColor());
		}
		AppUtils.sendAnalyticsEvent(context, "Day list operations",
				"Task added to day list", "Add task from Goal Card");
		AppUtils.buildStatsMap(context, db, dayMinutes, selectedTasks,
				destination, destinationId, -1, null, false, false);
		AppUtils.showToastById(context, R.string.say_scheduled,
				"short");

		selectedTasks = new ArrayList<Task>();
		updateSelectionToolbar();

	}

	public void openTagList() {
		Intent intent = new Intent(this, TagList.class);
		intent.putExtra("goalId", goalId);
		startActivity(intent);

	}

	/**
	 * Handles Cancel for the name and notes dialogs. When the text was edited it asks before
	 * discarding with the tag "quit" plus the fragment tag, otherwise a new goal's cancelled name
	 * dialog closes the card.
	 */
	@Override
	public void onNegative(DialogFragment fragment) {
		String confirmDialog = getString(R.string.exit_without_saving_confirm_dialog_msg);
		String fragmentTag = fragment.getTag();
		boolean changed = false;
		draftGoalSync();
		if (fragmentTag.equals("defineGoal")) {
			changed = isGoalNameChanged();
		}

		if (fragmentTag.equals("editDescription")) {
			// isDescriptionChanged writes the edited notes into goal, so the old notes are put
			// back at once and cancel leaves goal unchanged.
			String previousNotes = goal.getNotes();
			changed = isDescriptionChanged();
			goal.setNotes(previousNotes);
		}

		if (changed) {
			DialogFactory.createDialog(context, null,
					confirmDialog, getString(android.R.string.cancel),
					getString(R.string.quit_without_saving), "quit"
							+ fragmentTag);
		} else {
			AppUtils.logError("No changes, returning");
			if (fragmentTag.equals("defineGoal") && !goalExists)
				this.finish();

		}
	}

	/**
	 * Handles the ringtone picker and the file chooser. The database is reopened first because the
	 * card may have been in the background while the other screen was open, and other request
	 * codes are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (db == null
				|| !db.isDatabaseOpen()) {
			db = GoalistDatabase.getInstance(appContext);
		}
		AppUtils.logError("onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
		if (requestCode == 10001) {

			String[] result = AppUtils.parseRingtoneResult(requestCode,
					resultCode, data);
			// The picker result is [status, uri], and only an "ok" status changes the sound.
			if (result[0].equals("ok") && result[1] != tracker.getSound(context, false, false)) {

				setSound(result[1]);
			}
		} else if (requestCode == 10002) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();

				String pathString = uri.toString();

				// Spaces encoded as %20 in the returned uri are turned back into spaces before the
				// path is stored as the sound.
				pathString = pathString.replace("%20", " ");

				setSound(pathString);

			}
		} else {
			return;

		}

	}

	/**
	 * An open drawer is closed first, and the card is left only when no drawer is open.
	 */
	@Override
	public void onBackPressed() {
		DrawerLayout drawer = ((DrawerLayout) findViewById(R.id.drawer));
		if (drawer != null && drawer.isDrawerOpen(8388611)) {
			drawer.closeDrawer(8388611);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Routes clicks by view id. The checks are separate ifs, not else-ifs, so each id is tested in
	 * turn.
	 */
	@Override
	public void onClick(View v) {
		AppUtils.logError("onClick start");
		if (v.getId() == ((Integer) AppUtils.getTagIdMap().get("container")).intValue()) {
			showValueMenu(v);
		}

		if (v.getId() == R.id.goal_card_goal_name) {
			editGoalName();
		}
		if (v.getId() == R.id.notes) {
			editDescription();
		}
		if (v.getId() == R.id.proj_feedback) {
			// projectClick reads maps and may load tasks from the database, so it runs on the
			// background handler and posts its view changes.
			AppUtils.postRunnable(context, backgroundHandler, new Runnable() {

				@Override
				public void run() {
					projectClick(v, true);

				}
			}, false, true);
		}

		if (v.getId() == R.id.task_item) {

			clickTask(v, false);

		}

		// With exactly one task selected, the more button opens that task's row menu through
		// openContextMenu, which reaches onCreateContextMenu.
		if (v.getId() == AppUtils.getBtnMoreId()
				&& selectedTasks.size() == 1) {
			AppUtils.logError("onClick more clicked");
			// Open context menu for selected task
			View taskView = null;
			try {
				taskView = taskViewById.get(selectedTasks
						.get(0).getId());
			} catch (Exception e) {
				AppUtils.logMessage(context, "e", "onClick: failed to get taskView", null);
			}

			if (taskView != null) {
				AppUtils.logError("onClick more calling openContextMenu");
				openContextMenu(taskView);
			} else
				AppUtils.logMessage(context, "e", "onClick more: failed to get taskView, mTasksSelected.get(0).getId()=" + selectedTasks
						.get(0).getId(), null);
			AppUtils.logError("onClick more end");
		}

		if ((v.getId() == AppUtils.getBtnUpId() || v.getId() == AppUtils
				.getDownButtonId())
				&& selectedTasks.size() == 1) {
			AppUtils.logError("onClick up/down clicked");
			// The up move is not checked. A false from swapWithTaskBelow means nothing moved, so
			// the reload is skipped.
			if (v.getId() == AppUtils.getBtnUpId()) {
				db.moveTaskUp2(
						selectedTasks.get(0));
			}

			if (v.getId() == AppUtils.getDownButtonId()) {
				if (!db.swapWithTaskBelow(selectedTasks.get(0))) {
					return;
				}
			}

			// The project is reloaded and redrawn so rows and arrows match the new positions.
			loadTasks(selectedTasks.get(0).getProjectId());
			populateTasks(selectedTasks.get(0).getProjectId());
			AppUtils.logError("onClick up/down end");
		}

		if (v.getId() == AppUtils.getButtonTextId()) {
			removeSelectedTasks();
		}

		if (v.getId() == R.id.edit_graph) {
			editTracker(tracker);
		}

		if (v.getId() == R.id.delete_graph) {
			showDeleteTrackerDialog(tracker);
		}

		if (v.getId() == R.id.graph_not_defined) {
			openDefineTaskNew();

		}

		if (v.getId() == R.id.graph_mon) {
			toggleMonitoring();

		}

		if (v.getId() == R.id.graph_alarm) {

			showAlarmDialog(tracker);
		}

	}

	/**
	 * The order matters: the theme is applied before setContentView, and the views used by
	 * loadArguments are found before it runs. The expanders are built from the restored flags, and
	 * handleIntent at the end fills the project list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			savedInstanceState = new Bundle();
		}

		appContext = getApplicationContext();
		hostActivity = this;
		context = this;

		themeId = AppUtils.applyThemeToActivity(this);
		highlighter = ThemeHelper.getInstance(context, themeId);

		theme = IconSet.forTheme(context, themeId);

		// BACKGROUND & UI HANDLERS

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Looper.prepare();
					backgroundHandler = new Handler();
					Looper.loop();
				} catch (Throwable t) {
					AppUtils.logMessage(context, "e", "NonUI looper error:", t);
				}
			}
		}).start();

		uiHandler = new Handler();
		setContentView(R.layout.goal_card);

		outerLayout = (LinearLayout) findViewById(R.id.outer);
		scrollView = (ScrollView) findViewById(R.id.scroll_view);

		trackingContainer = (LinearLayout) findViewById(R.id.goal_card_tracking_container);
		if (!Modules.isModuleAvailable(
				context, R.integer.mod_monitoring_id,
				300)) {
			trackingContainer.setVisibility(View.GONE);
		}

		if (db == null
				|| !db.isDatabaseOpen()) {
			db = GoalistDatabase.getInstance(appContext);
		}

		stateIcon = (ImageView) findViewById(R.id.goal_card_state_icon);
		goalNameView = (TextView) findViewById(R.id.goal_card_goal_name);
		notesView = (TextView) findViewById(R.id.notes);
		colorCode = (LinearLayout) findViewById(R.id.value_card_color_code);

		// Expander flags come from the saved state. A missing key gives false, while projects
		// default to expanded.
		pathExpanded = savedInstanceState.getBoolean("mPathExpanded");
		notesExpanded = savedInstanceState.getBoolean("mNotesExpanded");
		tagsExpanded = savedInstanceState.getBoolean("mTagsExpanded");
		projectsExpanded = savedInstanceState.getBoolean("mProjectsExpanded", true);

		pathOuter = (LinearLayout) findViewById(R.id.path_outer_container);
		pathContainer = (LinearLayout) findViewById(R.id.path_container);

		loadArguments(getIntent().getExtras());

		AppUtils.showGoalMenuDialog(context, getSupportActionBar(),
				theme, destination, destinationId);

		setupToolbar();

		// Set up expander for the path.
		LinearLayout pathHeader = AppUtils.createExpanderLayout(context, theme,
				getString(R.string.path_header_text), pathExpanded,
				11, false);
		pathOuter.addView(pathHeader, 0);

		if (pathExpanded) {
			pathContainer.setVisibility(View.VISIBLE);
		} else {
			pathContainer.setVisibility(View.GONE);

		}

		final ImageView arrow = AppUtils
				.findExpanderUpDownIcon(pathHeader);

		// Toggles the path section, and AppUtils.setTaskVisibility updates the container and the
		// arrow.
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pathExpanded = !pathExpanded;

				AppUtils.setTaskVisibility(context, theme,
						102,
						pathExpanded, pathContainer, arrow);
			}
		};
		AppUtils.findExpanderInnerView(pathHeader)
				.setOnClickListener(listener);

		projectsOuter = (LinearLayout) findViewById(R.id.projects_outer_container);
		projectsContainer = (LinearLayout) findViewById(R.id.projects_container);
		projectsHeader = AppUtils.createExpanderLayout(context, theme,
				getString(R.string.projects_header_text), projectsExpanded,
				10, false);
		projectsOuter.addView(projectsHeader, 0);

		if (projectsExpanded)
			projectsContainer.setVisibility(View.VISIBLE);
		else
			projectsContainer.setVisibility(View.GONE);

		final ImageView arrow2 = AppUtils
				.findExpanderUpDownIcon(projectsHeader);

		// Toggles the projects section, reloads the list only when the database changed after the
		// last load, and scrolls the section into view.
		View.OnClickListener listener2 = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				projectsExpanded = !projectsExpanded;
				AppUtils.refreshGoalView(context, theme,
						projectsExpanded, projectsContainer, arrow2);

				if (projectsExpanded && GoalistDatabase.currentTime() > lastProjectsRefresh) {
					loadProjects();
					populateProjects();
				}

				if (projectsExpanded)
					AppUtils.scrollToViewTop(scrollView,
							projectsOuter, uiHandler);

			}
		};
		AppUtils.findExpanderInnerView(projectsHeader).setOnClickListener(
				listener2);
		this.loadProjectsAndTags();
		// Set up expander for notes.
		notesOuter = (LinearLayout) findViewById(R.id.notes_outer_container);
		LinearLayout notesHeader = AppUtils.createExpanderLayout(context, theme,
				getString(R.string.notes), notesExpanded,
				10, true);
		notesOuter.addView(notesHeader, 0);

		if (notesExpanded) {
			notesView.setVisibility(View.VISIBLE);
		} else {
			notesView.setVisibility(View.GONE);

		}
		final ImageView arrow3 = AppUtils
				.findExpanderUpDownIcon(notesHeader);

		View.OnClickListener listener3 = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				notesExpanded = !notesExpanded;
				AppUtils.refreshGoalView(context, theme,
						notesExpanded, notesView, arrow3);
				if (notesExpanded)
					AppUtils.scrollToViewTop(scrollView, notesOuter,
							uiHandler);

			}
		};
		AppUtils.findExpanderInnerView(notesHeader).setOnClickListener(
				listener3);

		// taskMode decides the toolbar label and whether clickTask keeps several tasks selected.
		taskMode = AppUtils.getOperation(extras);

		goalNameView.setOnClickListener(this);
		notesView.setOnClickListener(this);

		// Runs after every section exists, because it populates projects and may open the name
		// dialog.
		handleIntent(getIntent());

	}

	/**
	 * Shows a FlexibleDialog list instead of filling the platform menu. Each branch sets one
	 * selection and clears the others, and the answer returns to onResult under
	 * "contextMenuProject", "contextMenuTask" or "contextMenuTag".
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.proj_feedback) {
			selectedTask = null;
			selectedValue = null;
			// The feedback view was registered in projectIndexByView when the project list was
			// built.
			int projectIndex = projectIndexByView.get(v);
			selectedProject = projects.get(projectIndex);
			if (selectedProject == null)
				return;
			contextDialog = new FlexibleDialog(context);
			contextDialog.putArgument("title",
					AppUtils.getProjectTitle(context, selectedProject));
			contextDialog.putArgument("__FD_container_no_padding", "__FD_true");
			contextDialog.putArgument("__FD_leftButton", "__FD_hide");
			contextDialog.putArgument("__FD_rightButton", "__FD_hide");
			contextDialog.addElement("listDialog",
					"contextMenuProject");
			contextDialog.addMenuItem("contextMenuProject",
					R.string.edit,
					theme.getIcon(IconSet.ICON_EDIT));
			contextDialog.addSeparator("contextMenuProject");
			contextDialog.addMenuItem("contextMenuProject",
					R.string.delete, theme.getIcon(IconSet.ICON_DELETE));
			contextDialog.show(getSupportFragmentManager(), "ctxMenu");
		}

		if (v.getId() == R.id.task_item) {
			selectedProject = null;
			selectedValue = null;
			try {
				selectedTask = viewToTask.get(v);
			} catch (Exception e) {
			}
			if (selectedTask == null) {
				AppUtils.logWithTag("e", "ctx menu: task not got from mapping, returning");
				return;
			}
			// With contextMenu true, an already selected task is only remembered as last tapped.
			// An unselected one is selected, so the toolbar acts on the task whose menu is open.
			clickTask(v, true);

			contextDialog = new FlexibleDialog(context);
			contextDialog.putArgument("title",
					AppUtils.getTaskTitle(context, selectedTask));
			contextDialog.putArgument("__FD_container_no_padding", "__FD_true");
			contextDialog.putArgument("__FD_leftButton", "__FD_hide");
			contextDialog.putArgument("__FD_rightButton", "__FD_hide");

			contextDialog.addElement("listDialog",
					"contextMenuTask");
			contextDialog.addMenuItem("contextMenuTask",
					R.string.edit,
					theme.getIcon(IconSet.ICON_EDIT));
			contextDialog.addSeparator("contextMenuTask");
			contextDialog.addMenuItem("contextMenuTask", R.string.move, theme.getIcon(IconSet.ICON_MOVE));
			contextDialog.addSeparator("contextMenuTask");
			contextDialog.addMenuItem("contextMenuTask", R.string.delete, theme.getIcon(IconSet.ICON_DELETE));
			contextDialog.addSeparator("contextMenuTask");
			contextDialog.addMenuItem("contextMenuTask", R.string.history_cal, theme.getIcon(IconSet.ICON_HISTORY));

			// The history graph entry appears only when Main.debugDump is set.
			if (Main.debugDump) {
				contextDialog.addSeparator("contextMenuTask");
				contextDialog.addMenuItem("contextMenuTask", R.string.history_graph, theme.getIcon(IconSet.ICON_HISTORY_GRAPH));
			}

			contextDialog.show(getSupportFragmentManager(), "ctxMenu");
		}

		if (v.getId() == ((Integer) AppUtils.getTagIdMap().get("container")).intValue()) {
			showValueMenu(v);
		}

	}

	/**
	 * Items are added by title, and onOptionsItemSelected matches them by that same title text.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		AppUtils.setupMenu(context, menu);
		menu.add(R.string.delete).setIcon(
				theme.getIcon(IconSet.ICON_DELETE))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(R.string.new_task);
		menu.add(R.string.new_task_group);
		menu.add(R.string.reset_monitoring);

		return true;
	}

	/**
	 * Stops the looper thread behind backgroundHandler. From API 18 quitSafely lets messages
	 * already due run before the loop ends.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	protected void onDestroy() {
		if (Build.VERSION.SDK_INT < 18) {
			backgroundHandler.getLooper().quit();
		} else {
			backgroundHandler.getLooper().quitSafely();
		}
		super.onDestroy();
	}

	/**
	 * Takes the new extras before handleIntent, so a card reused for another goal logs and
	 * navigates with the new values.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		intentAction = intent.getAction();
		newIntent = intent;
		extras = intent.getExtras();
		handleIntent(intent);
	}

	/**
	 * Navigation items are handled first. Other items are matched by title, and any titled item is
	 * reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		String title = (String) item.getTitle();
		if (AppUtils.onNavigationItemSelected(context, item,
				destination, destinationId)) {
			return true;
		}

		if (AppUtils.isBlank(title)) {
			return false;
		}

		if (title.equals(getString(R.string.new_task))) {
			this.newTask(-1);
		}

		if (title.equals(getString(R.string.new_task_group))) {
			newTaskGroup();
		}

		if (title.equals(getString(R.string.delete))) {
			showDeleteGoalDialog();
		}

		if (title.equals(getString(R.string.reset_monitoring))) {
			resetMonitoring();
		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	/**
	 * Restores the two editing dialogs from the bundle. The scroll position is applied 300 ms
	 * later so the content is laid out first, and a move dialog that was open is rebuilt from its
	 * saved choices.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);
		defineGoalDialog = (FlexibleDialog) state.getParcelable("mDefineGoalDialog");
		editDescriptionDialog = (FlexibleDialog) state
				.getParcelable("mEditDescriptionDialog");

		try {

			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, state.getInt("scrollViewPosition"));
				}
			}, 300);
			if (state.getBoolean("moveDialogVisible")) {
				showMoveDialog(state, "moveDialog");
			}
		} catch (Exception e) {
			AppUtils.logWithTag("e", "onRestoreInstanceState error: ");
			e.printStackTrace();
		}

	}

	/**
	 * The database instance may have been closed while paused, so a closed or missing one is
	 * fetched again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (db == null
				|| !db.isDatabaseOpen()) {
			db = GoalistDatabase.getInstance(appContext);
		}

	}

	/**
	 * A visible move dialog is dismissed and its choices saved for onRestoreInstanceState,
	 * together with the dialogs, expander flags and scroll offset. An exception is printed and
	 * stops the rest of the save.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		try {
			if (catSelect != null && catSelect.getDialog() != null
					&& catSelect.getDialog().isVisible()) {

				catSelect.getDialog().dismiss();

				outState.putBoolean("moveDialogVisible", true);
				outState.putInt("moveDialogCategoryId", catSelect
						.getDialogCategoryId());

				int mSelectedCategoryId = catSelect
						.getSelectedCategoryId();
				outState.putInt("moveDialogValueId",
						mSelectedCategoryId);
				int mSelectedGoalId = catSelect
						.getSelectedGoalId(mSelectedCategoryId);
				outState.putInt("moveDialogGoalId", mSelectedGoalId);
				outState.putInt("moveDialogProjectId", catSelect
						.getProjectIdAt(mSelectedGoalId));
			}
			outState.putParcelable("mDefineGoalDialog", defineGoalDialog);
			outState.putParcelable("mEditDescriptionDialog",
					editDescriptionDialog);
			outState.putBoolean("mTagsExpanded", tagsExpanded);
			outState.putBoolean("mNotesExpanded",
					notesExpanded);
			outState.putBoolean("mPathExpanded", pathExpanded);
			outState.putBoolean("mProjectsExpanded",
					projectsExpanded);
			outState.putInt("scrollViewPosition", scrollView.getScrollY());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A changed theme restarts through the main screen and closes this card. Otherwise each
	 * section reloads only when the database changed after its last refresh.
	 */
	@Override
	protected void onStart() {

		if (AppUtils.hasScreenChanged(this, themeId)) {
			AppUtils.openMain(context);
			finish();

		}
		super.onStart();
		AppUtils.reportActivityStart2(context);

		if (db == null
				|| !db.isDatabaseOpen()) {
			db = GoalistDatabase.getInstance(appContext);
		}

		if (goalId > 0 && projectsExpanded && GoalistDatabase.currentTime() > lastProjectsRefresh) {
			AppUtils.logError("onStart: refreshing projects list and populating it");

			loadProjects();
			populateProjects();
		}
		int graphDays2 = Conf.getInt2(context,
				"graphDays");

		// A change in the graph-days setting also forces a rebuild. For example, 7 on the previous
		// start and 14 now calls checkTracker, while on the first start graphDays is -1 and only
		// the time check applies.
		if (goalId > 0 && (graphDays > -1 && graphDays != graphDays2
				|| GoalistDatabase.currentTime() > lastTrackerRefresh)) {
			AppUtils.logError("onStart: checking tracker");

			checkTracker();

		} else {
			AppUtils.logError(String.format("NOT checking tracker mGoalId=%s  mCurrGraphDays=%s, graphDays=%s, lastdbch=%s, lastRef=%s",
					goalId, graphDays, graphDays2, GoalistDatabase.currentTime(), lastTrackerRefresh));
		}
		// Stored after the check so the next onStart compares with this value.
		graphDays = graphDays2;

		if (goalId > 0 && tagsExpanded && GoalistDatabase.currentTime() > lastTagsRefresh) {
			AppUtils.logError("onStart: populating tags");
			populateTags();
		}

	}

	@Override
	protected void onStop() {

		AppUtils.reportActivityStop2(context);
		super.onStop();
		Ops.silenceSpeech(context);
	}

	/**
	 * Shows the move arrows for one selected task. With fewer than two tasks both buttons are
	 * gone, the image button is invisible at position 1 and the check button is invisible at the
	 * last position. For example, 5 tasks with the task at position 5 keep the image button and
	 * hide the check button, and INVISIBLE keeps their space in the layout.
	 */
	public void updateToolbarArrows(Task selectedTask2) {
		if (projectTasks.get(selectedTask2.getProjectId()) == null)
			return;
		if (projectTasks.get(selectedTask2.getProjectId()).size() < 2) {
			AppUtils.findCheckButton(toolbar).setVisibility(
					View.GONE);
			AppUtils.findImageButton(toolbar).setVisibility(
					View.GONE);
		} else if (selectedTask2.getPosition() == 1) {
			AppUtils.findCheckButton(toolbar).setVisibility(
					View.VISIBLE);
			AppUtils.findImageButton(toolbar).setVisibility(
					View.INVISIBLE);
		} else {
			if (selectedTask2.getPosition() == projectTasks.get(selectedTask2.getProjectId()).size()) {
				AppUtils.findCheckButton(toolbar).setVisibility(
						View.INVISIBLE);
			} else {
				AppUtils.findCheckButton(toolbar).setVisibility(
						View.VISIBLE);
			}
			AppUtils.findImageButton(toolbar).setVisibility(
					View.VISIBLE);
		}

	}

	/**
	 * Takes the snapshot only when none exists, so a dialog reopened after a cancelled discard
	 * still compares with the goal as it was before the first edit.
	 */
	public void draftGoalSync() {

		if (draftGoal == null) {
			draftGoal = new ChecklistEntry();
			draftGoal.copyFrom(goal);
		}
	}

	/**
	 * Forwards recorder and player state events to the play/record dialog so its controls follow
	 * playback.
	 */
	@Override
	public void onStateChanged(String tag, int type, int subtype, Object data) {
		AppUtils.logError(String
				.format("%s: tag=%s, elem=%s, action=%s, data=%s", "TaskCard audioNotif", tag, type, subtype, data));
		if (tag.equals("PLAY_RECORD") && audioDialog != null) {
			audioDialog.updateAudioControls(tag, type, subtype, data);
		}

	}

	/**
	 * With a selection, the main button reads "replace", "split" or a count such as "schedule 3",
	 * and the arrows and more button appear only for a single task. Without a selection the
	 * toolbar hides, or stays visible with the wrap button gone when ads are enabled. Exceptions,
	 * for example before the toolbar exists, are logged.
	 */
	public void updateSelectionToolbar() {
		try {
			if (selectedTasks.size() > 0) {

				if (taskMode.equals("replace")) {
					AppUtils.findButton(toolbar).setText(
							getText(R.string.use_for_replacement));
				} else if (taskMode.equals("split")) {

					AppUtils.findButton(toolbar).setText(
							getText(R.string.use_for_split));

				} else {

					AppUtils.findButton(toolbar).setText(
							String.format(
									getString(destination == 101 ? R.string.task_set_add_selected
											: R.string.schedule_selected),
									selectedTasks.size()));
				}

				if (selectedTasks.size() == 1) {

					updateToolbarArrows(selectedTasks.get(0));
					AppUtils.findMoreButton(toolbar)
							.setVisibility(View.VISIBLE);

				} else {
					AppUtils.findCheckButton(toolbar).setVisibility(
							View.GONE);
					AppUtils.findImageButton(toolbar).setVisibility(
							View.GONE);
					AppUtils.findMoreButton(toolbar)
							.setVisibility(View.GONE);
				}
				AppUtils.findWrapButton(toolbar).setVisibility(
						View.VISIBLE);
				toolbar.setVisibility(View.VISIBLE);
			} else {

				if (AppUtils.isAdsEnabled(context)) {
					toolbar.setVisibility(View.VISIBLE);
					AppUtils.findWrapButton(toolbar).setVisibility(
							View.GONE);
				} else
					toolbar.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			AppUtils.logMessage(context, "e", "checkToolbar:", e);
		}

	}

	/**
	 * Rebuilds the tracker graph: a loading view first, then AppUtils.buildGraphCard on the
	 * background handler, then the view on the UI thread. The stamp is taken before the build, so
	 * onStart skips a second check while this one runs.
	 */
	public void checkTracker() {
		if (!Modules.isModuleAvailable(context,
				R.integer.mod_monitoring_id, 300)) {
			return;
		}
		AppUtils.logError("checkTracker start");
		showGraphLoading(context, backgroundHandler, uiHandler, trackingContainer);
		lastTrackerRefresh = System.currentTimeMillis();
		AppUtils.postRunnable(context, backgroundHandler, new Runnable() {
			@Override
			public void run() {
				// This runs in a non UI thread:

				trackerGraph = AppUtils.buildGraphCard(context, goalId, -1,
						1, true, true);
				tracker = trackerGraph.getTracker();
				if (tracker != null) {
					AppUtils.logError("checkTracker mTracker != null");
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							final View view = trackerGraph.getView();
							if (view == null) {
								AppUtils.logWithTag("w", "checkTracker graph == null");
								loadDefaultGraph();

								// When the goal was not already in state "U" and monitoring is
								// active, the graph key is stored as today's goal state before
								// trackerKey switches to "U".
								if (!"U".equals(trackerKey)) {
									AppUtils.logWithTag("e", "Q2 4");
									if (tracker.isActive()) {
										db.setGoalState(
												goalId,
												trackerGraph
														.getKey(),
												DateTimeUtils
														.getTodayKey(context));
										Ops.markGoalChanged(
												context, "GoalCard checkTracker 1");
										Ops.markPlanChanged(context, "GoalCard checkTracker 1");

									}
									trackerKey = "U";
								}
								return;
							}
							trackingContainer.removeAllViews();

							View edit = view
									.findViewById(R.id.edit_graph);

							View delete = view
									.findViewById(R.id.delete_graph);

							alarmView = (TextView) view
									.findViewById(R.id.graph_alarm);
							monitorView = (TextView) view
									.findViewById(R.id.graph_mon);

							TextView graphUpperText = (TextView) view
									.findViewById(R.id.graph_upper_text);
							if (edit != null && delete != null
									&& monitorView != null
									&& alarmView != null
									&& graphUpperText != null) {
								graphUpperText
										.setText(buildGraphText(context,
												tracker, trackerGraph));

								edit.setOnClickListener(GoalCard.this);

								delete.setOnClickListener(GoalCard.this);
								alarmView
										.setOnClickListener(GoalCard.this);
								setTrackerAlarmBackground(tracker
										.isPinned());

								monitorView
										.setOnClickListener(GoalCard.this);
								setTrackerMonBackground(tracker
										.isActive());

								trackingContainer.addView(view);

								String newState = trackerGraph
										.getTrackerKey();
								setStateIcon(newState);

								// On the first run trackerKey adopts the graph's state, so only a
								// change in the current value causes a write.
								if (trackerKey == null) {

									trackerKey = newState;

								}

								// A new state key or a current value that differs from the goal's
								// linked one is saved as today's goal state, but only while
								// monitoring is active. trackerKey follows the graph either way.
								if (!trackerKey.equals(newState)
										|| trackerGraph.getCurrentValue() != goal
												.getLink()
												.getCurrentValue()) {

									AppUtils.logWithTag("e", "Q2 1");

									if (tracker.isActive()) {
										db.setGoalState(
												goal.getSequence(),
												trackerGraph
														.getKey(),
												DateTimeUtils
														.getTodayKey(appContext));
										Ops.markGoalChanged(
												context, "GoalCard checkTracker 2");
										Ops.markPlanChanged(context, "GoalCard checkTracker 2");
									}
									trackerKey = newState;

								}
							}

						}

					});

				} else {
					// No tracker: the placeholder is shown and the state key becomes "U".
					AppUtils.logError("checkTracker mTracker == null, loading default graph");
					loadDefaultGraph();
					if (!"U".equals(trackerKey)) {
						AppUtils.logWithTag("e", "Q2 2");
						trackerKey = "U";
					}
				}
			}

		}, false, true);

	}

	/**
	 * Toggles a task row's selection. In modes other than "add" and "addBefore" only one task
	 * stays selected: selecting B after A in "replace" mode removes and unhighlights A, leaving
	 * [B]. The toolbar update is posted to the UI thread.
	 */
	public void clickTask(View v, boolean contextMenu) {
		AppUtils.logError("clickTask start");

		Task task;
		try {
			task = viewToTask.get(v);
		} catch (Exception e) {
			AppUtils.logMessage(context, "e", "clickTask: failed to map view to task", e);
			task = null;
		}
		if (task == null) {
			AppUtils.logMessage(context, "e", "clickTask: failed to map view to task", null);
			return;
		}

		int position = findTaskPosition(selectedTasks, task);

		// From the context menu an already selected task keeps its selection and only becomes the
		// last tapped one.
		if (position > -1 && contextMenu) {

			lastTappedTask = task;
			lastTappedTaskView = (LinearLayout) v;
			return;

		} else if (position > -1) {
			// already selected, remove highlight
			highlighter.applyState(context, v, "deselected", parentValue.getColor());
			AppUtils.logError("clickTask removing task");
			selectedTasks.remove(position);

		} else {
			AppUtils.logError("clickTask task not on list, adding");
			// task not on list, add

			highlighter.applyState(context, v, "selected", parentValue.getColor());
			selectedTasks.add(task);

			if (!taskMode.equals("add")
					&& !taskMode.equals("addBefore")
					&& selectedTasks.size() > 1) {
				// remove previously selected task
				selectedTasks.remove(lastTappedTask);
				highlighter.applyState(context, lastTappedTaskView,
						"deselected", parentValue.getColor());
			}
			lastTappedTask = task;
			lastTappedTaskView = (LinearLayout) v;
		}

		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				AppUtils.logError("clickTask posting to UI Thread handler");
				updateSelectionToolbar();
			}
		});
	}

	public void showDefineGoal() {
		showDefineGoalError(null);
	}

	/**
	 * Opens the name dialog, titled "edit" plus the name for a saved goal or "new goal" otherwise,
	 * with the parent value as message and an optional error line. The fragment tag "defineGoal"
	 * routes its buttons to onPositive and onNegative.
	 */
	public void showDefineGoalError(String errorMsg) {
		defineGoalDialog = new FlexibleDialog(context);
		defineGoalDialog
				.putArgument(
						"title",
						goalExists ? getString(R.string.edit) + " "
								+ AppUtils.getGoalTitle(context, goal)
								: getString(R.string.new_goal));

		String message = AppUtils.buildGoalValueLabel(context, parentValue, "long",
				"defineGoal");

		defineGoalDialog
				.putArgument("message", message);
		if (errorMsg != null)
			defineGoalDialog.putArgument("error",
					errorMsg);

		defineGoalDialog.beginElement();
		defineGoalDialog.setTag("goalName");
		defineGoalDialog.setDialogId(100);

		defineGoalDialog.setType("textInput");
		defineGoalDialog.setHintText(getString(R.string.edit_name_dialog_hint));
		if (goal != null)
			defineGoalDialog.setInitialValue(goal.getTitle());
		defineGoalDialog.show(getSupportFragmentManager(), "defineGoal");

	}

	/**
	 * The answer returns to onResult as "deleteGoal", where Remove archives the goal and closes
	 * the card.
	 */
	public void showDeleteGoalDialog() {
		DialogFactory.createDialog(context,
				AppUtils.getGoalTitle(context, goal),
				getString(R.string.sure_to_remove_goal),
				getString(android.R.string.cancel),
				getString(R.string.remove), "deleteGoal");
	}

	/**
	 * The answer returns to onResult as "deleteProject", which archives selectedProject and
	 * rebuilds the list.
	 */
	public void showDeleteProjectDialog(TaskSnapshot project) {
		DialogFactory.createDialog(context, AppUtils.getProjectTitle(context, project),
				getString(R.string.sure_to_remove_project),
				getString(android.R.string.cancel),
				getString(R.string.remove),
				"deleteProject");
	}

	/**
	 * The answer returns to onResult as "deleteTask", which archives selectedTask and reloads its
	 * project.
	 */
	public void showDeleteTaskDialog(Task task) {
		DialogFactory.createDialog(context,
				AppUtils.getTaskTitle(context, task),
				getString(R.string.sure_to_remove_it),
				getString(android.R.string.cancel),
				getString(R.string.remove),
				"deleteTask");
	}

    /**
     * Builds one project's task rows on the background handler. projectIndex holds the project id
     * passed by populateTasks and is used as the key in the id-keyed maps.
     */
    static class TaskListRenderer implements Runnable {
        final GoalCard goalCard;
        final int projectIndex;

        TaskListRenderer(GoalCard goalCard, int projectIndex) {
            this.goalCard = goalCard;
            this.projectIndex = projectIndex;
        }

        @Override
        public void run() {
            List<Task> tasks = (List<Task>) this.goalCard.projectTasks.get(this.projectIndex);
            AppUtils.logError("tasks == " + tasks);
            if (tasks == null) {
                return;
            } else {
                int count = tasks.size();
                List<Task> previouslySelected = null;
                // The selection is copied and emptied, then refilled by id from this project's
                // rows, so it holds the new Task objects. Tasks selected in other projects are not
                // added back.
                if (this.goalCard.selectedTasks.size() > 0) {
                    previouslySelected = Task.copyList(this.goalCard.appContext, this.goalCard.selectedTasks);
                    this.goalCard.selectedTasks = new ArrayList<>();
                }

                for(int i = 0; i < count; ++i) {
                    Task task = (Task)tasks.get(i);
                    LinearLayout item = (LinearLayout)AppUtils.inflateLayout(this.goalCard, (ViewGroup)this.goalCard.projectTaskContainers.get(this.projectIndex), R.layout.task_item);
                    String state;
                    // keep the selection of tasks that were selected before the reload
                    if (previouslySelected != null && Task.containsId(previouslySelected, task)) {
                        this.goalCard.selectedTasks.add(task);
                        state = "selected";
                    } else {
                        state = "deselected";
                    }

                    // Rows are highlighted by their restored selection before they reach the
                    // screen.
                    this.goalCard.highlighter.applyState(this.goalCard.context, item, state, this.goalCard.parentValue.getColor());
                    LinearLayout content = (LinearLayout)item.findViewById(R.id.content);
                    TextView nameView = (TextView)content.findViewById(R.id.name);
                    TextView notesView = (TextView)content.findViewById(R.id.notes);
                    ImageView remindView = (ImageView)content.findViewById(R.id.remind);
                    ImageView everydayView = (ImageView)content.findViewById(R.id.everyday);
                    TextView durationView = (TextView)content.findViewById(R.id.duration);
                    ImageView fixedDurationView = (ImageView)content.findViewById(R.id.fixed_duration);
                    nameView.setText(AppUtils.getTaskTitle(this.goalCard.context, task));
                    String notes = AppUtils.getNoteUnderName(this.goalCard.context, task);
                    if (!notes.equals("")) {
                        notesView.setText(notes);
                    } else {
                        notesView.setVisibility(8);
                    }

                    int iconId = (task.isRemindOn() ? this.goalCard.theme.getIcon(IconSet.ICON_REMIND_ON) : this.goalCard.theme.getIcon(IconSet.ICON_REMIND_OFF));
                    remindView.setImageResource(iconId);
                    int iconId2 = (task.isEveryday() ? this.goalCard.theme.getIcon(IconSet.EVERYDAY_ON) : this.goalCard.theme.getIcon(IconSet.EVERYDAY_OFF));
                    everydayView.setImageResource(iconId2);
                    durationView.setText(DateTimeUtils.formatMinutes(this.goalCard.context, task.getDuration()));
                    int iconId3;
                    if (task.isFixedDuration()) {
                        iconId3 = goalCard.theme.getIcon(IconSet.ICON_FIXED_DURATION_ON);
                    } else {
                        iconId3 = goalCard.theme.getIcon(IconSet.ICON_FIXED_DURATION_OFF);
                    }

                    fixedDurationView.setImageResource(iconId3);
                    // Registered in the lookups so clicks, context menus and the more button can
                    // find this task and its row.
                    this.goalCard.taskViewById.put(task.getId(), item);
                    this.goalCard.viewToTask.put(item, task);
                    item.setOnClickListener(this.goalCard);
                    this.goalCard.registerForContextMenu(item);
                    // Each row is inserted on the UI thread at its index in the list.
                    this.goalCard.uiHandler.post(new RefreshSelection(this, item, i));
                }

                this.goalCard.uiHandler.post(new AddButtonsRunnable(this));
                AppUtils.trimChildViewsFromEnd(this.goalCard.uiHandler, tasks.size(), 1, (LinearLayout)this.goalCard.projectTaskContainers.get(this.projectIndex));
                // Stamped after the posts are queued, so projectClick skips a reload until the
                // database changes again.
                this.goalCard.lastProjectLoad.put(this.projectIndex, System.currentTimeMillis());
            }
        }

        /**
         * Puts a row into the container at its index on the UI thread. It reads the first selected
         * task from the database again so the arrows follow positions changed by a move.
         */
        static class RefreshSelection implements Runnable {
            final TaskListRenderer renderer;
            final LinearLayout layout;
            final int index;

            RefreshSelection(TaskListRenderer renderer, LinearLayout layout, int index) {
                this.renderer = renderer;
                this.layout = layout;
                this.index = index;
            }

            @Override
            public void run() {
                AppUtils.addViewAt((LinearLayout)this.renderer.goalCard.projectTaskContainers.get(this.renderer.projectIndex), this.layout, this.index);
                if (this.renderer.goalCard.selectedTasks != null && this.renderer.goalCard.selectedTasks.size() > 0) {
                    this.renderer.goalCard.updateToolbarArrows(this.renderer.goalCard.db.getTaskById(((Task)this.renderer.goalCard.selectedTasks.get(0)).getId()));
                }

            }
        }

        /**
         * Adds the "new task" button below a project's rows unless the container already holds it.
         * The placeholder group "-_" also gets a "new group" button beside it in a two-column row.
         */
        static class AddButtonsRunnable implements Runnable {
            final TaskListRenderer renderer;

            AddButtonsRunnable(TaskListRenderer renderer) {
                this.renderer = renderer;
            }

            @Override
            public void run() {
                if (((LinearLayout)this.renderer.goalCard.projectTaskContainers.get(this.renderer.projectIndex)).findViewById(AppUtils.getAddButtonId()) == null) {
                    // the project whose id this list belongs to
                    TaskSnapshot project = null;
                    // Keeps the last match. At least one project must have this id, since project is
                    // read below.
                    for (TaskSnapshot candidate : this.renderer.goalCard.projects) {
                        if (candidate.getRevision() == this.renderer.projectIndex) {
                            project = candidate;
                        }
                    }

                    View newTaskButton = AppUtils.getDialogLayout(this.renderer.goalCard.context, this.renderer.goalCard.getString(R.string.new_task));
                    View newGroupButton = AppUtils.getDialogLayout(this.renderer.goalCard.context, this.renderer.goalCard.getString(R.string.new_task_group));
                    newTaskButton.setOnClickListener(new NewTaskClickListener(this));
                    newGroupButton.setOnClickListener(new NewGroupClickListener(this));
                    if (project.getLabel().equals("-_")) {
                        LinearLayout row = AppUtils.placeInTwoColumns(this.renderer.goalCard.context, 0, newTaskButton, newGroupButton);
                        if (row != null) {
                            ((LinearLayout)this.renderer.goalCard.projectTaskContainers.get(this.renderer.projectIndex)).addView(row);
                        }
                    } else if (newTaskButton != null) {
                        ((LinearLayout)this.renderer.goalCard.projectTaskContainers.get(this.renderer.projectIndex)).addView(newTaskButton);
                    }
                }

            }

            /**
             * Creates a task inside the project these rows belong to.
             */
            static class NewTaskClickListener implements View.OnClickListener {
                final AddButtonsRunnable addButtons;

                NewTaskClickListener(AddButtonsRunnable addButtons) {
                    this.addButtons = addButtons;
                }

                @Override
                public void onClick(View v) {
                    this.addButtons.renderer.goalCard.newTask(this.addButtons.renderer.projectIndex);
                }
            }

            /**
             * Opens ProjectCard to create a new group.
             */
            static class NewGroupClickListener implements View.OnClickListener {
                final AddButtonsRunnable addButtons;

                NewGroupClickListener(AddButtonsRunnable addButtons) {
                    this.addButtons = addButtons;
                }

                @Override
                public void onClick(View v) {
                    this.addButtons.renderer.goalCard.newTaskGroup();
                }
            }
        }
    }
}
