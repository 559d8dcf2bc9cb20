/*
 * Runs on the UI handler after the task rows of a set have been posted. It first appends one
 * add-tasks row to the set's container, but only when no view with the add-button id is there yet.
 * It then rewrites the set header's subtitle with the task count and total duration.
 */
package com.valtalio.goalist.cards;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.R;
import com.valtalio.goalist.auxiliary.DateTimeUtils;

import java.util.List;

class SetSummaryUpdater implements Runnable {
	final SetTasksRenderer renderer;
	final int size;
	final List tasks;

	SetSummaryUpdater(SetTasksRenderer renderer, int size, List tasks) {
		this.renderer = renderer;
		this.size = size;
		this.tasks = tasks;
	}

	@Override
	public void run() {
		// The id lookup stops repeated renders of the same set from appending a second add-tasks
		// row.
		if (((LinearLayout) this.renderer.owner.setContainers.get(this.renderer.setId)).findViewById(AppUtils.getAddButtonId()) == null) {
			View addTasksView = AppUtils.getDialogLayout(this.renderer.owner.activity, this.renderer.owner.getString(R.string.add_tasks));
			addTasksView.setOnClickListener(new AddTasksClickListener(this));
			((LinearLayout) this.renderer.owner.setContainers.get(this.renderer.setId)).addView(addTasksView);
		}

		TextView subText = AppUtils.findExpanderSubtextView((LinearLayout) this.renderer.owner.setHeaderViews.get(this.renderer.setId));
		// The count is the size captured at render time. The minutes are the sum of the task
		// durations from TaskSetsCard.totalMinutes, e.g. 30 + 45 gives 75, which is then formatted
		// for display.
		subText.setText(String.format(this.renderer.owner.getString(R.string.task_set_expander_summary), size, DateTimeUtils.formatMinutes(this.renderer.owner.activity, TaskSetsCard.totalMinutes(this.tasks))));
	}
}
