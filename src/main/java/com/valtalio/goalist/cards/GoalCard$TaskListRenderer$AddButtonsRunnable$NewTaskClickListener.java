package com.valtalio.goalist.cards;

import android.view.View;

class GoalCard$TaskListRenderer$AddButtonsRunnable$NewTaskClickListener implements View.OnClickListener {
    final GoalCard$TaskListRenderer$AddButtonsRunnable addButtons;

    GoalCard$TaskListRenderer$AddButtonsRunnable$NewTaskClickListener(GoalCard$TaskListRenderer$AddButtonsRunnable addButtons) {
        this.addButtons = addButtons;
    }

    @Override
    public void onClick(View v) {
        // A new task goes into the project list this renderer filled.
        this.addButtons.renderer.goalCard.newTask(this.addButtons.renderer.projectIndex);
    }
}
