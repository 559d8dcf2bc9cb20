package com.valtalio.goalist.checklist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.Main;
import com.valtalio.goalist.ParallelsMgr;
import com.valtalio.goalist.R;
import com.valtalio.goalist.ThemeHelper;

public class TaskItemView {


    // Whether this task is selected.
    private boolean selected;
    // The manager for the TaskItems.
    private ParallelsMgr manager;
    // The task information.
    private TaskSchedule task;
    // Position in the list.
    private int position;
    // The indicator of the duration of the task.
    private TextView durationView;
    // The view holding the TaskItem.
    private LinearLayout root;
    // The view holding the name of the task.
    private TextView nameView;
    // Notes about this task.
    private TextView notesView;
    // Applies the "selected" or "deselected" style to the view of this TaskItem.
    private ThemeHelper styler;
    private IconSet theme;

    /**
     * Make a TaskItem representing the given task.
     */
    public TaskItemView(ViewGroup parent, ParallelsMgr manager, ThemeHelper styler, TaskSchedule task, int position) {
        // manager must be set before bind, which reads its context, and bind must run before
        // getTask() below.
        this.manager = manager;
        this.position = position;
        this.styler = styler;

        bind(task);

        if(theme == null) {
            theme = IconSet.forTheme(this.manager.getContext(), AppUtils.getThemeId(this.manager.getContext()));
        }
        root = (LinearLayout) AppUtils.inflateLayout(this.manager.getContext(), parent, R.layout.task_item);

        this.styler.applyState(this.manager.getContext(), root, "deselected", getTask().getColor());
        nameView = (TextView) root.findViewById(R.id.name);
        notesView = (TextView) root.findViewById(R.id.notes);
        durationView = (TextView)root.findViewById(R.id.duration);
        ImageView remindIcon = (ImageView)root.findViewById(R.id.remind);
        ImageView allDayIcon = (ImageView)root.findViewById(R.id.everyday);
        ImageView fixedDurationIcon = (ImageView)root.findViewById(R.id.fixed_duration);

        // All three icons start hidden.
        remindIcon.setVisibility(View.GONE);
        allDayIcon.setVisibility(View.GONE);
        fixedDurationIcon.setVisibility(View.GONE);

        nameView.setText(task.getName());
        // bind already copied the estimate, so this call normally returns early. The duration text
        // is then drawn by the next line.
        setEstimate(task.getEstimate());
        refreshDurationText();

        refreshAppearance(this.manager.getContext());

        root.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleSelected();
            }
        });
    }

    /**
     * Show the duration of the task in the duration label.
     */
    private void refreshDurationText() {
        if(durationView != null) {
            // Duration counts minutes, so 30 gives 1,800,000 ms. Estimate 20 adds a "100%" prefix.
            String text = com.valtalio.goalist.auxiliary.DateTimeUtils.formatDurationFlags(manager.getContext(), (getTask().getDuration() * 60000L), false, false, false, true, false, true, true, false, true, false, null, false);
            if(getTask().getEstimate() == 20) {
                text = "100% (" + text + ")";
            }
            durationView.setText(text);
        }
    }

    private void refreshAppearance(Context ctx) {
        int[] iconDim = Main.computeIconSize(manager.getContext(), Main.dragStartX, Main.baseElemHeight, getTask().getDuration(), Main.dayMinutes);
        Main.applyItemStyle(ctx, getTask(), root, true, false, nameView, notesView, getTask().getNotes(), iconDim[1], Main.dragStartY);
    }


    /**
     * Change the duration of the task by the given delta,
     * kept between the minimum task duration and the upper limits,
     * the last of which is the duration of the parent task.
     * @param delta The delta is the number of minutes
     *              to increase (or decrease) the length
     *              of the task by.
     */
    public void adjustDuration(int delta) {
        // The parent's duration is applied last, so it wins even when it is below the minimum
        // duration. Changing the length by hand turns estimate 20 back into 10.
        int d = getTask().getDuration() + delta;
        if(d < AppUtils.getTaskMinDuration(manager.getContext())) {
            d = AppUtils.getTaskMinDuration(manager.getContext());
        }
        if(d > AppUtils.minutesPerDay) {
            d = AppUtils.minutesPerDay;
        }
        if(d > manager.getParentTask().getDuration()) {
            d = manager.getParentTask().getDuration();
        }
        if(d == getTask().getDuration()) {
            return;
        }
        if(getTask().getEstimate() == 20) {
            getTask().setEstimate(10);
        }
        setDuration(d);
    }


    /**
     * Call this to change the selected/deselected statuses
     * of this TaskItemView.
     */
    public void toggleSelected() {
        // The manager is told the position along with the new state, so it can follow which item
        // has focus.
        selected = !selected;
        styler.applyState(manager.getContext(), root, selected ? "selected" : "deselected", task.getColor());
        manager.setFocusedId(position, selected);

    }


    /**
     * Acts only while the view of this TaskItemView is visible.
     */
    public void highlightIfVisible() {
        if(isVisible()) {
            AppUtils.hideViewAsync(manager.getContext(), manager.getUpdateHandler(), manager.getCallbackHandler(), root);
        }
    }


    /**
     * Get the position currently associated to this TaskItemView.
     */
    public int getPosition() {
        return position;
    }


    /**
     * Get the task currently associated to this TaskItemView.
     */
    public TaskSchedule getTask() {
        return task;
    }

    /**
     * Get the View which contains all the components of this TaskItemView.
     */
    public View getView() {
        return root;
    }

    /**
     * Return true if this task is selected,
     * false otherwise.
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Deselect this TaskItemView.
     */
    public void deselect() {
        selected = false;
        styler.applyState(manager.getContext(), root, "deselected", task.getColor());
    }


    /**
     * Set the length (in minutes) of this task,
     * and adjust the view accordingly.
     * @param minutes The length of this task in minutes.
     */
    public void setDuration(int minutes) {
        // Same-value calls return early, so nothing is redrawn.
        if(getTask().getDuration() == minutes) {
            return; // no changes, no need to replace
        }
        task.setDuration(manager.getContext(), minutes);
        refreshDurationText();
        refreshAppearance(manager.getContext());
    }


    public void setEstimate(int estimate) {
        if(getTask().getEstimate() == estimate) {
            return; // no changes
        }
        task.setEstimate(estimate);
        refreshDurationText();
    }



    /**
     * Copy the given task
     * and bind the copy to this TaskItem.
     * @param task The Task to be copied.
     */
    public void bind(TaskSchedule task) {
        // The view edits its own new TaskSchedule, filled from the given one, so the argument
        // itself is not changed.
        this.task = new TaskSchedule();
        this.task.copyFrom(manager.getContext(), task);
    }

    public boolean isVisible() {
        return root.getVisibility() == View.VISIBLE;
    }

}
