/*
 * SetTasksRenderer posts one of these to the UI handler for each task row; it inserts that row
 * into its set's container at the row's list index.
 */
package com.valtalio.goalist.cards;

import android.widget.LinearLayout;

import com.valtalio.goalist.AppUtils;

class ScrollToTaskRunnable implements Runnable {
	final SetTasksRenderer renderer;
	final LinearLayout layout;
	final int position;

	ScrollToTaskRunnable(SetTasksRenderer renderer, LinearLayout layout, int position) {
		this.renderer = renderer;
		this.layout = layout;
		this.position = position;
	}

	@Override
	public void run() {
		AppUtils.addViewAt((LinearLayout) this.renderer.owner.setContainers.get(this.renderer.setId), this.layout, this.position);
	}
}
