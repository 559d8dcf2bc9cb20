/*
 * Handles clicks on a set's add-tasks row by asking the owning card to add tasks to that set's id.
 */
package com.valtalio.goalist.cards;

import android.view.View;

class AddTasksClickListener implements View.OnClickListener {
	final SetSummaryUpdater updater;

	AddTasksClickListener(SetSummaryUpdater updater) {
		this.updater = updater;
	}

	@Override
	public void onClick(View v) {
		this.updater.renderer.owner.addTaskToSet(this.updater.renderer.setId);
	}
}
