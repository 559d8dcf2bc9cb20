package com.valtalio.goalist.cards;

import android.view.View;

class GoalCard$TaskListRenderer$AddButtonsRunnable$NewGroupClickListener implements View.OnClickListener {
    final GoalCard$TaskListRenderer$AddButtonsRunnable addButtons;

    GoalCard$TaskListRenderer$AddButtonsRunnable$NewGroupClickListener(GoalCard$TaskListRenderer$AddButtonsRunnable addButtons) {
        this.addButtons = addButtons;
    }

    @Override
    public void onClick(View v) {
        // Unlike the new-task button, no project index is passed here.
        this.addButtons.renderer.goalCard.newTaskGroup();
    }
}
