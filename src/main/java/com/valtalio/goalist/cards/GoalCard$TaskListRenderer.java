package com.valtalio.goalist.cards;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtalio.goalist.R;
import com.valtalio.goalist.ThemeResolver;
import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.checklist.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one row per task for the project at projectIndex and posts them to the UI handler.
 */
class GoalCard$TaskListRenderer implements Runnable {
    final GoalCard goalCard;
    final int projectIndex;

    GoalCard$TaskListRenderer(GoalCard goalCard, int projectIndex) {
        this.goalCard = goalCard;
        this.projectIndex = projectIndex;
    }

    @Override
    public void run() {
        // With no task list for this index, nothing is drawn and the selection is left as it was.
        List<Task> tasks = (List<Task>) this.goalCard.projectTasks.get(this.projectIndex);
        AppUtils.logError("tasks == " + tasks);
        if (tasks == null) {
            return;
        } else {
            int count = tasks.size();
            List<Task> previouslySelected = null;
            // The old selection is matched against fresh data, then cleared. Only tasks in this
            // list that match are selected again below.
            if (this.goalCard.selectedTasks.size() > 0) {
                previouslySelected = Task.findMatching(this.goalCard.appContext, this.goalCard.selectedTasks);
                this.goalCard.selectedTasks = new ArrayList<>();
            }

            for(int i = 0; i < count; ++i) {
                Task task = (Task)tasks.get(i);
                LinearLayout item = (LinearLayout)AppUtils.inflateLayout(this.goalCard, (ViewGroup)this.goalCard.projectTaskContainers.get(this.projectIndex), R.layout.task_item);
                String state;
                // keep the selection of tasks that were selected before the reload
                if (previouslySelected != null && Task.containsTask(previouslySelected, task)) {
                    this.goalCard.selectedTasks.add(task);
                    state = "selected";
                } else {
                    state = "deselected";
                }

                this.goalCard.highlighter.applyState(this.goalCard.context, item, state, this.goalCard.parentValue.getId());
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
                    // 8 is View.GONE, so a task without notes leaves no empty line.
                    notesView.setVisibility(8);
                }

                int iconId = (task.isActive() ? this.goalCard.theme.getIcon(ThemeResolver.ICON_REMIND_ON) : this.goalCard.theme.getIcon(ThemeResolver.ICON_REMIND_OFF));
                remindView.setImageResource(iconId);
                int iconId2 = (task.isEveryday() ? this.goalCard.theme.getIcon(ThemeResolver.ICON_EVERYDAY_ON) : this.goalCard.theme.getIcon(ThemeResolver.ICON_EVERYDAY_OFF));
                everydayView.setImageResource(iconId2);
                durationView.setText(DateTimeUtils.formatMinutes(this.goalCard.context, task.getDuration()));
                int iconId3;
                if (task.isFixedDuration()) {
                    iconId3 = goalCard.theme.getIcon(ThemeResolver.ICON_FIXED_DURATION_ON);
                } else {
                    iconId3 = goalCard.theme.getIcon(ThemeResolver.ICON_FIXED_DURATION_OFF);
                }

                fixedDurationView.setImageResource(iconId3);
                // Both maps let click and context-menu handling find the task behind a row. This
                // card is the row's click listener.
                this.goalCard.taskViewById.put(task.getId(), item);
                this.goalCard.viewToTask.put(item, task);
                item.setOnClickListener(this.goalCard);
                this.goalCard.registerForContextMenu(item);
                // Each insertion is posted with its index, so rows land at positions 0 to count-1
                // in list order.
                this.goalCard.uiHandler.post(new GoalCard$TaskListRenderer$RefreshSelection(this, item, i));
            }

            // Posted after every row, so the buttons' check and placement see the rows already
            // inserted.
            this.goalCard.uiHandler.post(new GoalCard$TaskListRenderer$AddButtonsRunnable(this));
            AppUtils.trimChildViewsFromEnd(this.goalCard.uiHandler, tasks.size(), 1, (LinearLayout)this.goalCard.projectTaskContainers.get(this.projectIndex));
            // Load time for this project, in milliseconds.
            this.goalCard.lastProjectLoad.put(this.projectIndex, System.currentTimeMillis());
        }
    }
}
