package com.valtalio.goalist.cards;

import android.widget.LinearLayout;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.checklist.Task;

/**
 * Posted once per task row: inserts the row at its position in the project's container, then
 * refreshes the toolbar arrows.
 */
class GoalCard$TaskListRenderer$RefreshSelection implements Runnable {
    final GoalCard$TaskListRenderer renderer;
    final LinearLayout layout;
    final int index;

    GoalCard$TaskListRenderer$RefreshSelection(GoalCard$TaskListRenderer renderer, LinearLayout layout, int index) {
        this.renderer = renderer;
        this.layout = layout;
        this.index = index;
    }

    @Override
    public void run() {
        AppUtils.addViewAt((LinearLayout)this.renderer.goalCard.projectTaskContainers.get(this.renderer.projectIndex), this.layout, this.index);
        // Arrows follow only the first selected task; with no selection they stay unchanged.
        if (this.renderer.goalCard.selectedTasks != null && this.renderer.goalCard.selectedTasks.size() > 0) {
            this.renderer.goalCard.updateToolbarArrows(this.renderer.goalCard.database.findExpanderUpDownIcon(((Task)this.renderer.goalCard.selectedTasks.get(0)).getId()));
        }

    }
}
