/*
 * Worker-thread job that builds one row view for each cached task of a set. It styles each row,
 * records it in the card's lookup maps and posts the row's insertion to the UI handler. After the
 * loop it posts a summary update and stamps the set's load time. It reads owner.tasksBySet and
 * never queries the store, so loadTasksForSet has to run before it; the card's callers do both in
 * that order. Row inserts are queued before the summary update, so the summary runs after every
 * row of this pass.
 */
package com.valtalio.goalist.cards;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.Main;
import com.valtalio.goalist.R;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.checklist.Task;

import java.util.List;

class SetTasksRenderer implements Runnable {
	final TaskSetsCard owner;
	final int setId;

	SetTasksRenderer(TaskSetsCard owner, int setId) {
		this.owner = owner;
		this.setId = setId;
	}

	@Override
	public void run() {
		// A set with no cached list is never loaded, so nothing is drawn and its load time is not
		// stamped.
		List<Task> setTasks = owner.tasksBySet.get(setId);
		if (setTasks == null) {
			return;
		}
		int setSize = setTasks.size();

		//adding tasks to set
		for (int i = 0; i < setSize; i++) {
			Task t = setTasks.get(i);
			final LinearLayout task = (LinearLayout) AppUtils.inflateLayout(owner, (ViewGroup)owner.setContainers.get(this.setId), R.layout.day_list_item);
			// The match uses task id and active number rather than object identity, because every
			// reload creates new Task objects. The selection fields are then pointed at the fresh
			// object and the fresh row view.
			if (owner.selectedTask!=null &&
					owner.selectedTask.getTaskId()==t.getTaskId() && owner.selectedTask.getActiveNumber()==t.getActiveNumber()) {
				//if the task to be rendered is currently active, we re-highlight it
				owner.selectionHighlighter.applyState(owner.activity, task, "selected", t.getColorIndex());
				owner.updateUpDownButtons(t);
				owner.selectedTask =t;
				owner.selectedTaskView =task;
			} else {
				owner.selectionHighlighter.applyState(owner.activity, task, "deselected", t.getColorIndex());
			}
			TextView name = (TextView)task.findViewById(R.id.name);
			TextView note = (TextView)task.findViewById(R.id.notes);
			ImageView remind = (ImageView)task.findViewById(R.id.remind);
			TextView duration = (TextView)task.findViewById(R.id.duration);
			ImageView fixedDuration = (ImageView)task.findViewById(R.id.fixed_duration);
			ImageView fixedStart = (ImageView)task.findViewById(R.id.fixed_start);

			name.setText(t.getTitle());
			// The icon size is computed from the task's duration, dayMinutes and the card's min
			// and base heights. Only element [1] of the result is passed on to applyItemStyle.
			int[] iconSizeRes = Main.computeIconSize(owner.activity, owner.minHeight, owner.baseHeight, t.getDuration(), owner.dayMinutes);
			Main.applyItemStyle(owner.activity, t, task, false, false, name, note, t.getDescription(), iconSizeRes[1], owner.maxHeight);
			if (t.isRemindOn()) remind.setImageResource(owner.iconProvider.getIcon(IconSet.ICON_REMIND_ON));
			else remind.setImageResource(owner.iconProvider.getIcon(IconSet.ICON_REMIND_OFF));
			duration.setText(DateTimeUtils.formatMinutes(owner.activity, t.getDuration()));
			if (t.isFixedDuration()) fixedDuration.setImageResource(owner.iconProvider.getIcon(IconSet.FIXED));
			else fixedDuration.setImageResource(owner.iconProvider.getIcon(IconSet.NOT_FIXED));
			// A fixed start shows both icons as fixed, even when the duration itself is not fixed.
			if (t.isFixedStart()) {
				fixedDuration.setImageResource(owner.iconProvider.getIcon(IconSet.FIXED));
				fixedStart.setImageResource(owner.iconProvider.getIcon(IconSet.FIXED));
			} else {
				if (!t.isFixedDuration()) fixedDuration.setImageResource(owner.iconProvider.getIcon(IconSet.NOT_FIXED));
				fixedStart.setImageResource(owner.iconProvider.getIcon(IconSet.NOT_FIXED));
			}

			// These maps are keyed by task id and by view. A task that appears twice in one set
			// keeps only its last rendered view in taskViewsById.
			owner.taskViewsById.put(t.getTaskId(), task);
			owner.viewToTask.put(task,t);
			// The card is the click listener. Its onClick sends task_item ids to clickTask, which
			// finds the task again through viewToTask. Registering the row for a context menu lets
			// a long press reach onCreateContextMenu. The row itself is attached later on the UI
			// thread, at index i.
			task.setOnClickListener(owner);
			owner.registerForContextMenu(task);
			//adding the task view at its position
			owner.uiHandler.post(new ScrollToTaskRunnable(this, task, i));

		} //Tasks loop

		// The size and list are captured here, so the header subtitle reflects exactly the tasks
		// rendered in this pass.
		owner.uiHandler.post(new SetSummaryUpdater(this, setSize, setTasks));

		// Called with the task count and 1, which matches the task rows plus the trailing
		// add-tasks row. Leftover rows from a longer earlier render are removed from the end.
		AppUtils.trimChildViewsFromEnd(owner.uiHandler, setTasks.size(), 1, (LinearLayout)owner.setContainers.get(setId));
		// This stamp is compared with GoalistDatabase.currentTime() when a set is expanded and in
		// onStart; the set is only re-rendered when the current time is later.
		owner.setLoadTimes.put(setId, System.currentTimeMillis());
	}
}
