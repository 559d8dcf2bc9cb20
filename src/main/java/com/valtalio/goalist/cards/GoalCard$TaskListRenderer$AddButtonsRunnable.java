package com.valtalio.goalist.cards;

import android.view.View;
import android.widget.LinearLayout;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.R;
import com.valtalio.goalist.checklist.TaskSnapshot;

/**
 * Adds the create buttons below a project's task rows, once per container.
 */
class GoalCard$TaskListRenderer$AddButtonsRunnable implements Runnable {
    final GoalCard$TaskListRenderer renderer;

    GoalCard$TaskListRenderer$AddButtonsRunnable(GoalCard$TaskListRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void run() {
        // A view with the add-button id already in the container means the buttons exist, so
        // repeat renders add nothing.
        if (((LinearLayout)this.renderer.goalCard.projectTaskContainers.get(this.renderer.projectIndex)).findViewById(AppUtils.getAddButtonId()) == null) {
            // the last project whose sequence matches this list
            TaskSnapshot project = null;
            // Keeps the last match. At least one project must have this sequence, since project is
            // read below.
            for (TaskSnapshot candidate : this.renderer.goalCard.projects) {
                if (candidate.getSequence() == this.renderer.projectIndex) {
                    project = candidate;
                }
            }

            View newTaskButton = AppUtils.getDialogLayout(this.renderer.goalCard.context, this.renderer.goalCard.getString(R.string.new_task));
            View newGroupButton = AppUtils.getDialogLayout(this.renderer.goalCard.context, this.renderer.goalCard.getString(R.string.new_task_group));
            newTaskButton.setOnClickListener(new GoalCard$TaskListRenderer$AddButtonsRunnable$NewTaskClickListener(this));
            newGroupButton.setOnClickListener(new GoalCard$TaskListRenderer$AddButtonsRunnable$NewGroupClickListener(this));
            // Label "-_" gets both buttons side by side; any other label gets only the new-task
            // button.
            if (project.getLabel().equals("-_")) {
                LinearLayout row = AppUtils.placeInTwoColumns(this.renderer.goalCard.context, 0, newTaskButton, newGroupButton);
                // If no row comes back, no buttons are added.
                if (row != null) {
                    ((LinearLayout)this.renderer.goalCard.projectTaskContainers.get(this.renderer.projectIndex)).addView(row);
                }
            } else if (newTaskButton != null) {
                ((LinearLayout)this.renderer.goalCard.projectTaskContainers.get(this.renderer.projectIndex)).addView(newTaskButton);
            }
        }

    }
}
