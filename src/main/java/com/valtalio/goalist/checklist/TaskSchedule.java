/*
 * Extends Task with a priority, a sort order and an estimate, and copyFrom copies all three after
 * the base copy so that one call duplicates the whole record.
 */
package com.valtalio.goalist.checklist;

import android.content.Context;

public class TaskSchedule extends Task {
    private int priority;
    private int sortOrder;
    private int estimate;

    /**
     * New schedules start with an estimate of 10.
     */
    public TaskSchedule() {
        this.estimate = 10;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void copyFrom(Context ctx, TaskSchedule nodeTask) {
        super.copyFrom(ctx, nodeTask);
        setPriority(nodeTask.getPriority());
        setSortOrder(nodeTask.getSortOrder());
        setEstimate(nodeTask.getEstimate());
    }

    public int getEstimate() {
        return estimate;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setEstimate(int estimate) {
        this.estimate = estimate;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Returns the sort order; no separate field backs this id.
     */
    public int getPtId() {
        return sortOrder;
    }
}
